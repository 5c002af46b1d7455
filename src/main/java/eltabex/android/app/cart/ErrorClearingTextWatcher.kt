/*
 * Copies an integration field's typed text into its model and clears any error shown on the
 * field's input layout once the text changes.
 */
package eltabex.android.app.cart

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import plobalapps.android.baselib.model.IntegrationsModel
import plobalapps.android.ui.databinding.IntegrationFieldBinding

class ErrorClearingTextWatcher(
    private val holder: IntegrationFieldBinding,
    private val model: IntegrationsModel
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Clear input layout error as soon as user starts typing again
        if (!TextUtils.isEmpty(holder.textInputLayout.error)) {
            holder.textInputLayout.isErrorEnabled = false
            holder.textInputLayout.error = null
        }
        // This runs on every edit, so the model holds the full current text, not just the changed
        // range.
        model.value = s.toString()
    }
}
