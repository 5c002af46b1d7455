package eltabex.android.app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import eltabex.android.app.R;

/**
 * The contact screen of the larger app; here it shows its title.
 */
public class ContactUsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setSupportActionBar(findViewById(R.id.toolbar));
    }
}
