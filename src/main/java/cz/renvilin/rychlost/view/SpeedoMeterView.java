/*
 * Draws a speed dial: the image set by setType is the dial face, and onDraw overlays a needle for
 * the stored value. angleForSpeed maps a speed onto a scale of seven segments between eight
 * thresholds. The wedge of the dial past the needle is erased to transparent, so only the part of
 * the scale up to the needle stays visible. setValue only stores the number. requestRedraw is what
 * triggers a redraw, and it does so at most once every 25 ms. The dial and needle are drawn only
 * while the type is "down" or "up".
 */
package cz.renvilin.rychlost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.renvilin.rychlost.R;

public class SpeedoMeterView extends AppCompatImageView {

    private final int refreshIntervalMs = 25;

    private long lastFrameTime = 0;
    private long currentTime = 0;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private int dialSize = 0;
    private int dialOffset = 0;
    private Paint clearPaint = new Paint();
    float needleAngle = 0;
    float sweepAngle = 215;
    /**
     * Angles are measured clockwise from the positive x axis, because canvas y grows downwards;
     * drawArc and the needle trigonometry use the same convention.
     */
    float startAngle = 162.5F;
    Path path = new Path();
    /**
     * Seven segments lie between the eight thresholds, so each segment spans 215 / 7 ≈ 30.71
     * degrees.
     */
    float angleStep = sweepAngle / 7.0F;
    final float speedThresholds[]={0,2000,5000,10000,25000,50000,100000,300000};
    RectF dotRect = new RectF();
    public Paint needlePaint = new Paint();
    /**
     * A negative value means there is nothing to show, and onDraw then clears the whole view.
     */
    int value = -1;
    String type = "";

    public SpeedoMeterView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        initDrawing();
    }

    private void initDrawing(){
        // Before layout these sizes are 0; onSizeChanged later stores the real ones.
        viewWidth = getWidth();
        viewHeight = getHeight();

        dialSize = viewWidth;
        if (viewWidth > viewHeight)
            dialSize = viewHeight;

        dialOffset = (viewWidth - dialSize)/2;

        // prepare for drawing
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setAntiAlias(true);
        // Because of the CLEAR transfer mode, anything drawn with this paint resets pixels to
        // transparent, which hides parts of the dial image.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        needlePaint.setColor(getResources().getColor(R.color.cifernikSipkaColorDown));
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setDither(false);
        needlePaint.setStrokeWidth(1);
        needlePaint.setAntiAlias(true);

    }

    /**
     * Worked example for 3500: the thresholds 0 and 2000 are passed, giving 2 steps. At 5000 the
     * ratio is (3500 - 2000) / 3000 = 0.5, giving 2.5 steps. Removing one step leaves 1.5 × 30.71
     * ≈ 46.07, so the result is 162.5 + 46.07 ≈ 208.57.
     */
    public float angleForSpeed(int speed) {
        float angle = 0;
        // only the first segment the speed falls into is interpolated
        boolean interpolated = false;

        // All 8 thresholds are compared, so speeds from 100000 to 300000 fill the last segment and
        // anything above 300000 reaches the end of the scale.
        for (int i = 0; i < 8; i++)
        {
            float s = speed * 1.0F;
            if (s > speedThresholds[i])
            {
                angle += angleStep;
            }
            else if (i > 0 && !interpolated)
            {
                float prevThreshold = speedThresholds[i - 1];
                // This guard avoids dividing by zero if two neighbouring thresholds were equal.
                if (speedThresholds[i] > prevThreshold)
                {
                    float diff = speedThresholds[i] - prevThreshold;
                    float ratio = (s - prevThreshold) / diff;

                    angle += (ratio * angleStep);
                }
                interpolated = true;
            }
        }


        // Any positive speed passes the 0 threshold and gains one step, so that step is taken back
        // here. For example, 1000 gives 1.5 - 1 = 0.5 steps, and 0 clamps to startAngle.
        angle = angle - angleStep;
        if (angle < 0) angle = 0;
        if (angle > sweepAngle) angle = sweepAngle;

        return startAngle + angle;
    }

    public void requestRedraw()
    {
        // The check is strictly greater than 25 ms. Calls at 0, 10 and 30 ms after the last frame
        // invalidate only at 30.
        currentTime = System.currentTimeMillis();
        if(currentTime - lastFrameTime > refreshIntervalMs){
            lastFrameTime = currentTime;
            invalidate();
        }
    }

    public void drawNeedle(Canvas aCanvas, int cx, int cy, int radius) {
        float dotRadius = radius * 0.12F;

        int poly_x[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int poly_y[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        path.reset();
        // The two base points sit at +230 and -230 degrees (that is, 130) from the needle
        // direction. They straddle the opposite side at 5% of the radius, so the needle gets a
        // short tail behind the centre.
        double baseRadius = radius * (double) 0.05F;
        poly_x[0] = (int) Math.round(cx + (Math.cos(Math.toRadians(needleAngle+230))) * baseRadius);
        poly_y[0] = (int) Math.round(cy + (Math.sin(Math.toRadians(needleAngle+230))) * baseRadius);
        poly_x[1] = (int) Math.round(cx + (Math.cos(Math.toRadians(needleAngle-230))) * baseRadius);
        poly_y[1] = (int) Math.round(cy + (Math.sin(Math.toRadians(needleAngle-230))) * baseRadius);
        // The two tip points are only ±0.3 degrees apart at 95% of the radius, which makes the
        // needle narrow to a near point.
        poly_x[2] = (int) Math.round(cx + (Math.cos(Math.toRadians(needleAngle+0.3F))) * (radius * 0.95));
        poly_y[2] = (int) Math.round(cy + (Math.sin(Math.toRadians(needleAngle+0.3F))) * (radius * 0.95));
        poly_x[3] = (int) Math.round(cx + (Math.cos(Math.toRadians(needleAngle-0.3F))) * (radius * 0.95));
        poly_y[3] = (int) Math.round(cy + (Math.sin(Math.toRadians(needleAngle-0.3F))) * (radius * 0.95));

        path.moveTo(poly_x[0], poly_y[0]);

        path.lineTo(poly_x[1], poly_y[1]);
        path.lineTo(poly_x[2], poly_y[2]);
        path.lineTo(poly_x[3], poly_y[3]);
        // Make a dot

        dotRect = new RectF(cx - dotRadius,
                cy - dotRadius,
                cx + dotRadius,
                cy + dotRadius);

        // The fill style closes the four-point path from the last tip point back to the start.
        aCanvas.drawPath(path, needlePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = viewWidth;

        if (value >= 0) {

            // In the unnumbered lines below, drawArc erases a wedge that starts just past the
            // needle (+1.4°) and runs over the rest of the scale plus 10°. For example, a needle
            // at 208.57° gives a sweep of 215 - 46.07 + 10 = 178.93°.
            needleAngle = angleForSpeed(value/8);
            if(!type.equals("down") && !type.equals("up")) {
                canvas.drawRect(0, 0, viewWidth, viewHeight, clearPaint);
                return;
            }

            // Erase the arc which is not needed
            canvas.drawArc(0,0,w, w, needleAngle+1.4F, sweepAngle - (needleAngle - startAngle) + 10,true,clearPaint);

            // Draw the needle on top
            drawNeedle(canvas, viewWidth/2, (int)(viewHeight*0.68F), (int)(dialSize*0.53F));

        } else {
            canvas.drawRect(0, 0, viewWidth, viewHeight, clearPaint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // The dial size is the smaller side of the view.
        viewWidth = w;
        viewHeight = h;

        dialSize = viewWidth;
        if (viewWidth > viewHeight)
            dialSize = viewHeight;

        dialOffset = (viewWidth - dialSize)/2;
    }

    public void setType(String type){
      // The drawable is reloaded only when the type actually changes.
      if(!this.type.equals(type)){
          if(type.equals("down")){
              setImageResource(R.drawable.ic_cifernik_down);
          }
          if(type.equals("up")){
              setImageResource(R.drawable.ic_cifernik_up);
          }
      }
      // The needle colour is set on every call. Any other string keeps the previous image and
      // colour, and type must be non-null because equals is called on it.
      if(type.equals("down")){
            needlePaint.setColor(getResources().getColor(R.color.cifernikSipkaColorDown));
        }else if(type.equals("up")){
            needlePaint.setColor(getResources().getColor(R.color.cifernikSipkaColorUp));
        }
      this.type = type;
    }

    public void setValue(int value) {
        // Storing the value does not invalidate; the needle moves at the next draw, for example
        // one triggered by requestRedraw.
        this.value = value;
    }
}
