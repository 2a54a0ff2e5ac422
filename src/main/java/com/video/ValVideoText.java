/*
 * A TextView that draws its caption horizontally centred along a line at about nine tenths of the
 * screen height, ignoring its own layout size. init must run before the first draw, because onDraw
 * uses the paint, path and display size that init sets.
 */
package com.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

public class ValVideoText extends TextView {
	private static final String TEXT = "";
	private Paint paint = null;
	private Path path = null;
	private int width = 0;
	private int height = 0;
	private String mBigText = "";

	public ValVideoText(Context context) {
		super(context);
	}

	public ValVideoText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValVideoText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(WindowManager wm) {
		paint = getPaint();
		path = new Path();
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textWidth = paint.measureText(mBigText);
		// The path runs the full screen width at (height - 20) * 9 / 10 in integer maths; for an
		// 800 px display that is 780 * 9 / 10 = 702. The horizontal offset (width - textWidth) / 2
		// centres the caption, and the vertical offset of 10 places it 10 px below the line.
		path.moveTo(0, (height - 20) * 9 / 10);
		path.lineTo(width, ((height - 20) * 9 / 10));
		canvas.drawTextOnPath(mBigText, path, (width - textWidth) / 2, 10, paint);
	}

	public void setOrientation(int orient) {
	}

	public void setBigText(String text) {
		mBigText = text;
	}
}
