/*
 * Measures the list with an AT_MOST height far larger than any screen, so it lays out every row
 * and keeps their total height as its own.
 */
package cz.renvilin.rychlost.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that does not scroll itself: it takes the height of all its rows, so it can sit inside a
 * scrolling slide.
 */
public class NonScrollListView extends ListView {
    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting by two keeps the size within the bits a MeasureSpec holds beside its two mode
        // bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        getLayoutParams().height = getMeasuredHeight();
    }
}
