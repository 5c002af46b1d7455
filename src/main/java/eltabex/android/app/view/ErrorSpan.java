package eltabex.android.app.view;

import android.text.style.ForegroundColorSpan;

/**
 * Shows an error text in the error colour.
 */
public class ErrorSpan extends ForegroundColorSpan {
    public ErrorSpan(int color) {
        super(color);
    }
}
