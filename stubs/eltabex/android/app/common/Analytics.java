/*
 * Stand-in for the analytics services (screen, event, Firebase and payment analytics), which are not
 * rebuilt here: each event is written to the log under the tag "Analytics".
 */
package eltabex.android.app.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

import plobalapps.android.baselib.model.PaymentOptionsModel;

public class Analytics {
    private static final String TAG = "Analytics";
    private String lastScreen;

    public void trackScreen(HashMap<String, Object> macros, JSONObject screenProperties) {
        lastScreen = screenProperties.toString();
        Log.i(TAG, "screen " + screenProperties + " " + macros);
    }

    /**
     * Whether a screen has been tracked, so that this screen is the last one shown.
     */
    public boolean isLastView() {
        return lastScreen != null;
    }

    public void trackEvent(HashMap<String, Object> macros, JSONObject body) {
        Log.i(TAG, "event " + body + " " + macros);
    }

    public void logFirebaseEvent(String name, Bundle params) {
        Log.i(TAG, "firebase " + name + " " + params);
    }

    public void trackCheckoutEvent(String name, LinkedHashMap<String, Object> data) {
        Log.i(TAG, "checkout " + name + " " + data);
    }

    public void sendPaymentSuccessAnalytics(Context context, JSONObject data, PaymentOptionsModel payment,
                                            String action, LinkedHashMap<Integer, Bundle> items) {
        Log.i(TAG, "payment success " + action + " " + data + " " + (payment == null ? null : payment.getName())
                + " " + items);
    }

    public void sendPaymentFailAnalytics(Context context, String amount, PaymentOptionsModel payment) {
        Log.i(TAG, "payment fail " + amount + " " + (payment == null ? null : payment.getName()));
    }

    public void logAction(String screen, int viewId, int action) {
        Log.i(TAG, "action " + action + " on " + screen + " view " + viewId);
    }
}
