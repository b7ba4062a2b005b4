/*
 * Adds no behavior to WebView; its single (Context, AttributeSet) constructor is the one layout
 * inflation calls.
 */
package com.mirino.nowgg;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// The game center's web view, inflated from activity_main_nowgg.
public class GameCenterWebView extends WebView {

    public GameCenterWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
