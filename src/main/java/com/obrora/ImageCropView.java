/*
 * Shows a crop rectangle inside a given region of the view, dims the region around it, draws a
 * rule-of-thirds grid and a marker on each corner, and lets one finger move or resize the
 * rectangle. onTouch tracks the gesture and passes each move delta to handleMoveEvent.
 * handleMoveEvent uses the touch position to decide whether to move the whole rectangle, resize it
 * from a corner or resize it from an edge. Each change goes through updateCropRect, which keeps
 * the rectangle inside the region and no smaller than the minimum size, then refreshes cropSize
 * and redraws.
 */
package com.obrora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.entity.Size;
import com.caltatec.R;
import com.solnevel.framework.util.Trace;

/**
 * draw and the touch path read regionRect and cropRect directly, so setRegion has to run before
 * the view is first drawn or touched.
 */
public class ImageCropView extends View implements View.OnTouchListener {

	private static final String TAG = "ImageCropView";
	
	private static final int MODE_NONE = 0;
	/**
	 * Set on ACTION_DOWN; moves are acted on only in this mode, and either kind of pointer-up
	 * returns to MODE_NONE.
	 */
	private static final int MODE_DRAG = 1;
	
	private int mode = MODE_NONE;
	
	private int aspectX;
	/**
	 * Only whether both are nonzero is read, through getScaleType; the numbers themselves enter no
	 * size calculation.
	 */
	private int aspectY;

	// 最小裁剪区的尺寸
	private int minWidth;
	/**
	 * Both start at 240 and may be lowered by initCropRect to fit a small region; updateCropRect
	 * rejects any result narrower or shorter than these.
	 */
	private int minHeight;

	// 裁剪尺寸
	private Size cropSize;
	
	// 在这个区域中允许裁剪
	private Rect regionRect;
	
	// 这是正在操作的裁剪区
	private Rect cropRect;
	
	// 这是移动后的裁剪区
	private Rect lastCropRect;

	// 手指在屏幕滑动起始的x坐标
	private int lastX;
	// 手指在屏幕滑动起始的y坐标
	private int lastY;

	// 用户点击屏幕的起始坐标
	private int touchX;
	/**
	 * touchX/touchY stay at the ACTION_DOWN point for the whole gesture while lastX/lastY advance
	 * with every move; the corner test compares the fixed point with lastCropRect, which is saved
	 * at setRegion and at each ACTION_UP, so a gesture begun on a corner keeps resizing from it.
	 */
	private int touchY;
	
	private Paint paint;
	private Paint textPaint;
	/**
	 * Hit tolerance in pixels: the interior that moves the rectangle is inset by it, getOnCropLine
	 * matches within it, and isInCorner boxes reach twice it from each corner.
	 */
	private int padding = 30;

	private Drawable mCropPoint;
	
	public ImageCropView(Context context) {
		super(context);
		init(context);
	}

	public ImageCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageCropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOnTouchListener(this);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);

		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(24);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.BLUE);

		aspectX = 0;
		aspectY = 0;
		minWidth = 240;
		minHeight = 240;
		
		mCropPoint = context.getResources().getDrawable(R.drawable.crop_point);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX(0);
		int y = (int) event.getY(0);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			touchX = x;
			touchY = y;
			mode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_UP:
			// Refreshed only on the final ACTION_UP, so the next gesture's corner test sees the
			// rectangle as this one left it.
			lastCropRect = new Rect(cropRect);
			mode = MODE_NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = MODE_NONE;
			break;		
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				// Offsets come from the previous move, not from ACTION_DOWN: moving from (100,100)
				// to (105,98) passes (5,-2).
				handleMoveEvent(x, y, lastX, lastY);
				lastX = x;
				lastY = y;
			}
			break;
		}
		// Consuming ACTION_DOWN is what lets the later MOVE and UP events of the gesture reach
		// this listener.
		return true;
	}

	/**
	 * Affects only later calls; the current rectangle stays until setRegion runs again.
	 */
	public void setAspect(int aspectX, int aspectY) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
	}
	
	// left、top、right、bottom都是相对于控件左上角的点
	public void setRegion(Rect rect) {
		regionRect = rect;
		initCropRect(regionRect.left, regionRect.top, regionRect.right, regionRect.bottom);
		lastCropRect = new Rect(cropRect);
	}
	
	// left、top、right、bottom都是相对于控件左上角的点
	private void initCropRect(int left, int top, int right, int bottom) {
		Trace.i("ImageEdit left is " + left);
		Trace.i("ImageEdit top is " + top);
		Trace.i("ImageEdit right is " + right);
		Trace.i("ImageEdit bottom is " + bottom);
		
		// 默认居中
		if (right - left >= minWidth && bottom - top >= minHeight) {
			int lt_x = (right + left - minWidth) / 2;
			int lt_y = (bottom + top - minHeight) / 2;
			int rb_x = (right + left + minWidth) / 2;
			int rb_y = (bottom + top + minHeight) / 2;
			cropRect = new Rect(lt_x, lt_y, rb_x, rb_y);
		} else {
			// 对于太小的区域，最小裁剪区尺寸会被刷新
			if (right - left < minWidth && bottom - top >= minHeight) {
				// A narrow region shrinks both minimums to its width: region (0,0,200,800) gives
				// minimums of 200 and rectangle (0,300,200,500). The lowered values stay for later
				// calls and resize checks.
				minWidth = right - left;
				minHeight = minWidth;
				int lt_x = left;
				int lt_y = (bottom + top - minHeight) / 2;
				int rb_x = left + minWidth;
				int rb_y = (bottom + top + minHeight) / 2;
				cropRect = new Rect(lt_x, lt_y, rb_x, rb_y);
			} else if (right - left >= minWidth && bottom - top < minHeight) {
				minHeight = bottom - top;
				minWidth = minHeight;
				int lt_x = (right + left - minWidth) / 2;
				int lt_y = top;
				int rb_x = (right + left + minWidth) / 2;
				int rb_y = top + minHeight;
				cropRect = new Rect(lt_x, lt_y, rb_x, rb_y);
			} else {
				// Both sides too small: the shorter side sets the square, so a 100 by 150 region
				// gives a centred 100 by 100 square.
				int dest = right - left > bottom - top ? bottom - top : right - left;
				minWidth = dest;
				minHeight = dest;
				int lt_x = (right + left - minWidth) / 2;
				int lt_y = (bottom + top - minHeight) / 2;
				int rb_x = (right + left + minWidth) / 2;
				int rb_y = (bottom + top + minHeight) / 2;
				cropRect = new Rect(lt_x, lt_y, rb_x, rb_y);
			}
		}
		
		// 默认全图 (free crop only; a fixed aspect keeps the centred square)
		if (getScaleType() == 0) {
			// The rectangle becomes the whole region, but minWidth and minHeight keep the square
			// size above as the resize floor.
			cropRect = new Rect(left, top, right, bottom);
		}
		updateCropSize();
		
		invalidate();
	}
	
	public Size getCropSize() {
		return cropSize;
	}
	
	/**
	 * The live field; this class replaces cropRect with a new Rect on each change rather than
	 * editing it, so a held reference keeps the value from the time of the call.
	 */
	public Rect getCropRect() {
		return cropRect;
	}
	
	public Rect getRegion() {
		return regionRect;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		canvas.save();

		Paint layerPaint = new Paint();
		// Paint's default colour is opaque black, so alpha 100 of 255 gives a translucent veil.
		layerPaint.setAlpha(100);
		
		Rect rect_l = new Rect();
		Rect rect_t = new Rect();
		Rect rect_r = new Rect();
		Rect rect_b = new Rect();
		
		// Side bands span only the crop's height and top and bottom bands the full region width,
		// so the four cover the region outside the crop without overlap.
		rect_l.set(regionRect.left, cropRect.top, cropRect.left, cropRect.bottom);
		rect_t.set(regionRect.left, regionRect.top, regionRect.right, cropRect.top);
		rect_r.set(cropRect.right, cropRect.top, regionRect.right, cropRect.bottom);
		rect_b.set(regionRect.left, cropRect.bottom, regionRect.right, regionRect.bottom);

		canvas.drawRect(rect_l, layerPaint);
		canvas.drawRect(rect_t, layerPaint);
		canvas.drawRect(rect_r, layerPaint);
		canvas.drawRect(rect_b, layerPaint);
		
		// 将裁剪矩形三等分，并显示等分线
		int left = cropRect.left;
		int top = cropRect.top;
		int right = cropRect.right;
		int bottom = cropRect.bottom;

		// Integer thirds: a 242-wide crop gives 80, so the middle column is 82 wide.
		int width = (right - left) / 3;
		int height = (bottom - top) / 3;
		canvas.drawLine(left + width, top, left + width, bottom, paint);
		canvas.drawLine(right - width, top, right - width, bottom, paint);
		canvas.drawLine(left, top + height, right, top + height, paint);
		canvas.drawLine(left, bottom - height, right, bottom - height, paint);
		
		// 最上面画，保证外围边框清晰可见
		canvas.drawLine(left, top, right, top, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(right, top, right, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		
		// draw crop's point
		int widthOffset = mCropPoint.getIntrinsicWidth()/2;
		int heightOffset = mCropPoint.getIntrinsicHeight()/2;

		mCropPoint.setBounds(left - widthOffset, top - heightOffset, left + widthOffset, top + heightOffset);
		mCropPoint.draw(canvas);
		mCropPoint.setBounds(left - widthOffset, bottom - heightOffset, left + widthOffset, bottom + heightOffset);
		mCropPoint.draw(canvas);
		mCropPoint.setBounds(right - widthOffset, top - heightOffset, right + widthOffset, top + heightOffset);
		mCropPoint.draw(canvas);
		mCropPoint.setBounds(right - widthOffset, bottom - heightOffset, right + widthOffset, bottom + heightOffset);
		mCropPoint.draw(canvas);
		canvas.restore();
	}

	/**
	 * Checks run in order and the first match wins: the inset interior moves the rectangle, a
	 * corner start resizes from that corner, and the edge band resizes from that edge.
	 */
	private void handleMoveEvent(int x, int y, int lastX, int lastY) {
		int xOffset = x - lastX;
		int yOffset = y - lastY;
		int type = getScaleType();
		// 移动整个裁剪区
		if (isInCrop(lastX, lastY, cropRect)) {
			Log.d(TAG, "isInCrop");
			updateCropRect(1, 1, 1, 1, xOffset, yOffset);
			return;
		}
		int corner = -1;
		// 触点落在裁剪区的4个角上，就更新整个裁剪区尺寸
		if (isInCorner(touchX, touchY, lastCropRect)) {
			// isInCorner boxes reach two paddings but getOnCropLine matches corners within one, so
			// a start between one and two paddings from a corner yields an edge code or -1 and
			// falls through to the edge test.
			corner = getOnCropLine(touchX, touchY, lastCropRect);
			Log.d(TAG, "isInCorner");
			switch (corner) {
			case 4: {
				// The larger delta moves all four sides equally, keeping the centre: a top-left
				// drag of (+10,+4) moves every side 10 px inward.
				int offset = Math.abs(xOffset) > Math.abs(yOffset) 
						? xOffset : yOffset;
				updateCropRect(1, 1, -1, -1, offset , offset);
				break;
			}
			case 5: {
				int offset = Math.abs(xOffset) > Math.abs(yOffset) 
						? xOffset : -yOffset;
				updateCropRect(1, 1, -1, -1, offset, offset);
				break;
			}
			case 6: {
				int offset = Math.abs(xOffset) > Math.abs(yOffset) 
						? xOffset : -yOffset;
				// Right-hand corners flip the multipliers, so dragging this corner right or up
				// gives a positive offset and enlarges the rectangle.
				updateCropRect(-1, -1, 1, 1, offset, offset);
				break;
			}
			case 7: {
				int offset = Math.abs(xOffset) > Math.abs(yOffset) 
						? xOffset : yOffset;
				updateCropRect(-1, -1, 1, 1, offset, offset);
				break;
			}
			default:
				break;
			}
			// Codes 4 to 7 end here; a lower code leaves the edge test to run.
			if (corner >= 4) {
				return;
			}
		}
		// 触点落在裁剪区边框线上，更新裁剪区单边尺寸
		if (!isOutCrop(lastX, lastY, cropRect)) {
			Log.d(TAG, "OnCropLine");
			corner = getOnCropLine(lastX, lastY, cropRect);
			// type 0: 自由裁剪, type 1: 按比例裁剪
			if (corner == 0) {
				if (type == 0) {
					// The opposite edge moves the other way by the same amount: dragging the top
					// edge down 10 px shortens the rectangle by 20 about its centre.
					updateCropRect(0, 1, 0, -1, 0, yOffset);
				} else if (type == 1) {
					// With an aspect set, the edge's delta moves all four sides, keeping shape and
					// centre.
					updateCropRect(1, 1, -1, -1, yOffset, yOffset);
				}
			} else if (corner == 1) {
				if (type == 0) {
					updateCropRect(0, -1, 0, 1, 0, yOffset);
				} else if (type == 1) {
					updateCropRect(-1, -1, 1, 1, yOffset, yOffset);
				}
			} else if (corner == 2) {
				if (type == 0) {
					updateCropRect(1, 0, -1, 0, xOffset, 0);
				} else if (type == 1) {
					updateCropRect(1, 1, -1, -1, xOffset, xOffset);
				}
			} else if (corner == 3) {
				if (type == 0) {
					updateCropRect(-1, 0, 1, 0, xOffset, 0);
				} else if (type == 1) {
					updateCropRect(-1, -1, 1, 1, xOffset, xOffset);
				}
			}
			return;
		}
	}

	/**
	 * Each multiplier (-1, 0 or 1) says how its edge follows the offset; the result replaces
	 * cropRect only if the region and minimum-size checks both allow it.
	 */
	private void updateCropRect(int left_b, int top_b, int right_b,
			int bottom_b, int xOffset, int yOffset) {
		int left = cropRect.left;
		int top = cropRect.top;
		int right = cropRect.right;
		int bottom = cropRect.bottom;

		int left1 = left + left_b * xOffset;
		int top1 = top + top_b * yOffset;
		int right1 = right + right_b * xOffset;
		int bottom1 = bottom + bottom_b * yOffset;
		
		int type = getScaleType();
		// Equal multipliers on both axes occur only for the whole-rectangle move (1,1,1,1); every
		// resize call has opposite signs or zeros on an axis.
		if (type == 0 && left_b == right_b && top_b == bottom_b) {
			// A move in free mode stops on each axis whose edge would reach the boundary.
			if (left1 <= regionRect.left || right1 >= regionRect.right) {
				// Equality blocks too, so a moved edge stays at least one pixel inside the region,
				// and a rectangle filling the region cannot move.
				left1 = left;
				right1 = right;
			}
			if (top1 <= regionRect.top || bottom1 >= regionRect.bottom) {
				top1 = top;
				bottom1 = bottom;
			}
		} else if (type == 0) {
			// In free mode a resize keeps the old value of each edge that reaches or crosses the
			// region boundary, while the other edges still move.
			if (left1 <= regionRect.left) {
				left1 = left;
			}
			if (top1 <= regionRect.top) {
				top1 = top;
			}
			if (right1 >= regionRect.right) {
				right1 = right;
			}
			if (bottom1 >= regionRect.bottom) {
				bottom1 = bottom;
			}
		} else {
			// Any edge reaching the boundary cancels the whole change, keeping the proportions.
			if (left1 <= regionRect.left || top1 <= regionRect.top
					|| right1 >= regionRect.right || bottom1 >= regionRect.bottom) {
				left1 = left;
				top1 = top;
				right1 = right;
				bottom1 = bottom;
			}

		}
		
		// A result under the minimum is dropped: with 240, shrinking a 250-wide rectangle by 10
		// per side gives 230 and is ignored.
		if (right1 - left1 >= minWidth && bottom1 - top1 >= minHeight) {
			cropRect = new Rect(left1, top1, right1, bottom1);
			updateCropSize();
			invalidate();
			return;
		}
        // 无法更改裁剪区
	}

	private boolean isInCrop(int x, int y, Rect rect) {
		Rect inRect = new Rect();
		// Crop (380,280,620,520) gives (410,310,590,490); Rect.contains is false for an empty
		// rectangle, so a crop 60 px or less on a side cannot be moved whole.
		inRect.left = rect.left + padding;
		inRect.top = rect.top + padding;
		inRect.right = rect.right - padding;
		inRect.bottom = rect.bottom - padding;
		return inRect.contains(x, y);
	}

	private boolean isOutCrop(int x, int y, Rect rect) {
		Rect outRect = new Rect();
		outRect.left = rect.left - padding;
		outRect.top = rect.top - padding;
		outRect.right = rect.right + padding;
		outRect.bottom = rect.bottom + padding;
		// handleMoveEvent negates this to mean the point lies within the crop grown by padding on
		// every side.
		return !outRect.contains(x, y);
	}

	private boolean isInCorner(int x, int y, Rect rect) {
		Rect rect0 = new Rect(rect.left - padding * 2, rect.top
				- padding * 2, rect.left + padding * 2, rect.top + padding
				* 2);
		Rect rect1 = new Rect(rect.left - padding * 2, rect.bottom
				- padding * 2, rect.left + padding * 2, rect.bottom
				+ padding * 2);
		Rect rect2 = new Rect(rect.right - padding * 2, rect.top
				- padding * 2, rect.right + padding * 2, rect.top + padding
				* 2);
		Rect rect3 = new Rect(rect.right - padding * 2, rect.bottom
				- padding * 2, rect.right + padding * 2, rect.bottom
				+ padding * 2);

		return rect0.contains(x, y) || rect1.contains(x, y)
				|| rect2.contains(x, y) || rect3.contains(x, y);

	}

	// 判断触点落在裁剪区的哪条边或哪个角上
	private int getOnCropLine(int x, int y, Rect rect) {
		int which = -1;

		// Corners are tested first, giving 4 to 7 (top-left, bottom-left, top-right,
		// bottom-right); edges give 0 top, 1 bottom, 2 left, 3 right; anything else, including the
		// interior, is -1. All bounds are strict.
		if (x > rect.left - padding && x < rect.left + padding
				&& y > rect.top - padding && y < rect.top + padding) {
			which = 4;
		} else if (x > rect.left - padding && x < rect.left + padding
				&& y > rect.bottom - padding && y < rect.bottom + padding) {
			which = 5;
		} else if (x > rect.right - padding && x < rect.right + padding
				&& y > rect.top - padding && y < rect.top + padding) {
			which = 6;
		} else if (x > rect.right - padding && x < rect.right + padding
				&& y > rect.bottom - padding && y < rect.bottom + padding) {
			which = 7;
		} else if (x > rect.left + padding && x < rect.right - padding
				&& y > rect.top - padding && y < rect.top + padding) {
			which = 0;
		} else if (x > rect.left + padding && x < rect.right - padding
				&& y > rect.bottom - padding && y < rect.bottom + padding) {
			which = 1;
		} else if (y > rect.top + padding && y < rect.bottom - padding
				&& x > rect.left - padding && x < rect.left + padding) {
			which = 2;
		} else if (y > rect.top + padding && y < rect.bottom - padding
				&& x > rect.right - padding && x < rect.right + padding) {
			which = 3;
		}

		return which;
	}
	
	// 0: 自由裁剪, 1: 按比例裁剪
	private int getScaleType() {
		int type = 0;
		if (aspectX != 0 && aspectY != 0) {
			type = 1;
		}
		return type;
	}
	
	private void updateCropSize() {
		int cropWidth = cropRect.width();
		int cropHeight = cropRect.height();
		cropSize = new Size(cropWidth, cropHeight);
	}
}
