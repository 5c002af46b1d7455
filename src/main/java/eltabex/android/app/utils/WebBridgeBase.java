package eltabex.android.app.utils;

import android.content.Context;

/**
 * Base of the objects a web page calls through a JavaScript interface.
 */
public class WebBridgeBase {
    public WebBridgeBase(Context context) {
    }
}
