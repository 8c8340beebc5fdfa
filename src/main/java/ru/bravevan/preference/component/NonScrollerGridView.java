/*
 * A GridView that, while expanded, measures itself tall enough for all its rows instead of
 * scrolling, and writes that height into its layout params.
 */
package ru.bravevan.preference.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class NonScrollerGridView extends GridView {
    /**
     * Starts true, so full-height measuring stays on until setExpanded(false) is called.
     */
    boolean expanded = true;
    public NonScrollerGridView(Context context) {
        this(context, null);
    }

    public NonScrollerGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NonScrollerGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (isExpanded()) {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Storing the measured height in the layout params makes the parent lay the grid out
            // at its full content height.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public void setExpanded(boolean expanded) {
          this.expanded = expanded;
    }
}
