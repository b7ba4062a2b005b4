/*
 * Robolectric tests that build NowggActivity and then work through its fields, its WebViewClient
 * and the JavaScript bridge it registers as "gmApi", checking which intents it starts and which
 * layouts it shows. Settings are written before open() because the activity reads them while it is
 * set up; a setting written later only reaches the next activity built. Bridge methods are called
 * by reflection, since the bridge's class isn't visible here. Robolectric resets its environment
 * for each test, so settings from one test don't carry into another.
 */
package com.mirino.nowgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NowggActivityTest {

    /**
     * Robolectric's setup() drives the activity through create, start and resume; each call builds
     * a new instance that reads the settings again.
     */
    private NowggActivity open() {
        return Robolectric.buildActivity(NowggActivity.class).setup().get();
    }

    /**
     * Writes into Settings.Global, the table BstSettings reads from; this must run before open()
     * for the activity to see the value.
     */
    private static void setting(String key, String value) {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), key, value);
    }

    /**
     * Builds a parameter-type array of args.length Strings, so getMethod only matches an overload
     * that takes exactly that many String arguments; setAccessible lets the invoke succeed even
     * when the bridge's class isn't public.
     */
    private static void call(NowggActivity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(activity.swipeWebView).getJavascriptInterface("gmApi");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /**
     * Dynamic proxy: getUrl returns the parsed URL and every other method returns mainFrame, so
     * only boolean methods such as isForMainFrame may be called on it, because any other return
     * type would fail its cast.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * The fixed path is appended to the configured URL, and the body is form-encoded with unset
     * fields left empty, e.g. "player_version=" near the start and "game_center_webapp_version="
     * at the end.
     */
    @Test
    public void opensTheCloudPageWithPostDataFromSettings() {
        setting("bst.bluestacks_cloud_url", "http://127.0.0.1:8080");
        setting("bst.oem", "nxt");
        setting("bst.locale", "fr-FR");
        NowggActivity activity = open();

        assertEquals("http://127.0.0.1:8080/app_player/get_cloud_games_html", activity.url);
        String post = new String(activity.postData, StandardCharsets.UTF_8);
        assertTrue(post, post.startsWith("oem=nxt&player_version=&"));
        assertTrue(post, post.contains("&locale=fr-FR&"));
        assertTrue(post, post.endsWith("&section=cloudgames&game_center_webapp_version="));
        assertEquals(R.drawable.background_port,
                shadowOf(activity.mainLayout.getBackground()).getCreatedFromResId());
    }

    @Test
    public void cloudUrlFallsBackToTheDefault() {
        assertEquals("https://cloud.mirino.com/app_player/get_cloud_games_html", open().url);
    }

    @Test
    public void pageEventsSwitchBetweenThePageAndTheNoInternetLayout() {
        NowggActivity activity = open();
        WebViewClient client = activity.swipeWebView.getWebViewClient();
        // Reports progress 100, so onPageFinished treats the load as complete.
        WebView finished = new WebView(activity) {
            @Override
            public int getProgress() {
                return 100;
            }
        };

        // The real view's progress isn't 100 here, so the page stays hidden and the progress
        // layout stays up.
        client.onPageFinished(activity.swipeWebView, activity.url);
        assertEquals(View.GONE, activity.swipeWebView.getVisibility());
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        client.onPageFinished(finished, activity.url);
        assertEquals(View.VISIBLE, activity.swipeRefresh.getVisibility());
        assertEquals(View.VISIBLE, activity.swipeWebView.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        assertEquals(View.GONE, activity.noInternetLayout.getVisibility());

        // The failure is on a subresource rather than the main frame, so it must not hide the
        // page.
        client.onReceivedError(activity.swipeWebView, request("https://cdn.example.com/a.png", false), null);
        assertEquals(View.VISIBLE, activity.swipeWebView.getVisibility());
        assertEquals(View.GONE, activity.noInternetLayout.getVisibility());
        // Only a main-frame failure, here a host lookup error, switches to the no-internet layout.
        client.onReceivedError(activity.swipeWebView, request(activity.url, true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "offline";
            }
        });
        assertEquals(View.VISIBLE, activity.noInternetLayout.getVisibility());
        // Once an error is recorded, even a complete load keeps the web view hidden; hasError has
        // to be cleared, as the reload button does, before the page can show again.
        client.onPageFinished(finished, activity.url);
        assertEquals(View.GONE, activity.swipeWebView.getVisibility());
    }

    @Test
    public void linksOffTheCloudOriginGoToTheCommandServiceInstead() {
        NowggActivity activity = open();
        WebViewClient client = activity.swipeWebView.getWebViewClient();
        // Same-origin navigation stays in the WebView (false); any other host is intercepted
        // (true) and passed to a started service with the URL in extra "url".
        assertFalse(client.shouldOverrideUrlLoading(activity.swipeWebView, request("https://cloud.mirino.com/games/2", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.swipeWebView, request("https://other.example.com/", true)));
        assertEquals("https://other.example.com/", shadowOf(activity).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void reloadButtonAndPullToRefreshPostAgain() throws Exception {
        NowggActivity activity = open();
        List<String> posted = new ArrayList<>();
        // Replaces the field with a view that records each postUrl call instead of loading, so the
        // reload button and the refresh listener must read activity.swipeWebView when they run,
        // not hold an earlier reference.
        activity.swipeWebView = new GameCenterWebView(activity, null) {
            @Override
            public void postUrl(String url, byte[] postData) {
                posted.add(url + "?" + new String(postData, StandardCharsets.UTF_8));
            }
        };
        // Starts true so the click can be seen to reset it.
        activity.hasError = true;
        String expected = activity.url + "?" + new String(activity.postData, StandardCharsets.UTF_8);

        activity.reloadButton.performClick();
        assertFalse(activity.hasError);
        assertNotNull(activity.reloadButton.getAnimation());
        // SwipeRefreshLayout has no getter for its listener, so the test reads the private
        // mListener field; it breaks if the library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        // Each path posts exactly once, with the same URL and body that were built at creation.
        assertEquals(List.of(expected, expected), posted);
    }

    @Test
    public void backGoesBackInTheWebViewElseCloses() {
        NowggActivity activity = open();
        // With history available, back goes back in the page and must not finish the activity.
        shadowOf(activity.swipeWebView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.swipeWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.swipeWebView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installAppLaunchesAnInstalledApp() throws Exception {
        NowggActivity activity = open();
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // Registers a MAIN/LAUNCHER activity for the package, so the bridge can resolve a launch
        // intent for it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

        // The package name is the fourth argument; the first three don't change these assertions.
        call(activity, "gmInstallAppGoogle", "icon", "Game", "market", "com.example.game");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        // A launched app must not also trigger the affiliate service.
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }

    @Test
    public void installAppOpensTheStoreForAMissingApp() throws Exception {
        NowggActivity activity = open();
        call(activity, "gmInstallAppGoogle", "icon", "Game", "market", "com.example.game");

        Intent affiliate = shadowOf(activity).getNextStartedService();
        assertEquals("com.mirino.home.AFFILIATE_HANDLER_HTML", affiliate.getAction());
        assertEquals("com.example.game", affiliate.getStringExtra("app_pkg"));
        assertEquals("market://details?id=com.example.game",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeFallsBackToTheWebPageWithoutAStoreApp() throws Exception {
        NowggActivity activity = open();
        // With activity checking on, startActivity throws when nothing resolves; only the https
        // store page has a handler, so the market intent fails and the web page is opened instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.example.game");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);

        call(activity, "gmInstallAppGoogle", "icon", "Game", "market", "com.example.game");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void searchAndOpenUrlReachTheStoreAndTheCommandProcessor() throws Exception {
        NowggActivity activity = open();
        call(activity, "gmOpenGoogleSearch", "racing");
        assertEquals("market://search?q=racing", shadowOf(activity).getNextStartedActivity().getDataString());

        call(activity, "openUrl", "https://example.com/");
        Intent service = shadowOf(activity).getNextStartedService();
        // openUrl is forwarded to the command processor service by explicit component, with the
        // action "openUrl" and the URL in extra "url".
        assertEquals("com.mirino.BstCommandProcessor.BstCommandProcessorService", service.getComponent().getClassName());
        assertEquals("openUrl", service.getAction());
        assertEquals("https://example.com/", service.getStringExtra("url"));
    }

    @Test
    public void webAppVersionIsCarriedByTheNextPostData() throws Exception {
        // The version is set through one activity's bridge but read from a second, freshly opened
        // one, so it has to outlive the activity that received it.
        call(open(), "setWebAppVersion", "3.2.1");
        String post = new String(open().postData, StandardCharsets.UTF_8);
        assertTrue(post, post.endsWith("&game_center_webapp_version=3.2.1"));
    }

    @Test
    public void debugSettingTurnsOnLogging() {
        // Logging is off without the bst.debug.gamecenter setting.
        assertFalse(open().debugEnabled);
        // Clearing the log first means the check below only sees output from the instance built
        // with debugging on.
        ShadowLog.clear();
        setting("bst.debug.gamecenter", "true");
        assertTrue(open().debugEnabled);
        assertFalse(ShadowLog.getLogsForTag("NowggActivity").isEmpty());
    }
}
