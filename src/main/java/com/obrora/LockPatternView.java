package com.obrora;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caltatec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 3x3 gesture-lock grid. The user draws a pattern by dragging across the dots; each dot touched
 * joins the pattern, and a dot skipped over in a straight line between two joined dots joins too.
 * Lifting the finger reports the pattern through OnPatternListener.onPatternDetected and stops
 * input until enableInput(); the owner shows the result with setDisplayMode(DisplayMode.Wrong) or
 * starts over with clearPattern().
 * <p>
 * Patterns are stored as text with patternToString and read back with stringToPattern.
 * The "aspect" attribute is square (default), lock_width or lock_height.
 */
public class LockPatternView extends View {

	/** One dot of the grid. There is a single instance per position, so == and equals agree. */
	public static final class Cell {
		private final int row;
		private final int column;

		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		/** The cell at row, column, both 0-2. */
		public static Cell of(int row, int column) {
			if (row < 0 || row > 2 || column < 0 || column > 2) {
				throw new IllegalArgumentException("row and column must be in range 0-2");
			}
			return sCells[row][column];
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/** How the pattern on show is drawn. */
	public enum DisplayMode {
		/** While drawing, or a pattern that was accepted. */
		Correct,
		/** A pattern that was rejected: drawn in red. */
		Wrong
	}

	public interface OnPatternListener {
		/** A new pattern has begun. */
		void onPatternStart();

		/** The pattern was cleared. */
		void onPatternCleared();

		/** A cell joined the pattern; pattern is the whole pattern so far. */
		void onPatternCellAdded(List<Cell> pattern);

		/** The user lifted the finger; pattern is the finished pattern (at least one cell). */
		void onPatternDetected(List<Cell> pattern);
	}

	private static final int ASPECT_SQUARE = 0;
	private static final int ASPECT_LOCK_WIDTH = 1;
	private static final int ASPECT_LOCK_HEIGHT = 2;

	/** Side of one grid square when nothing limits the size, in dp. */
	private static final int DEFAULT_SQUARE_DP = 80;

	/** Ring radius and touch radius, as fractions of the smaller side of a grid square. */
	private static final float RING_RADIUS_FACTOR = 0.30f;
	private static final float HIT_RADIUS_FACTOR = 0.40f;

	private static final int COLOR_IDLE = 0x99FFFFFF;
	private static final int COLOR_CORRECT = 0xFF3FB0F0;
	private static final int COLOR_WRONG = 0xFFFF3B30;

	private OnPatternListener mOnPatternListener;

	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);

	/** Cells in the pattern, by [row][column]. */
	private final boolean[][] mPatternDrawLookup = new boolean[3][3];

	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;

	private boolean mInputEnabled = true;

	private boolean mPatternInProgress = false;

	/** Finger position while drawing, for the line from the last cell. */
	private float mInProgressX = -1;
	private float mInProgressY = -1;

	private float mSquareWidth;
	private float mSquareHeight;

	private final int mAspect;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mCurrentPath = new Path();

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
		String aspect = a.getString(R.styleable.LockPatternView_aspect);
		a.recycle();
		if ("lock_width".equals(aspect)) {
			mAspect = ASPECT_LOCK_WIDTH;
		} else if ("lock_height".equals(aspect)) {
			mAspect = ASPECT_LOCK_HEIGHT;
		} else {
			mAspect = ASPECT_SQUARE;
		}
		setClickable(true);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/*======================== pattern text ========================*/

	/**
	 * Reads a pattern written by patternToString: one digit per cell, row * 3 + column. Other
	 * characters are skipped; null or "" give an empty pattern.
	 */
	public static List<Cell> stringToPattern(String string) {
		List<Cell> result = new ArrayList<Cell>();
		if (string == null) {
			return result;
		}
		for (int i = 0; i < string.length(); i++) {
			int value = string.charAt(i) - '0';
			if (value >= 0 && value <= 8) {
				result.add(Cell.of(value / 3, value % 3));
			}
		}
		return result;
	}

	/** The pattern as text, one digit row * 3 + column per cell; "" for null. */
	public static String patternToString(List<Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pattern.size());
		for (Cell cell : pattern) {
			sb.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
		}
		return sb.toString();
	}

	/*======================== owner's controls ========================*/

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	/** Redraws the pattern on show in the given mode. */
	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	/** Removes the pattern on show and returns to the Correct mode. */
	public void clearPattern() {
		resetPattern();
	}

	/** Accepts touches again after a pattern was detected. */
	public void enableInput() {
		mInputEnabled = true;
	}

	private void resetPattern() {
		mPattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
		mPatternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	private void notifyPatternStarted() {
		announce(R.string.lockscreen_access_pattern_start);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternStart();
		}
	}

	private void notifyCellAdded() {
		announce(R.string.lockscreen_access_pattern_cell_added);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternCellAdded(Collections.unmodifiableList(mPattern));
		}
	}

	private void notifyPatternDetected() {
		announce(R.string.lockscreen_access_pattern_detected);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternDetected(Collections.unmodifiableList(mPattern));
		}
	}

	private void notifyPatternCleared() {
		announce(R.string.lockscreen_access_pattern_cleared);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternCleared();
		}
	}

	private void announce(int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			announceForAccessibility(getContext().getString(resId));
		}
	}

	/*======================== size ========================*/

	private static int resolveMeasured(int measureSpec, int desired) {
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			return desired;
		default:
			return specSize;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desired = (int) (3 * DEFAULT_SQUARE_DP * getResources().getDisplayMetrics().density);
		int viewWidth = resolveMeasured(widthMeasureSpec, Math.max(desired, getSuggestedMinimumWidth()));
		int viewHeight = resolveMeasured(heightMeasureSpec, Math.max(desired, getSuggestedMinimumHeight()));
		switch (mAspect) {
		case ASPECT_SQUARE:
			viewWidth = viewHeight = Math.min(viewWidth, viewHeight);
			break;
		case ASPECT_LOCK_WIDTH:
			viewHeight = Math.min(viewWidth, viewHeight);
			break;
		case ASPECT_LOCK_HEIGHT:
			viewWidth = Math.min(viewWidth, viewHeight);
			break;
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
		mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
	}

	private float getCenterXForColumn(int column) {
		return getPaddingLeft() + column * mSquareWidth + mSquareWidth / 2f;
	}

	private float getCenterYForRow(int row) {
		return getPaddingTop() + row * mSquareHeight + mSquareHeight / 2f;
	}

	/*======================== touch ========================*/

	/** The cell whose dot is under x, y and not yet in the pattern, or null. */
	private Cell checkForNewHit(float x, float y) {
		float hitRadius = Math.min(mSquareWidth, mSquareHeight) * HIT_RADIUS_FACTOR;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				if (mPatternDrawLookup[row][column]) {
					continue;
				}
				float dx = x - getCenterXForColumn(column);
				float dy = y - getCenterYForRow(row);
				if (dx * dx + dy * dy <= hitRadius * hitRadius) {
					return Cell.of(row, column);
				}
			}
		}
		return null;
	}

	/**
	 * Adds the cell under x, y to the pattern. When the line from the last cell to it passes
	 * straight over a cell not yet used (for example from a corner to the opposite corner), that
	 * cell is added first.
	 */
	private Cell detectAndAddHit(float x, float y) {
		Cell cell = checkForNewHit(x, y);
		if (cell == null) {
			return null;
		}
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
				Cell between = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
				if (!mPatternDrawLookup[between.row][between.column]) {
					addCellToPattern(between);
				}
			}
		}
		addCellToPattern(cell);
		return cell;
	}

	private void addCellToPattern(Cell cell) {
		mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		notifyCellAdded();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			resetPattern();
			if (detectAndAddHit(x, y) != null) {
				mPatternInProgress = true;
				notifyPatternStarted();
			} else if (mPatternInProgress) {
				mPatternInProgress = false;
				notifyPatternCleared();
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;

		case MotionEvent.ACTION_MOVE:
			int historySize = event.getHistorySize();
			for (int i = 0; i < historySize + 1; i++) {
				float hx = i < historySize ? event.getHistoricalX(i) : x;
				float hy = i < historySize ? event.getHistoricalY(i) : y;
				int before = mPattern.size();
				Cell hit = detectAndAddHit(hx, hy);
				if (hit != null && before == 0) {
					mPatternInProgress = true;
					notifyPatternStarted();
				}
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;

		case MotionEvent.ACTION_UP:
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				// No new pattern until the owner has shown the result and calls enableInput.
				mInputEnabled = false;
				notifyPatternDetected();
			}
			invalidate();
			return true;

		case MotionEvent.ACTION_CANCEL:
			resetPattern();
			if (mPatternInProgress) {
				mPatternInProgress = false;
				notifyPatternCleared();
			}
			return true;
		}
		return false;
	}

	/*======================== drawing ========================*/

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float unit = Math.min(mSquareWidth, mSquareHeight);
		if (unit <= 0) {
			return;
		}
		float ringRadius = unit * RING_RADIUS_FACTOR;
		float dotRadius = ringRadius * 0.3f;
		int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

		// The lines go under the dots.
		int count = mPattern.size();
		if (count > 0) {
			mPathPaint.setColor(activeColor);
			mPathPaint.setAlpha(0x99);
			mPathPaint.setStrokeWidth(dotRadius);
			mCurrentPath.rewind();
			for (int i = 0; i < count; i++) {
				Cell cell = mPattern.get(i);
				float cx = getCenterXForColumn(cell.column);
				float cy = getCenterYForRow(cell.row);
				if (i == 0) {
					mCurrentPath.moveTo(cx, cy);
				} else {
					mCurrentPath.lineTo(cx, cy);
				}
			}
			if (mPatternInProgress) {
				mCurrentPath.lineTo(mInProgressX, mInProgressY);
			}
			canvas.drawPath(mCurrentPath, mPathPaint);
		}

		mPaint.setStrokeWidth(Math.max(1f, unit * 0.02f));
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float cx = getCenterXForColumn(column);
				float cy = getCenterYForRow(row);
				boolean used = mPatternDrawLookup[row][column];
				int color = used ? activeColor : COLOR_IDLE;
				mPaint.setColor(color);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(cx, cy, ringRadius, mPaint);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(cx, cy, used ? dotRadius * 1.5f : dotRadius, mPaint);
			}
		}
	}
}
