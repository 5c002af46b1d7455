/*
 * Hosts a checkout page in a WebView and turns what that page reports into a result for the
 * calling activity. onCreateView builds extra query text from preferences and reads the arguments.
 * It then either loads a configured URL at once or asks the host activity for one through a
 * Messenger; ServiceMessageHandler and handleServiceReply load that reply, store success URL
 * patterns or apply settings. The WebViewClient runs a load timeout, injects a script and watches
 * navigations for account redirects, callback URLs and tel/mailto links. Page script talks to
 * CheckoutJsBridge, whose exposed methods act only while shopPage says the current page's host
 * belongs to the shop. Completion messages are copied into a Checkout stored on SDKUtility, and
 * after a short delay the activity finishes with RESULT_OK carrying the order reference, payment
 * model and buy-now flag.
 */
package eltabex.android.app.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.buy.model.BillingAddress;
import ecommerce.plobalapps.shopify.buy.model.CartHelper;
import ecommerce.plobalapps.shopify.buy.model.Checkout;
import ecommerce.plobalapps.shopify.buy.model.Customer;
import ecommerce.plobalapps.shopify.buy.model.LineItem;
import ecommerce.plobalapps.shopify.buy.model.ThreeDSecureDetails;
import ecommerce.plobalapps.shopify.buy.model.WebDiscount;
import ecommerce.plobalapps.shopify.buy.query.product.ProductQuery;
import ecommerce.plobalapps.shopify.common.GetConfigHandlerNew;
import ecommerce.plobalapps.shopify.common.IDutility;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.ShopPayUriBuilder;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.requests.DiscountReadRequest;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import eltabex.android.app.R;
import eltabex.android.app.activities.LoginActivity;
import eltabex.android.app.activities.MainActivityContainer;
import eltabex.android.app.activities.ServiceHost;
import eltabex.android.app.utils.DebugLog;
import eltabex.android.app.utils.KeyboardUtil;
import eltabex.android.app.utils.WebBridgeBase;
import eltabex.android.app.view.ErrorSpan;

import org.apache.http.util.EncodingUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.helpers.AppConfigStore;
import plobalapps.android.baselib.helpers.AppKeys;
import plobalapps.android.baselib.helpers.DebugLogger;
import plobalapps.android.baselib.helpers.ErrorReportTask;
import plobalapps.android.baselib.helpers.PreferenceStore;
import plobalapps.android.baselib.customView.DotProgressBar;
import plobalapps.android.baselib.listeners.TaskCompletionListener;
import plobalapps.android.baselib.model.ConfigModel;
import plobalapps.android.baselib.model.GiftCard;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.IntegrationsModel;
import plobalapps.android.baselib.model.ObserverModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;

/**
 * activity, preferences, analytics, eventLogger and networkMonitor are used throughout but come
 * from BaseCheckoutFragment; the fields declared near the end of the class (webView, progressBar,
 * errorView and others) are shared by the web callbacks, the bridge and the result handlers.
 */
public class CheckoutWebFragment extends BaseCheckoutFragment implements View.OnClickListener {

    /**
     * Read from the "payment_amount" argument, 0 when absent; it is only echoed back in the intent
     * built by finishWithResult.
     */
    private float paymentAmount;
    /**
     * Starts as the "orderId" argument, or "0" when that is empty; successV2 overwrites it with
     * the order id from its payload, and both finishWithResult and the successV2 parse-failure
     * path send it back to the caller.
     */
    private String orderId;
    /**
     * Set only from the 3-D Secure details in onThreeDSecureResult and returned as "payment_id";
     * on every other path it stays null.
     */
    private String paymentId;
    /**
     * Payment option from the arguments; a message with payment_mode makes success replace it. An
     * id of "shop_pay" switches the checkout URL to the one from ShopPayUriBuilder, and a non-null
     * model lets the first finished page fire the integration event.
     */
    private PaymentOptionsModel paymentModel;
    /**
     * Set only when the get_url reply carries POST parameters: pendingUrl is where the form is
     * posted, pendingCheckoutUrl is the checkout URL built for that reply, which
     * resolveAccountRedirect loads when the page lands on the account page.
     */
    private String pendingUrl, pendingCheckoutUrl;
    /**
     * Integrations with at least one observer, filled asynchronously by loadIntegrations; it stays
     * null until the config arrives, so a page that finishes first behaves as if there were none.
     */
    private ArrayList<IntegrationsModel> integrations;
    /**
     * The "TYPE" argument; "3d-secure" keeps cookies in setupWebView and, together with
     * "extra_details", finishes at once through onThreeDSecureResult.
     */
    private String checkoutType;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    /**
     * Singletons taken for the activity in onCreateView before any load; the web callbacks read
     * the shop hosts, login state and stored checkout through them.
     */
    SDKUtility sdkUtility;
    Utility utility;


    /**
     * Driven by "checkout_backpress" in the config reply; once false, updateBackNavigation removes
     * the toolbar arrow and swallows the hardware back key, and nothing in this class sets it back
     * to true.
     */
    private boolean backPressEnabled = true;
    /**
     * firstPageLoad lets the integration event fire on the first finished page only. isFromBuyNow
     * comes from the arguments and is copied into the get_url request and into every result
     * intent.
     */
    private boolean firstPageLoad = true, isFromBuyNow = false;
    /**
     * When false, neither onProgressChanged nor onPageCommitVisible reveals the web view;
     * onPageFinished and the integration script callback still can.
     */
    private boolean hideLoaderOnLoad = true;
    /**
     * Percent threshold for onProgressChanged; the test is strictly greater, so with 60 a progress
     * of 60 keeps the loader and 61 reveals the page.
     */
    private int progressThreshold=60;

    /**
     * Set by successV1 and successV2 before they finish; the delayed callback-URL finish in
     * shouldOverrideUrlLoading checks it and then does not finish a second time with the plain URL
     * result.
     */
    boolean paymentDone = false;
    /**
     * Last URL loaded by loadUrl or postUrl in onCreateView, or by the GET branch of
     * handleServiceReply; reloadCheckout, the login result and showConnectionError reload it. The
     * POST branch of handleServiceReply leaves it unchanged.
     */
    String currentUrl="";
    // Whether the page in the web view is the shop's; only such a page may use AndroidBridge.
    private volatile boolean shopPage = false;



    /**
     * pseudoID holds "N/A" until the Firebase installation id arrives and is appended as
     * user_pseudo_id to URLs built in handleServiceReply. guestMail is the last guest email the
     * page reported, kept so a repeated address sends no new analytics.
     */
    private String pseudoID="N/A", guestMail="";
    /**
     * Set by reloadCheckout; after that the try-again button loads the failed URL with the token
     * header instead of calling reloadCheckout again.
     */
    private boolean tokenApplied=false;
    /**
     * Set in onActivityResult when a login returns and a checkout with an id is stored; while
     * true, onPageCommitVisible leaves the progress bar up and the web view hidden.
     */
    boolean tag_checkout_config=false;


    /**
     * Inflates the layout, configures the web view, then starts the first load. checkoutType is
     * read before setupWebView because it decides whether cookies are wiped. Any failure inside
     * the main try is reported through ErrorReportTask and the inflated view is still returned,
     * possibly with nothing loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fetched asynchronously; if the get_url reply is handled before the id arrives, the URL
        // carries user_pseudo_id=N/A.
        FirebaseInstallations.getInstance().getId()
                .addOnSuccessListener(s -> setPseudoID(s));
        utility = Utility.getInstance(activity);
        DebugLog.log("OPayPg-onCreateView");
        trackWebCheckoutScreen();
        View view = inflater.inflate(R.layout.webview_1_layout, container,
                false);
        setHasOptionsMenu(true);
        sdkUtility = SDKUtility.getInstance(activity);
        // Replies from the host activity arrive on this messenger; the handler is created without
        // a looper argument, so it is bound to the thread running onCreateView and replies are
        // handled there.
        messenger = new Messenger(new ServiceMessageHandler());
        rootView = view;
        Bundle data = getArguments();
        if (data != null && data.containsKey("TYPE")) {
            checkoutType = data.getString("TYPE");
        }
        // Must run before any loadUrl below, since it looks up webView and installs the clients
        // and the AndroidBridge interface.
        setupWebView();
        String featureDetail;




        try {
            // The preference holds a JSON array of objects with enabled, key and value; each
            // enabled entry adds key=value with only the value URL-encoded. Example:
            // [{"enabled":true,"key":"src","value":"a b"}] gives extraQuery "src=a+b". A parse
            // error ends the loop and keeps whatever was built before it, since the catch is
            // empty.
            String url_param_key_val=preferences.getString("checkout_url_param", "");

            if (!TextUtils.isEmpty(url_param_key_val)) {
                JSONArray jsonArray = new JSONArray(url_param_key_val);
                for (int i=0;i<jsonArray.length();i++) {
                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    if (jsonObject.has("enabled") && jsonObject.getBoolean("enabled")) {
                        String key=jsonObject.getString("key");
                        String value=jsonObject.getString("value");
                        if (TextUtils.isEmpty(extraQuery)) {
                            extraQuery=key+"="+ URLEncoder.encode(value,"utf-8");
                        } else {
                            extraQuery=extraQuery+"&"+key+"="+ URLEncoder.encode(value,"utf-8");
                        }
                    }
                }
            }
        } catch (Exception e) {

        }



        // The buy-now flag uses the resource string as its key and defaults to false.
        if (data != null && data.containsKey(activity.getString(R.string.tag_is_from_buy_now))) {
            isFromBuyNow = data.getBoolean(activity.getString(R.string.tag_is_from_buy_now),false);
        }

        DebugLogger.log("is_from_buy_now", getClass().getSimpleName() + " " + isFromBuyNow);

        // Without a payment model the first-page integration step in onPageFinished is skipped;
        // success may set one later from a page message.
        if (data != null && data.containsKey(activity.getString(R.string.tag_payment_model))) {
            paymentModel = data.getParcelable(activity.getString(R.string.tag_payment_model));
            DebugLogger.log("payment_model", "Mode " + paymentModel.getName());
        } else {
            DebugLogger.log("payment_model", "Mode Not Received");
        }
        try {
            // The config request goes out first; its reply sets backPressEnabled.
            Bundle mData = new Bundle();
            mData.putString("ID", activity.getString(R.string.config));
            sendServiceRequest(16, mData);

            // data is assumed non-null from here; with no arguments this call throws, the catch
            // reports it and no URL is loaded.
            featureDetail = data.getString("feature_details");
            paymentAmount = data.getFloat("payment_amount", 0);
            orderId = data.getString("orderId");
            // An empty or missing orderId becomes "0" so finishWithResult has a value to send
            // unless successV2 replaces it later.
            if(TextUtils.isEmpty(orderId))
                orderId="0";
            // Started before the URL is loaded, but its result is delivered later on the main
            // thread, so integrations may still be null when the first page finishes.
            loadIntegrations();
            featureDetails = new JSONObject(
                    featureDetail);
            // Two ways to obtain the URL: a webview_url inside elements_json is loaded right here;
            // otherwise the host activity is asked for it and handleServiceReply loads the reply.
            if (featureDetails.has("elements_json")) {
                JSONObject jsonObject = featureDetails.getJSONObject("elements_json");
                if(jsonObject.has("webview_url")) {
                    String url = jsonObject.getString("webview_url");

                    if (!TextUtils.isEmpty(extraQuery)) {
                        if (url.contains("?"))
                            url=url+"&"+extraQuery;
                        else
                            url=url+"?"+extraQuery;
                    }
                    // With a param object the URL is opened by POST; the body joins key=value
                    // pairs with & in the JSON iterator's key order, and values are not
                    // URL-encoded. Example: {"a":1,"b":"x"} gives "a=1&b=x".
                    if(jsonObject.has(activity.getString(R.string.param))){
                        String paramsJson = jsonObject.getString(getString(R.string.param));
                        String params = "";
                        JSONObject paramsObject = new JSONObject(paramsJson);
                        Iterator<String> keys = paramsObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = paramsObject.get(key);
                            if(!TextUtils.isEmpty(params))
                                params = params + "&" +key + "=" + value;
                            else
                                params = params +  key + "=" + value;
                        }
                       webView.postUrl(url, EncodingUtils.getBytes(params, "BASE64"));
                       currentUrl = url;
                    }else {
                        // Without params a GET is made, carrying the customer access token header
                        // only when the user is logged in and the token is non-empty.
                        Map<String, String> headers = new HashMap<>();
                        if (utility.IsUserLoggedIn()) {

                            if (SDKUtility.getCustomer() != null && !TextUtils.isEmpty(SDKUtility.getCustomer().accessInfo.accessToken)) {
                                headers.put("X-Shopify-Customer-Access-Token", SDKUtility.getCustomer().accessInfo.accessToken);
                            }
                        }
                        if (headers.size() > 0) {
                            webView.loadUrl(url, headers);
                            currentUrl = url;
                        } else {
                            webView.loadUrl(url);
                            currentUrl = url;
                        }
                    }
                }else{
                    // No webview_url: the get_url request carries the buy-now flag, and
                    // handleServiceReply loads whatever URL comes back.
                    Bundle mBundle = new Bundle();
                    mBundle.putString("ID", activity.getString(R.string.get_url));
                    mBundle.putBoolean(activity.getString(R.string.tag_is_from_buy_now),isFromBuyNow);
                    sendServiceRequest(16, mBundle);
                }
            }else{
                Bundle mBundle = new Bundle();
                mBundle.putString("ID", activity.getString(R.string.get_url));
                mBundle.putBoolean(activity.getString(R.string.tag_is_from_buy_now),isFromBuyNow);
                sendServiceRequest(16, mBundle);
            }

            // Requests the success URL patterns; until the reply arrives successUrlPatterns is the
            // empty list set in setupWebView, so no URL counts as a callback.
            Bundle requestBundle = new Bundle();
            requestBundle.putString("ID", activity.getString(R.string.call_back));
            sendServiceRequest(16, requestBundle);
            // A 3-D Secure return with details finishes the activity with result "Success" through
            // onThreeDSecureResult, still inside onCreateView.
            if (!TextUtils.isEmpty(checkoutType) &&
                    checkoutType.equals("3d-secure") &&
                    data.containsKey("extra_details")) {
                onThreeDSecureResult((ThreeDSecureDetails)data.getParcelable ("extra_details"));
                webView.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        } catch (Exception e) {
            ErrorReportTask errorReportTask=new ErrorReportTask(activity,e, AppKeys.appId,AppKeys.apiKey,getClass().getSimpleName());
            errorReportTask.execute();
        }


        return view;
    }

    //get pseudoID
    private void setPseudoID(String id){
        pseudoID=id;
    }


    //load integrations
    private void loadIntegrations(){
        // Reads the checkout config on an io thread and handles it on the main thread. object1 is
        // taken as a list of IntegrationsModel; only models with a non-empty observer list are
        // appended to integrations, which lets triggerIntegrationEvent loop their observers
        // without a null check. object2, when it is a JSONObject, overrides hideLoaderOnLoad and
        // progressThreshold. Errors are ignored and the defaults stay.
        GetConfigHandlerNew.INSTANCE.getCheckoutConfig(activity
                .getApplicationContext()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<ConfigModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ConfigModel configModel) {
                        ArrayList<IntegrationsModel> listModel;

                        if (configModel != null) {
                                if (configModel.object1 !=null) {
                                    listModel = (ArrayList<IntegrationsModel>) configModel.object1;
                                    for (int i = 0; i < listModel.size(); i++) {
                                        IntegrationsModel model = listModel.get(i);
                                        ArrayList<ObserverModel> obsList = model.getObserverModelArrayList();
                                        if (obsList != null && obsList.size() > 0) {
                                            if (integrations == null)
                                                integrations = new ArrayList<>();
                                            integrations.add(model);
                                        }
                                    }
                                }
                                if (configModel.object2 != null && configModel.object2
                                        instanceof JSONObject) {
                                    try {
                                        JSONObject jsonObject = (JSONObject) configModel.object2;
                                        // A bad value stops at the first failing key; a setting
                                        // read before it stays applied.
                                        if (jsonObject.has("hide_loader_on_webview"))
                                            hideLoaderOnLoad = jsonObject.getBoolean("hide_loader_on_webview");
                                        if (jsonObject.has("estimated_progress"))
                                            progressThreshold = jsonObject.getInt("estimated_progress");
                                    } catch (Exception e) {

                                    }
                                }

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    //tracking web checkout screen
    private void trackWebCheckoutScreen() {
        // Sends one screen event whose feature name is the web checkout tag, with the platform
        // macro; a failure is reported rather than thrown.
        try {
            JSONObject screenProperties = new JSONObject();
            String screenName = activity.getString(R.string.tag_analytics_webview_checkout);
            screenProperties.put(activity.getString(R.string.tag_analytics_feature_name), screenName);
            screenProperties.put(activity.getString(R.string.tag_analytics_action), activity.getString(R.string.tag_analytics_screens));
            HashMap<String, Object> macros = new HashMap<>();
            macros.put(activity.getString(R.string.tag_analytics_macro_platform), activity.getString(R.string.tag_analytics_macro_value_platform));
            analytics.trackScreen(macros, screenProperties);
        }catch (Exception e){
            ErrorReportTask errorReportTask=new ErrorReportTask(activity,e, AppConfigStore.config.getApp_id(),"",activity.getClass().getSimpleName());
            errorReportTask.execute();
        }
    }

    /**
     * Re-applies the back-key block on every resume as well as when the config reply arrives;
     * while backPressEnabled is true it does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateBackNavigation();
        DebugLog.log("OPayPg-onResume");
    }


    /**
     * Dispatches host replies by what: 16, the request type used by every sendServiceRequest call
     * from this fragment except logout, goes to handleServiceReply; the logout reply goes to
     * onUserUpdate. Other values are ignored.
     */
    private class ServiceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16:
                    handleServiceReply(msg);
                    break;

                case MainActivityContainer.REQUEST_LOGOUT:
                    onUserUpdate(msg);
                    break;
            }
        }
    }


    /**
     * Casts the activity to ServiceHost, so the host must implement it or a ClassCastException is
     * thrown; replies come back through messenger. Nothing is sent once the fragment has no
     * activity.
     */
    public void sendServiceRequest(int requestType, Bundle requestData) {
        if (activity != null) {
            ((ServiceHost) activity).sendRequest(requestType, requestData,
                    messenger);
        }
    }
    /**
     * Handles the logout reply: broadcasts "user_update_broadcast", then calls syncCheckoutState.
     */
    private void onUserUpdate(Message msg) {

        Intent userUpdate = new Intent("user_update_broadcast");
        activity.sendBroadcast(userUpdate);

        syncCheckoutState();
    }

    /**
     * Ignores replies that arrive after the fragment is detached and replies whose REQUEST_STATUS
     * is false. The ID key says which request is answered: get_url loads the checkout, call_back
     * supplies success URL patterns, config supplies checkout settings. Any exception, such as a
     * missing ID, is reported through ErrorReportTask.
     */
    private void handleServiceReply(Message msg) {

        try {
        if(!isAdded()) return;

        Bundle bundle = msg.getData();
        if (bundle.getBoolean("REQUEST_STATUS")) {
            String requestId = bundle.getString("ID");
            if (requestId.equalsIgnoreCase(activity.getString(R.string.get_url))) {
                // TAG carries the checkout URL; for the shop_pay payment option it is replaced by
                // a URL built from the current checkout, the SDK API key and the local discount.
                String finalUrl=bundle.getString("TAG");

                if (paymentModel!=null && paymentModel.getId().equals("shop_pay")) {
                    finalUrl=ShopPayUriBuilder.buildShopPayURI(sdkUtility.getCheckoutNew(),utility .get_Sdk_api_key(),sdkUtility.getLocalDiscount()).toString();
                }

                if (!TextUtils.isEmpty(extraQuery)) {
                    if (finalUrl .contains("?"))
                        finalUrl=finalUrl+"&"+extraQuery;
                    else
                        finalUrl=finalUrl+"?"+extraQuery;
                }

                finalUrl=finalUrl+(finalUrl.contains("?")?"&":"?")+"user_pseudo_id="+pseudoID;

                // With params the form is posted to the "URL" extra instead of the built URL;
                // finalUrl is kept as pendingCheckoutUrl so resolveAccountRedirect can load it
                // when the post ends on the account page. The body is built the same way as in
                // onCreateView.
                if (bundle.containsKey(getString(R.string.param))) {
                    String paramsJson =
                            bundle.getString(activity.getString(R.string.param));
                    String params = "";

                    JSONObject jsonObject = new JSONObject(paramsJson);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = jsonObject.get(key);
                        if (!TextUtils.isEmpty(params))
                            params = params + "&" + key + "=" + value;
                        else
                            params = params + key + "=" + value;
                    }
                    pendingUrl = bundle.getString("URL");
                    pendingCheckoutUrl=finalUrl;
                    webView.postUrl(pendingUrl, EncodingUtils.getBytes(params, "BASE64"));
                } else {
                    // Same GET rule as in onCreateView: the token header is added only for a
                    // logged-in customer with a non-empty token.
                    Map<String, String> headers = new HashMap<>();
                    if (utility.IsUserLoggedIn()) {

                        if (SDKUtility.getCustomer() != null && !TextUtils.isEmpty(SDKUtility.getCustomer().accessInfo.accessToken)) {
                            headers.put("X-Shopify-Customer-Access-Token", SDKUtility.getCustomer().accessInfo.accessToken);
                        }
                    }
                    if (headers.size() > 0) {
                        webView.loadUrl(finalUrl, headers);
                        currentUrl = finalUrl;
                    } else {
                        webView.loadUrl(finalUrl);
                        currentUrl = finalUrl;
                    }
                }

                return;
            } else if (requestId.equalsIgnoreCase(activity.getString(R.string.call_back))) {

                // Stored as given; matchesCallbackUrl treats each entry as a substring to look for
                // in a URL.
                successUrlPatterns =
                        (ArrayList) bundle.getSerializable(requestId);


                return;

            } else if (requestId.equalsIgnoreCase(activity.getString(R.string.config))) {
                // The config value is a JSON string; checkout_backpress takes effect at once
                // through updateBackNavigation.
                String config = (String) bundle.getSerializable(requestId);
                JSONObject json = new JSONObject(config);

                if (json.has("checkout_backpress")) {
                    backPressEnabled = json.getBoolean("checkout_backpress");
                    updateBackNavigation();
                }


            }
        }
        } catch (Exception e) {
            ErrorReportTask errorReportTask = new ErrorReportTask(activity, e, AppKeys.appId, AppKeys.apiKey, getClass().getSimpleName());
            errorReportTask.execute();
        }


    }


    /**
     * Acts only when backPressEnabled is false: clears the toolbar navigation icon, gives the root
     * view focus so it receives key events, and consumes BACK on ACTION_DOWN. ACTION_UP is not
     * consumed. A missing toolbar or a view that does not exist yet throws, and the error is
     * reported.
     */
    private void updateBackNavigation() {
        try {
        if(!backPressEnabled) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(null);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
        } catch (Exception e) {
            ErrorReportTask errorReportTask = new ErrorReportTask(activity, e, AppKeys.appId, AppKeys.apiKey, getClass().getSimpleName());
            errorReportTask.execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Clears the menu so no action items show over the checkout page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Configures the web view once per view creation: JavaScript and DOM storage on, zoom off,
     * default cache mode. Cookies are wiped unless checkoutType is "3d-secure", in which case they
     * are kept. The native_useragent string is appended to the default user agent.
     */
    private void setupWebView() {
        DebugLog.log("OPayPg-setupUI");
        // Starts empty so matchesCallbackUrl matches nothing until the call_back reply replaces
        // the list.
        successUrlPatterns = new ArrayList<>();
        webView = rootView.findViewById(R.id.webview_1_webview);
        progressBar = rootView.findViewById(R.id.webview_1_progressBar);
        errorView = rootView.findViewById(R.id.error_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        if (TextUtils.isEmpty(checkoutType) || !checkoutType.equals("3d-secure")) {
            // removeAllCookies runs asynchronously with no callback; flush then persists the
            // cookie store.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        CheckoutJsBridge checkoutJsBridge = new CheckoutJsBridge(activity);
        // Page script reaches the bridge as AndroidBridge; each exposed method first checks
        // shopPage, which onPageStarted updates on every navigation.
        webView.addJavascriptInterface(checkoutJsBridge, "AndroidBridge");
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setUserAgentString(
                webView.getSettings().getUserAgentString() + " " + activity.getString(R.string.native_useragent));


        // Per-client state: pageUrl is the page most recently started, and pageHandler holds at
        // most one pending timeout for it.
        webView.setWebViewClient(new WebViewClient() {
            String pageUrl = "";
            // Time a page has to finish or become visible before the timeout error is shown.
            private final int timeoutMillis = 20000;//20 Sec.
            // Cleared when the page finishes online or becomes visible, and set again on each page
            // start.
            private boolean timeoutActive = true;
            private Handler pageHandler = new Handler(Looper.getMainLooper());

            // Records the page and whether its host is the shop's, hides any earlier error, and
            // restarts the 20 s timeout. removeCallbacksAndMessages(null) drops the previous
            // timer, so only the latest page can raise the timeout error.
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("webview", "onPageStarted");
                pageUrl = url;
                shopPage = isShopPage(url);
                timeoutActive = true;
                pageHandler.removeCallbacksAndMessages(null);
                errorView.setVisibility(View.GONE);
                Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        Log.d("webview", "timeout error executed with timeouterror::" + timeoutActive);
                        if (timeoutActive) {
                            progressBar.setVisibility(View.GONE);
                            showLoadError(activity.getString(R.string.time_out_error), pageUrl);
                        }
                    }
                };
                pageHandler.postDelayed(run, timeoutMillis);
            }

            // Logs only the resource load of the main page itself.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (url.equals(pageUrl))
                    Log.d("webview", "onLoadResource::" + url);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            // Acts only while the fragment is attached; otherwise the WebView loads the URL
            // itself. Returns true only for tel: and mailto:, which are handed to other apps;
            // every other URL, matched callback URLs included, keeps loading in the web view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                if (isAdded()) {
                    //Update URL for "Shop Pay" with the country code of the selected language.
                    if(!TextUtils.isEmpty(url) && url.contains("shop.app/pay")){
                        if (AppConfigStore.featureFlags.enabled &&
                                AppConfigStore.config.getSelectedLanguage() != null &&
                                !TextUtils.isEmpty(AppConfigStore.config.getSelectedLanguage()
                                        .getCountry_code())){
                            url=url.replace("locale=en","locale=" +
                                    AppConfigStore.config.getSelectedLanguage().getCountry_code());
                            if(!TextUtils.isEmpty(url))
                                webView.loadUrl(url);
                        }
                    }


                    // A navigation to the account page is followed by loading pendingCheckoutUrl;
                    // an empty result means no redirect.
                    String pendUrlToLoad = resolveAccountRedirect(url);
                    if (!TextUtils.isEmpty(pendUrlToLoad)) {
                        webView.loadUrl(pendUrlToLoad);
                    }
                    // A callback match only counts when analytics reports this as the last view.
                    // The finish is delayed 3 s and skipped if a bridge success message has set
                    // paymentDone in between; the matched URL itself becomes the "url" result.
                    if (matchesCallbackUrl(url) && analytics.isLastView()) {
                        DebugLog.log("OPayPg-shouldOverrideUrlLoading-isLastView-true");
                        final String successUrl = url;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!paymentDone)
                                    finishWithResult(successUrl);
                            }
                        }, 3000);
                    } else if (url.startsWith("tel:")) {
                        // Opens the dialer; returning true keeps the web view from trying to load
                        // the tel: URL.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.shopify_right_in,
                                R.anim.shopify_left_out);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        // Opens a mail app through ACTION_VIEW; returning true keeps the web view
                        // on the current page.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        activity.overridePendingTransition(R.anim.shopify_right_in,
                                R.anim.shopify_left_out);
                        return true;
                    }
                }
                return false;
            }

            // Online, it ends the timeout. On the first finished page with a payment model and
            // integrations, showing the page is left to the integration's script callback;
            // otherwise the loader is hidden and the page shown. Offline, the web view is hidden.
            public void onPageFinished(WebView view, String url) {
                if (networkMonitor.isOnline()) {
                    timeoutActive = false;
                    // firstPageLoad is cleared before triggering, so later pages skip this branch
                    // even when the trigger throws.
                    if (paymentModel != null && firstPageLoad) {
                        try {
                            firstPageLoad=false;
                            if (integrations != null && integrations.size() > 0) {
                                triggerIntegrationEvent("on_web_page_load",null);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            progressBar.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }else{
                    webView.setVisibility(View.GONE);
                }
            }

            // Ends the timeout, then injects a script tag whose src comes from the preference
            // keyed by the checkout analytics tag plus "checkout_injected_js". Injection waits 500
            // ms and is skipped on shop.app/pay pages. The loader is hidden here unless
            // tag_checkout_config holds it after a login.
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                timeoutActive = false;

                String jsPath=preferences.getString(activity.getString(R.string.tag_analytics_checkout)+"checkout_injected_js","");
                final String jsToExecute="javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = '" + jsPath + "';" +
                        "parent.appendChild(script)" +
                        "})()";
                if (!url.contains("shop.app/pay")) {
                    webView.postDelayed(() -> loadScript(view, jsToExecute), 500);
                }

                if (!tag_checkout_config)
                    progressBar.setVisibility(View.GONE);
                if (networkMonitor.isOnline()) {
                    // The page is shown here only when online, when hideLoaderOnLoad allows it and
                    // when no post-login checkout wait is active.
                    if (hideLoaderOnLoad && !tag_checkout_config)
                        webView.setVisibility(View.VISIBLE);
                }

            }

            private void loadScript(WebView view, String jsToExecute) {
                view.loadUrl(jsToExecute);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This older overload handles errors only up to API 22; from API 23 the
                // WebResourceRequest overload below handles them.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Log.d("webview ErrorCode", "onReceivedError <M");
                    handleReceivedError(errorCode);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.d("webview ErrorCode", "onReceivedError>=M");

                handleReceivedError(rerr.getErrorCode());

                super.onReceivedError(view, req, rerr);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Any HTTP error cancels the timeout, but the error view is shown only when the
                // failing request is the page itself; errors on scripts or images leave the page
                // as it is.
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d("ErrorCode", errorResponse.getStatusCode() + "," + request.getUrl() + "," + errorResponse.getReasonPhrase());
                if (pageHandler != null)
                    pageHandler.removeCallbacksAndMessages(null);
                if (request.getUrl().toString().equals(pageUrl)) {
                    showLoadError(activity.getString(R.string.base_url_failure), pageUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both buttons cancel the request, so the page with the certificate error does not
                // load; the negative button and the back key also finish the activity. Nothing is
                // shown when the fragment is detached, and any exception is swallowed.
                try {
                    if (!isAdded()) return;
                    DebugLog.log("OPayPg-onReceivedSslError");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.ssl_error))
                            .setPositiveButton(activity.getString(R.string.proceed), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();// A page with a certificate error is never loaded
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.back_to_safety),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            handler.cancel();
                                            activity.finish();
                                        }
                                    })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                        handler.cancel();
                                        dialog.dismiss();
                                        activity.finish();

                                        return true;
                                    }
                                    return false;
                                }
                            });
                    builder.create().show();
                } catch (Exception e) {

                }
            }

            // Cancels the timeout, then shows the connectivity message only for connect or
            // host-lookup failures while the device is offline; other error codes leave no error
            // view.
            private void handleReceivedError(int errorCode) {
                if (pageHandler != null)
                    pageHandler.removeCallbacksAndMessages(null);
                if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP) {
                    if (!networkMonitor.isOnline()) {
                        showLoadError(activity.getString(R.string.check_internet), pageUrl);
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Reveals the page once progress passes progressThreshold, only when online and when
            // hideLoaderOnLoad is true.
            public void onProgressChanged(WebView view, int progress) {

                if (networkMonitor.isOnline()) {
                    if (hideLoaderOnLoad && progress > progressThreshold) {
                        Log.d("webview", "onProgressChanged#" + progress);
                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }


    /**
     * Shows message in the error view and arms the try-again button for url. A tap stops the
     * current load; offline, nothing more happens and the error stays. Online, with a customer the
     * first retry runs reloadCheckout and later ones load url with the token header; without a
     * customer url is loaded plainly. The loader then shows and the error group hides.
     */
    private void showLoadError(final String message, final String url) {

        errorView.setVisibility(View.VISIBLE);
        TextView textView = errorView.findViewById(R.id.tv_error_description);
        textView.setText(message);

        errorView.findViewById(R.id.group_error_view).setVisibility(View.VISIBLE);

        TextView tryText = errorView.findViewById(R.id.tv_try_again);

        tryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.stopLoading();

                Map<String, String> headers = new HashMap<>();
                if (networkMonitor.isOnline()) {
                    if(SDKUtility.getCustomer()!=null){

                        if(!tokenApplied){
                            reloadCheckout();
                        }else{
                            headers.put("X-Shopify-Customer-Access-Token",SDKUtility.getCustomer().accessInfo.accessToken);
                            webView.loadUrl(url,headers);
                        }

                    }else{
                        webView.loadUrl(url);
                    }

                    progressBar.bringToFront();
                    progressBar.setVisibility(View.VISIBLE);
                    errorView.findViewById(R.id.group_error_view).setVisibility(View.GONE);

                }

            }
        });
    }


    /**
     * Without a customer it just reloads the current page. With one, currentUrl is loaded with the
     * access token header, an empty header value when accessInfo is null, and tokenApplied is set
     * so later retries from showLoadError load their URL directly.
     */
    private void reloadCheckout(){
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        if(SDKUtility.getCustomer()==null){
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.reload();
            return;
        }
        Map<String,String> header = new HashMap<>();
        header.put("X-Shopify-Customer-Access-Token", SDKUtility.getCustomer().accessInfo !=null?SDKUtility.getCustomer().accessInfo.accessToken:"");
        webView.loadUrl(currentUrl,header);
        tokenApplied=true;
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs integration observers whose on value equals the given event. For an action containing
     * payment_option_details, that text is replaced by {"payment_mode": name}, each "javascript:"
     * is removed and the script evaluated; its callback reveals the page. Example:
     * "javascript:init(payment_option_details)" with name "COD" runs init({"payment_mode":"COD"}).
     * The listener gets null only when no observer matched; an observer without the placeholder
     * counts as matched but runs nothing.
     */
    private void triggerIntegrationEvent(String on, TaskCompletionListener listener) {
        boolean triggered = false;
        if (integrations != null && integrations.size() > 0) {
            for (int i = 0; i < integrations.size(); i++) {
                IntegrationsModel model = integrations.get(i);
                ArrayList<ObserverModel> obsList = model.getObserverModelArrayList();
                for (int j = 0; j < obsList.size(); j++) {
                    ObserverModel observerModel = obsList.get(j);
                    if (on.equals(observerModel.on)) {
                        String action = observerModel.action;
                        if(action.contains("payment_option_details")){
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // paymentModel must be non-null; onPageFinished only calls this
                                // when it is, and any failure here is swallowed.
                                jsonObject.put("payment_mode", paymentModel.getName());
                                action = action.replace("payment_option_details", String.valueOf(jsonObject));
                                action = action.replace("javascript:","");
                                webView.evaluateJavascript(action, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        onValueReceived(s);
                                    }
                                    public void onValueReceived(String value){
                                        progressBar.setVisibility(View.GONE);
                                        webView.setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                            catch (Exception ex){
                            }
                        }
                        triggered = true;
                    }
                }
            }
        }
        if (!triggered && listener != null)
            listener.onTaskCompleted(null);
    }

    private String resolveAccountRedirect(String url) {
        String urlToLoad = "";
        String accountUrl = "https://" + utility.getShop_url() + "/account/";

        if (url.equals(accountUrl) || url.equals("https://" + utility.getShop_url() + "/account")) {
            urlToLoad = pendingCheckoutUrl;
        } else if (url.equals("https://" + utility.getShopDomain() + "/account/") ||
                url.equals("https://" + utility.getShopDomain() + "/account")) {
            urlToLoad = pendingCheckoutUrl;
        }

        return urlToLoad;
    }

    /**
     * Compares only the host, case-insensitively, with the shop URL, the shop domain and
     * getMyshopify_domain() from the config; subdomains do not match. A URL without a host, such
     * as about:blank, gives false.
     */
    private boolean isShopPage(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && (host.equalsIgnoreCase(utility.getShop_url()) || host.equalsIgnoreCase(utility.getShopDomain())
                || host.equalsIgnoreCase(AppConfigStore.config.getMyshopify_domain()));
    }

    private boolean matchesCallbackUrl(String url) {
        boolean matches = false;
        for (int i = 0; i < successUrlPatterns.size(); i++) {
            if (url.contains(successUrlPatterns.get(i))) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    /**
     * Exposed to page script as AndroidBridge. WebView calls JavascriptInterface methods on its
     * own JavaScript thread, not the UI thread; the cart and discount-sheet methods post their
     * view work with runOnUiThread. Each exposed method returns at once unless shopPage is true.
     */
    public class CheckoutJsBridge extends WebBridgeBase {
        private Context context;

        @JavascriptInterface
        public void emailUpdate(String message){
            if (!shopPage) return;
            if(SDKUtility.getCustomer() == null) {
                if(guestMail.isEmpty()) {
                    guestMail = message;
                    sendGuestLoginAnalytics(guestMail);
                } else {
                    if(!guestMail.equalsIgnoreCase(message)) {
                        guestMail = message;
                        sendGuestLoginAnalytics(guestMail);
                    }
                }
            }
        }

        @JavascriptInterface
        public void pushEvent(String message) {
            if (!shopPage) return;
            try {

                    DebugLogger.trace("##pushEvent", message);
                    JSONObject jsonObject = new JSONObject(message);
                    String event_name = jsonObject.getString("event_name");
                    JSONObject body = jsonObject.getJSONObject("event_body");
                    LinkedHashMap<String, Object> event_body = new LinkedHashMap<>();
                    Iterator<String> it = body.keys();
                    Bundle bundle = new Bundle();
                    while (it.hasNext()) {
                        try {
                            String key = it.next();
                            event_body.put(key, body.getString(key));
                            bundle.putString(key.toLowerCase().replace(" ", "_"), body.getString(key));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    //Removing Currency & Value Parameters for EventType "Choose payment mode".
                    if (event_name.equalsIgnoreCase(activity.getString(R.string.ct_choose_payment_mode))) {
                        event_body.remove("Currency");
                        event_body.remove("Value");
                    }

                    // Gift card and discount events drop Source and go to trackCouponOrGiftEvent
                    // instead of the generic path. For a discount, an empty price becomes "0.0"
                    // and the code is stored in CartHelper before tracking, because
                    // sendFirebaseEvent reads the amount from there.
                    if (event_name.equalsIgnoreCase(activity.getString(R.string.ct_gift_card)) || event_name.equalsIgnoreCase(activity.getString(R.string.ct_discount_coupon))) {
                        event_body.remove("Source");
                        if (event_name.equalsIgnoreCase(activity.getString(R.string.ct_gift_card))) {
                            trackCouponOrGiftEvent(event_name, bundle, event_body);
                            return;
                        } else if (event_name.equalsIgnoreCase(activity.getString(R.string.ct_discount_coupon))) {
                            String price = bundle.getString("price").isEmpty() ? "0.0" : bundle.getString("price");
                            String couponCode = bundle.getString("discount_code");
                            WebDiscount discount = new WebDiscount(price, true, couponCode);
                            CartHelper.setDiscount(discount);
                            trackCouponOrGiftEvent(event_name, bundle, event_body);
                            return;
                        }
                    }


                    // Generic events are logged only when the body produced entries. Names listed
                    // in buildAnalyticsEventMap are renamed and the bundle is rebuilt with only
                    // the standard keys set below, so a mapped event other than those two ends
                    // with an empty bundle. Unmapped names keep the full bundle. The final name is
                    // lowercased with spaces as underscores.
                    if (bundle.size() > 0) {
                    Log.d("firebase_ddd_event", event_name + ":" + bundle.size() + " " + bundleToString(bundle));
                    HashMap<String, String> eventsMap = buildAnalyticsEventMap();
                    if (eventsMap.containsKey(event_name)) {
                        event_name = eventsMap.get(event_name);

                        Bundle tmpBundle = new Bundle();

                        if (event_name.equals("add_shipping_info")) {
                            /* Mapping Bundle Keys to FireBase Std Keys */
                            tmpBundle.putString("currency", bundle.getString("currency"));
                            tmpBundle.putString("shipping", bundle.getString("price"));
                            tmpBundle.putString("shipping_tier", bundle.getString("title"));
                        }
                        if (event_name.equals(activity.getString(R.string.action_choose_payment_mode))) {
                            /* Mapping Bundle Keys to FireBase Std Keys */
                            tmpBundle.putString("payment_type", bundle.getString("payment_mode"));
                            tmpBundle.putString("currency", bundle.getString("currency"));
                            tmpBundle.putString("value", bundle.getString("value"));
                        }

                        bundle = tmpBundle;
                    }
                   analytics.logFirebaseEvent(event_name.toLowerCase().replace(" ", "_"), bundle);
                }


            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        /**
         * Builds "key:value, " pairs for the debug log; the trailing separator is kept.
         */
        private String bundleToString(Bundle bundle) {
            StringBuilder sb = new StringBuilder();
            for (String key : bundle.keySet()) {
                sb.append(key + ":" + bundle.get(key) + ", ");
            }
            return sb.toString();
        }


        @JavascriptInterface
        public void logout(){
            if (!shopPage) return;
            Bundle logoutbundle = new Bundle();
            logoutbundle.putString(activity.getString(R.string.tag_analytics_macro_source_screen), activity.getString(R.string.tag_source_screen_web_checkout));
            sendServiceRequest(MainActivityContainer.REQUEST_LOGOUT, logoutbundle);

            if(utility.getCustomerAccountSettings()!=null && utility.getCustomerAccountSettings().equalsIgnoreCase(activity.getString(R.string.required)))
                openLoginScreen();
        }

        @JavascriptInterface
        public void redirectTo(String jsonParam) {
            if (!shopPage) return;
            try {
                String featureID="";
                JSONObject jsonObject = new JSONObject(jsonParam);
                if(jsonObject.has("app_feature_id")){
                    featureID = jsonObject.getString("app_feature_id");
                }
                switch (featureID) {
                    case "paymentCompleted": {
                        finishWithResult("Success");
                        break;
                    }
                    case "loginscreen":
                        if(networkMonitor.isOnline()){
                            openLoginScreen();
                        }else{
                            webView.postDelayed(() -> showConnectionError(), 200);
                        }
                        break;
                    case "previousmenu":
                        Intent data = activity.getIntent();
                        data.putExtra("isFromPreviousMenu", true);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Hides the page and shows the connectivity message; the try-again button then reloads
         * currentUrl.
         */
        private void showConnectionError(){
            webView.setVisibility(View.GONE);
            showLoadError(activity.getString(R.string.check_internet),currentUrl);
        }

        @JavascriptInterface
        public void successV1(String message){
            if (!shopPage) return;
            try {
                JSONObject jsonObjresp = new JSONObject(message);
                boolean isCheckout = false;

                if (!jsonObjresp.isNull("order_id") || !jsonObjresp.isNull("order_name")) {
                    isCheckout = true;
                }
                if (isCheckout) {

                   JSONObject dataJson = jsonObjresp.optJSONObject("checkout_data");

                   //card type update

                        if (dataJson != null) {
                            // The card type comes from the first transaction's paymentMethod.type;
                            // it is left unchanged when any level is missing and set to "" when
                            // type itself is absent.
                            JSONArray transactionsJson = dataJson.optJSONArray("transactions");
                            if (transactionsJson != null && transactionsJson.length() > 0) {
                                // Get the first transaction object
                                JSONObject firstTransaction = transactionsJson.optJSONObject(0);
                                if (firstTransaction != null) {
                                    // Get the paymentMethod object from the transaction
                                    JSONObject paymentMethod = firstTransaction.optJSONObject("paymentMethod");
                                    if (paymentMethod != null) {
                                        // Extract the type from the paymentMethod
                                        String paymentMethodType = paymentMethod.optString("type", "");
                                        sdkUtility.setCardType(paymentMethodType);
                                    }
                                }
                            }
                        }



                    JSONObject shippingRateObj = dataJson != null ? dataJson.optJSONObject("shipping_rate") : null;
                    String totalPrice = "", paymentDue = "", createdAt = "";
                    String currency;
                    JSONArray lineItemsArray;
                    boolean requiresShipping;

                    // Local int that hides the orderId field in this method; it is 0 when
                    // checkout_data has no numeric order_id.
                    int orderId = 0;
                    if (dataJson != null) {
                        currency = dataJson.optString("currency");
                        requiresShipping = dataJson.optBoolean("requires_shipping");
                        lineItemsArray = dataJson.optJSONArray("line_items");
                        shippingRateObj = dataJson.optJSONObject("shipping_rate");
                        paymentDue = dataJson.optString("payment_due");
                        createdAt = dataJson.optString("created_at");
                        orderId= dataJson.optInt("order_id");
                        // Updating giftcard responce.
                        JSONArray giftCards= dataJson.optJSONArray("gift_cards");
                        // The gift card list for OrderConfirmationFragment is replaced only when
                        // the payload has gift cards; a missing id or amount_used gives "".
                        if (giftCards != null && giftCards.length()>0){
                            ArrayList<GiftCard> giftCardsList = new ArrayList<>();
                            for (int i=0; i < giftCards.length(); i++) {
                                JSONObject giftJson = giftCards.optJSONObject(i);
                                if (giftJson != null) {
                                    String gcId = giftJson.optString("id", "");
                                    String gcAmountUsed = giftJson.optString("amount_used", "");
                                    giftCardsList.add(new GiftCard(gcAmountUsed,gcId));
                                }
                            }
                            OrderConfirmationFragment.Companion.setGiftCards(giftCardsList);
                        }


                        /*Billing Address Mapping*/
                        JSONObject billingAddressJson = dataJson.optJSONObject("billing_address");

                        // An absent address is stored as null, so SDKUtility does not keep the
                        // address of an earlier checkout.
                        if (billingAddressJson != null) {
                            BillingAddress billingAddress = new BillingAddress(
                                    billingAddressJson.optString("id", null),
                                    billingAddressJson.optString("address1", ""),
                                    billingAddressJson.optString("address2", ""),
                                    billingAddressJson.optString("phone", ""),
                                    billingAddressJson.optString("company", ""),
                                    billingAddressJson.optString("first_name", ""),
                                    billingAddressJson.optString("last_name", ""),
                                    billingAddressJson.optString("zip", ""),
                                    billingAddressJson.optString("country", ""),
                                    billingAddressJson.optString("city", ""),
                                    billingAddressJson.optString("province", "")
                            );
                            sdkUtility.setBillingAddress(billingAddress);
                        } else {
                            sdkUtility.setBillingAddress(null);
                        }

                        /*Shipping Address Mapping*/
                        JSONObject shippingAddressJson = dataJson.optJSONObject("shipping_address");
                        if (shippingAddressJson != null) {
                            Checkout.CheckoutAddress shippingAddress = new Checkout.CheckoutAddress(
                                    shippingAddressJson.optString("id", null),
                                    shippingAddressJson.optString("address1", ""),
                                    shippingAddressJson.optString("address2", ""),
                                    shippingAddressJson.optString("phone", ""),
                                    shippingAddressJson.optString("company", ""),
                                    shippingAddressJson.optString("first_name", ""),
                                    shippingAddressJson.optString("last_name", ""),
                                    shippingAddressJson.optString("zip", ""),
                                    shippingAddressJson.optString("country", ""),
                                    shippingAddressJson.optString("city", ""),
                                    shippingAddressJson.optString("province", "")
                            );
                            sdkUtility.setShippingAddress(shippingAddress);
                        } else {
                            sdkUtility.setShippingAddress(null);
                        }


                        // Subtotal, tax flag, tax and email are written only when present;
                        // otherwise SDKUtility keeps its earlier values, and the BigDecimal
                        // conversions below read whatever is stored there.
                        if (!dataJson.isNull("subtotal_price")) {
                            sdkUtility.setSubtotalprice(dataJson.optString("subtotal_price", ""));
                        }

                        if (!dataJson.isNull("total_price")) {
                            totalPrice = dataJson.optString("total_price");
                        }

                        if (!dataJson.isNull("taxes_included")) {
                            sdkUtility.setTaxIncluded(dataJson.optBoolean("taxes_included", false));
                        }

                        if (!dataJson.isNull("total_tax")) {
                            sdkUtility.setTotalTax(dataJson.optString("total_tax", ""));
                        }
                        if (!dataJson.isNull("email")) {
                            sdkUtility.setGuestEmail(dataJson.optString("email", ""));
                        }
                        JSONObject shippingObj = dataJson.optJSONObject("shipping_rate");
                        // Shipping rate and method are cleared when the checkout has no
                        // shipping_rate.
                        if (shippingObj != null) {
                            sdkUtility.setShippingRate(shippingObj.optString("price", ""));
                            sdkUtility.setShippingMethod(shippingObj.optString("title", ""));
                        } else {
                            sdkUtility.setShippingRate(null);
                            sdkUtility.setShippingMethod(null);
                        }

                        JSONObject discountObj = dataJson.optJSONObject("discount");


                        if (discountObj != null) {
                            boolean isApplicable = discountObj.optBoolean("applicable", false);
                            WebDiscount webDiscount = null;
                            // Only an applicable discount is stored, as both the web discount and
                            // the local one; a non-applicable discount leaves earlier values in
                            // place.
                            if (isApplicable) {
                                webDiscount = new WebDiscount(discountObj.optString("amount", ""), isApplicable, discountObj.optString("code", ""));
                                sdkUtility.setDiscountFromWeb(webDiscount);
                                sdkUtility.setLocalDiscount(webDiscount);
                            }
                        }

                    } else {
                        currency = "";
                        lineItemsArray = null;
                        requiresShipping = false;
                    }
                    // Order reference used as the Checkout id; optString returns "" when order_id
                    // is missing.
                    String orderName = jsonObjresp.optString("order_id");
                            /*Parsing old checkout to New SDK Checkout*/
                    Checkout checkoutNew = null;
                    try {
                        List<LineItem> lineItems = parseLineItems(lineItemsArray);

                        // Totals go through new BigDecimal, so an empty or non-numeric tax,
                        // subtotal or total throws NumberFormatException, and DateTime.parse
                        // throws on an empty created_at; either lands in the catch and no Checkout
                        // is stored.
                        checkoutNew = new Checkout(
                                orderName,
                                true,
                                "",
                                currency,
                                requiresShipping,
                                lineItems,
                                new Checkout.Options(true, new ArrayList<>()),
                                parseShippingRate(shippingRateObj),
                                new BigDecimal(sdkUtility.getTotalTax()),
                                new BigDecimal(sdkUtility.getSubtotalprice()),
                                new BigDecimal(totalPrice),
                                sdkUtility.getTaxIncluded(),
                                paymentDue,
                                new Checkout.DiscountCode(new com.shopify.graphql.support.ID(orderName),orderId,DateTime.parse(createdAt),"",null,null),
                                sdkUtility.getShippingAddress(),
                                new ArrayList<>(),
                                new ArrayList<>(),
                                new HashMap<>(),
                                ""
                        );
                        sdkUtility.setCheckoutNew(checkoutNew);
                        sdkUtility.setCheckoutOld(checkoutNew);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set before success so a pending callback-URL finish sees it and does
                    // nothing.
                    paymentDone=true;
                    success(message);

                }
            } catch (JSONException e) {
                // A message that is not JSON still goes to success, which fails to parse it again
                // and, without an order reference, leaves the activity open.
                Log.e("JSON Parsing Error", e.getMessage());
                e.printStackTrace();
                success(message);
            }

        }

        @JavascriptInterface
        public void successV2(String message) {
            if (!shopPage) return;
            try {
                JSONObject jsonObjresp = new JSONObject(message);
                StringBuilder paymentMethods = new StringBuilder();
                PaymentOptionsModel model = new PaymentOptionsModel();
                if (jsonObjresp.has("payload")) {
                    JSONObject payload = jsonObjresp.optJSONObject("payload");
                    if (payload != null && payload.has("data")) {
                        JSONObject dataJson = payload.optJSONObject("data");
                        if (dataJson != null) {
                            JSONObject checkoutJson = dataJson.optJSONObject("checkout");
                            String currency = "";
                            String timestamp;
                            String paymentDue;
                            String totalPrice;
                            boolean requiresShipping;
                            JSONObject deliveryJson;
                            if (checkoutJson != null) {
                                JSONArray transactions = checkoutJson.optJSONArray("transactions");
                                if (transactions != null && transactions.length() > 0) {
                                    ArrayList<GiftCard> giftCardsList = new ArrayList<>();
                                    String currencyCode = "";
                                    paymentDue = "";
                                    double totalAmount = 0.0;
                                    // Amounts are added in transaction order and paymentDue holds
                                    // the running total, so it ends as the sum. The model takes
                                    // the last transaction's gateway as id and as name, or "Gift
                                    // Card" for gift_card gateways. Example: 10.0 via gift_card
                                    // then 15.5 via card gives paymentDue "25.5", methods
                                    // "gift_card + card", id and name "card".
                                    for (int i = 0; i < transactions.length(); i++) {
                                        JSONObject transaction = transactions.optJSONObject(i);
                                        if (transaction != null) {
                                            String gateway = transaction.optString("gateway", "");
                                            JSONObject amountJson = transaction.optJSONObject("amount");
                                            model.setId(gateway);
                                            if (amountJson != null) {
                                                double amount = amountJson.optDouble("amount", 0.0);
                                                totalAmount += amount;
                                                paymentDue = String.valueOf(totalAmount);
                                                currencyCode = amountJson.optString("currencyCode", "");
                                                if (gateway.contains("gift_card")) {
                                                    giftCardsList.add(new GiftCard(String.valueOf(amount), ""));
                                                    appendPaymentMethod(paymentMethods, gateway);
                                                    model.setName("Gift Card");
                                                } else {
                                                    appendPaymentMethod(paymentMethods, gateway);
                                                    model.setName(gateway);
                                                }
                                            }
                                        }
                                    }
                                    sdkUtility.setTransaction(new SDKUtility.Transaction(paymentDue, paymentMethods.toString(), currencyCode));
                                    sdkUtility.setCardType(paymentMethods.toString());
                                    if (!giftCardsList.isEmpty()) {
                                        OrderConfirmationFragment.Companion.setGiftCards(giftCardsList);
                                    }
                                } else {
                                    paymentDue = "";
                                }
                                // Shipping counts as required whenever a shippingLine object
                                // exists.
                                requiresShipping = checkoutJson.optJSONObject("shippingLine") != null;
                                currency = checkoutJson.optString("currencyCode");
                                timestamp = payload.optString("timestamp");
                                deliveryJson = checkoutJson.optJSONObject("delivery");
                                JSONObject orderJson = checkoutJson.optJSONObject("order");
                                // The order object is required: requireNonNull throws
                                // NullPointerException when it is absent, and that exception
                                // leaves successV2.
                                Objects.requireNonNull(orderJson);
                                // Writes the fragment's orderId field, "" when id is absent, in
                                // which case finishWithOrder finishes nothing.
                                orderId = orderJson.optString("id", "");

                                /*Billing Address Mapping*/
                                JSONObject billingAddressJson = checkoutJson.optJSONObject("billingAddress");
                                if (billingAddressJson != null) {
                                    BillingAddress billingAddress = new BillingAddress(
                                            billingAddressJson.optString("id", ""),
                                            billingAddressJson.optString("address1", ""),
                                            billingAddressJson.optString("address2", ""),
                                            billingAddressJson.optString("phone", ""),
                                            billingAddressJson.optString("company", ""),
                                            billingAddressJson.optString("firstName", ""),
                                            billingAddressJson.optString("lastName", ""),
                                            billingAddressJson.optString("zip", ""),
                                            billingAddressJson.optString("country", ""),
                                            billingAddressJson.optString("city", ""),
                                            billingAddressJson.optString("province", "")
                                    );
                                    sdkUtility.setBillingAddress(billingAddress);
                                } else {
                                    sdkUtility.setBillingAddress(null);
                                }

                                /*Shipping Address Mapping*/
                                JSONObject shippingAddressJson = checkoutJson.optJSONObject("shippingAddress");
                                if (shippingAddressJson != null) {
                                    Checkout.CheckoutAddress shippingAddress = new Checkout.CheckoutAddress(
                                            shippingAddressJson.optString("id", ""),
                                            shippingAddressJson.optString("address1", ""),
                                            shippingAddressJson.optString("address2", ""),
                                            shippingAddressJson.optString("phone", ""),
                                            shippingAddressJson.optString("company", ""),
                                            shippingAddressJson.optString("firstName", ""),
                                            shippingAddressJson.optString("lastName", ""),
                                            shippingAddressJson.optString("zip", ""),
                                            shippingAddressJson.optString("country", ""),
                                            shippingAddressJson.optString("city", ""),
                                            shippingAddressJson.optString("province", "")
                                    );
                                    sdkUtility.setShippingAddress(shippingAddress);
                                } else {
                                    sdkUtility.setShippingAddress(null);
                                }

                                // A subtotalPrice that is present but not an object also fails
                                // requireNonNull.
                                if (!checkoutJson.isNull("subtotalPrice")) {
                                    JSONObject subtotalJson = checkoutJson.optJSONObject("subtotalPrice");
                                    Objects.requireNonNull(subtotalJson);
                                    sdkUtility.setSubtotalprice(subtotalJson.optString("amount", ""));
                                }
                                if (!checkoutJson.isNull("totalPrice")) {
                                    totalPrice = optStringOrEmpty(checkoutJson.optJSONObject("totalPrice"), "amount");
                                } else {
                                    totalPrice = "";
                                }
                                if (!checkoutJson.isNull("totalTax")) {
                                    // The tax flag is set whenever the amount text is not exactly
                                    // "0" and is not cleared here. Example: "0.0" differs from
                                    // "0", so it sets the flag.
                                    String totalTax = optStringOrEmpty(checkoutJson.optJSONObject("totalTax"), "amount");
                                    if (!totalTax.equals("0")) {
                                        sdkUtility.setTaxIncluded(true);
                                    }
                                    sdkUtility.setTotalTax(totalTax);
                                }
                                if (!checkoutJson.isNull("email")) {
                                    String email = checkoutJson.optString("email", "");
                                    sdkUtility.setGuestEmail(email);
                                }
                                JSONObject discountsJson = checkoutJson.optJSONObject("discountsAmount");
                                // The discount counts as applicable when its amount text is not
                                // "0"; its title is the first discount application's title, or ""
                                // when there is none.
                                if (discountsJson != null) {
                                    boolean isApplicable = !discountsJson.optString("amount", "").equals("0");
                                    JSONArray discountApplications = checkoutJson.optJSONArray("discountApplications");
                                    JSONObject firstApplication;
                                    String discountTitle;
                                    if (discountApplications != null && discountApplications.length() > 0
                                            && (firstApplication = discountApplications.optJSONObject(0)) != null) {
                                        discountTitle = firstApplication.optString("title", "");
                                    } else {
                                        discountTitle = "";
                                    }
                                    WebDiscount webDiscount = new WebDiscount(discountsJson.optString("amount", ""), isApplicable, discountTitle);
                                    sdkUtility.setDiscountFromWeb(webDiscount);
                                    sdkUtility.setLocalDiscount(webDiscount);
                                }
                            } else {
                                // Without a checkout object these defaults let the code below run;
                                // the empty totalPrice makes the Checkout construction throw, so
                                // storing and analytics are skipped while the finish still uses
                                // the current orderId field.
                                deliveryJson = null;
                                totalPrice = "";
                                timestamp = "";
                                paymentDue = "";
                                requiresShipping = false;
                            }
                            try {
                                List<LineItem> lineItems = parseGraphLineItems(checkoutJson != null ? checkoutJson.optJSONArray("lineItems") : null);
                                Checkout checkoutNew = new Checkout(
                                        orderId,
                                        true,
                                        "",
                                        currency,
                                        requiresShipping,
                                        lineItems,
                                        new Checkout.Options(true, new ArrayList<>()),
                                        parseSelectedShipping(deliveryJson),
                                        new BigDecimal(sdkUtility.getTotalTax()),
                                        new BigDecimal(sdkUtility.getSubtotalprice()),
                                        new BigDecimal(totalPrice),
                                        sdkUtility.getTaxIncluded(),
                                        paymentDue,
                                        new Checkout.DiscountCode(new com.shopify.graphql.support.ID(orderId), 0, DateTime.parse(timestamp), "", null, null),
                                        sdkUtility.getShippingAddress(),
                                        new ArrayList<>(),
                                        new ArrayList<>(),
                                        new HashMap<>(),
                                        ""
                                );
                                sdkUtility.setCheckoutNew(checkoutNew);
                                sdkUtility.setCheckoutOld(checkoutNew);
                                // Analytics payload: order id, total, the " + "-joined payment
                                // methods, currency and one bundle per item; the same data goes to
                                // trackCheckoutEvent and twice to eventLogger under two event
                                // names.
                                LinkedHashMap<String, Object> eventData = new LinkedHashMap<>();
                                eventData.put(getString(R.string.order_id), orderId);
                                eventData.put(getString(R.string.tag_analytics_macro_cart_amount), totalPrice);
                                eventData.put(getString(R.string.tag_analytics_macro_payment_mode), paymentMethods.toString());
                                eventData.put("Currency", currency);
                                eventData.put("items", buildItemBundles(lineItems));
                                analytics.trackCheckoutEvent("checkout_completed", eventData);
                                JSONObject eventJson = new JSONObject(eventData);
                                eventLogger.sendPaymentSuccessAnalytics(context, eventJson, model,
                                        getString(R.string.action_payment_success), buildItemBundles(lineItems));
                                eventLogger.sendPaymentSuccessAnalytics(context, eventJson, model,
                                        getString(R.string.payment_success_order_id), buildItemBundles(lineItems));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs even when building the Checkout failed, so the activity still
                            // finishes whenever an order id was read.
                            paymentDone = true;
                            savePaymentAndFinish(model, orderId);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON Parsing Error", e.getMessage());
                e.printStackTrace();
                // On unparseable JSON the argument payment model and the current orderId field are
                // used instead.
                savePaymentAndFinish(paymentModel, orderId);
            }
        }

        // Builds one analytics bundle per line item, keyed by position
        private LinkedHashMap<Integer, Bundle> buildItemBundles(List<LineItem> lineItems) {
            try {
                LinkedHashMap<Integer, Bundle> itemBundles = new LinkedHashMap<>();
                if (lineItems.size() > 0) {
                    for (int i = 0; i < lineItems.size(); i++) {
                        LineItem lineItem = lineItems.get(i);
                        Bundle bundle = new Bundle();
                        String productId = lineItem.productId;
                        if (productId.contains("gid://shopify/Product/")) {
                            productId = productId.replace("gid://shopify/Product/", "");
                        }
                        bundle.putString(getString(R.string.tag_analytics_macro_product_id), productId);
                        bundle.putString(getString(R.string.tag_analytics_macro_product_title), lineItem.title);
                        bundle.putFloat(getString(R.string.tag_analytics_macro_product_price),
                                Float.parseFloat(lineItem.price.toString()));
                        String variantId = lineItem.variantId;
                        if (variantId.contains("gid://shopify/ProductVariant/")) {
                            variantId = variantId.replace("gid://shopify/ProductVariant/", "");
                        }
                        bundle.putString(getString(R.string.tag_analytics_macro_variant_id), variantId);
                        bundle.putString(getString(R.string.tag_analytics_macro_variant_name), lineItem.variantTitle);
                        bundle.putString(getString(R.string.tag_analytics_macro_quantity), lineItem.quantity + ".0");
                        itemBundles.put(i, bundle);
                    }
                    return itemBundles;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Appends a payment gateway to the " + " separated list unless it is already there
        private void appendPaymentMethod(StringBuilder paymentMethods, String gateway) {
            // Splits on the literal " + " to find duplicates. Example: "a + b" with gateway "b"
            // stays "a + b"; with "c" it becomes "a + b + c"; the first gateway is added without a
            // separator.
            String[] existing = paymentMethods.toString().split(" \\+ ");
            for (String method : existing) {
                if (method.equals(gateway)) {
                    return;
                }
            }
            if (paymentMethods.length() > 0) {
                paymentMethods.append(" + ");
            }
            paymentMethods.append(gateway);
        }

        @JavascriptInterface
        public void success(String message) {
            if (!shopPage) return;
            try {
                JSONObject jsonObject = new JSONObject(message);
                if (!jsonObject.isNull("payment_mode")) {
                    String paymentMode = jsonObject.getString("payment_mode");
                    paymentModel = new PaymentOptionsModel();
                    paymentModel.setId(paymentMode);
                    paymentModel.setLabel("");
                    paymentModel.setName(paymentMode);
                    JSONObject modelJson = new JSONObject();
                    modelJson.put("name", paymentModel.getName());
                    modelJson.put("id", paymentModel.getId());
                    preferences.putString("checkout_payment_model", modelJson.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new Handler().postDelayed(() -> finishWithOrderJson(message), 1000);
        }

        /**
         * order_id is preferred over order_name; with neither the activity stays open. The result
         * carries the payment model, the order reference and the buy-now flag.
         */
        private void finishWithOrderJson(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String orderReference = "";
                if (!jsonObject.isNull("order_id")) {
                    orderReference = jsonObject.getString("order_id");
                } else if (!jsonObject.isNull("order_name")) {
                    orderReference = jsonObject.getString("order_name");
                }
                if (!TextUtils.isEmpty(orderReference)) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra(activity.getString(R.string.tag_payment_model), paymentModel);
                    mIntent.putExtra("orderId", orderReference);
                    mIntent.putExtra(activity.getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                    activity.setResult(Activity.RESULT_OK, mIntent);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void addToCart(String message) {
            if (!shopPage) return;
            try {
                final JSONObject request = new JSONObject(message);
                if (!request.isNull("variant_id")) {
                    final String variantId = request.getString("variant_id");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.bringToFront();
                            progressBar.setVisibility(View.VISIBLE);
                            new ProductQuery(SDKUtility.graphClient(), activity.getApplicationContext())
                                    .forVariant(variantId)
                                    .toObservable()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new DisposableObserver<ArrayList<ProductModel>>() {
                                        @Override
                                        public void onNext(ArrayList<ProductModel> products) {
                                            try {
                                                if (products != null && products.size() > 0) {
                                                    int quantity;
                                                    // quantity defaults to 1. Example: a stored line for
                                                    // variant "42" with quantity 1 and the message
                                                    // {"variant_id":"42","quantity":2} ends with
                                                    // quantity 3.
                                                    if (!request.isNull("quantity")) {
                                                        quantity = request.getInt("quantity");
                                                    } else {
                                                        quantity = 1;
                                                    }
                                                    SDKUtility instance = SDKUtility.getInstance(activity);
                                                    if (instance.getCheckoutNew() != null) {
                                                        List<LineItem> lineItems = instance.getCheckoutNew().lineItems;
                                                        boolean found = false;
                                                        for (int i = 0; i < lineItems.size(); i++) {
                                                            LineItem lineItem = lineItems.get(i);
                                                            String itemVariantId = lineItem.variantId;
                                                            if (itemVariantId.contains("gid://shopify/ProductVariant/")) {
                                                                itemVariantId = itemVariantId.replace("gid://shopify/ProductVariant/", "");
                                                            }
                                                            if (variantId.equals(itemVariantId)) {
                                                                lineItem.quantity += quantity;
                                                                found = true;
                                                                break;
                                                            }
                                                        }
                                                        if (!found) {
                                                            ProductModel product = products.get(0);
                                                            Variant variant = product.getVariantList().get(0);
                                                            // The new line's id is built by IDutility from the
                                                            // variant gid prefix and the plain id, then trimmed.
                                                            String variantGid = IDutility.getEndPointwithID("gid://shopify/ProductVariant/",
                                                                    variantId).trim();
                                                            lineItems.add(new LineItem(variantGid, product.getProduct_id(),
                                                                    product.getTitle(), variant.getTitle(), quantity, null,
                                                                    new BigDecimal(variant.getPrice()), null, null));
                                                        }
                                                        webView.reload();
                                                        return;
                                                    }
                                                    progressBar.setVisibility(View.GONE);
                                                } else {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            } catch (Exception e) {
                                                progressBar.setVisibility(View.GONE);
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            try {
                                                progressBar.setVisibility(View.GONE);
                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void removeFromCart(String message) {
            if (!shopPage) return;
            try {
                JSONObject request = new JSONObject(message);
                if (!request.isNull("variant_id")) {
                    String variantId = request.getString("variant_id");
                    SDKUtility instance = SDKUtility.getInstance(activity);
                    if (instance.getCheckoutNew() != null) {
                        List<LineItem> lineItems = instance.getCheckoutNew().lineItems;
                        int index = -1;
                        for (int i = 0; i < lineItems.size(); i++) {
                            String itemVariantId = lineItems.get(i).variantId;
                            if (itemVariantId.contains("gid://shopify/ProductVariant/")) {
                                itemVariantId = itemVariantId.replace("gid://shopify/ProductVariant/", "");
                            }
                            if (variantId.equals(itemVariantId)) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            lineItems.remove(index);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.bringToFront();
                                    progressBar.setVisibility(View.VISIBLE);
                                    webView.reload();
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openDialogueGiftDiscount(String message) {
            if (!shopPage) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtil.hideSoftKeyboard(getActivity(), rootView);
                    if (offersSheet != null && isAdded() && offersSheet.isShowing()) {
                        return;
                    }
                    showDiscountSheet();
                }
            });
        }


        /**
         * context is kept for the eventLogger calls in successV2.
         */
        public CheckoutJsBridge(Context context) {
            super(context);
            this.context = context;
        }

    }

    /**
     * Request code 100 is the one onActivityResult handles; the extras mark the login as coming
     * from web checkout and not as a guest login.
     */
    private void openLoginScreen(){
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("app_id", AppKeys.appId);
        intent.putExtra("api_key", AppKeys.apiKey);
        intent.putExtra(activity.getString(R.string.tag_analytics_macro_source_screen), activity.getString(R.string.tag_source_screen_web_checkout));
        intent.putExtra("isFromCheckout", true);
        intent.putExtra("is_guest_login", false);
        startActivityForResult(intent, 100);
    }

    //Sending guest login analytics
    private void sendGuestLoginAnalytics(String emailId) {

        // Source screen priority: the isWebCheckout preference, then buy now, then place order. A
        // second event, "login", carries the email passed through utility.getSHA256_Base64 instead
        // of the plain address, with the guest title as method.
        try {
            DebugLogger.log("OPayPg-", "sendGuestLoginAnalytics: " + emailId);
            JSONObject bodyJson = new JSONObject();
            bodyJson.put(activity.getString(R.string.tag_analytics_feature_name), activity.getString(R.string.tag_analytics_guest_login));
            bodyJson.put(activity.getString(R.string.tag_analytics_action), activity.getString(R.string.action_guest_login));
            HashMap<String, Object> macrosMap = new HashMap<>();
            macrosMap.put(activity.getString(R.string.tag_analytics_macro_cust_email), emailId);
            PreferenceStore preferenceStore = new PreferenceStore(activity, activity.getPackageName());
            if (preferenceStore.getBoolean(activity.getString(R.string.tag_isWebCheckout), false))
                macrosMap.put(activity.getString(R.string.tag_analytics_macro_source_screen), activity.getString(R.string.tag_source_screen_web_checkout));
            else if (isFromBuyNow)
                macrosMap.put(activity.getString(R.string.tag_analytics_macro_source_screen), activity.getString(R.string.tag_source_screen_buy_now));
            else
                macrosMap.put(activity.getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_place_order));
            analytics.trackEvent(macrosMap, bodyJson);

            Bundle loginBundle = new Bundle();
            loginBundle.putString("email", utility.getSHA256_Base64(emailId));
            loginBundle.putString("source", getString(R.string.tag_source_screen_web_checkout));
            loginBundle.putString("method", activity.getString(R.string.guest_title));
            analytics.logFirebaseEvent("login", loginBundle);
        } catch (Exception e) {
            ErrorReportTask errorReportTask = new ErrorReportTask(getActivity(), e, AppKeys.appId, AppKeys.apiKey, getClass().getSimpleName());
            errorReportTask.execute();
        }
    }

    //3-D Secure result: keep the payment id and finish
    private void onThreeDSecureResult(ThreeDSecureDetails details) {

        // details must be non-null; a null value throws inside onCreateView's try and is reported.
        // The activity then finishes with result "Success".
        paymentId = details.paymentId;
        finishWithResult("Success");

    }

    //Returns the checkout result to the calling activity
    private void finishWithResult(String url) {
        // Result extras: buy-now flag, url (the matched callback URL or "Success"), payment model,
        // amount, orderId, and payment_id, which is null outside 3-D Secure.
        Intent data = new Intent();
        data.putExtra(activity.getString(R.string.tag_is_from_buy_now), isFromBuyNow);
        data.putExtra("url", url);
        data.putExtra(activity.getString(R.string.tag_payment_model), paymentModel);
        data.putExtra("payment_amount", paymentAmount);
        data.putExtra("orderId", orderId);
        data.putExtra("payment_id", paymentId);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
        activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (timeoutHandler != null && timeoutRunnable != null)
                timeoutHandler.removeCallbacks(timeoutRunnable);
        }catch (Exception e)
        {

        }

    }
    /**
     * Handles only the login result with request code 100. On OK, cart_sync (default true)
     * requests get_view_type; false closes the activity unless in buy-now mode, and the code below
     * still runs. The token saved under CUSTOMERNEWTOKEN is parsed with Gson. With a configured
     * webview_url the current URL reloads with that token. Otherwise cookies are wiped and,
     * without a checkout id, the URL reloads with the token; with one, the page stays hidden
     * behind the loader. On CANCELED the activity finishes when login is required.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                boolean isCartSync = true;
                if (data !=null && data.hasExtra("cart_sync")) {
                    isCartSync = data.getBooleanExtra("cart_sync",true);
                }
                if (isCartSync) {
                    Bundle requestBundle = new Bundle();
                    requestBundle.putString("ID", getString(R.string.get_view_type));
                    sendServiceRequest(16, requestBundle);
                } else {
                    if (!isFromBuyNow)
                        getActivity().finish();
                }

                PreferenceStore preferenceStore = new PreferenceStore(activity, activity.getPackageName());
                String token = preferenceStore.getString("CUSTOMERNEWTOKEN", "");
                Customer.Token mToken = new Gson().fromJson(token, Customer.Token.class);
                // Add the Access Token in header For AUTH for FORWARD FLOW
                if (featureDetails.has("elements_json")) {
                    try {
                        JSONObject jsonObject = featureDetails.getJSONObject("elements_json");
                        if (jsonObject.has("webview_url")) {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("X-Shopify-Customer-Access-Token",mToken.accessToken);
                            webView.loadUrl(currentUrl, headers);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                String checkoutID = "";
                if (sdkUtility.getCheckoutNew() != null) {
                    Checkout mCheckout = SDKUtility.getInstance(activity).getCheckoutNew();
                    checkoutID = mCheckout.id;
                }

                if (checkoutID.isEmpty() ) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Shopify-Customer-Access-Token",mToken.accessToken);
                    webView.loadUrl(currentUrl, headers);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    tag_checkout_config = true;
                    if (networkMonitor.isOnline()) {
                        errorView.setVisibility(View.GONE);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (utility.getCustomerAccountSettings()!=null && utility.getCustomerAccountSettings().equalsIgnoreCase(activity.getString(R.string.required))){
                    activity.finish();
                }
            }
        }
    }
    /**
     * Converts applied_discounts entries; amount defaults to "0" and is passed on as BigDecimal
     * text, so "5.00" stays "5.00", and discount_application_id goes in the second position. A
     * non-numeric amount throws NumberFormatException to the caller.
     */
    private List<Checkout.DiscountAllocation> parseDiscountApps(JSONArray jsonArray) {
        List<Checkout.DiscountAllocation> discountAllocations = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject discountJson = jsonArray.optJSONObject(i);
                if (discountJson != null) {
                    BigDecimal amount = new BigDecimal(discountJson.optString("amount", "0"));
                    String title = discountJson.optString("discount_application_id", "");
                    discountAllocations.add(new Checkout.DiscountAllocation(amount + "", title, null,""));
                }
            }
        }
        return discountAllocations;
    }


    //Parse shipping rate
    private Checkout.ShippingLine parseShippingRate(JSONObject shippingrate) {
        // Builds the shipping line from handle, price and title, or returns null when there is no
        // rate; a missing price counts as 0, while a non-numeric one throws.
        if (shippingrate != null) {
            String lineCode = shippingrate.optString("handle", "");
            BigDecimal lineAmount = new BigDecimal(shippingrate.optString("price", "0"));
            String title = shippingrate.optString("title", "");
            return new Checkout.ShippingLine(lineCode, lineAmount, title);
        }
        return null;
    }



    //Parse shipping
    private Checkout.ShippingLine parseSelectedShipping(JSONObject jsonObject) {
        // Reads the first selectedDeliveryOptions entry, whose cost object is required. Only a
        // positive cost returns a shipping line and stores rate and title in SDKUtility; a zero
        // cost clears them and returns null. Example: cost "4.90" returns a line of 4.90, while
        // "0.00" compares equal to zero and clears.
        if (jsonObject != null) {
            JSONArray selectedShipping = jsonObject.optJSONArray("selectedDeliveryOptions");
            if (selectedShipping != null && selectedShipping.length() > 0) {
                JSONObject shippingRate = selectedShipping.optJSONObject(0);
                if (shippingRate != null) {
                    JSONObject costJson = shippingRate.optJSONObject("cost");
                    Objects.requireNonNull(costJson);
                    BigDecimal amount = new BigDecimal(costJson.optString("amount", "0"));
                    if (amount.compareTo(BigDecimal.ZERO) > 0) {
                        String lineCode = shippingRate.optString("handle", "");
                        String title = shippingRate.optString("title", "");
                        sdkUtility.setShippingRate(amount + "");
                        sdkUtility.setShippingMethod(title);
                        return new Checkout.ShippingLine(lineCode, amount, title);
                    } else {
                        sdkUtility.setShippingRate(null);
                        sdkUtility.setShippingMethod(null);
                    }
                }
            }
        }
        return null;
    }
    /**
     * Converts the camelCase lineItems; ids keep their gid form here, and buildItemBundles,
     * addToCart and removeFromCart strip the prefix when they report or compare them. quantity
     * defaults to 1 and the price comes from variant.price.amount. Each discount allocation takes
     * amount and currencyCode from its amount object and a title from discountApplication, adding
     * a DiscountTitle only when that title is non-empty.
     */
    public List<LineItem> parseGraphLineItems(JSONArray lineItemArray) {
        List<LineItem> lineItems = new ArrayList<>();
        if (lineItemArray != null && lineItemArray.length() != 0) {
            for (int i = 0; i < lineItemArray.length(); i++) {
                JSONObject lineJson = lineItemArray.optJSONObject(i);

                if (lineJson != null) {
                    String variantId = optStringOrEmpty(lineJson.optJSONObject("variant"), "id");
                    String productId = lineJson.optJSONObject("variant")!=null?optStringOrEmpty(lineJson.optJSONObject("variant").optJSONObject("product"), "id"):"";
                    String title = lineJson.optString("title", "");
                    String variantTitle = optStringOrEmpty(lineJson.optJSONObject("variant"), "title");

                    int quantity = lineJson.optInt("quantity", 1);

                    BigDecimal price = lineJson.optJSONObject("variant")!=null?new BigDecimal(lineJson.optJSONObject("variant").optJSONObject("price").optString("amount", "0")):BigDecimal.ZERO;

                    ImageInfo imageInfo = null;
                    String imageUrl = optStringOrEmpty(lineJson.optJSONObject("variant").optJSONObject("image"), "src");
                    if(!imageUrl.isEmpty())
                        imageInfo = new ImageInfo("",imageUrl,imageUrl);
                    JSONArray appliedDiscounts = lineJson.optJSONArray("discountAllocations");
                    List<Checkout.DiscountAllocation> discountAllocations = new ArrayList<>();
                    if (appliedDiscounts != null) {
                        for (int d = 0; d < appliedDiscounts.length(); d++)
                        {
                            JSONObject discountJson = appliedDiscounts.optJSONObject(d);
                            if (discountJson != null)
                            {

                                JSONObject amountJson = discountJson.optJSONObject("amount");
                                String amount = "0";
                                String type = "";
                                if(amountJson != null)
                                    amount= amountJson.optString("amount", "0");
                                if(amountJson!= null)
                                    type = amountJson.optString("currencyCode", "");
                                String discountKey = optStringOrEmpty(discountJson.optJSONObject("discountApplication"), "title");
                                List<Checkout.DiscountTitle> mTitles = new ArrayList<>();

                                if (!discountKey.isEmpty())
                                    mTitles.add(new Checkout.DiscountTitle(discountKey));

                                discountAllocations.add(new Checkout.DiscountAllocation(amount, type, mTitles,discountKey));
                            }
                        }
                    }

                    LineItem lineItem = new LineItem(variantId, productId, title, variantTitle, quantity, discountAllocations, price, imageInfo, new HashMap<>());
                    lineItems.add(lineItem);
                }
            }
        }
        return lineItems;
    }

    /**
     * Null-safe optString: a missing object or key gives "".
     */
    private String optStringOrEmpty(JSONObject jsonObject, String key) {
        if(jsonObject!=null)
            return jsonObject.optString(key, "");
        else
            return "";
    }

    //Parse line items
    private List<LineItem> parseLineItems(JSONArray lineItemArray) {
        // Converts snake_case line_items; numeric ids become strings, so a missing product_id or
        // variant_id gives "0". price defaults to "0" and a non-numeric one throws; image_url
        // fills the second ImageInfo field.
        List<LineItem> lineItems = new ArrayList<>();
        if (lineItemArray != null) {
            for (int i = 0; i < lineItemArray.length(); i++) {
                JSONObject lineJson = lineItemArray.optJSONObject(i);

                if (lineJson != null) {
                    long productId = lineJson.optLong("product_id", 0);
                    long variantId = lineJson.optLong("variant_id", 0);
                    String title = lineJson.optString("title", "");
                    String variantTitle = lineJson.optString("variant_title", "");

                    int quantity = lineJson.optInt("quantity", 1);

                    BigDecimal price = new BigDecimal(lineJson.optString("price", "0"));

                    BigDecimal linePrice = new BigDecimal(lineJson.optString("line_price", "0"));
                    String fulfilmentService = lineJson.optString("fulfillment_service", "");
                    String imageUrl = lineJson.optString("image_url", "");
                    JSONArray appliedDiscounts = lineJson.optJSONArray("applied_discounts");
                    List<Checkout.DiscountAllocation> discountAllocations = parseDiscountApps(appliedDiscounts);
                    LineItem lineItem = new LineItem(variantId + "", productId + "", title, variantTitle, quantity, discountAllocations,price,new ImageInfo("",imageUrl,""), new HashMap<>());
                    lineItems.add(lineItem);
                }
            }
        }
        return lineItems;
    }

    /**
     * Saves the model as {"name","id"} under checkout_payment_model, then finishes 1 s later
     * through finishWithOrder; model must be non-null since getName is called on it first.
     */
    private void savePaymentAndFinish(final PaymentOptionsModel model, final String orderId) {

        try {
            JSONObject object = new JSONObject();
            object.put("name", model.getName());
            object.put("id", model.getId());
            preferences.putString("checkout_payment_model", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithOrder(orderId, model);
            }
        }, 1000);
    }

    /**
     * Finishes only when orderId is non-empty; the parameter paymentModel hides the field, so the
     * model given by the caller is the one returned.
     */
    private void finishWithOrder(String orderId, PaymentOptionsModel paymentModel) {
        try {
            if(!TextUtils.isEmpty(orderId)) {
                Intent mIntent = new Intent();
                mIntent.putExtra(activity.getString(R.string.tag_payment_model), paymentModel);
                mIntent.putExtra("orderId", orderId);
                mIntent.putExtra(activity.getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                activity.setResult(Activity.RESULT_OK, mIntent);
                activity.finish();
                activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps page event names to analytics event names and is rebuilt on each call. The
     * choose-shipping-rate event maps to the literal add_shipping_info, which pushEvent checks to
     * fill the shipping keys.
     */
    private HashMap<String,String> buildAnalyticsEventMap(){
        HashMap<String,String> eventsMap = new HashMap<>();
        eventsMap.put(activity.getString(R.string.ct_select_address), activity.getString(R.string.action_select_address));
        eventsMap.put(activity.getString(R.string.ct_choose_shipping_rate), "add_shipping_info");
        eventsMap.put(activity.getString(R.string.ct_choose_payment_mode), activity.getString(R.string.action_choose_payment_mode));
        eventsMap.put(activity.getString(R.string.ct_address_add), activity.getString(R.string.action_address_add));
        eventsMap.put(activity.getString(R.string.ct_discount_coupon), activity.getString(R.string.action_discount_firebase));
        return eventsMap;
    }

    private void syncCheckoutState(){
        if (sdkUtility.getCheckoutNew() != null && sdkUtility.getCheckoutNew().id.isEmpty()) {
        }
    }

    @Override
    public void onClick(View view) {
    }

    /*Tracking Coupon & Gift Card Event*/
    private void trackCouponOrGiftEvent(String event_name, Bundle bundle, LinkedHashMap<String, Object> event_body) {
        // Uses the new checkout, or the old one when no new one is stored. For a discount event it
        // sums the allocation amounts and a non-zero sum overwrites the CartHelper discount
        // amount; example "2.5" and "1.5" give "4.0". For a gift card it compares the last four
        // characters of gift_card_code with each card's lastCharacters, keeps the last match's
        // balance and logs it as "balance".
        Checkout mCheckout = null;
        if (sdkUtility.getCheckoutNew() != null) {
            mCheckout = sdkUtility.getCheckoutNew();
        } else {
            mCheckout = sdkUtility.getCheckoutOld();
        }

        if (event_name.equals(activity.getString(R.string.ct_discount_coupon))) {
            List <Checkout.DiscountAllocation> discounts = mCheckout.discountAllocations;
            double discount = 0;
            for (int i = 0; i < discounts.size(); i++) {
                discount += Double.parseDouble(discounts.get(i).amount);
                DebugLogger.trace("##cross_check_discount", discounts.get(i).titles + ", discount:" + discounts.get(i).amount);
            }
            if (discount != 0) {
                WebDiscount mWebDiscount = CartHelper.getDiscount();
                mWebDiscount.amount = String.valueOf(discount);
            }
            if (event_body.size() > 0) {
                event_body.put("Price", CartHelper.getDiscount() == null ? "0" : CartHelper.getDiscount().amount);
            }

            // The coupon event is sent first and the stored discount cleared afterwards when the
            // page reported action "Removed", so the event still carries the amount.
            sendFirebaseEvent(event_name, bundle);

            /*Clearing Discount After applying*/
            if (bundle.get("action").equals("Removed"))
            CartHelper.clearDiscount();
        }


        if (event_name.equals(activity.getString(R.string.ct_gift_card))) {
            String gift_card_code = bundle.getString("gift_card_code");
            BigDecimal balance = BigDecimal.ZERO;
            if (mCheckout.giftCards!=null && mCheckout.giftCards.size()>0){
                List <Checkout.GiftCardUsage> giftCard = mCheckout.giftCards;

                    for (int j=0;j<mCheckout.giftCards.size();j++){
                        // Example: a code "ABCD1234" is compared by its tail "1234".
                        String lastFourCharacters = gift_card_code.substring(gift_card_code.length() - 4);
                        DebugLogger.trace("##_coupon_4char_code_", lastFourCharacters);

                        if (lastFourCharacters.equals(mCheckout.giftCards.get(j).lastCharacters)) {
                            balance = mCheckout.giftCards.get(j).balance;
                            DebugLogger.trace("##_balance_" + gift_card_code, balance.toString());
                        }
                        DebugLogger.trace("##cross_check_gift_card", giftCard.get(j).lastCharacters + ", Amt Used:" + giftCard.get(j).amountUsed + ", Balance:" + giftCard.get(j).balance);
                    }



            }
            bundle.putString("balance", balance.toString());
            analytics.logFirebaseEvent(event_name.toLowerCase().replace(" ","_"), bundle);
        }
    }

    //Sending Coupon code as Firebase event
    private void sendFirebaseEvent(String event_name, Bundle bundle) {
        // The event name is mapped when listed; the bundle carries the code, the CartHelper
        // discount amount or "0", the action and the currency.
        String discount = CartHelper.getDiscount()==null?"0":CartHelper.getDiscount().amount;
        HashMap<String,String> eventsMap = buildAnalyticsEventMap();
        if (eventsMap.containsKey(event_name)) {
            event_name = eventsMap.get(event_name);
        }
        Bundle couponBundle = new Bundle();
        couponBundle.putString("coupon", bundle.getString("discount_code"));
        couponBundle.putString("value", discount);
        couponBundle.putString("action", bundle.getString("action"));
        couponBundle.putString("currency", bundle.getString("currency"));
        analytics.logFirebaseEvent(event_name, couponBundle);
    }


    /**
     * Discount sheet last opened, checked in openDialogueGiftDiscount so only one is shown at a
     * time.
     */
    BottomSheetDialog offersSheet;
    private View rootView;
    private View errorView;
    private WebView webView;
    private DotProgressBar progressBar;
    /**
     * Substrings that mark a success URL; the call_back reply replaces the whole list.
     */
    private ArrayList<String> successUrlPatterns;
    /**
     * Parsed feature_details argument; an elements_json.webview_url in it marks the direct-URL
     * flow for onCreateView, onActivityResult and showDiscountSheet.
     */
    private JSONObject featureDetails;
    private Messenger messenger;
    /**
     * Query text built from checkout_url_param; null when no enabled entry was found, which
     * TextUtils.isEmpty treats as empty.
     */
    private String extraQuery;

    /**
     * Builds a new bottom sheet each time with a code field and an apply button. Apply trims and
     * lowercases the code, shows an inline error when it is empty or the device is offline, and
     * otherwise locks the inputs and applies the code through the page's applyDiscount function,
     * validating it first when a discount suffix is configured.
     */
    private void showDiscountSheet(){



        offersSheet = new BottomSheetDialog(activity);
        offersSheet.getWindow().setWindowAnimations(R.style.bottom_dialog_animation);
        offersSheet.setContentView(R.layout.dialog_offers_new);
        RelativeLayout progressBarView = offersSheet.findViewById(R.id.dialog_progressbar_view);
        DotProgressBar progressBar = offersSheet.findViewById(R.id.progressbar);
        TextView title_textView = offersSheet.findViewById(R.id.offers_new_title_textView);
        title_textView.setText(getString(R.string.gift_and_discount_title));
        final EditText editTxt_offer = offersSheet.findViewById(R.id.editTxt_offer);
        final TextInputLayout offer_TextInputLayout = offersSheet.findViewById(R.id.offer_TextInputLayout);
        offer_TextInputLayout.setHint(getString(R.string.discount_hint_coupon));
        final TextView btn_offer = offersSheet.findViewById(R.id.btn_offer);
        btn_offer.setText(getString(R.string.shopping_cart_discount_code_apply));
        btn_offer.setAllCaps(true);
        btn_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String discountCode = editTxt_offer.getText().toString().trim().toLowerCase();
                    if (discountCode.isEmpty()) {
                        offer_TextInputLayout.setErrorEnabled(true);
                        SpannableString emptyCouponErrorString = new SpannableString(getString(R.string.discount_empty_coupon));
                        emptyCouponErrorString.setSpan(new ErrorSpan(AppConfigStore.errorColor), 0, emptyCouponErrorString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        offer_TextInputLayout.setError(emptyCouponErrorString);
                    }else if (!networkMonitor.isOnline()) {
                        offer_TextInputLayout.setErrorEnabled(true);
                        SpannableString noConnErrorString = new SpannableString(getString(R.string.internet_unavailble));
                        noConnErrorString.setSpan(new ErrorSpan(AppConfigStore.errorColor), 0, noConnErrorString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        offer_TextInputLayout.setError(noConnErrorString);
                    } else {
                        offer_TextInputLayout.setError("");
                        offer_TextInputLayout.setErrorEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);
                        btn_offer.setVisibility(View.INVISIBLE);
                        editTxt_offer.setEnabled(false);
                        // The suffix is stored under tag_mobile_discount; outside the webview_url
                        // flow a code without it gets it appended. Example: suffix "_app" turns
                        // "save10" into "save10_app" for validation, while finalDiscountCode is
                        // "save10".
                        final String suffix = new PreferenceStore(activity,activity.getPackageName()).getString(activity.getString(R.string.tag_mobile_discount),"");

                        boolean isFullFlow=false;

                        if(featureDetails.has("elements_json")) {
                            JSONObject jsonObject = featureDetails.getJSONObject("elements_json");
                            if (jsonObject.has("webview_url")) {
                                isFullFlow=true;
                            }
                        }

                        if (!discountCode.contains(suffix) && !isFullFlow) {
                            discountCode = discountCode+suffix;
                        }

                        String finalDiscountCode = discountCode.replace(suffix, "");
                        // With no suffix the code is applied straight away; JSONObject.quote turns
                        // it into a quoted, escaped string literal for the javascript: URL.
                        if (suffix.isEmpty()) {
                            offersSheet.dismiss();
                            webView.loadUrl("javascript:applyDiscount(" + JSONObject.quote(discountCode) + ")");
                        } else {
                            // The callback runs when validation cannot decide and applies the code
                            // without the suffix.
                            validateDiscountCode(discountCode, offersSheet, new CheckoutWebFragment.ErrorCallback() {
                                @Override
                                public void onError() {
                                    offersSheet.dismiss();
                                    webView.loadUrl("javascript:applyDiscount(" + JSONObject.quote(finalDiscountCode) + ")");
                                }
                            });
                        }

                    }
                } catch (Exception e) {
                    Log.e("Error",e.getMessage());
                }
            }
        });

        offersSheet.show();

    }

    /**
     * Called by validateDiscountCode when the response lacks the expected path, cannot be parsed,
     * or the request fails.
     */
    interface ErrorCallback {
        void onError();
    }

    /**
     * Sends {"json_data":{"discount_data": code}} to read_discount_url with the store domain as
     * parameter and looks for the code, case-insensitively, in
     * data.shop.priceRules.edges[].node.discountCodes.edges[].node.code. A match applies the code
     * as given; no match applies it with the suffix removed when it contains one. A response
     * without that path, a JSON error or a request error calls errorCallback instead.
     */
    private void validateDiscountCode(String discountCode, BottomSheetDialog offersSheet, ErrorCallback errorCallback){

        JSONObject jsonObject = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("discount_data", discountCode);
            jsonObject.put("json_data", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url=AppConfigStore.config.read_discount_url+"?store="+ AppConfigStore.config.getMyshopify_domain();
        new DiscountReadRequest(requireActivity(), jsonObject, url )
                .build()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Observer<JSONObject>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        Log.v("READ_DISCOUNT", "Response -> " + jsonObject);
                        try {
                            if (jsonObject != null && jsonObject.has("data") && jsonObject.getJSONObject("data").has("shop") && jsonObject.getJSONObject("data")
                                    .getJSONObject("shop").has("priceRules") && jsonObject.getJSONObject("data")
                                    .getJSONObject("shop").getJSONObject("priceRules").has("edges")){
                            JSONArray priceRulesArray = jsonObject.getJSONObject("data")
                                    .getJSONObject("shop").getJSONObject("priceRules").getJSONArray("edges");
                                    boolean foundMatchingDiscount = false;
                                for (int i=0;i<priceRulesArray.length();i++){
                                    JSONObject priceRuleEdge = priceRulesArray.getJSONObject(i);
                                    if (priceRuleEdge.has("node")){
                                        JSONObject node = priceRuleEdge.getJSONObject("node");
                                        if (node.has("discountCodes")){
                                            JSONObject discountCodesObject = node.getJSONObject("discountCodes");
                                            if (discountCodesObject.has("edges")){
                                                JSONArray discountEdgesArray = discountCodesObject.getJSONArray("edges");
                                                for (int j=0;j<discountEdgesArray.length();j++){
                                                    JSONObject discountJsonObject = discountEdgesArray.getJSONObject(j);
                                                    if (discountJsonObject.has("node")){
                                                        JSONObject discountCodeNode = discountJsonObject.getJSONObject("node");
                                                        if (discountCodeNode.has("code")){
                                                            String discountCodeFromJsonObject = discountCodeNode.getString("code");
                                                            if (discountCodeFromJsonObject.equalsIgnoreCase(discountCode)){
                                                                foundMatchingDiscount = true;
                                                            }
                                                        }
                                                    }
                                                    // Stops scanning this rule's codes after a match;
                                                    // the outer check then applies the code and ends the
                                                    // rule loop.
                                                    if(foundMatchingDiscount){
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                    //If its found stop checking next discounts
                                    if(foundMatchingDiscount){
                                        offersSheet.dismiss();
                                        webView.loadUrl("javascript:applyDiscount(" + JSONObject.quote(discountCode) + ")");
                                        break;
                                    }
                                }
                                if (!foundMatchingDiscount){
                                    offersSheet.dismiss();
                                    // Example: with suffix "_app", an unmatched "save10_app" is
                                    // applied as "save10".
                                    final String suffix = new PreferenceStore(activity,activity.getPackageName()).getString(activity.getString(R.string.tag_mobile_discount),"");
                                    String finalDiscountCode = discountCode;
                                    if(!TextUtils.isEmpty(discountCode) && discountCode.contains(suffix)){
                                        finalDiscountCode = discountCode.replace(suffix,"");
                                        webView.loadUrl("javascript:applyDiscount(" + JSONObject.quote(finalDiscountCode) + ")");
                                    }else {
                                        webView.loadUrl("javascript:applyDiscount(" + JSONObject.quote(discountCode) + ")");
                                    }
                                }
                            } else {
                                errorCallback.onError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorCallback.onError();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {

                        errorCallback.onError();
                    }
                    @Override
                    public void onComplete() {
                    }
                });



    }



}
