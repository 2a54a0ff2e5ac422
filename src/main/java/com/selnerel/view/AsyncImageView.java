package com.selnerel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltatec.R;

/**
 * An ImageView that shows the picture at an address, loaded off the main thread by
 * {@link ImageRequest}: setUrl with an http(s) url, a local path (with
 * {@link ImageRequest#LOCAL_SUFFIX} for a thumbnail of the view's size) or either of them with
 * {@link ImageRequest#BLUR_SUFFIX} for a blurred picture. An empty or null address, a load in
 * progress and a failed load show the default image.
 * <p>
 * XML attributes (styleable AsyncImageView): defaultSrc, url, path (a local picture), inDensity
 * (decode no bigger than the view), layout_width / layout_height (decode size), isRoundedCorner
 * with cornerRadius or roundPx, borderWidth and borderColor.
 */
public class AsyncImageView extends ImageView {

    public interface OnImageViewLoadListener {
        void onLoadingStarted(AsyncImageView imageView);

        void onLoadingEnded(AsyncImageView imageView, Bitmap image);

        void onLoadingFailed(AsyncImageView imageView, Throwable throwable);
    }

    private String mUrl;
    private ImageRequest mRequest;
    private Bitmap mBitmap;
    private int mDefaultResId;
    private OnImageViewLoadListener mListener;

    /** True while this class itself changes the drawable (see setImageDrawable). */
    private boolean mSettingImage;

    private boolean mSampleToView;
    private int mDecodeWidth;
    private int mDecodeHeight;
    private boolean mRounded;
    private float mRadius;
    private float mBorderWidth;
    private int mBorderColor = Color.BLACK;
    private Paint mBorderPaint;
    private Path mClipPath;
    private RectF mRect;

    private final ImageRequest.ImageRequestCallback mRequestCallback = new ImageRequest.ImageRequestCallback() {
        @Override
        public void onImageRequestStarted(ImageRequest request) {
            if (request == mRequest && mListener != null) {
                mListener.onLoadingStarted(AsyncImageView.this);
            }
        }

        @Override
        public void onImageRequestFailed(ImageRequest request, Throwable throwable) {
            if (request != mRequest) {
                return;
            }
            mRequest = null;
            showDefault();
            if (mListener != null) {
                mListener.onLoadingFailed(AsyncImageView.this, throwable);
            }
        }

        @Override
        public void onImageRequestEnded(ImageRequest request, Bitmap image) {
            if (request != mRequest) {
                return;
            }
            mRequest = null;
            mBitmap = image;
            mSettingImage = true;
            try {
                setImageBitmap(image);
            } finally {
                mSettingImage = false;
            }
            if (mListener != null) {
                mListener.onLoadingEnded(AsyncImageView.this, image);
            }
        }

        @Override
        public void onImageRequestCancelled(ImageRequest request) {
            if (request == mRequest) {
                mRequest = null;
            }
        }
    };

    public AsyncImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        String url = null;
        String path = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle, 0);
            try {
                mDefaultResId = a.getResourceId(R.styleable.AsyncImageView_defaultSrc, 0);
                url = a.getString(R.styleable.AsyncImageView_url);
                path = a.getString(R.styleable.AsyncImageView_path);
                mSampleToView = a.getBoolean(R.styleable.AsyncImageView_inDensity, false);
                mDecodeWidth = a.getDimensionPixelSize(R.styleable.AsyncImageView_layout_width, 0);
                mDecodeHeight = a.getDimensionPixelSize(R.styleable.AsyncImageView_layout_height, 0);
                mRounded = a.getBoolean(R.styleable.AsyncImageView_isRoundedCorner, false);
                mRadius = a.getDimension(R.styleable.AsyncImageView_cornerRadius,
                        a.getDimension(R.styleable.AsyncImageView_roundPx, 0));
                mBorderWidth = a.getDimension(R.styleable.AsyncImageView_borderWidth, 0);
                mBorderColor = a.getColor(R.styleable.AsyncImageView_borderColor, mBorderColor);
            } finally {
                a.recycle();
            }
        }
        if (mBorderWidth > 0) {
            mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            mBorderPaint.setColor(mBorderColor);
        }
        if (mRounded || mBorderWidth > 0) {
            mClipPath = new Path();
            mRect = new RectF();
        }
        if (getDrawable() == null) {
            showDefault();
        }
        if (!isInEditMode()) {
            if (!TextUtils.isEmpty(url)) {
                setUrl(url);
            } else if (!TextUtils.isEmpty(path)) {
                setUrl(path);
            }
        }
    }

    public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
        mListener = listener;
    }

    /**
     * The image shown while there is no loaded picture (0 for none). Shown at once unless a picture
     * is already loaded.
     */
    public void setDefaultImageResource(int resId) {
        mDefaultResId = resId;
        if (mBitmap == null) {
            showDefault();
        }
    }

    /**
     * Shows the picture at url (see the class comment). The same url again keeps the picture that
     * is loaded or loading; another one stops the earlier load first.
     */
    public void setUrl(String url) {
        if ((mRequest != null || mBitmap != null) && TextUtils.equals(url, mUrl)) {
            return;
        }
        cancelRequest();
        mUrl = url;
        mBitmap = null;
        showDefault();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageRequest request = new ImageRequest(url, mRequestCallback, null, null);
        String address = url.endsWith(ImageRequest.BLUR_SUFFIX)
                ? url.substring(0, url.length() - ImageRequest.BLUR_SUFFIX.length()) : url;
        if (mSampleToView || mDecodeWidth > 0 || mDecodeHeight > 0 || address.endsWith(ImageRequest.LOCAL_SUFFIX)) {
            request.setMaxSize(targetWidth(), targetHeight());
        }
        mRequest = request;
        request.load(getContext());
    }

    private int targetWidth() {
        if (mDecodeWidth > 0) {
            return mDecodeWidth;
        }
        if (getWidth() > 0) {
            return getWidth();
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp != null && lp.width > 0 ? lp.width : 0;
    }

    private int targetHeight() {
        if (mDecodeHeight > 0) {
            return mDecodeHeight;
        }
        if (getHeight() > 0) {
            return getHeight();
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp != null && lp.height > 0 ? lp.height : 0;
    }

    private void cancelRequest() {
        if (mRequest != null) {
            ImageRequest request = mRequest;
            mRequest = null;
            request.cancel();
        }
    }

    private void showDefault() {
        mSettingImage = true;
        try {
            if (mDefaultResId != 0) {
                super.setImageResource(mDefaultResId);
            } else {
                super.setImageDrawable(null);
            }
        } finally {
            mSettingImage = false;
        }
    }

    /**
     * A picture set from outside replaces the address: a load still running must not overwrite it
     * later, and the next setUrl loads again.
     */
    private void forgetUrl() {
        cancelRequest();
        mUrl = null;
        mBitmap = null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!mSettingImage) {
            forgetUrl();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        if (!mSettingImage) {
            forgetUrl();
        }
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (!mSettingImage) {
            forgetUrl();
        }
        super.setImageURI(uri);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRect == null) {
            super.onDraw(canvas);
            return;
        }
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (mRounded && mRadius > 0) {
            int save = canvas.save();
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
        if (mBorderPaint != null) {
            float half = mBorderWidth / 2;
            mRect.inset(half, half);
            float r = mRounded ? Math.max(0, mRadius - half) : 0;
            canvas.drawRoundRect(mRect, r, r, mBorderPaint);
        }
    }
}
