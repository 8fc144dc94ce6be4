/*
 * Draws Wi-Fi signals as a spectrum chart, using the paints, sizes and signal list inherited from
 * SignalGraphView. When freqMode is 5, onDraw draws the 5 GHz spectrum through drawSignalGraph:
 * two stacked graphs in portrait (channel indices 0–29, then 30 onward), or one graph of up to 60
 * in landscape. Any other freqMode draws the 2.4 GHz chart inline. Both charts map a signal value
 * to a height above the baseline: -100 sits on the baseline and -20 or more at the top, in 80
 * equal steps. Each signal is a filled and outlined hump as wide as its channel, or a half disc
 * when it has no width, labelled with its SSID. onSizeChanged stores the canvas size used by
 * onDraw.
 */
package cz.renvilin.rychlost.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cz.renvilin.rychlost.DebugLog;
import cz.renvilin.rychlost.R;

import app.speedtest.WifiChannel;

import app.graph.SignalGraphView;

/**
 * Reads and overwrites inherited drawing state (signals, the three paints, labelOffset, fontSize,
 * drawX, drawY, signalHeight, arcHeight, canvas sizes) on every draw, so no value from one draw
 * carries meaning into the next.
 */
public class SignalyView extends SignalGraphView {

    //horizontal graph Spectrum
    private RectF arcRect = new RectF();
    /**
     * The 2.4 GHz chart reuses this path through reset(); the 5 GHz graph replaces it with a new
     * Path for each signal.
     */
    Path wallpath = new Path();

    public SignalyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
    }

    /**
     * Draws one 5 GHz graph whose vertical position starts at paddingTop, inside a drawingWidth by
     * drawingHeight area. It shows channel indices from startChannel, at most maxChannels of them,
     * or all remaining when maxChannels is -1.
     */
    private void drawSignalGraph(Canvas canvas, int paddingLeft, int paddingTop, int drawingWidth, int drawingHeight, int startChannel, int maxChannels)
    {

        // These hold array indices while the window is chosen and are then replaced with
        // frequencies.
        int freqFrom = -1;
        int freqTo = -1;

        /*
         * Take channels to show from 'startChannel', at most 'maxChannels' (-1 - all)
         */

        int showing = 0;
        if (WifiChannel.channelNumbers.length > 0) {
            for (int k = 0; k < WifiChannel.channelNumbers.length; k++) {
                // The window opens when k reaches startChannel; before that, showing stays 0.
                if (startChannel == k) {
                    freqFrom = k;
                }

                // Adding
                if (freqFrom >= 0)
                    showing++;

                // Max channels to show
                if ((showing >= maxChannels) && (maxChannels > 0)) {
                    // Example: start 0 with a limit of 30 stops at k = 29, giving indices 0–29.
                    freqTo = k;
                    break;
                }

                // With no limit, the window runs to the last index. If startChannel is past the
                // end, freqFrom stays -1 and nothing is drawn.
                freqTo = k;

            }
        }

        //  5 GHz

        // Take particular channels for display
        if ((freqFrom != -1) && (freqTo != -1)) {
            // freq5Ghz is read at the same index as channelNumbers, so the two arrays are used as
            // parallel tables.
            freqFrom = WifiChannel.freq5Ghz[freqFrom];
            freqTo = WifiChannel.freq5Ghz[freqTo];
        } else
            return;



        int spectrumRange = freqTo - freqFrom;


        axisPaint.setStrokeWidth(1f);
        axisPaint.setColor(0xffaaaaaa);
        labelPaint.setColor(Color.WHITE);

        // The width of "-90" sizes the label column to the left of the frame.
        int labelWidth = (int) labelPaint.measureText("-90");
        int labelHeight = (int) labelPaint.getTextSize();


        // - minus numbers
        int paddingLabelRight = (int) Math.round(fontSize * 0.2);    // miss right side- with numbers
        int paddingLabelBottom = (int) Math.round(labelHeight * 0.2);

        int pl = (drawingWidth
                - labelOffset - paddingLabelRight - labelWidth);
        // 3% of the frame width is kept as an inner margin on each side; the 2.4 GHz chart uses
        // 12%.
        int om = (int) Math.round(pl * 0.03);      // odrazka

        // Graph drawing area
        int wallDrawingWidth = (drawingWidth
                - labelOffset - paddingLabelRight - labelWidth - (Math.round((om + paddingLabelRight) * 2)));
        // The bottom strip holds the channel numbers, one text height plus 20% of it.
        int wallDrawingHeight = drawingHeight - labelOffset - (labelHeight + paddingLabelBottom); // bottom with numbers




        int startX = paddingLeft + labelOffset + paddingLabelRight + labelWidth;
        // startY is the baseline, where a signal of -100 would sit.
        int startY = paddingTop + labelOffset + wallDrawingHeight;



        // Draw -100 -90 line 	+ TEXT
        int signalDrawPozice = 0;
        // Seven grid lines for d = 10..70, labelled -90 to -30. Example: with wallDrawingHeight
        // 400, d = 10 is drawn 10 × 400 / 80 = 50 px above the baseline.
        for (int d = 10; d < 80; d += 10)
        {
            signalDrawPozice = Math.round(d * (wallDrawingHeight / 80F));
            signalDrawPozice = startY - signalDrawPozice;
            drawY = signalDrawPozice;

            axisPaint.setColor(0xff777777);
            canvas.drawLine(labelOffset, drawY, labelOffset + paddingLabelRight + labelWidth + pl, drawY, axisPaint);
            canvas.drawText("-" + Integer.toString(Math.round(100 - d)),
                    labelOffset + labelWidth / 2, drawY - labelHeight / 2, labelPaint);
        }

        // Draw vertical lines & Signal bars
        float spectrumPerPx = (float) (wallDrawingWidth) / (spectrumRange / WifiChannel.smoothingMin); //sirka kanalu
        // Like spectrumPerPx above, this is pixels per step: the graph width divided by how many
        // smoothingMax steps fit in spectrumRange. It sets the corner radius of the humps.
        float smoothingPerPx = (float) (wallDrawingWidth) / (spectrumRange / WifiChannel.smoothingMax); //sirka kanalu
        drawX = 0;

        if (WifiChannel.channelNumbers.length > 0) {

            int notFreeSpace = 0;
            // Walks the range in smoothingMin steps; a grid line and number are drawn only where
            // indexOf5GhzFrequency finds a channel.
            for (int i = freqFrom; i <= freqTo; i += WifiChannel.smoothingMin)
            {
                int channelIndex = WifiChannel.indexOf5GhzFrequency(i);
                int previousX = drawX;
                drawX = startX + om + Math.round(((i - freqFrom) / WifiChannel.smoothingMin) * spectrumPerPx);

                // We may not print number because no space
                notFreeSpace += drawX - previousX;
                if (channelIndex >= 0) {
                    String label = Integer.toString(WifiChannel.channelNumbers[channelIndex]);
                    // notFreeSpace sums the pixels since the last printed number. A number is
                    // printed only once that gap exceeds 1.3 times the number's width, and the sum
                    // then restarts, so crowded numbers are thinned out.
                    if (notFreeSpace > Math.round(labelPaint.measureText(label) * 1.3f)) {

                        int labelDrawPozice = startY + labelHeight - (int) (paddingLabelBottom * 0.25);     // numbers position

                        labelPaint.setColor(Color.WHITE);
                        notFreeSpace = 0;
                        canvas.drawText(label, drawX, labelDrawPozice, labelPaint);
                    }
                }

                if (channelIndex >= 0) {
                    axisPaint.setStrokeWidth(1f);
                    axisPaint.setColor(0xffaaaaaa);

                    canvas.drawLine(drawX, startY, drawX, startY - wallDrawingHeight, axisPaint);    // vetvicka X
                }
            }

        }

        axisPaint.setStrokeWidth(3f);

        // Skips zero signals, bands other than 5, and frequencies outside this window, so each
        // portrait half draws only its own signals.
        if (signals != null && signals.size() > 0) {
            for (int i = 0; i < signals.size(); i++) {
                if (signals.get(i).getSignal() == 0)
                    continue;

                if (signals.get(i).getBand() != 5)
                    continue;

                // Not inside range freqFrom - freqTo
                if (signals.get(i).getFrequency() < freqFrom || signals.get(i).getFrequency() > freqTo)
                    continue;

                axisPaint.setStrokeWidth(3f);
                labelPaint.setTypeface(Typeface.DEFAULT);
                // Example: a signal of -45 gives 55, drawn 55/80 of the graph height above the
                // baseline. Values above -20 are capped at the top.
                signalHeight = signals.get(i).getSignal() + 100;

                if (signalHeight > 80)
                    signalHeight = 80;

                axisPaint.setColor(signals.get(i).getColor());
                valuePaint.setAlpha(190);
                valuePaint.setColor(signals.get(i).getColor());
                // Set after setColor, because setColor also sets alpha; the fill is therefore
                // drawn at alpha 128 over the grid.
                valuePaint.setAlpha(128);
                labelPaint.setColor(signals.get(i).getColor());


                // Poloha
                drawY = startY - Math.round(signalHeight * (wallDrawingHeight / 80F));

                // The arc rectangle runs from drawY to startY + arcHeight. Its vertical centre
                // therefore sits on the baseline, and the upper half rises to drawY.
                arcHeight = Math.round(signalHeight * (wallDrawingHeight / 80F));

                // Draw wall # by signal
                if (signals.get(i).getChannelWidth() > 0) {

                    // Drawing wall
                    int chanWidthMhz = 40;

                    // Width codes 1, 2 and 3 mean 40, 80 and 160 MHz; any other positive code
                    // keeps 40. The value is then halved to a half-width.
                    switch (signals.get(i).getChannelWidth()) {
                        case 1:
                            chanWidthMhz = 40;
                            break;
                        case 2:
                            chanWidthMhz = 80;
                            break;
                        case 3:
                            chanWidthMhz = 160;
                            break;
                    }

                    chanWidthMhz = chanWidthMhz / 2;

                    // How channel looks like
                    int centerChannel = signals.get(i).getChannelIndexOf(1);

                    // Edge offsets from the frequency at centre index: centre minus and plus the
                    // half-width, each pulled two smoothingMin steps toward the centre. Example:
                    // 80 MHz gives centre - 40 + 2 × smoothingMin on the left.
                    int proLeft = 0;
                    int proRight = 0;

                    // A centre index with no 5 GHz frequency skips the signal entirely, label
                    // included.
                    if (WifiChannel.frequency5GhzAt(centerChannel) > 0) {
                        proLeft = Math.round(((WifiChannel.frequency5GhzAt(centerChannel) + WifiChannel.smoothingMin * 2 - (chanWidthMhz) - freqFrom) / WifiChannel.smoothingMin) * spectrumPerPx);
                        proRight = Math.round(((WifiChannel.frequency5GhzAt(centerChannel) - WifiChannel.smoothingMin * 2 + (chanWidthMhz) - freqFrom) / WifiChannel.smoothingMin) * spectrumPerPx);
                    } else
                        continue;


                    // Outline: a quarter arc from the left baseline up to drawY, a line across the
                    // top to the right edge, a quarter arc down to the baseline, and a line back
                    // to the left base. Each arc's oval is centred vertically on startY.
                    wallpath = new Path();
                    drawX = startX + om + proLeft;
                    arcRect = new RectF(drawX - (int) (smoothingPerPx * 1), drawY, drawX + (int) (smoothingPerPx * 1), startY + arcHeight);
                    wallpath.arcTo(arcRect, -180, 90, true);
                    drawX = startX + om + proRight;
                    arcRect = new RectF(drawX - (int) (smoothingPerPx * 1), drawY, drawX + (int) (smoothingPerPx * 1), startY + arcHeight);
                    wallpath.lineTo(drawX, drawY);
                    wallpath.arcTo(arcRect, -90, 90, true);

                    drawX = startX + om + proLeft;
                    wallpath.lineTo(drawX - (int) (smoothingPerPx * 1), startY);
                    wallpath.setFillType(Path.FillType.EVEN_ODD);
                    canvas.drawPath(wallpath, valuePaint);
                    canvas.drawPath(wallpath, axisPaint);

                    // Draw the ssid between both edges
                    int ssidX = (startX + om + proRight + startX + om + proLeft) / 2;
                    canvas.drawText(signals.get(i).getSsid(), ssidX, drawY - 4, labelPaint);

                } else if (signals.get(i).getChannelIndexOf(0) >= 0) {

                    // Simple dot
                    drawX = startX + om + Math.round((WifiChannel.freq5Ghz[signals.get(i).getChannelIndexOf(0)] - freqFrom) / WifiChannel.smoothingMin * spectrumPerPx);

                    // A channel without a width is drawn as a half disc centred on the baseline,
                    // reaching up to drawY.
                    canvas.drawArc(arcRect = new RectF(drawX - (int) (smoothingPerPx), drawY, drawX + (int) (smoothingPerPx), startY + arcHeight), -180, 180, true, valuePaint);
                    // OUTSIDE LINE
                    canvas.drawArc(arcRect, -180, 180, true, axisPaint);

                    // Draw the ssid
                    canvas.drawText(signals.get(i).getSsid(), drawX, drawY - 4, labelPaint);
                }

            }
        }


        // The frame is drawn after the humps so its border lies on top of them.
        axisPaint.setStrokeWidth(3f);
        axisPaint.setColor(Color.WHITE);


        // Graphic drawing visible area
        canvas.drawRect(
                startX,
                paddingTop + labelOffset,
                startX + pl,
                paddingTop + labelOffset + wallDrawingHeight,
                axisPaint);

    }


    /**
     * Chooses between the 5 GHz graphs and the 2.4 GHz chart. canvasWidth falls back to the canvas
     * width when onSizeChanged has not set it yet.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        DebugLog.log("DBX onDraw");

        super.onDraw(canvas);

        DebugLog.log("DBX: size " + canvas.getWidth() + " x " + canvas.getHeight());

        if (canvasWidth == 0) {
            canvasWidth = canvas.getWidth();

            DebugLog.log("DBX: set  " + canvasWidth);

        }

        axisPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        DebugLog.log("DBX freqMode " + freqMode);

        if (freqMode == 5) {
            // 5 GHz

            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {

                // Portrait: two graphs, one above the other
                int h = Math.round(canvasHeight / 2.0f);

                // Example: a 1000 px tall view gives two 500 px graphs, the second starting at y =
                // 500 with channel index 30.
                drawSignalGraph(canvas, 0, 0, canvasWidth, h, 0, 30);
                drawSignalGraph(canvas, 0, h, canvasWidth, h, 30, -1);
            } else {
                drawSignalGraph(canvas, 0, 0, canvasWidth, canvasHeight, 0, 60);
            }

            return;
        }

        int labelWidth = (int) labelPaint.measureText("-90");
        int labelHeight = (int) labelPaint.getTextSize();


        // - minus numbers
        int paddingLabelRight = (int) Math.round(fontSize * 0.2);    // miss right side- with numbers
        int paddingLabelBottom = (int) Math.round(labelHeight * 0.2);

        int pl = (canvasWidth
                - labelOffset - paddingLabelRight - labelWidth);
        // A wider inner margin than in the 5 GHz graph (12% against 3%).
        int om = (int) Math.round(pl * 0.12);      // odrazka

        int wallDrawingWidth = (canvasWidth
                - labelOffset - paddingLabelRight - labelWidth - (Math.round((om + paddingLabelRight) * 2)));
        int wallDrawingHeight = canvasHeight - labelOffset - (labelHeight + paddingLabelBottom); // bottom with numbers

        int startX = labelOffset + paddingLabelRight + labelWidth;
        int startY = labelOffset + wallDrawingHeight;


        // Draw -100 -90 line 	+ TEXT
        int signalDrawPozice = 0;
        for (int d = 10; d < 80; d += 10)
        {
            signalDrawPozice = Math.round(d * (wallDrawingHeight / 80F));
            signalDrawPozice = startY - signalDrawPozice;
            drawY = signalDrawPozice;

            axisPaint.setColor(0xff999999);
            canvas.drawLine(labelOffset, drawY, labelOffset + paddingLabelRight + labelWidth + pl, drawY, axisPaint);
            canvas.drawText("-" + Integer.toString(Math.round(100 - d)),
                    labelOffset + labelWidth / 2, drawY - labelHeight / 2, labelPaint);

        }

        // Draw vertical lines & Signal bars
        float strediskoPerPx = (float) (wallDrawingWidth) / (WifiChannel.freq2Ghz.length - 2); //sirka kanalu
        drawX = 0;

        if (WifiChannel.freq2Ghz.length > 0) {

            // Draws length - 1 grid lines numbered 1 upward, spaced so the last sits length - 2
            // steps from the first, which fills wallDrawingWidth exactly.
            for (int i = 0; i < WifiChannel.freq2Ghz.length - 1; i++)
            {
                drawX = startX + om + Math.round(i * strediskoPerPx);

                axisPaint.setStrokeWidth(1f);
                axisPaint.setColor(0xff999999);

                canvas.drawLine(drawX, startY, drawX, startY - wallDrawingHeight, axisPaint);    // vetvicka X

                int pozice = startY + labelHeight - (int) (paddingLabelBottom * 0.25);     // numbers position

                canvas.drawText(Integer.toString(i + 1), drawX, pozice, labelPaint);
            }
        }

        axisPaint.setStrokeWidth(3f);

        if (signals != null && signals.size() > 0) {
            for (int i = 0; i < signals.size(); i++) {

                DebugLog.log("DBX: getSignalQuality() " + signals.get(i).getSignal() + " getSignalTyp() " + signals.get(i).getBand());

                if (signals.get(i).getSignal() == 0)
                    continue;

                // Only band 24 signals are drawn here; 5 GHz ones belong to drawSignalGraph.
                if (signals.get(i).getBand() != 24)
                    continue;

                DebugLog.log("DBX: signalList.SSID() " + signals.get(i).getSsid());

                //2.4Ghz
                axisPaint.setStrokeWidth(3f);
                labelPaint.setTypeface(Typeface.DEFAULT);
                signalHeight = signals.get(i).getSignal() + 100;

                if (signalHeight > 80)
                    signalHeight = 80;

                axisPaint.setColor(signals.get(i).getColor());
                valuePaint.setAlpha(190);
                valuePaint.setColor(signals.get(i).getColor());
                valuePaint.setAlpha(128);
                labelPaint.setColor(signals.get(i).getColor());


                // Poloha
                drawY = startY - Math.round(signalHeight * (wallDrawingHeight / 80F));

                arcHeight = Math.round(signalHeight * (wallDrawingHeight / 80F));

                // Draw wall # by signal
                if (signals.get(i).getChannelWidth() > 0) {

                    // Drawing wall
                    int chanWidthMhz = 20;

                    // Width code 1 means 40 MHz; any other positive code keeps 20.
                    if (signals.get(i).getChannelWidth() == 1)
                        chanWidthMhz = 40;

                    // How channel looks like
                    int freqFrom = chanWidthMhz / 2 - 2 * 5;
                    // The offset is half the width less 10 MHz: 0 for 20 MHz and 10 for 40 MHz. A
                    // 40 MHz signal centred at 2437 therefore spans the channel values found at
                    // 2427 and 2447.
                    int channelFrom = WifiChannel.indexOf2GhzFrequency(signals.get(i).getCenterFrequency() - freqFrom);
                    int channelTo = WifiChannel.indexOf2GhzFrequency(signals.get(i).getCenterFrequency() + freqFrom);

                    // - top half
                    wallpath.reset();
                    // Values are placed at (value - 1) steps, which puts value v on the grid line
                    // labelled v.
                    drawX = startX + om + Math.round((channelFrom - 1) * strediskoPerPx);
                    arcRect = new RectF(drawX - (int) (strediskoPerPx * 2), drawY, drawX + (int) (strediskoPerPx * 2), startY + arcHeight);
                    // Same outline as the 5 GHz hump, but with corner radius of two grid steps.
                    wallpath.arcTo(arcRect, -180, 90, true);

                    drawX = startX + om + Math.round((channelTo - 1) * strediskoPerPx);
                    arcRect = new RectF(drawX - (int) (strediskoPerPx * 2), drawY, drawX + (int) (strediskoPerPx * 2), startY + arcHeight);
                    wallpath.lineTo(drawX, drawY);
                    wallpath.arcTo(arcRect, -90, 90, true);

                    // - bottom part
                    drawX = startX + om + Math.round((channelFrom - 1) * strediskoPerPx);
                    wallpath.lineTo(drawX - (int) (strediskoPerPx * 2), startY);
                    wallpath.setFillType(Path.FillType.EVEN_ODD);
                    canvas.drawPath(wallpath, valuePaint);
                    canvas.drawPath(wallpath, axisPaint);

                    // Draw the ssid
                    drawX = startX + om + Math.round(((channelTo + channelFrom) / 2 - 1) * strediskoPerPx);
                    // The SSID is centred between the two edge channels, 4 px above the top.
                    canvas.drawText(signals.get(i).getSsid(), drawX, drawY - 4, labelPaint);

                } else {

                    // Simple dot
                    drawX = startX + om + Math.round((signals.get(i).getChannelIndex() - 1) * strediskoPerPx);

                    // A signal without a width becomes a half disc two grid steps wide on each
                    // side, centred on the baseline at its channel's grid line.
                    canvas.drawArc(arcRect = new RectF(drawX - (int) (strediskoPerPx * 2), drawY, drawX + (int) (strediskoPerPx * 2), startY + arcHeight), -180, 180, true, valuePaint);
                    // OUTSIDE LINE
                    canvas.drawArc(arcRect, -180, 180, true, axisPaint);

                    // Draw the ssid
                    canvas.drawText(signals.get(i).getSsid(), drawX, drawY - 4, labelPaint);
                }

            }
        }

        axisPaint.setStrokeWidth(3f);
        axisPaint.setColor(Color.WHITE);

        // The frame is drawn last so its border covers the ends of the grid lines and humps.
        canvas.drawRect(
                startX,
                labelOffset,
                startX + pl,
                labelOffset + wallDrawingHeight,
                axisPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d("mojec", "onSizeChanged " + w + " " + h + " " + oldw + " " + oldh);

        // Stored here for onDraw; in 5 GHz portrait mode the height is split into two halves.
        canvasWidth = w;
        canvasHeight = h;
    }
}
