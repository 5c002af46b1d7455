/*
 * Inflates the integration field layout and holds its TextInputLayout; CartPageTest attaches an
 * ErrorClearingTextWatcher to that field's EditText.
 */
package plobalapps.android.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;

import eltabex.android.app.R;

/**
 * Binding of layout/integration_field, as data binding generates it.
 */
public class IntegrationFieldBinding extends ViewDataBinding {
    public final TextInputLayout textInputLayout;

    private IntegrationFieldBinding(View root) {
        super(root);
        textInputLayout = root.findViewById(R.id.text_input_layout);
    }

    public static IntegrationFieldBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with the parent so layout params fit it but not attached, then added by hand
        // only when asked, so the root is never added twice.
        View root = inflater.inflate(R.layout.integration_field, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new IntegrationFieldBinding(root);
    }
}
