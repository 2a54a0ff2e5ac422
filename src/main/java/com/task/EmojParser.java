/*
 * Fills TextViews with emoji spans built on a background thread. It uses the view's tag to link
 * each view to its latest task, which matters when views are recycled. loadEmoj first asks
 * cancelPotentialWork whether a task for the same text is already running. If so, it does nothing;
 * otherwise the old task is cancelled and a new one is tagged and started. When a task finishes,
 * it writes its result only if the view still exists and still carries that task as its tag. This
 * way a slow, stale task can't overwrite newer text.
 */
package com.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;

import com.util.UtilParser;

import java.lang.ref.WeakReference;

public class EmojParser {
	private Context mCon;
	public EmojParser(Context mCon){
		this.mCon=mCon;
	}
	/**
	 * Null or empty text returns at once and leaves the view's current text and tag unchanged.
	 */
	public void loadEmoj(String mDes,TextView mTxtView){
		if(!TextUtils.isEmpty(mDes)){
			 if (cancelPotentialWork(mDes, mTxtView)) {
				 // Clearing first keeps the previous row's text from showing while the new span is
				 // being built.
				 mTxtView.setText("");
				 EmojWorkerTask task = new EmojWorkerTask(mTxtView);
				 mTxtView.setTag(task);
				 task.execute(mDes);
			 }
		}
	}
	public static boolean cancelPotentialWork(String mDes, TextView mTxtView) {
        EmojWorkerTask bitmapWorkerTask = getEmojWorkerTask(mTxtView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            // data is only set once doInBackground starts. A task that is still queued therefore
            // has null data and is cancelled even when it was asked for the same text.
            if (bitmapData == null || !bitmapData.equals(mDes)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the TextView, or an existing task was
        // cancelled.
        return true;
    }
	private static EmojWorkerTask getEmojWorkerTask(TextView imageView) {
       if (imageView != null) {
           Object tag = imageView.getTag();
           if (tag != null) {
               // Any non-null tag is taken to be an EmojWorkerTask, so the view's tag must not
               // hold anything else.
               return (EmojWorkerTask)tag;
           }
       }

       return null;
	}
	/**
	 * Non-static inner class, so each task uses the enclosing parser's Context when building
	 * spans.
	 */
	public class EmojWorkerTask extends AsyncTask<String, Void, SpannableStringBuilder>{
		private final WeakReference<TextView> imageViewReference;
        private String data;
		public EmojWorkerTask(TextView imageView) {
	        // Use a WeakReference to ensure the TextView can be garbage collected
	        imageViewReference = new WeakReference<TextView>(imageView);
	    }
		@Override
		protected SpannableStringBuilder doInBackground(String... params) {
			data = params[0];
			return UtilParser.bornSpan(data, mCon);
		}
		@Override
		protected void onPostExecute(SpannableStringBuilder value) {
			
			if(isCancelled()){
				value = null;
			}
			final TextView imageView = getAttachedTextView();
			if (value != null && imageView != null) {
				imageView.setText(value);
			}
		}
		private TextView getAttachedTextView() {
           TextView mView = imageViewReference.get();
           EmojWorkerTask bitmapWorkerTask = getEmojWorkerTask(mView);

           // Identity check: a newer loadEmoj call has replaced the tag, so this older result is
           // discarded.
           if (this == bitmapWorkerTask) {
               return mView;
           }

           return null;
       }
	}
}
