/*
 * Stand-in for the sign-in screen of the larger app (sign-in services are not rebuilt): it signs the
 * entered email in as the customer, with a new access token kept in the CUSTOMERNEWTOKEN preference,
 * and returns RESULT_OK.
 */
package eltabex.android.app.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.UUID;

import ecommerce.plobalapps.shopify.buy.model.Customer;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.R;
import plobalapps.android.baselib.helpers.PreferenceStore;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText email = new EditText(this);
        email.setId(android.R.id.edit);
        email.setHint(R.string.email);
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText(R.string.sign_in);
        signIn.setOnClickListener(v -> signIn(email.getText().toString().trim()));
        form.addView(email);
        form.addView(signIn);
        setContentView(form);
    }

    private void signIn(String email) {
        if (email.isEmpty()) {
            return;
        }
        Customer.Token token = new Customer.Token(UUID.randomUUID().toString());
        SDKUtility.setCustomer(new Customer(email, email.split("@")[0], "", token));
        new PreferenceStore(this, getPackageName()).putString("CUSTOMERNEWTOKEN", new Gson().toJson(token));
        setResult(RESULT_OK);
        finish();
    }
}
