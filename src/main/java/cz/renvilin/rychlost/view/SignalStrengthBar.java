/*
 * Custom View that keeps its Context and draws only what the base View draws, since onDraw just
 * calls the superclass.
 */
package cz.renvilin.rychlost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class SignalStrengthBar extends View {

    public Context context;

    public SignalStrengthBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
