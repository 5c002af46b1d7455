package plobalapps.android.baselib.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Loading indicator shown while a page or request is busy.
 */
public class DotProgressBar extends ProgressBar {
    public DotProgressBar(Context context) {
        super(context);
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
