/*
 * Paints a dialog background in two passes with one shared Paint: the whole bounds in dark grey,
 * then a white rectangle inset by FRAME_WIDTH on every side, so a grey border of that width stays
 * visible. Alpha and colour filter are set on that same Paint, so both passes use them.
 */
package com.galtero.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Dialog background: a white panel in a dark grey frame.
 */
public class DialogFrameDrawable extends Drawable {
	/**
	 * Frame thickness in canvas units, added to and subtracted from the bounds directly.
	 */
	private static final int FRAME_WIDTH = 4;
	private final Paint mPaint = new Paint();

	@Override public void draw(Canvas canvas) {
		Rect b = getBounds();
		mPaint.setColor(Color.DKGRAY);
		canvas.drawRect(b, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(b.left + FRAME_WIDTH, b.top + FRAME_WIDTH, b.right - FRAME_WIDTH, b.bottom - FRAME_WIDTH, mPaint);
	}

	@Override public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
