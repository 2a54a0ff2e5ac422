/*
 * A two-thumb range selector drawn over a video timeline, in which the full view width stands for
 * MAX_SEC time units. Once the view has a height, onMeasure runs init, which derives a
 * pixels-per-unit scale, the end of the usable track (rightThumbProgress) and the minimum gap
 * between the thumbs. onTouchEvent moves the grabbed thumb within those limits and posts its x
 * position in a Message to the hosting ImportVideoActivity's handler. It also reports both
 * positions as width percentages to the optional listener, and onDraw shades everything outside
 * the selection. setVideoSec must be called before measurement for the track end to match the
 * video.
 */
package com.camera.ui.record.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.camera.ui.record.ImportVideoActivity;
import com.caltatec.R;

public class SeekBarWithTwoThumb extends View {

	private String TAG = getClass().getSimpleName();
	private int thumb1Value, thumb2Value;
	private int thumb1X, thumb2X;
	private static int MAX_SEC=10000;
	private static int MIN_SEC=3000;
	private int defaultWidth;
	private int rightThumbProgress;
	private double pxTime;

	private int thumbHalfWidth;
	private int thumbY;
	private SeekBarChangeListener scl;
	public int selectedThumb;

	private Bitmap thumbLeft = BitmapFactory.decodeResource(getResources(),
			R.drawable.video_handle);
	private Bitmap thumbRight = BitmapFactory.decodeResource(getResources(),
			R.drawable.video_handle);

 
	private Paint paint=new Paint();
	
	private Paint leftSeekbg=new Paint();
	private Paint rightSeekbg=new Paint();
	private Paint rightGapBg=new Paint();
	private double videoSec;
	/**
	 * Stays true until the first touch; while true, init resets both thumbs to their start
	 * positions.
	 */
	private boolean flag=true;

	Context context;

	public SeekBarWithTwoThumb(Context context) {
		super(context);
		this.context=context;
	}

	public SeekBarWithTwoThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	public SeekBarWithTwoThumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getHeight() > 0) {
			init();
		}
	}

	private void init() {
		printLog("View Height =" + this.getHeight() + "\t\t Thumb Height :"
				+ thumbLeft.getHeight()+"\t\t videoSec :"+videoSec);
		
		// For example, a width of 1000 px gives 1000 / 10000 = 0.1 px per unit.
		pxTime=(double) getWidth()/MAX_SEC;
		
		// A video at least MAX_SEC long uses the whole width; with videoSec 6000 and a scale of
		// 0.1, the track ends at 600 px.
		if(videoSec>=MAX_SEC){
			rightThumbProgress=getWidth();
		}else{
			rightThumbProgress=(int) (videoSec*pxTime);
		}
		// Minimum thumb gap in pixels: 3000 * 0.1 = 300 px at the example scale.
		defaultWidth=(int) (MIN_SEC*pxTime);
		
		if (thumbLeft.getHeight() > this.getHeight()) {
			getLayoutParams().height = thumbLeft.getHeight();
		}
		// Centres the thumb bitmaps vertically in the view.
		thumbY = this.getHeight() / 2 - thumbLeft.getHeight() / 2;
		
		printLog("View Width =" + this.getWidth() + "\t\t Thumb Height :"
				+ thumbLeft.getHeight()+"\t\t pxTime :"+pxTime);
		
		thumbHalfWidth = thumbLeft.getWidth()/2 ;
		// After a touch, the thumbs keep their current positions through later measure passes
		// instead of jumping back.
		if(flag){
			thumb1X = thumbHalfWidth;
			thumb2X = rightThumbProgress;
		}else{
			thumb1X = getThumb1X();
			thumb2X = getThumb2X();
		
		}
		
		leftSeekbg.setColor(getResources().getColor(R.color.black));
		leftSeekbg.setAlpha(100);
		leftSeekbg.setStyle(Paint.Style.FILL);
		
		rightSeekbg.setColor(getResources().getColor(R.color.black));
		rightSeekbg.setAlpha(100);
		rightSeekbg.setStyle(Paint.Style.FILL);
		
		rightGapBg.setColor(getResources().getColor(R.color.black));
		rightGapBg.setStyle(Paint.Style.FILL);
		

	}

	public void setSeekBarChangeListener(SeekBarChangeListener scl) {
		this.scl = scl;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(thumbLeft, thumb1X - thumbHalfWidth, thumbY, paint);
		canvas.drawBitmap(thumbRight, thumb2X - thumbHalfWidth, thumbY, paint);
		
		// Dims the area left of the left thumb with semi-transparent black.
		canvas.drawRect(0, 0, thumb1X-thumbHalfWidth, getHeight(), leftSeekbg);
		// Dims the area between the right thumb and the track end.
		canvas.drawRect((thumb2X+thumbHalfWidth), 0, rightThumbProgress, getHeight(), rightSeekbg);

		// Covers the width beyond the video's length with opaque black.
		canvas.drawRect(rightThumbProgress, 0, getWidth(), getHeight(), rightGapBg);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int mx=(int) event.getX();
		
		
		if(thumb1X<0){
			thumb1X=0;
		}
		
		if(thumb2X<0){
			thumb2X=0;
		}
		
		// When the gap sits exactly at the minimum, the left thumb snaps to the track end minus
		// the gap, e.g. 600 - 300 = 300.
		if(thumb2X-thumb1X==defaultWidth){
			thumb1X=rightThumbProgress-defaultWidth;
		}
		
		if(thumb2X>rightThumbProgress){
			thumb2X=rightThumbProgress;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claim the gesture only when it starts on one of the thumbs
			if(mx>=thumb1X-thumbHalfWidth && mx<=thumb1X+thumbHalfWidth){
				selectedThumb = 1;
				flag=false;
				return true;
			} else if(mx>=thumb2X-thumbHalfWidth && mx<=thumb2X+thumbHalfWidth){
				selectedThumb = 2;
				flag=false;
				return true;
			} else {
				return false;
			}

		case MotionEvent.ACTION_MOVE:
			
			// The cast throws ClassCastException unless the view is hosted in ImportVideoActivity.
			ImportVideoActivity maxRateVideoEditActivity= (ImportVideoActivity) context;
			
			if (selectedThumb == 1) {
				
				// The left thumb follows the finger only while it stays at least defaultWidth
				// before the right thumb; negative positions are clamped at the start of the next
				// event.
				if (thumb2X > thumb1X && mx<(thumb2X - defaultWidth)) {
					thumb1X = mx;
				}
				flag=false;
				
				// arg1 carries the left thumb's x and arg2 the right thumb's, so the receiver can
				// tell which thumb moved.
				Message m=new Message();
				m.arg1 = thumb1X;
				
				maxRateVideoEditActivity.handler.sendMessage(m);
			}else if (selectedThumb == 2) {
				if (thumb2X > thumb1X && mx>(thumb1X + defaultWidth)) {
					// The right thumb never passes the end of the video's track.
					thumb2X = Math.min(mx, rightThumbProgress);
				}
				
				flag=false;
				
				Message m=new Message();
				m.arg2 = thumb2X;
				
				maxRateVideoEditActivity.handler.sendMessage(m);
			}
			break;
		case MotionEvent.ACTION_UP:
			this.selectedThumb = 0;
			break;
		}
		invalidate();
		if (scl != null) {
			calculateThumbValue();
			scl.SeekBarValueChanged(thumb1Value, thumb2Value);
		}
		return false;
	}

	private void calculateThumbValue() {
		// Integer percentages of the full width, e.g. 600 px of 1000 px gives 60.
		thumb1Value = (thumb1X * 100) / this.getWidth();
		thumb2Value = (thumb2X * 100) / this.getWidth();
	}

	private void printLog(String str) {
		Log.i(TAG, str);
	}

	public interface SeekBarChangeListener {
		public void SeekBarValueChanged(int thumbValue1, int thumbValue2);
	}

	/**
	 * Read only by init, so it takes effect on the next measure pass.
	 */
	public void setVideoSec(double videoSec){
		this.videoSec=videoSec;
	}

	/**
	 * @return the thumb1X
	 */
	public int getThumb1X() {
		return thumb1X;
	}

	/**
	 * @param thumb1x the thumb1X to set
	 */
	public void setThumb1X(int thumb1x) {
		thumb1X = thumb1x;
	}

	/**
	 * @return the thumb2X
	 */
	public int getThumb2X() {
		return thumb2X;
	}

	/**
	 * @param thumb2x the thumb2X to set
	 */
	public void setThumb2X(int thumb2x) {
		thumb2X = thumb2x;
	}

	/**
	 * @return the thumbHalfWidth
	 */
	public int getThumbHalfWidth() {
		return thumbHalfWidth;
	}

	/**
	 * @param thumbHalfWidth the thumbHalfWidth to set
	 */
	public void setThumbHalfWidth(int thumbHalfWidth) {
		this.thumbHalfWidth = thumbHalfWidth;
	}
	
	

}
