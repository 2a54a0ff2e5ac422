/*
 * Shows one page of the photo pager. The image URL, video path and jump URL travel in the argument
 * bundle, are read back in onCreate, and are bound to views in onCreateView. In onActivityCreated,
 * a SlideShow host supplies the shared ImageFetcher that loads the picture. A host that is a click
 * listener receives taps on the image, and the play label opens the video or a web page. onDestroy
 * cancels any pending load.
 */
package com.caltatec.photo.series;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.ui.record.VideoPlayerActivity;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.photo.factory.ImageFetcher;
import com.caltatec.photo.factory.ImageWorker;
import com.solnevel.framework.util.Trace;

public class ShowFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private static final String VIDEO_DATA_EXTRA = "video_data";
    private static final String JUMP_DATA_EXTRA = "JUMP_data";
    private String mImageUrl, mVideo, mJumpUrl;
    private ImageView mImageView;
    private TextView videoPlay;
    private ImageFetcher mImageFetcher;

    /**
     * Values go into the arguments bundle rather than into fields, so a recreated fragment can
     * read them again in onCreate; any of them may be null.
     */
    public static ShowFragment newInstance(String imageUrl, String video, String jump_url) {
        final ShowFragment f = new ShowFragment();

        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        args.putString(VIDEO_DATA_EXTRA, video);
        args.putString(JUMP_DATA_EXTRA, jump_url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so both views are bound. Every page gets the activity's
        // static fetcher and so shares one cache; with a host other than SlideShow, no image is
        // loaded.
        if (SlideShow.class.isInstance(getActivity())) {
            mImageFetcher = ((SlideShow) getActivity()).getImageFetcher();
            mImageFetcher.loadImage(mImageUrl, mImageView);

            // The label shows when either value exists; an item with only a jump URL still gets
            // it.
            if (TextUtils.isEmpty(mVideo) && TextUtils.isEmpty(mJumpUrl)) {
                videoPlay.setVisibility(View.GONE);
            } else {
                videoPlay.setVisibility(View.VISIBLE);
            }
        }
        if (View.OnClickListener.class.isInstance(getActivity())) {
            // SlideShow routes R.id.imageView to handleClickEvent, so tapping the picture toggles
            // its top and bottom bars.
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
            videoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    // Both checks run independently: an item with a video and a jump URL starts
                    // the player and then opens the web page.
                    if (!TextUtils.isEmpty(mVideo)) {
                        intent.putExtra("path", mVideo);
                        startActivity(intent);
                    }
                    if (!TextUtils.isEmpty(mJumpUrl)) {
                        ScreenManager.showWeb(getActivity(), mJumpUrl, null);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
        mVideo = getArguments() != null ? getArguments().getString(VIDEO_DATA_EXTRA) : null;
        mJumpUrl = getArguments() != null ? getArguments().getString(JUMP_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.show_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        videoPlay = (TextView) v.findViewById(R.id.videoPlay);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mImageView is null if onCreateView never ran; otherwise the view's pending load is
        // cancelled and its drawable dropped.
        if (mImageView != null) {
            Trace.i("ImageWorker", "ShowFragment onDestory method called!");
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }
}
