/*
 * Shows a full-screen WebView that POSTs the player's settings as a form body to a cloud endpoint
 * and renders the game catalogue it returns. onCreate wires the views, configures the WebView and
 * sends the first POST, and the reload button and swipe-to-refresh later resend the same url and
 * postData unchanged. PageEventsClient switches between the content and the no-internet layout,
 * sharing the hasError flag with reloadPage. JsBridge, exposed to page script as gmApi, lets the
 * page launch or install packages, open Play Store searches, hand URLs to an external command
 * service, and store a web app version that buildPostData sends on the next onCreate.
 */
package com.mirino.nowgg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import settings.BstSettings;

public class NowggActivity extends Activity {

    GameCenterWebView swipeWebView;
    LinearLayout progressLayout;
    FrameLayout mainLayout;
    RelativeLayout noInternetLayout;
    Button reloadButton;
    /**
     * Set once in onCreate; PageEventsClient also parses it to decide which links stay inside the
     * WebView.
     */
    String url;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Built once in onCreate, so settings or a web app version changed later are only sent after
     * the activity is created again.
     */
    byte[] postData;
    boolean debugEnabled;

    private static final String LOG_TAG = NowggActivity.class.getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set only by a main-frame load error and cleared only by reloadPage. While it is true,
     * onPageFinished leaves the error layout in place, and swipe-to-refresh is hidden, so the
     * reload button is the only way back.
     */
    boolean hasError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before configureWebView runs, because that method uses it to turn on WebView
        // contents debugging.
        debugEnabled = BstSettings.getBoolean(getApplicationContext(), "bst.debug.gamecenter", false);
        if (debugEnabled) {
            Log.d(LOG_TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        }
        // requestWindowFeature has to be called before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_nowgg);
        this.swipeWebView = (GameCenterWebView) findViewById(R.id.appCenterView);
        this.progressLayout = (LinearLayout) findViewById(R.id.progressBarLayout);
        this.mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
        this.noInternetLayout = (RelativeLayout) findViewById(R.id.noInternetLayout);
        this.reloadButton = (Button) findViewById(R.id.reloadWebview);
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshWidget);
        // Only portrait gets a replacement background; landscape keeps whatever the layout
        // defines.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.mainLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_port));
        }
        // Runs before the first postUrl so the page client and the gmApi bridge are already in
        // place for the first load.
        configureWebView();
        String cloudUrl = getCloudUrl(this);
        this.url = cloudUrl + "/app_player/get_cloud_games_html";
        this.postData = buildPostData();
        if (debugEnabled) {
            Log.d(LOG_TAG, "Loading URL :" + this.url);
        }
        this.swipeWebView.postUrl(this.url, this.postData);
        // Loaded once and reused by every click of the reload button.
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        this.reloadButton.setOnClickListener(view -> {
            reloadPage(animation, view);
        });
        this.swipeRefresh.setOnRefreshListener(() -> {
            reload();
        });
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Sends an intent naming the target package, carrying the app package and a fixed source tag.
     * openPlayStore calls it before every store-page open; store searches do not.
     */
    private void notifyAffiliateHandler(String pkg) {
        Intent intent = new Intent();
        intent.setPackage("com.mirino.home");
        intent.setAction("com.mirino.home.AFFILIATE_HANDLER_HTML");
        intent.putExtra("app_pkg", pkg);
        intent.putExtra("WINDOWS_SOURCE", "AndroidGameCenter");
        startService(intent);
    }


    private String getCloudUrl(Context context) {
        return BstSettings.getString(context, "bst.bluestacks_cloud_url", "https://cloud.mirino.com");
    }

    /**
     * Every setting defaults to "", so a missing value still appears as an empty field such as
     * "oem=" rather than being dropped. The web app version comes from this app's private
     * preferences, written by JsBridge.setWebAppVersion, and is empty until the page has set it
     * once. The UTF-8 bytes become the body that postUrl sends.
     */
    private byte[] buildPostData() {
        String oem = BstSettings.getString(this, "bst.oem", "");
        String version = BstSettings.getString(this, "bst.version", "");
        String guid = BstSettings.getString(this, "bst.guid", "");
        String locale = BstSettings.getString(this, "bst.locale", "");
        String bluestacksAccountId = BstSettings.getString(this, "bst.bluestacks_account_id", "");
        String machineId = BstSettings.getString(this, "bst.machine_id", "");
        String versionMachineId = BstSettings.getString(this, "bst.version_machine_id", "");
        String androidId = BstSettings.getString(this, "bst.android_id", "");
        String androidImage = BstSettings.getString(this, "bst.android_image", "");
        String campaign_hash = BstSettings.getString(this, "bst.campaign_hash", "");
        String installId = BstSettings.getString(this, "bst.install_id", "");
        String country = BstSettings.getString(this, "bst.country", "");
        String instance = BstSettings.getString(this, "bst.instance", "");
        SharedPreferences sharedPreferences = getSharedPreferences("com.mirino.nowgg", Context.MODE_PRIVATE);
        String webAppVersion = sharedPreferences.getString("nowgg_web_app_version", "");
        String hypervisor = BstSettings.getString(this, "bst.status.hypervisor", "");


        String postString = "oem=" + oem + "&player_version=" + version + "&hypervisor=" + hypervisor + "&guid=" + guid + "&locale=" + locale + "&bluestacks_account_id=" + bluestacksAccountId + "&country=" + country + "&machine_id=" + machineId + "&version_machine_id=" + versionMachineId + "&android_id=" + androidId + "&android_image=" + androidImage + "&instance=" + instance + "&campaign_hash=" + campaign_hash + "&install_id=" + installId + "&section=cloudgames&game_center_webapp_version=" + webAppVersion;
        return postString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns false both for a package that is not installed (NameNotFoundException) and for one
     * that is installed but disabled, so launchOrInstallApp sends both cases to the store.
     */
    private boolean isPackageEnabled(String pkg, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(pkg, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and only leaves the activity when there is no
        // page to go back to.
        if (this.swipeWebView.canGoBack()) {
            this.swipeWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears hasError before posting, so the next onPageFinished at progress 100 can show the
     * content again. It resends the POST rather than calling WebView.reload, so the server
     * receives the form body again.
     */
    private void reloadPage(Animation animation, View view) {
        this.hasError = false;
        view.startAnimation(animation);
        this.swipeWebView.postUrl(this.url, this.postData);
    }

    /**
     * Leaves hasError and the refresh spinner alone; onPageFinished or onReceivedError stops the
     * spinner when the load ends.
     */
    private void reload() {
        this.swipeWebView.postUrl(this.url, this.postData);
    }

    /**
     * Tries the market: scheme first. If no activity handles it, startActivity throws
     * ActivityNotFoundException, and the catch opens the same details page as a web URL instead.
     */
    private void openPlayStore(String pkg) {
        try {
            notifyAffiliateHandler(pkg);
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + pkg));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e2) {
            Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent2);
        }
    }

    /**
     * Hands the URL to an explicitly named external service under the action "openUrl". It is used
     * both for links leaving the cloud origin and for gmApi.openUrl.
     */
    private void openUrlViaService(String url) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
        intent.setAction("openUrl");
        intent.putExtra("url", url);
        startService(intent);
    }

    /**
     * The query is passed through Uri.encode, so spaces and symbols survive in both URIs; the web
     * fallback adds c=apps.
     */
    private void openPlayStoreSearch(String pkg) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=" + Uri.encode(pkg)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e2) {
            Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(pkg) + "&c=apps"));
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent2);
        }
    }

    private void configureWebView() {
        this.swipeWebView.setWebViewClient(new PageEventsClient());
        if (this.debugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Every page loaded in this WebView can call these methods as window.gmApi.
        // shouldOverrideUrlLoading keeps link navigation on the cloud origin.
        this.swipeWebView.addJavascriptInterface(new JsBridge(this), "gmApi");
        this.swipeWebView.clearFormData();
        this.swipeWebView.setBackgroundColor(Color.parseColor("#21243B"));
        WebSettings webViewSettings = this.swipeWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setUseWideViewPort(false);
        webViewSettings.setSupportMultipleWindows(true);
        webViewSettings.setDefaultTextEncodingName("utf-8");
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSettings.setLoadsImagesAutomatically(true);
        webViewSettings.setLightTouchEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setSaveFormData(false);
        webViewSettings.setSupportZoom(false);
        webViewSettings.setBuiltInZoomControls(false);
        // Loads always go to the network, so being offline surfaces as a main-frame error and the
        // no-internet layout.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setAllowFileAccessFromFileURLs(true);
        webViewSettings.setAllowUniversalAccessFromFileURLs(true);
        swipeWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.swipeWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    // Launches the app if it is installed and enabled, otherwise opens its store page.
    void launchOrInstallApp(String pkg) {
        PackageManager packageManager = getPackageManager();
        boolean packageInstalled = isPackageEnabled(pkg, packageManager);
        if (!packageInstalled) {
            openPlayStore(pkg);
            return;
        }
        // getLaunchIntentForPackage returns null for an enabled package without a launcher
        // activity. setFlags then throws a NullPointerException, the catch absorbs it, and the
        // user is sent to the store page instead.
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(pkg);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            openPlayStore(pkg);
        }
    }

    /**
     * An inner class, so it reads and writes the activity's views, url, debugEnabled and hasError
     * directly.
     */
    class PageEventsClient extends WebViewClient {
        // Keeps the page, and with it the gmApi bridge, on the cloud origin; other links go to the command service.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // For example, a link with the same scheme and host:port as the cloud URL returns
            // false and loads in place, while the same host over http instead of https goes to the
            // command service.
            Uri cloud = Uri.parse(url);
            Uri target = request.getUrl();
            if (Objects.equals(cloud.getScheme(), target.getScheme()) && Objects.equals(cloud.getAuthority(), target.getAuthority())) {
                return false;
            }
            openUrlViaService(target.toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (debugEnabled) Log.d(LOG_TAG, "view.getProgress() : " + webView.getProgress());
            // The layout is only switched when progress reports 100. A finish event at lower
            // progress leaves the current views as they are.
            if (webView.getProgress() == 100) {
                if (!hasError) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    swipeWebView.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }
            if (debugEnabled) {
                Log.d(LOG_TAG, "onPageFinished() called with: view = [" + webView + "], url = [" + url + "]");
            }
        }

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            super.onPageStarted(webView, str, bitmap);
            if (debugEnabled) {
                Log.d(LOG_TAG, "onPageStarted() called with: view = [" + webView + "], url = [" + str + "], favicon = [" + bitmap + "]");
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            if (debugEnabled) {
                Log.d(LOG_TAG, "onReceivedError() called with: view = [" + webView + "], request = [" + webResourceRequest + "], error = [" + webResourceError + "]");
            }
            // Failures of images, scripts and other subresources are ignored; only a failed main
            // document swaps in the no-internet layout.
            if (!webResourceRequest.isForMainFrame()) {
                return;
            }
            swipeRefresh.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            swipeWebView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            // Stops a later onPageFinished for the failed load from showing the WebView again.
            hasError = true;
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            if (debugEnabled) {
                Log.d(LOG_TAG, "onReceivedSslError() called with: view = [" + webView + "], handler = [" + sslErrorHandler + "], error = [" + sslError + "]");
            }
        }
    }

    /**
     * Static, so it holds the activity through an explicit field. Its annotated methods are called
     * from the WebView's JavaScript thread, not the main thread.
     */
    private static class JsBridge {
        NowggActivity activity;

        JsBridge(NowggActivity nowggActivity) {
            this.activity = nowggActivity;
        }

        @JavascriptInterface
        public void gmInstallAppGoogle(String iconUrl, String appName, String marketUrl, String pkg) {
            if (this.activity.debugEnabled) {
                Log.d(LOG_TAG, "gmInstallAppGoogle() called with: appIcon = [" + iconUrl + "], appName = [" + appName + "], playStoreUrl = [" + marketUrl + "], packageName = [" + pkg + "]");
            }
            this.activity.launchOrInstallApp(pkg);
        }

        @JavascriptInterface
        public void gmOpenGoogleSearch(String pkg) {
            if (this.activity.debugEnabled) {
                Log.d(LOG_TAG, "gmOpenGoogleSearch() called with: query = [" + pkg + "]");
            }
            this.activity.openPlayStoreSearch(pkg);
        }

        @JavascriptInterface
        public void openUrl(String str) {
            if (this.activity.debugEnabled) {
                Log.d(LOG_TAG, "openUrl() called with: url = [" + str + "]");
            }
            this.activity.openUrlViaService(str);
        }

        @JavascriptInterface
        public void setWebAppVersion(String str) {
            if (this.activity.debugEnabled) {
                Log.d(LOG_TAG, "setWebAppVersion() called with: url = [" + str + "]");
            }
            // apply() writes in the background. buildPostData reads the value only in onCreate, so
            // it is first sent on the next creation of the activity.
            SharedPreferences sharedPreferences = this.activity.getSharedPreferences("com.mirino.nowgg", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("nowgg_web_app_version", str).apply();
        }
    }
}
