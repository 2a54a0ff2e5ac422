/*
 * Default footer for pull to refresh: a RelativeLayout that fills itself from the
 * ptr_point_progress_footer layout when built and keeps references to the point progress indicator
 * and the text view found in it.
 */
package in.srain.cube.views.ptr.footer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.srain.cube.views.ptr.R;
import in.srain.cube.views.ptr.header.PointProgressView;

/**
 * Default Pull To Refresh Footer.
 *
 */
public class DefaultFooterView extends RelativeLayout {
    private PointProgressView mRotateView;
    private TextView mContentTex;

    public DefaultFooterView(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        // With attachToRoot true the inflated views are added under this layout, so the lookups
        // below search this footer's own children.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.ptr_point_progress_footer, this, true);
        mRotateView = (PointProgressView) header.findViewById(R.id.point_progress);
        mContentTex = (TextView) header.findViewById(R.id.tex_content);
    }
}
