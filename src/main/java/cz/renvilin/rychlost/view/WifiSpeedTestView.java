/*
 * Shows a rolling window of speed samples as horizontal bars on a black background, one row per
 * sample, with the newest row at the top. addSample trims the oldest sample when the list grows
 * past the limit and recomputes maxSpeed, the window maximum raised to any forced maximum. Each
 * bar's width is its sample's fraction of maxSpeed. Axis labels, a line marking the forced
 * maximum, and (while appRunning is set) centred text for the last speed and quality are drawn
 * over the bars. Speeds are shown as value / 1000 × 8 with a Mbps label.
 */
package cz.renvilin.rychlost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cz.renvilin.rychlost.R;

import java.util.ArrayList;
import java.util.Collections;

public class WifiSpeedTestView extends View{

    public Paint barPaint = new Paint();
    public Paint averagePaint = new Paint();
    public Paint axisPaint = new Paint();
    public Paint maxLinePaint = new Paint();
    public Paint centerTextPaint = new Paint();
    public Paint maxLabelPaint = new Paint();
    public Paint labelPaint = new Paint();
    public int padding = 0;
    /**
     * This is the vertical space above the first bar row.
     */
    public int topMargin = 75;
    public float scale = 1.0f;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int fontSize = 10; // v px
    public float barHeight = 0;
    public boolean appRunning = false;
    public Context context;

    private String text = "";
    RectF bounds = new RectF();

    /**
     * The two lists hold Long speeds and Integer qualities at matching indexes, and both are
     * trimmed together.
     */
    private ArrayList qualityValues = new ArrayList();
    private ArrayList speedValues = new ArrayList();
    private int maxSpeedValuesCount = 100;
    /**
     * This holds the true maximum of the current samples. maxSpeed may be raised above it by
     * forcedSpeedMax.
     */
    private long maxSpeedInWindow = 0;

    private long maxSpeed = 0;
    private float speedScale = 0;
    private long lastSpeed = 0;
    private int lastQuality = 0;

    /**
     * A value of 0 shows as "N/A" in the centre text.
     */
    private long forcedSpeedMax = 0;

    public WifiSpeedTestView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.context = context;
        setFocusable(true);

        // These are 0 before layout; onSizeChanged supplies the real size.
        viewWidth = getWidth();
        viewHeight = getHeight();
        fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);

        updateScale();
    }

    /**
     * Each call appends one sample and removes at most one oldest entry, then redraws.
     */
    public void addSample(Long sample, int quality)
    {
        lastSpeed = sample;
        lastQuality = quality;
        speedValues.add(sample);
        qualityValues.add(quality);

        if (speedValues.size() > maxSpeedValuesCount) {
            speedValues.remove(0);
            qualityValues.remove(0);
        }

        // The list now holds at least the new sample, so Collections.max always has an element.
        maxSpeed = (long) Collections.max(speedValues);
        if (maxSpeed > 0) {
            speedScale = viewWidth * 1.0f / maxSpeed;
        }

        // For example, a window max of 800 and a forced max of 1000 give maxSpeedInWindow = 800
        // and maxSpeed = 1000.
        maxSpeedInWindow = maxSpeed;
        if (maxSpeed < forcedSpeedMax)
            maxSpeed = forcedSpeedMax;

        invalidate();
    }

    /**
     * Text bounds are measured from the baseline, so adding bottom includes any descent below it.
     */
    public int getTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height() + rect.bottom;
    }

    public void updateScale()
    {
        // This is integer division, so rows are whole pixels. For example, a height of 575 with
        // topMargin 75 gives 500 / 100 = 5, while a height of 560 gives 4.
        barHeight = (viewHeight - (padding + topMargin)) / maxSpeedValuesCount;
        if (maxSpeed > 0){
            speedScale = viewWidth * 1.0f / maxSpeed;
        }
    }

    public int getSpeedValuesMaxCount() {
        return maxSpeedValuesCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        // For example, a font size of 30 gives a padding of 3, and padding never drops below 1.
        fontSize = (int)(fontSize * scale);

        padding = (int)Math.round(fontSize * 0.1);

        if (padding <= 0) padding = 1;

        barPaint.setColor(0xff42c862);
        barPaint.setStrokeWidth(1);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeCap(Paint.Cap.ROUND);

        averagePaint.setColor(0xffd84800);
        averagePaint.setStrokeWidth(1);
        averagePaint.setAntiAlias(true);
        averagePaint.setStyle(Paint.Style.FILL);
        averagePaint.setStrokeCap(Paint.Cap.ROUND);

        maxLinePaint.setColor(0xffeb0000);
        maxLinePaint.setStrokeWidth(2);
        maxLinePaint.setAntiAlias(true);
        maxLinePaint.setStyle(Paint.Style.FILL);
        maxLinePaint.setStrokeCap(Paint.Cap.ROUND);

        axisPaint.setColor(0xff00b052);
        axisPaint.setStrokeWidth(2);
        axisPaint.setAntiAlias(true);
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStrokeCap(Paint.Cap.ROUND);

        centerTextPaint.setColor(0xddffffff);
        centerTextPaint.setAntiAlias(true);
        centerTextPaint.setTextSize(Math.round(fontSize * 1.5));
        centerTextPaint.setTextAlign(Paint.Align.CENTER);

        maxLabelPaint.setColor(0xffeb0000);
        maxLabelPaint.setAntiAlias(true);
        maxLabelPaint.setTextSize(Math.round(fontSize * 1.0));
        maxLabelPaint.setTextAlign(Paint.Align.LEFT);

        labelPaint.setColor(0xff00b052);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(Math.round(fontSize * 1.0));
        labelPaint.setTextAlign(Paint.Align.LEFT);

        canvas.drawRGB(0, 0, 0);

        int speedBarWidthMaxPx = viewWidth - padding * 2;
        int barIx;

        // Skipping the bars when maxSpeed is 0 avoids dividing by zero in the width ratio.
        if (maxSpeed > 0) {
            // Rows run from size - 1 for the oldest sample down to 0 for the newest. Negative
            // samples are skipped but keep their row.
            int counterIx = speedValues.size();
            barIx = 0;
            for (Object object : speedValues) {
                long speed = (long) object;
                if (speed >= 0) {
                    // newest samples are drawn at the top
                    int row = counterIx - barIx - 1;
                    // maxSpeed is at least every sample, so no bar passes the right axis. For
                    // example, 500 out of 2000 on a 400 px width gives 100 px.
                    int barWidth = (int) (speedBarWidthMaxPx * (speed * 1.0f / maxSpeed));

                    // Subtracting 1 from the bottom leaves a one-pixel gap between rows.
                    canvas.drawRect(padding, topMargin + row * barHeight, padding + barWidth, topMargin + (row + 1) * barHeight - 1, barPaint);
                }
                barIx++;
            }
        }

        // axis and labels
        if (speedValues.size() > 0) {
            float labelHeight = getTextHeight("1", labelPaint);
            int labelPadding = (int) (labelHeight * 0.8f);

            canvas.drawLine(padding, padding, padding, viewHeight - padding, axisPaint);
            text = String.format("%.1f Mbps", 0.0f);
            canvas.drawText(text, padding + labelPadding, padding + labelHeight * 1.5f, labelPaint);

            canvas.drawLine(padding + speedBarWidthMaxPx, padding, padding + speedBarWidthMaxPx, viewHeight - padding, axisPaint);
            // The alignment switches to RIGHT for the maximum label and is reset to LEFT at the
            // start of the next draw.
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            // For example, a maxSpeed of 1250 gives 1250 / 1000 × 8 = 10.0 Mbps.
            text = String.format("%.1f Mbps", maxSpeed / 1000.0f * 8);
            canvas.drawText(text, padding + speedBarWidthMaxPx - labelPadding, padding + labelHeight * 1.5f, labelPaint);
        }

        // max speed label
        if (maxSpeedInWindow > forcedSpeedMax && speedValues.size() > 0) {
            // The red line appears only when samples exceed the forced maximum. In that case
            // maxSpeed equals maxSpeedInWindow, so the line sits on the same scale as the bars.
            int h = getTextHeight("1", maxLabelPaint);

            // For example, a forced maximum of 1000, a window maximum of 4000 and a 400 px width
            // give x = 100.
            int x = (int)(speedBarWidthMaxPx * (forcedSpeedMax * 1.0f / maxSpeedInWindow));
            int padding1 = 0;
            // Past the middle, the label is right-aligned and sits left of the line, so it stays
            // inside the view. At 0.25 it is left-aligned to the right of the line.
            if ((forcedSpeedMax * 1.0f / maxSpeedInWindow) > 0.5f) {
                padding1 = (int)(h * 1.3f * -1);
                maxLabelPaint.setTextAlign(Paint.Align.RIGHT);
            }
            else {
                padding1 = (int)(h * 1.3f);
                maxLabelPaint.setTextAlign(Paint.Align.LEFT);
            }

            canvas.drawLine(padding + x, topMargin, padding + x, viewHeight - padding, maxLinePaint);
            text = String.format("Network max %.1f Mbps", forcedSpeedMax / 1000.0f * 8);
            canvas.drawText(text, x + padding1, viewHeight - padding - h, maxLabelPaint);
        }

        // center text
        int textHeight = getTextHeight("1", centerTextPaint);

        // The three centred lines sit two text heights above the centre, at the centre, and two
        // text heights below it.
        if (appRunning) {
            if (lastSpeed > 0 ) {
                text = String.format(getResources().getString(R.string.wifispeedtest_speed) + " %.1f Mbps", lastSpeed / 1000.0f * 8);
            }
            else {
                text = getResources().getString(R.string.wifispeedtest_speed) + " N/A Mbps";
            }

            canvas.drawText(text, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5 - textHeight*2.0f), centerTextPaint);

            if (forcedSpeedMax > 0) {
                text = String.format("(max %.1f Mbps)", forcedSpeedMax / 1000.0f * 8);
            }
            else {
                text = "(max N/A Mbps)";
            }
            canvas.drawText(text, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5), centerTextPaint);

            // A quality of 0 is shown as "N/A".
            if (lastQuality != 0) {
                text = String.format(getResources().getString(R.string.wifispeedtest_quality) + ": %d dbm", lastQuality);
            }
            else {
                text = getResources().getString(R.string.wifispeedtest_quality) + ": N/A dbm";
            }
            canvas.drawText(text, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5 + textHeight*2.0f), centerTextPaint);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        viewWidth = w;
        viewHeight = h;

        // The row height depends on the view height, so it is recomputed on every resize.
        updateScale();
    }

    // labely
    public void setAppRunning(boolean running) {
        appRunning = running;
    }

    public void setSpeedMaxForced(long speedMax)
    {
        // maxSpeed picks this up only at the next addSample.
        forcedSpeedMax = speedMax;
    }

    public void setSpeedValuesMaxCount(int maxSpeedValuesCount) {
        // The row height is not recomputed until updateScale runs, for example on the next resize.
        this.maxSpeedValuesCount = maxSpeedValuesCount;
    }
}
