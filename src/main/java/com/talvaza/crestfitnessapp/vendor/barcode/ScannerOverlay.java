/*
 * Draws a scanner frame: a rectangle centred in the view whose pixels are cleared, plus a coloured
 * horizontal line that moves up and down inside it. Sizes and colour come from XML attributes,
 * falling back to resource defaults, and are converted with toPixels. onSizeChanged computes the
 * centred position and resets the line to the top edge. Each onDraw moves the line one step and
 * ends by requesting another draw, so it advances one step per frame.
 */
package com.talvaza.crestfitnessapp.vendor.barcode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.talvaza.crestfitnessapp.vendor.R;

public class ScannerOverlay extends ViewGroup {
	
	private float top, left, lineY;
	private int rectWidth, rectHeight, lineColor, lineStep, lineWidth;
	private boolean lineMovingDown;
	
	public ScannerOverlay (Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ScannerOverlay (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Attribute indices 0 to 4 follow the order of R.styleable.ScannerOverlay.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScannerOverlay, 0, 0);
		
		this.rectWidth = a.getInteger(4, getResources().getInteger(R.integer.scanner_rect_width));
		this.rectHeight = a.getInteger(3, getResources().getInteger(R.integer.scanner_rect_height));
		this.lineColor = a.getColor(0, ContextCompat.getColor(context, R.color.scanner_line));
		this.lineWidth = a.getInteger(2, getResources().getInteger(R.integer.line_width));
		// The step size falls back to the line-width resource, not a step resource.
		this.lineStep = a.getInteger(1, getResources().getInteger(R.integer.line_width));
		a.recycle();
	}
	
	/**
	 * Scales by horizontal dpi over 160; for example, 200 at an xdpi of 320 becomes 400 pixels.
	 */
	public int toPixels (int input) {
		return Math.round(input * (getResources().getDisplayMetrics().xdpi / 160.0F));
	}
	
	@Override
	protected void dispatchDraw (Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		// Graphics for Rectangle
		Paint rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		// CLEAR mode erases the covered pixels instead of painting over them.
		rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		RectF rrect = new RectF(left, top, left + toPixels(rectWidth), top + toPixels(rectHeight));
		
		int cornerRadius = 0;
		canvas.drawRoundRect(rrect, cornerRadius, cornerRadius, rectPaint);
		
		// Graphics for Line        
		Paint linePaint = new Paint();
		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(Float.valueOf(lineWidth));
		// Direction flips at the two ends. With top 100, a 400-pixel rectangle and step 5, the
		// line increases until lineY reaches 505, then decreases back to 105 and rises again. The
		// upper check uses exact equality, which works only because lineY starts at top and always
		// changes by whole steps.
		if (lineY >= top + toPixels(rectHeight) + lineStep)
			lineMovingDown = true;
		else if (lineY == top + lineStep)
			lineMovingDown = false;
		
		lineY = (lineMovingDown) ? lineY - lineStep : lineY + lineStep;
		
		canvas.drawLine(left, lineY, left + toPixels(rectWidth), lineY, linePaint);
		
		invalidate();
	}

@Override
public void onLayout(boolean changed, int l, int b, int r, int t) {

}


@Override
protected void onMeasure (int widthSpec, int heightSpec) {
	setMeasuredDimension(widthSpec, heightSpec);
}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// calculate left for centered rectangle
		this.left = (w-toPixels(rectWidth)) / 2;
		
		// calculate top for centered rectangle
		this.top = (h - toPixels(rectHeight)) / 2;
		this.lineY = top;
		this.lineMovingDown = false;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean shouldDelayChildPressedState () {
		// Returning false means this view is not a scrolling container, so child press feedback
		// shows without delay.
		return false;
	}
}
