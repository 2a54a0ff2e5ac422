/*
 * Fills the placeholder row shown when a list has no content: a message, an optional top image, a
 * top margin and a click handler on the whole row. setEmptyData stores the settings that
 * onBindViewHolder applies, so it should be called before the row is bound. The shared CREATOR
 * inflates default_empty_view for each new holder, and EmptyHolder keeps the root view and the
 * message TextView for binding.
 */
package com.caltatec.base.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.base.recyclerView.MultiBaseItem;
import com.util.PixelDpHelper;

public class DefaultEmptyItem extends MultiBaseItem {
    private int messageContentId;
    private int mTopDrawableRes;
    private View.OnClickListener mListener;
    private boolean hasHeader;
    private boolean sameTextSize;
    private int mNoHeaderMargin;

    public DefaultEmptyItem(Context context) {
        // 70 dp converted to pixels, used as one or two steps of top margin in onBindViewHolder.
        mNoHeaderMargin = PixelDpHelper.dip2px(context, 70);
    }

    public void setEmptyData(int texString, int topDrawableRes, View.OnClickListener listener, boolean hasHeader, boolean sameTextSize) {
        messageContentId = texString;
        mTopDrawableRes = topDrawableRes;
        this.hasHeader = hasHeader;
        this.sameTextSize = sameTextSize;
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Context context) {
        EmptyHolder holder = (EmptyHolder) vh;
        // A zero id leaves the TextView's current text untouched, so a recycled holder keeps
        // whatever it showed before.
        if (messageContentId != 0) {
            String temp = context.getString(messageContentId);
            int index = temp.indexOf("\n");
            // A two-line message gets a larger first line: for "No data\nPull to retry" the text
            // before the newline is 21 dp and the rest, newline included, is 16 dp; sameTextSize
            // keeps one size.
            if (index != -1 && !sameTextSize) {
                Spannable span = new SpannableString(temp);
                span.setSpan(new AbsoluteSizeSpan(21, true), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new AbsoluteSizeSpan(16, true), index, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mContentTex.setText(span);
            } else {
                holder.mContentTex.setText(temp);
            }
        }
        if (mTopDrawableRes != 0) {
            Drawable drawable = context.getResources().getDrawable(mTopDrawableRes);
            if (drawable != null) {
                // setCompoundDrawables draws nothing for a drawable without bounds, so its natural
                // size is set first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            }
            holder.mContentTex.setCompoundDrawables(null, drawable, null, null);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mContentTex.getLayoutParams();
        // With a header the margin is 70 dp, and without one it is 140 dp; the existing params
        // object is changed in place.
        params.topMargin = hasHeader ? mNoHeaderMargin : mNoHeaderMargin + mNoHeaderMargin;
        holder.mRootView.setOnClickListener(mListener);
    }

    static final Creator CREATOR = new Creator() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.default_empty_view, parent, false));
        }
    };

    @Override
    public Creator getCreator() {
        return CREATOR;
    }

    static final class EmptyHolder extends RecyclerView.ViewHolder {
        View mRootView;
        TextView mContentTex;

        public EmptyHolder(View view) {
            super(view);
            mRootView = view;
            mContentTex = (TextView) view.findViewById(R.id.tex_content);
        }
    }
}
