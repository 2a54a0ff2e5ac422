/*
 * Drives the load-more row at the end of a list through three states: loading shows a spinning
 * progress view and a refreshing label, retry shows a failure label, and end hides both. Callers
 * set the state with update and then have the row rebound, since onBindViewHolder reads only that
 * stored state. When an IUIRefresh was given, a retry row becomes clickable and onClick asks it to
 * refresh in footer mode.
 */
package com.caltatec.base.item;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.base.IUIRefresh;
import com.caltatec.base.recyclerView.MultiBaseItem;

import in.srain.cube.views.ptr.header.PointProgressView;

public class DefaultFooterItem extends MultiBaseItem implements View.OnClickListener {
    /**
     * Any state other than loading or retry falls into the hidden end branch; a new item starts at
     * 0, which is loading.
     */
    public static int STATE_LOADING = 0;
    public static int STATE_RETRY = 1;
    public static int STATE_END = 2;
    private IUIRefresh mUiRefresher;
    private int mState;
    private RotateAnimation mRotateAnimation;

    public DefaultFooterItem(IUIRefresh mUiRefresher) {
        this.mUiRefresher = mUiRefresher;
        // One full turn around the view's centre every 500 ms, repeated forever at constant speed;
        // this one instance is started on every holder this item binds.
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(500);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
    }

    public void update(int state) {
        this.mState = state;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Context context) {
        FooterHolder holder = (FooterHolder) vh;
        holder.mContentTex.setVisibility(View.VISIBLE);
        // Cleared on every bind so a recycled holder does not keep a retry click from an earlier
        // bind.
        holder.mRootView.setOnClickListener(null);
        if (mState == STATE_LOADING) {
            holder.mRotateView.setVisibility(View.VISIBLE);
            holder.mContentTex.setText(R.string.cube_ptr_refreshing);
            // Cleared before starting so the spin restarts from the beginning on each rebind.
            holder.mRotateView.clearAnimation();
            holder.mRotateView.startAnimation(mRotateAnimation);
        } else if (mState == STATE_RETRY) {
            holder.mRotateView.setVisibility(View.GONE);
            // Without a refresher there is nothing to retry, so the row only reports the failure
            // and stays unclickable.
            if (mUiRefresher == null) {
                holder.mContentTex.setText(R.string.cube_ptr_fail);
            } else {
                holder.mContentTex.setText(R.string.cube_ptr_fail_retry);
                holder.mRootView.setOnClickListener(this);
            }
        } else {
            holder.mRotateView.setVisibility(View.GONE);
            holder.mContentTex.setVisibility(View.GONE);
        }
    }

    static final Creator CREATOR = new Creator() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new FooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ptr_point_progress_footer, parent, false));
        }
    };

    @Override
    public Creator getCreator() {
        return CREATOR;
    }

    @Override
    public void onClick(View v) {
        mUiRefresher.refreshUi(IUIRefresh.RefreshMode.FOOTER);
    }

    static final class FooterHolder extends RecyclerView.ViewHolder {
        View mRootView;
        PointProgressView mRotateView;
        TextView mContentTex;

        public FooterHolder(View view) {
            super(view);
            mRootView = view;
            mRotateView = (PointProgressView) view.findViewById(R.id.point_progress);
            mContentTex = (TextView) view.findViewById(R.id.tex_content);
        }
    }
}
