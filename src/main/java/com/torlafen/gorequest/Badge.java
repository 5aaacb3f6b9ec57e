package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A red disc of radius size with a count in it, drawn over an icon of the main screen. It hides
 * itself while the count is 0.
 */
public class Badge extends View {
	private int size;
	private int count = 0;
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Badge(Context context, int size) {
		super(context);
		this.size = size;
		circlePaint.setColor(Color.RED);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(size);
		textPaint.setFakeBoldText(true);
		setLayoutParams(new RelativeLayout.LayoutParams(size * 2, size * 2));
		setVisibility(GONE);
	}

	/** Places the badge's top left corner at x, y of its RelativeLayout */
	public void setPosition(int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		lp.leftMargin = x;
		lp.topMargin = y;
		setLayoutParams(lp);
	}

	public void setCount(int count) {
		this.count = count;
		setVisibility(count > 0 ? VISIBLE : GONE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(size, size, size, circlePaint);
		canvas.drawText(String.valueOf(count), size, size - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
