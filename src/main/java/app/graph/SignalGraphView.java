/*
 * An abstract base View that holds the paints, layout values and list of WifiChannel signals for a
 * signal graph drawn by subclasses. onDraw sizes every paint from the font dimension times scale,
 * sets their colours and styles, then fills the canvas with the dialog background colour. Setters
 * store the frequency mode, orientation, signal list and blockNote flag for later draws, and
 * onSizeChanged records the real canvas size. Most state is in public fields, which subclasses and
 * other callers can read or change directly.
 */
package app.graph;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.renvilin.rychlost.R;

import java.util.ArrayList;

import app.speedtest.WifiChannel;

public abstract class SignalGraphView extends View {

	public Paint axisPaint = new Paint();
	public Paint bgPaint = new Paint();
	public Paint needlePaint = new Paint();
	public Paint labelPaint = new Paint();
	public Paint valuePaint = new Paint();
	/**
	 * Index-aligned with levelThresholds: each colour goes with the threshold at the same
	 * position.
	 */
	public final int[] levelColors = { 0xFFFF0000, 0xFFF2E833, 0xFF25DC3A };
	public final int[] levelThresholds = { 15, 40, 80 };
	public int fontSize = 10;
	public int labelOffset = 35;
	public int labelMargin = 50;
	public int signalIndex = 0;
	public float scale = 1;
	public Path needlePath = new Path();
	public Path arcPath = new Path();
	public int drawX = 0;
	public int drawY = 0;
	public int arcHeight = 0;
	public float signalHeight = 0;
	public int freqMode = 24;
	public int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
	public int canvasWidth = 0;
	public int canvasHeight = 0;
	public boolean drawing = false;
	public boolean enabled = true;
	public int selectedItem = 0;
	public String title = "";

	long lastUpdateTime = 0;
	Path clipPath = new Path();
	RectF bounds = new RectF();
	RectF innerBounds = new RectF();

	public int activeIndex = -1;
	public int pendingIndex = -1;
	public boolean blockNote = false;

	public long startTime = 0;
	public Context context;
	public ArrayList<WifiChannel> signals = new ArrayList<>();

	public SignalGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		this.setFocusable(true);

		// Before layout these are usually 0; onSizeChanged later stores the real size.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		fontSize = this.getResources().getDimensionPixelSize(R.dimen.myFontSize);
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Text sizes follow scale, e.g. a 40 px dimension at scale 1.5 gives fontSz 60,
		// labelOffset 18 and axis text 45.
		final int fontSz = (int) (this.getResources().getDimensionPixelSize(R.dimen.myFontSize) * this.scale);
		labelOffset = (int) Math.round(fontSz * 0.3);
		// Margin is 12% of the current width, e.g. 120 px on a 1000 px wide view.
		labelMargin = Math.round(this.getWidth() * 0.12f);
		axisPaint.setColor(Color.GRAY);
		axisPaint.setStrokeWidth(1f);
		axisPaint.setAntiAlias(true);
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setTextSize(Math.round(fontSz * 0.75));

		needlePaint.setColor(0x44888888);
		needlePaint.setStrokeWidth(3f);
		needlePaint.setAntiAlias(true);
		needlePaint.setStyle(Style.STROKE);
		needlePaint.setStrokeCap(Cap.ROUND);

		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(Math.round(fontSz * 0.9));
		labelPaint.setTextAlign(Align.CENTER);

		valuePaint.setColor(0xffAAAAAA);
		valuePaint.setStrokeWidth(2f);
		valuePaint.setAntiAlias(true);
		valuePaint.setStyle(Style.FILL);
		valuePaint.setTextSize(Math.round(fontSz * 0.75));

		// Filling the whole canvas first erases the previous frame before anything else is drawn.
		canvas.drawColor(ContextCompat.getColor(this.context, R.color.colorDialogBg));

		if (this.signals != null && this.signals.size() == 0 && !blockNote) {
			labelPaint.setTextSize(Math.round(1.6 * fontSz));
			labelPaint.setTextSize(Math.round(fontSz * 1.1));
		}

		// Whatever the branch above did, labelPaint ends this method at 0.9 × fontSz.
		labelPaint.setTextSize(Math.round(fontSz * 0.9));

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the getters in step with the laid-out size after rotation or resize.
		canvasWidth = w;
		canvasHeight = h;
	}

	public void setBlockNote(boolean note) {
		blockNote = note;
	}

	public void setFreqMode(int mode) {
		this.freqMode = mode;
	}

	public void setScreenOrientation(int orientation) {
		this.screenOrientation = orientation;
	}

	public void setSignalList(ArrayList<WifiChannel> list) {
		// Stores the caller's list by reference, so later changes to it show on the next draw;
		// null is tolerated because onDraw checks for it.
		signals = list;
	}

}
