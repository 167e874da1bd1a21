/*
 * A custom view that paints a square 100 pixels wide, filled translucent black and centred on
 * touchX and touchY. onTouchEvent consumes every touch event by returning true.
 */
package com.quarinia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DragRectView extends View {

	private Paint fillPaint, strokePaint;
	private int touchX = 0, touchY = 0;
	/**
	 * Filled by setOnUpCallback; UpCallback declares no methods.
	 */
	private UpCallback upCallback = null;

	public DragRectView(Context context) {
		super(context);
		initPaints();
	}

	public DragRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public DragRectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setColor(Color.parseColor("#88000000"));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(5.0f);

		strokePaint = new Paint();
		strokePaint.setColor(Color.RED);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(5.0f);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each side lies 50 px from the centre, so a centre of (200, 300) gives a square from
		// (150, 250) to (250, 350).
		canvas.drawRect(touchX - 50, touchY - 50, touchX + 50, touchY + 50, fillPaint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}


	public interface UpCallback {

	}

	public void setOnUpCallback(UpCallback callback) {
		upCallback = callback;
	}

}
