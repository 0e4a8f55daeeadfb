/*
 * Stand-in for Crosswalk's XWalkView (Crosswalk is not served): a plain web renderer that hands on
 * to android.webkit.WebView, with only the members the app calls.
 */
package org.xwalk.core;

import android.content.Context;
import android.webkit.WebView;

public class XWalkView extends WebView {

    public XWalkView(Context context) {
        super(context);
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }
}
