/*
 * Stand-in for the data-binding runtime (androidx.databinding), which no registry here serves: the
 * base of the hand-written binding classes, with the members the app calls.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
