/*
 * Stand-in (stubs/): androidx.percentlayout is not served. The project's layouts use no percent
 * attributes, so a RelativeLayout does its part. See the README.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * No generateLayoutParams override, unlike androidx, so percent attributes are ignored.
 */
public class PercentRelativeLayout extends RelativeLayout {
    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
