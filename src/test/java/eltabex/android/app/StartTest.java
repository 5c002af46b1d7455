/*
 * Checks that launching the home screen puts the cart page fragment in its container, with one row
 * per product in the local cart.
 */
package eltabex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eltabex.android.app.cart.ShoppingCartPageFragment;
import plobalapps.android.baselib.model.LocalCart;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheCartPage() {
        // LocalCart is a shared singleton, so it is cleared first; lines left by another test
        // would change the row count.
        LocalCart.getInstance().items.clear();
        LocalCart.getInstance().items.add(new ProductModel("1001", "Canvas Tote", new Variant("5001", "Natural", "25.00"), 2));
        MainMenuTypeThree home = Robolectric.buildActivity(MainMenuTypeThree.class).setup().get();

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ShoppingCartPageFragment);
        RecyclerView rows = home.findViewById(R.id.cart_items_recycler_view);
        // One product, so one row.
        assertEquals(1, rows.getAdapter().getItemCount());
    }
}
