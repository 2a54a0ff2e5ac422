package in.srain.cube.views.ptr.header;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltatec.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pull-to-refresh header: the coloured points of PointProgressView spread with the pull and spin
 * while refreshing, beside a text with the state ("pull down", "release to refresh",
 * "refreshing", "updated") and, while pulling, how long ago the list was last refreshed.
 * Its layout and strings are the app's (com.caltatec.R), where ultra-ptr's strings are merged.
 */
public class PointProgressHeaderView extends FrameLayout implements PtrUIHandler {

    private static final String KEY_SHARED_PREFERENCES = "cube_ptr_classic_last_update";

    private PointProgressView mPointView;
    private TextView mContentTex;
    private String mTitle = "";

    private long mLastUpdateTime = -1;
    private String mLastUpdateTimeKey;
    private boolean mShouldShowLastUpdate;
    private final LastUpdateTimeUpdater mLastUpdateTimeUpdater = new LastUpdateTimeUpdater();

    public PointProgressHeaderView(Context context) {
        super(context);
        initViews();
    }

    public PointProgressHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PointProgressHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        // PointProgressView sizes itself through PtrLocalDisplay, which is 0 until initialised.
        if (PtrLocalDisplay.SCREEN_DENSITY == 0) {
            PtrLocalDisplay.init(getContext());
        }
        LayoutInflater.from(getContext()).inflate(R.layout.ptr_point_progress_header, this, true);
        mPointView = (PointProgressView) findViewById(R.id.point_progress);
        mContentTex = (TextView) findViewById(R.id.tex_content);
        showTitle(getResources().getString(R.string.cube_ptr_pull_down));
    }

    /**
     * Key under which the time of the last completed refresh is kept, so each list shows its own
     * "last updated". Without a key no time is shown.
     */
    public void setLastUpdateTimeKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mLastUpdateTimeKey = key;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLastUpdateTimeUpdater.stop();
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        mPointView.onUIReset(frame);
        mShouldShowLastUpdate = true;
        showTitle(getResources().getString(R.string.cube_ptr_pull_down));
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        mPointView.onUIRefreshPrepare(frame);
        mShouldShowLastUpdate = true;
        showTitle(getResources().getString(frame.isPullToRefresh()
                ? R.string.cube_ptr_pull_down_to_refresh : R.string.cube_ptr_pull_down));
        mLastUpdateTimeUpdater.start();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mPointView.onUIRefreshBegin(frame);
        mShouldShowLastUpdate = false;
        mLastUpdateTimeUpdater.stop();
        showTitle(getResources().getString(R.string.cube_ptr_refreshing));
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mPointView.onUIRefreshComplete(frame);
        mShouldShowLastUpdate = false;
        showTitle(getResources().getString(R.string.cube_ptr_refresh_complete));
        if (!TextUtils.isEmpty(mLastUpdateTimeKey)) {
            mLastUpdateTime = System.currentTimeMillis();
            SharedPreferences sp = getContext().getSharedPreferences(KEY_SHARED_PREFERENCES, 0);
            sp.edit().putLong(mLastUpdateTimeKey, mLastUpdateTime).commit();
        }
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        mPointView.onUIPositionChange(frame, isUnderTouch, status, ptrIndicator);
        // While the finger is down, crossing the refresh line switches the hint.
        final int offsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();
        if (!isUnderTouch || status != PtrFrameLayout.PTR_STATUS_PREPARE || frame.isPullToRefresh()) {
            return;
        }
        if (currentPos < offsetToRefresh && lastPos >= offsetToRefresh) {
            showTitle(getResources().getString(R.string.cube_ptr_pull_down));
        } else if (currentPos > offsetToRefresh && lastPos <= offsetToRefresh) {
            showTitle(getResources().getString(R.string.cube_ptr_release_to_refresh));
        }
    }

    private void showTitle(String title) {
        mTitle = title;
        updateText();
    }

    private void updateText() {
        String lastUpdate = mShouldShowLastUpdate ? getLastUpdateTime() : null;
        mContentTex.setText(TextUtils.isEmpty(lastUpdate) ? mTitle : mTitle + "\n" + lastUpdate);
    }

    /**
     * "Last update: N seconds/minutes/hours ago", or the date for more than a day; null when
     * there is no key or no refresh yet.
     */
    private String getLastUpdateTime() {
        if (TextUtils.isEmpty(mLastUpdateTimeKey)) {
            return null;
        }
        if (mLastUpdateTime == -1) {
            mLastUpdateTime = getContext().getSharedPreferences(KEY_SHARED_PREFERENCES, 0)
                    .getLong(mLastUpdateTimeKey, -1);
        }
        if (mLastUpdateTime == -1) {
            return null;
        }
        long diffTime = System.currentTimeMillis() - mLastUpdateTime;
        int seconds = (int) (diffTime / 1000);
        if (diffTime < 0 || seconds <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getContext().getString(R.string.cube_ptr_last_update));
        if (seconds < 60) {
            sb.append(seconds).append(getContext().getString(R.string.cube_ptr_seconds_ago));
        } else {
            int minutes = seconds / 60;
            if (minutes > 60) {
                int hours = minutes / 60;
                if (hours > 24) {
                    sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .format(new Date(mLastUpdateTime)));
                } else {
                    sb.append(hours).append(getContext().getString(R.string.cube_ptr_hours_ago));
                }
            } else {
                sb.append(minutes).append(getContext().getString(R.string.cube_ptr_minutes_ago));
            }
        }
        return sb.toString();
    }

    /** Refreshes the "last update" text every second while the header is being pulled. */
    private class LastUpdateTimeUpdater implements Runnable {

        private boolean mRunning = false;

        private void start() {
            if (TextUtils.isEmpty(mLastUpdateTimeKey)) {
                return;
            }
            mRunning = true;
            run();
        }

        private void stop() {
            mRunning = false;
            removeCallbacks(this);
        }

        @Override
        public void run() {
            updateText();
            if (mRunning) {
                postDelayed(this, 1000);
            }
        }
    }
}
