/*
 * Picks one screen from the container_id in the "feature_details" JSON extra. Web checkout and
 * order confirmation each get a fragment that receives the intent extras as arguments, while my
 * orders only sets the title. As a ServiceHost, it answers requests in sendRequest by building a
 * reply Bundle and sending it as a Message to the caller's Messenger.
 */
package eltabex.android.app.activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.R;
import eltabex.android.app.common.FragmentCommunication;
import eltabex.android.app.fragments.CheckoutWebFragment;
import eltabex.android.app.fragments.OrderConfirmationFragment;
import plobalapps.android.baselib.helpers.AppConfigStore;
import plobalapps.android.baselib.helpers.PreferenceStore;

/**
 * Hosts the screen named by the container_id of its "feature_details" JSON, with its extras as the
 * screen's arguments, and answers the screen's service requests.
 */
public class MainActivityContainer extends AppCompatActivity implements ServiceHost, FragmentCommunication {
    /**
     * These values are matched against container_id; any other id leaves the container empty.
     */
    public static final String CONTAINER_WEB_CHECKOUT = "CONTAINER_WEB_CHECKOUT";
    public static final String CONTAINER_ORDER_CONFIRMATION = "CONTAINER_ORDER_CONFIRMATION";
    public static final String CONTAINER_MY_ORDERS = "CONTAINER_MY_ORDERS";
    /**
     * The requestType code for logout; requests with any other code are handled by the ID in
     * requestData.
     */
    public static final int REQUEST_LOGOUT = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setSupportActionBar(findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because the toolbar was set on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        JSONObject featureDetails;
        try {
            // For malformed JSON, the catch below logs the error and closes the activity before
            // any screen is shown.
            featureDetails = new JSONObject(getIntent().getStringExtra("feature_details"));
        } catch (JSONException e) {
            Log.e("MainActivityContainer", "No feature_details to show", e);
            finish();
            return;
        }
        // optString gives an empty string when the key is absent, and that matches none of the
        // constants.
        String containerId = featureDetails.optString("container_id");
        Fragment fragment = null;
        if (CONTAINER_WEB_CHECKOUT.equals(containerId)) {
            fragment = new CheckoutWebFragment();
        } else if (CONTAINER_ORDER_CONFIRMATION.equals(containerId)) {
            fragment = new OrderConfirmationFragment();
        } else if (CONTAINER_MY_ORDERS.equals(containerId)) {
            // My orders gets no fragment here, only feature_name as the title.
            setTitle(featureDetails.optString("feature_name"));
        }
        // Skipped after recreation so the restored fragment is kept; the fragment receives all
        // intent extras, including feature_details itself.
        if (fragment != null && savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up button behaves like Back.
        onBackPressed();
        return true;
    }

    /**
     * Replies on replyTo with what = requestType, REQUEST_STATUS and the request's ID: the checkout
     * settings for config, the cart's checkout URL under "TAG" for get_url, the success URL patterns
     * for call_back. A logout request ends the customer's session.
     */
    @Override
    public void sendRequest(int requestType, Bundle requestData, Messenger replyTo) {
        Bundle reply = new Bundle();
        // The status is true on every reply, whichever branch runs.
        reply.putBoolean("REQUEST_STATUS", true);
        if (requestType == REQUEST_LOGOUT) {
            SDKUtility.setCustomer(null);
            // The saved token is overwritten with an empty string, and the in-memory customer is
            // dropped; the logout reply carries no ID.
            new PreferenceStore(this, getPackageName()).putString("CUSTOMERNEWTOKEN", "");
        } else {
            // requestData must be non-null on this path; an ID matching none of the three string
            // resources gets a reply with only the status and ID.
            String id = requestData.getString("ID");
            reply.putString("ID", id);
            JsonObject checkoutSettings = AppConfigStore.config.checkout;
            if (getString(R.string.config).equals(id)) {
                // The whole checkout settings object as JSON text, stored under the ID itself as
                // the key.
                reply.putString(id, checkoutSettings.toString());
            } else if (getString(R.string.get_url).equals(id)) {
                // Unlike the other replies, the URL goes under the fixed key "TAG", not under the
                // ID.
                reply.putString("TAG", SDKUtility.getInstance(this).getCart().getCheckoutUrl());
            } else if (getString(R.string.call_back).equals(id)) {
                ArrayList<String> patterns = new ArrayList<>();
                // success_url_patterns must be present in the checkout settings as an array of
                // JSON strings, since each element is read with getAsString.
                for (JsonElement pattern : checkoutSettings.getAsJsonArray("success_url_patterns")) {
                    patterns.add(pattern.getAsString());
                }
                reply.putStringArrayList(id, patterns);
            }
        }
        // No target Handler is set, because the Messenger delivers the Message to its own handler.
        Message message = Message.obtain(null, requestType);
        message.setData(reply);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged, and anything the request already did, such as a
            // logout, stays done.
            Log.e("MainActivityContainer", "Reply not delivered", e);
        }
    }
}
