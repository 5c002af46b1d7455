/*
 * Tests the cart page on the home screen. It checks how the checkout button starts the checkout
 * screen for signed-in and guest customers, and how an integration field and its watcher handle
 * errors and values. It also checks that the product list refreshes only on success, and that
 * observer wrappers and task listeners behave as the page relies on. setUp resets shared state and
 * puts two lines in the cart. openCartPage must run before any view lookup, since it creates home.
 */
package eltabex.android.app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ecommerce.plobalapps.shopify.buy.model.Customer;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.MainMenuTypeThree;
import eltabex.android.app.R;
import eltabex.android.app.TestSupport;
import eltabex.android.app.activities.MainActivityContainer;
import eltabex.android.app.adapter.ProductAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import plobalapps.android.baselib.listener.TaskListener;
import plobalapps.android.baselib.model.IntegrationsModel;
import plobalapps.android.baselib.model.LocalCart;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.ui.databinding.IntegrationFieldBinding;

@RunWith(RobolectricTestRunner.class)
public class CartPageTest {
    private MainMenuTypeThree home;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 2);
        TestSupport.addToCart("1002", "Trail Mug", "5003", "12.50", 1);
    }

    private void openCartPage() {
        // Builds and resumes home, then runs posted work so the cart rows and fields exist.
        home = Robolectric.buildActivity(MainMenuTypeThree.class).setup().get();
        TestSupport.idle();
    }

    private JSONObject checkoutDetails(Intent started) throws Exception {
        // Confirms the intent targets the container activity, then parses its feature_details
        // extra, which carries the checkout settings as JSON.
        assertEquals(MainActivityContainer.class.getName(), started.getComponent().getClassName());
        return new JSONObject(started.getStringExtra("feature_details"));
    }

    @Test
    public void signedInCheckoutOpensTheCartCheckoutUrl() throws Exception {
        // A customer with an access token makes the checkout use the cart checkout URL.
        SDKUtility.setCustomer(new Customer("ann@example.com", "Ann", "Lee", new Customer.Token("tok")));
        openCartPage();
        home.findViewById(R.id.checkout_button).performClick();
        TestSupport.idle();

        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // A request started from a fragment comes back with the fragment's index in the upper
        // bits, so only the low 16 bits hold REQUEST_CHECKOUT.
        assertEquals(ShoppingCartPageFragment.REQUEST_CHECKOUT, started.requestCode & 0xffff);
        // The URL joins variant id and quantity for each line: 5001:2 and 5003:1.
        assertEquals("https://shop.eltabex.example/cart/5001:2,5003:1",
                checkoutDetails(started.intent).getJSONObject("elements_json").getString("webview_url"));
    }

    @Test
    public void failingCheckoutUrlFetchStartsNothing() {
        SDKUtility.setCustomer(new Customer("ann@example.com", "Ann", "Lee", new Customer.Token("tok")));
        openCartPage();
        // An empty ProductModel, with no ids and no variant, is added after the page opened, and
        // this makes fetching the checkout URL fail.
        LocalCart.getInstance().items.add(new ProductModel());
        home.findViewById(R.id.checkout_button).performClick();
        TestSupport.idle();

        ShoppingCartPageFragment page = (ShoppingCartPageFragment)
                home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // On that failure the page keeps no URL and starts no activity.
        assertNull(page.getCheckoutUrl());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void guestCheckoutAfterSignedInOneAsksTheHostForTheUrlWithTheCartsNewLines() throws Exception {
        SDKUtility.setCustomer(new Customer("ann@example.com", "Ann", "Lee", new Customer.Token("tok")));
        openCartPage();
        home.findViewById(R.id.checkout_button).performClick();
        TestSupport.idle();
        // Takes the first started intent off the queue, so the next read returns the guest
        // checkout.
        shadowOf(home).getNextStartedActivityForResult();
        SDKUtility.setCustomer(null);
        // A third line is added before the guest checkout, so the rebuilt checkout must hold 2 + 1
        // = 3 lines.
        TestSupport.addToCart("1003", "Field Cap", "5004", "9.00", 1);
        home.findViewById(R.id.checkout_button).performClick();

        assertEquals(3, SDKUtility.getInstance(home).getCheckoutNew().lineItems.size());

        JSONObject elements = checkoutDetails(shadowOf(home).getNextStartedActivityForResult().intent)
                .getJSONObject("elements_json");
        // The guest request carries no webview_url, leaving the host to obtain the URL.
        assertFalse(elements.has("webview_url"));
    }

    @Test
    public void integrationFieldClearsItsErrorAndKeepsTheValue() {
        openCartPage();
        LinearLayout fields = home.findViewById(R.id.integrations_container);
        // The cart page shows exactly one integration field.
        assertEquals(1, fields.getChildCount());
        TextInputLayout field = (TextInputLayout) fields.getChildAt(0);
        field.setError("Required");
        field.getEditText().setText("Leave at the door");
        // Typing into the field clears the error set just before.
        assertNull(field.getError());

        IntegrationsModel model = new IntegrationsModel();
        // A second binding, left unattached, checks that the watcher copies typed text into the
        // model's value.
        IntegrationFieldBinding binding = IntegrationFieldBinding.inflate(home.getLayoutInflater(), fields, false);
        EditText text = binding.textInputLayout.getEditText();
        text.addTextChangedListener(new ErrorClearingTextWatcher(binding, model));
        text.setText("Ring twice");
        assertEquals("Ring twice", model.value);
    }

    @Test
    public void productListRefreshesOnSuccessOnly() {
        openCartPage();
        RecyclerView rows = home.findViewById(R.id.cart_items_recycler_view);
        // getChildCount counts the laid-out rows: two, one for each cart line.
        assertEquals(2, rows.getChildCount());

        ProductAdapter adapter = (ProductAdapter) rows.getAdapter();
        AtomicInteger refreshes = new AtomicInteger();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes.incrementAndGet();
            }
        });
        ProductListObserver observer = new ProductListObserver(adapter);
        // ERROR and LOADING results leave the adapter untouched.
        observer.onResult(new ApiResult<>(ResultStatus.ERROR, null));
        observer.onResult(new ApiResult<>(ResultStatus.LOADING, null));
        assertEquals(0, refreshes.get());
        // An empty list still counts as success and notifies once.
        observer.onResult(new ApiResult<>(ResultStatus.SUCCESS, new ArrayList<ProductModel>()));
        assertEquals(1, refreshes.get());
    }

    @Test
    public void wrappersOfOneFunctionAreOneObserver() {
        AtomicInteger calls = new AtomicInteger();
        Function1<Object, Unit> function = value -> {
            calls.incrementAndGet();
            return Unit.INSTANCE;
        };
        FunctionObserverWrapper first = new FunctionObserverWrapper(function);
        FunctionObserverWrapper second = new FunctionObserverWrapper(function);
        // Two wrappers of the same function are equal and hash alike; a wrapper of a different
        // function is not equal.
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertNotEquals(first, new FunctionObserverWrapper(value -> Unit.INSTANCE));

        MutableLiveData<Object> data = new MutableLiveData<>();
        // LiveData keeps one entry for equal observers, so the second observeForever adds nothing
        // and one value change calls the function once.
        data.observeForever(first);
        data.observeForever(second);
        data.setValue("rows");
        assertEquals(1, calls.get());
    }

    @Test
    public void taskListenersDropBothOutcomes() {
        // Each listener must accept both a success and a failure without throwing; nothing else is
        // checked.
        for (TaskListener listener : new TaskListener[]{new NoOpTaskListener(), new SilentTaskListener()}) {
            listener.onTaskCompleted("done");
            listener.onTaskFailed(new Exception("failed"));
        }
    }
}
