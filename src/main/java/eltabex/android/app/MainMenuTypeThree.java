/*
 * Shows the cart page as the app's home: it sets the shared container layout and toolbar, then
 * places a ShoppingCartPageFragment in the container.
 */
package eltabex.android.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import eltabex.android.app.cart.ShoppingCartPageFragment;

/**
 * The app's home: the cart page.
 */
public class MainMenuTypeThree extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The fragment is added only on a first start; after recreation the fragment manager
        // restores the existing one, which keeps its state instead of being replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ShoppingCartPageFragment())
                    .commit();
        }
    }
}
