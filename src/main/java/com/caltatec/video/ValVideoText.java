/*
 * Draws a fixed status string rotated along a vertical line near the right side of the screen, on
 * top of the normal TextView drawing. init must run before the first draw, because onDraw uses the
 * paint, path and screen size that init sets.
 */
package com.caltatec.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

public class ValVideoText extends TextView {
	private static final String TEXT = "视频认证中...";
	private Paint paint = null;
	private Path path = null;
	private int width = 0;
	private int height = 0;

	public ValVideoText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ValVideoText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValVideoText(Context context) {
		super(context);
	}

	public void init(WindowManager wm) {
		paint = this.getPaint();
		path = new Path();
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textWidth = paint.measureText(TEXT);
		// The line runs from bottom to top at four fifths of (width minus 20), e.g. width 720
		// gives x 560. The offset centres the text along the line's length.
		path.moveTo((width - 20) * 4 / 5, height);
		path.lineTo((width - 20) * 4 / 5, 0);
		canvas.drawTextOnPath(TEXT, path, (height - textWidth) / 2, 10, paint);
	}

	public void setOrientation(int orient) {

	}

}
