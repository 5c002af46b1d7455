/*
 * In onAttach, sets up the helpers the checkout screens share: the host activity, a
 * PreferenceStore named after the package, one Analytics object, a NetworkMonitor and a
 * CommonFunctions. These fields are null until onAttach runs, so subclasses can use them only from
 * then on. The getters return those same objects. logAnalytics tags each action with the
 * subclass's simple name.
 */
package eltabex.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eltabex.android.app.common.Analytics;
import eltabex.android.app.common.CommonFunctions;
import eltabex.android.app.common.NetworkMonitor;
import plobalapps.android.baselib.helpers.PreferenceStore;

/**
 * What the checkout screens share: the host activity, the app's preferences, analytics, the
 * connection state and the money formatting.
 */
public abstract class BaseCheckoutFragment extends Fragment {
    protected Activity activity;
    protected PreferenceStore preferences;
    protected Analytics analytics;
    protected Analytics eventLogger;
    protected NetworkMonitor networkMonitor;
    protected CommonFunctions commonFunctions;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment's host is set before onAttach runs, so requireActivity succeeds here.
        activity = requireActivity();
        preferences = new PreferenceStore(context, context.getPackageName());
        analytics = new Analytics();
        // The same instance as analytics, so getPaymentAnalytics and logAnalytics report to one
        // object.
        eventLogger = analytics;
        networkMonitor = new NetworkMonitor(context);
        commonFunctions = new CommonFunctions();
    }

    protected FragmentActivity getFragmentActivity() {
        return requireActivity();
    }

    protected PreferenceStore getPreferenceStore() {
        return preferences;
    }

    protected Analytics getPaymentAnalytics() {
        return eventLogger;
    }

    protected NetworkMonitor getNetworkHelper() {
        return networkMonitor;
    }

    protected void logAnalytics(View view, int action) {
        // A null view is logged with View.NO_ID, which is -1, as its id.
        analytics.logAction(getClass().getSimpleName(), view == null ? View.NO_ID : view.getId(), action);
    }

    protected void showLoadError(String message) {
        // Uses the activity stored in onAttach, so it only works after the fragment is attached.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
