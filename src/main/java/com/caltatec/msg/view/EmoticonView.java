/*
 * Shows a paged emoticon picker: a horizontally swiped row of GALLERYCOUNT grid pages above a row
 * of dots that marks the current page. ScrollerView builds one GridView per page from a
 * consecutive range of drawable ids. It lays the pages side by side and snaps to a whole page with
 * a Scroller when a drag ends. On each draw that rests exactly on a page, it reports that page
 * through onEmoticonChange, which stores curPositon and redraws PaintPoint. Tapping a cell hands
 * that cell's drawable resource id to the listener passed to the constructor.
 */
package com.caltatec.msg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.caltatec.R;
import com.caltatec.util.MobileConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class EmoticonView extends LinearLayout {

	private ScrollerView emoticon;
	private LinearLayout pointLayout;
	private PaintPoint paint;
	private float density;	
	private Context context;
	/**
	 * Receives the drawable resource id of a tapped emoticon; it is called with no null check, so
	 * a listener must be supplied.
	 */
	private OnEmoticonTapListener  mOnEmoticonTap;
	
	private static final int PADDING = 6;
	private static final int VERTICALSPACING = 6;
	private static final int NUMCOLUMNS = 7;
	private static final int COLUMNWIDTH = 40;
	/**
	 * Seven columns by four rows, so each page holds at most 28 emoticons.
	 */
	private static final int GRIDCOUNT  = 7 * 4;
	private static final int GALLERYCOUNT = 3;
	/**
	 * initEmoticon treats every id from STARTEMOTICON to ENDEMOTICON inclusive as one consecutive
	 * run of resource ids.
	 */
	public  static final int STARTEMOTICON = R.drawable.mr_100;
	public  static final int ENDEMOTICON = R.drawable.mr_182;
	public  static final int EMOTICONSQUARE = 30;
	
	/**
	 * Index of the highlighted dot; onEmoticonChange writes it and PaintPoint.onDraw reads it.
	 */
	private int curPositon = 0;
	
	public interface OnEmoticonTapListener{
		void onEmoticonTap(int emoticon);
	}
	
	public EmoticonView(Context context,OnEmoticonTapListener onEmoticonTap) {
		super(context);
		this.setBackgroundColor(Color.parseColor("#F0F0F0"));
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		density = getResources().getDisplayMetrics().density;
		mOnEmoticonTap = onEmoticonTap;
		emoticon = new ScrollerView();
		this.addView(emoticon);
		initPointView();
	}

	
	private void initPointView(){
	
		pointLayout = new LinearLayout(context);
		pointLayout.setVisibility(View.VISIBLE);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int)(density * VERTICALSPACING), 0, (int)(density * VERTICALSPACING));
		pointLayout.setLayoutParams(params);
		pointLayout.setGravity(Gravity.CENTER);
		
		paint = new PaintPoint(context);
		pointLayout.addView(paint);
		this.addView(pointLayout);
	}
	
	/**
	 * Redraws the dots only when the page changes, because dispatchDraw calls this on every frame
	 * that rests on a page.
	 */
	public void onEmoticonChange(int position){
		if(curPositon != position){
			curPositon = position;
			paint.invalidate();
		}
	}
	
	public class PaintPoint extends View{

		private Paint brush;
		private int mInitX = 0;
		private int mDisWidth;
		
		public PaintPoint(Context context) {
			super(context);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(RADIUS * density) * 2);
			params.gravity = Gravity.CENTER;
			mDisWidth = MobileConfig.getInstance(context).getWidth();
			// Centres the dots on the screen width: at density 2 the spacing is 20 px, so three
			// dots span 40 px and mInitX = (width - 40) / 2 puts the middle dot at width / 2.
			mInitX = (mDisWidth - (int)(RADIUS * 5 * density) * 2) / 2;
			setLayoutParams(params);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			brush = new Paint();
			for(int i = 0; i < GALLERYCOUNT; ++ i){
				if(i == curPositon){
					brush.setColor(Color.parseColor("#4492ff"));
					canvas.drawCircle(mInitX + (int)(RADIUS * 5 * density) * i, (int)(RADIUS * density), (int)(RADIUS * density), brush);
				}else{
					brush.setColor(Color.parseColor("#666666"));
					canvas.drawCircle(mInitX + (int)(RADIUS * 5 * density) * i, (int)(RADIUS * density), (int)(RADIUS * density), brush);
				}
			}
		}
	}
	/**
	 * Dot radius in dp; it also sets the dot spacing (five radii) and the indicator height (two
	 * radii).
	 */
	public static final int RADIUS = 2;
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Each time the picker is shown, it returns to the first page, and the next draw reports
		// page 0 to the dots.
		if(visibility == View.VISIBLE){
			emoticon.scrollTo(0, 0);
			emoticon.invalidate();
		}
	}



	public class ScrollerView extends FrameLayout{

		private String TAG = "ScrollerView";
        /**
         * X of the last consumed touch; onInterceptTouchEvent sets it on down and onTouchEvent
         * moves it as the drag goes on.
         */
        private PointF last = new PointF();
        private final int TOUCH_SLOP;
        private HashMap<Integer, ArrayList<Integer>> emoticons;
        
        public ScrollerView(){
        	super(context);
        	emoticons = new HashMap<Integer, ArrayList<Integer>>();
        	// The system slop decides how far a horizontal drag must go before paging starts.
        	TOUCH_SLOP = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        	scroller = new Scroller(context);
        	initEmoticon();
        }
        
        // Splits the emoticon resource ids into pages and adds one grid per page
        private void initEmoticon(){
        	for(int i = 0; i < GALLERYCOUNT; ++ i){
        		ArrayList<Integer> temp = new ArrayList<Integer>();
        		for(int j = 0; j < GRIDCOUNT; ++ j){
        			// Page i covers ids from STARTEMOTICON + 28 * i through the 27 ids after it,
        			// and ids past ENDEMOTICON are skipped, so pages near the end can come out
        			// short or empty.
        			if(STARTEMOTICON + j + i * GRIDCOUNT <= ENDEMOTICON){
        				temp.add(STARTEMOTICON + j + i * GRIDCOUNT);
        			}        			
        		}
        		emoticons.put(i, temp);
        	}
        	
        	for(int i = 0; i < GALLERYCOUNT; ++ i){
        		GridView emoticonImages = new GridView(context);
        		emoticonImages.setNumColumns(NUMCOLUMNS);
        		emoticonImages.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        		emoticonImages.setColumnWidth((int) (density * 40));
        		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
        		emoticonImages.setLayoutParams(params);           
        		emoticonImages.setVerticalSpacing((int)(density * VERTICALSPACING));
        		emoticonImages.setGravity(Gravity.CENTER);
        		emoticonImages.setPadding((int)(PADDING * density), (int)(PADDING * density), (int)(PADDING * density), 0 );
        		emoticonImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {						
							// The item is the Integer id from the adapter, so converting it to a
							// string and back yields the same resource id for the listener.
							mOnEmoticonTap.onEmoticonTap(Integer.parseInt(parent.getItemAtPosition(position).toString()));
					}
				});
        		// An empty drawable replaces the grid's default highlight on selected and pressed
        		// cells.
        		emoticonImages.setSelector(new BitmapDrawable());
        		emoticonImages.setCacheColorHint(Color.parseColor("#00000000"));
        		emoticonImages.setAdapter(new GridAdpater(emoticons.get(i)));
        		addView(emoticonImages);
        	}
        }
        
        
        class GridAdpater extends BaseAdapter{

        	private ViewHolder holder;
        	ArrayList<Integer> drawalbes = null;
        	
			public GridAdpater(ArrayList<Integer> resID){
				drawalbes = resID;
			}
			
			@Override
			public int getCount() {
				return drawalbes.size();
			}
			@Override
			public Object getItem(int position) {
				return drawalbes.get(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}       
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
	        {
				
				// A recycled cell carries its ViewHolder as its tag, so its ImageView is reused
				// instead of being rebuilt.
				if(convertView != null && convertView.getTag() != null){
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = new LinearLayout(EmoticonView.this.context);
					((LinearLayout)convertView).setGravity(Gravity.CENTER);
					holder.emoticon = new ImageView(EmoticonView.this.context);
					((LinearLayout)convertView).addView(holder.emoticon);
					convertView.setTag(holder);
				}
				
				holder.emoticon.setImageResource(drawalbes.get(position));
				return convertView;            
	        }
        }
        
        
        private Scroller scroller;
        /**
         * True when the last drag moved the finger right, toward earlier pages; it decides which
         * way the release snaps.
         */
        private boolean isLeft;

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Only a horizontal move beyond the slop is taken from the grids, so taps still reach
            // them as item clicks.
            boolean intercept = false;
            int x = (int) ev.getX();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                last.x = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int)(last.x - x);
                if (Math.abs(deltaX) > TOUCH_SLOP) {
                    intercept = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                intercept = false;
                break;
            }
            return intercept;
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int width = getWidth();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching during a snap stops the animation where it is, so the new drag
                // continues from the current offset.
                if(!scroller.isFinished()){
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
            	// A positive value means the finger moved left, which scrolls toward later pages;
            	// a negative value scrolls toward earlier ones.
            	deltaX = (int)(last.x - x);
				if (Math.abs(deltaX) >= TOUCH_SLOP) {
					// last.x advances only after a move of at least the slop, so smaller moves add
					// up until they pass it.
					last.x = x;
					if (deltaX < 0) {
						isLeft = true;
						if (getScrollX() > 0) {
							// Clamped so scrollX never goes below 0; for example, scrollX 10 with
							// deltaX -30 scrolls by only -10.
							scrollBy(Math.max(-getScrollX(), deltaX), 0);
						}
					} else if (deltaX > 0) {
						isLeft = false;
						// Room left before the last page's right edge meets this view's right
						// edge; forward scrolling is clamped to it.
						final int availableToScorll = getChildAt(getChildCount() - 1).getRight() - getScrollX() - getWidth();
						if (availableToScorll > 0) {
							scrollBy(Math.min(availableToScorll, deltaX), 0);
						}
					}
				}
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Snap to the nearest page in the direction of the last drag
                int newX;
                if(isLeft){
                    // Adding a tenth of the width before dividing means a drag past 10% of a page
                    // moves one page in the drag direction. With width 1000 and scrollX 1300, a
                    // rightward drag gives (1300 + 100) / 1000 = page 1, and a leftward one gives
                    // (1300 + 900) / 1000 = page 2.
                    newX = (getScrollX() +  width / 10) / width;
                }else{
                    newX = (getScrollX() + 9 * width / 10 ) / width;
                }
                newX = newX < 0 ? 0 :  newX;
                newX = newX > getChildCount() - 1 ? getChildCount() - 1 : newX;                    
                newX = newX * width;
                deltaX = newX - getScrollX();
                // The animation lasts 3 ms per pixel, so a 700 px snap takes 2100 ms.
                scroller.startScroll(getScrollX(), 0, deltaX, 0, Math.abs(deltaX) * 3);
                break;
            }
            invalidate();
            return true;
        }

        /**
         * Shared by the move and release branches; it holds the last drag step, then the snap
         * distance.
         */
        int deltaX;
        // Places the pages side by side, each one as wide as this view
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Page i spans x from i * width to (i + 1) * width, so scrollX = i * width shows
            // exactly page i.
            final int width = getWidth();
            final int childCount = getChildCount();
            final int height = getHeight();
            int left = 0;
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                child.layout(left, 0, left + width, height);
                left += width;
            }
        }
        
        @Override
        protected void dispatchDraw(Canvas canvas) {
        	// Only an offset that is an exact multiple of the width counts as resting on a page;
        	// frames during a drag or a snap are not reported.
        	if(getScrollX() % getWidth() == 0){
        		onEmoticonChange(getScrollX() / getWidth());
        	}
        	
            super.dispatchDraw(canvas);
        }
        
        @Override
        public void computeScroll() {
            // While the snap runs, each draw moves to the scroller's current position and requests
            // another frame, until the scroller finishes.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                invalidate();
            }
        }    
	}
	
	 static class ViewHolder
     {
         ImageView emoticon;
     }
	 
}
