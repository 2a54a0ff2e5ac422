/*
 * Talks to the photo and message endpoints under the client's HOST_URL and loads images for
 * ImageViewTouch views. Each request method builds a parameter map and picks its transport by
 * BooleanPools.mIsNew: GetRequest through HttpUrlHelper when it is true, HttpUtil otherwise. The
 * response body is parsed into a JSONObject, and a method returns null when no connection comes
 * back. AsyncImageLoader is an inner class that shares this manager's client and display. Its
 * loadDrawable answers from HttpUtil.getBitmapByUrl when it can; otherwise loadImage fetches on a
 * new thread, and a Handler delivers the result to the caller's ImageCallback.
 */
package com.caltatec.photo.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.BooleanPools;
import com.caltatec.consts.UrlPools;
import com.caltatec.db.XmlDB;
import com.caltatec.manager.DialogManager;
import com.caltatec.photo.ImageLoader;
import com.caltatec.photo.library.ImageViewTouch;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.JSONUtil;
import com.caltatec.util.net.GetRequest;
import com.caltatec.util.net.HttpException;
import com.caltatec.util.net.HttpUrlHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoManager
{
    public HttpUtil httpUtil;
    private JJDDClient mClient;
    public int uId;
    public int pId;
    private Display mPhotoDisplay;
    public boolean mNextIsSuccess;
    public String currPath;
    ImageViewTouch imageViewTouch;

    /**
     * The default Display is kept here so that loadImageFromUrl can read its width and height
     * later.
     */
    public PhotoManager(JJDDClient client, String url)
    {
        this.mClient = client;

        mPhotoDisplay = client.getWindowManager().getDefaultDisplay();
    }

    /**
     * Reloads the cookie from XmlDB on every call and writes it to mClient.mCookie. The HttpUtil
     * branch sends it in params, while the GetRequest branch is given only the URL. With uid 5,
     * group 2, filter 0, page 1 and pagingSize 20, the request goes to
     * HOST_URL/photo/api_get_photo?uid=5&group=2&filter=0&page=1&count=20.
     */
    public JSONObject getImageList(int uid, int group, int filter, int page, int pagingSize)
    {
        String result;
        mClient.mCookie = XmlDB.getInstance(mClient).getKeyStringValue(Common.COOKIE_KEY, null);
        HttpURLConnection httpConn = null;
        JSONObject returnJo = null;
        HashMap<String, String> params = new HashMap<String, String>();
        if (null != mClient.mCookie)
        {
            params.put("Cookie", mClient.mCookie);
        }
        String mImgListPath = mClient.HOST_URL + "/photo/api_get_photo";
        mImgListPath = mImgListPath + "?uid=" + uid + "&group=" + group + "&filter=" + filter + "&page=" + page
                + "&count=" + pagingSize;
        try
        {
            if (BooleanPools.mIsNew)
            {

                GetRequest mReq = new GetRequest(mImgListPath);
                httpConn = HttpUrlHelper.getData(mReq);
            }
            else
            {
                httpConn = HttpUtil.doHttpGetRequest(params, mImgListPath);
            }

            if (httpConn == null)
            {
                returnJo = null;
            }
            else
            {
                result = JSONUtil.convertStreamToString(httpConn);
                Common.logD("Photo", "result=" + result);
                // A null or empty body leaves returnJo null, so the caller gets null rather than
                // an exception.
                if (result != null && !"".equals(result))
                {
                    // returnJo is assigned before photo_list is read, so a datas object without
                    // photo_list throws at the log line but is still returned. A body without
                    // datas leaves returnJo null.
                    returnJo = new JSONObject(result).getJSONObject("datas");
                    Common.logD("Photo", "pagesize=" + returnJo.getJSONArray("photo_list").length());
                }
            }
        }
        catch (HttpException e)
        {
            // Only HttpException and JSONException are caught; any other exception from the try
            // block reaches the caller.
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return returnJo;
    }

    /**
     * POSTs content and id to /photo/u_p and returns the whole response object. Any Exception, a
     * malformed body included, gives null, and so does a missing connection.
     */
    public JSONObject photoCommitMe(String context, int u_id, String cooike)
    {

        Common.logD("Photo", "pid=" + u_id);
        try
        {
            JSONObject json = null;
            String path = this.mClient.HOST_URL + "/photo/u_p";
            HttpURLConnection mCon = null;
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("content", context);
            params.put("id", u_id + "");
            params.put("Cookie", cooike);
            if (BooleanPools.mIsNew)
            {

                GetRequest mReq = new GetRequest(path);
                mReq.setRequestParam(params);
                mCon = HttpUrlHelper.postData(mReq);
            }
            else
            {
                mCon = HttpUtil.doHttpPostRequest(params, path);
            }

            if (mCon == null)
            {
                json = null;
            }
            else
            {
                String result = JSONUtil.convertStreamToString(mCon);
                json = new JSONObject(result);
            }

            return json;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * POSTs to /msg/send/ with receiver_uid from u_id, related from p_id and quick_comment from
     * quick, plus the fixed values pay_card 0 and type 5. Returns the parsed response, or null
     * when the connection is null or any exception occurs.
     */
    public JSONObject photoCommit(String context, int u_id, int p_id, String cooike,int quick)
    {
        Common.logD("Photo", "uId=" + u_id + "---pId=" + p_id);
        JSONObject json = null;
        String path = this.mClient.HOST_URL + "/msg/send/";
        try
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("pay_card", "0");

            params.put("related", p_id + "");

            params.put("receiver_uid", u_id + "");
            params.put("content", context);
            params.put("type", "5");
            params.put("Cookie", cooike);
            params.put("quick_comment", quick+"");
            HttpURLConnection conn = null;
            if (BooleanPools.mIsNew)
            {
                GetRequest mReq = new GetRequest(path);
                mReq.setRequestParam(params);
                conn = HttpUrlHelper.postData(mReq);
            }
            else
            {
                conn = HttpUtil.doHttpPostRequest(params, path);
            }

            if (conn == null)
            {
                json = null;
            }
            else
            {
                String result = JSONUtil.convertStreamToString(conn);
                json = new JSONObject(result);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject inviteTa(int uid, int lastuid, String cookie)
    {
        Common.logD("Photo", "uId=" + uId);
        HashMap<String, String> params = new HashMap<String, String>();
        // The uid value sent comes from the public field uId.
        params.put("uid", uId + "");
        params.put("type", "1");
        params.put("Cookie", cookie);
        JSONObject json = null;

        try
        {
            HttpURLConnection conn = null;
            if (BooleanPools.mIsNew)
            {
                // An HttpException on the GetRequest path is caught here and leaves conn null, so
                // the method returns null instead of throwing.
                try
                {
                    GetRequest mReq = new GetRequest(this.mClient.HOST_URL + UrlPools.MORE_PHOTOS_SNIP);
                    mReq.setRequestParam(params);
                    conn = HttpUrlHelper.postData(mReq);
                }
                catch (HttpException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                conn = HttpUtil.doHttpPostRequest(params, this.mClient.HOST_URL + UrlPools.MORE_PHOTOS_SNIP);
            }
            if (conn == null)
            {
                json = null;
            }
            else
            {
                String result = JSONUtil.convertStreamToString(conn);
                json = new JSONObject(result);
            }
        }
        catch (JSONException e)
        {
            // Only JSONException is caught at this level, so a malformed body yields null.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * As an inner class, each loader belongs to a PhotoManager and uses its mClient and
     * mPhotoDisplay.
     */
    public class AsyncImageLoader
    {

        /**
         * loadDrawable writes these and the worker thread reads them later in loadImageFromUrl.
         * They therefore hold the size from the most recent loadDrawable call.
         */
        int mW;
        int mH;

        public AsyncImageLoader(JJDDClient context)
        {
        }

        /**
         * On a cache hit it returns the bitmap at once and also posts it to the callback. On a
         * miss it returns null, and the callback fires after the worker thread ends, with null if
         * loading failed. It must run on a thread with a Looper, because the Handler binds to the
         * calling thread; otherwise the Handler constructor throws, the outer catch returns null
         * and no callback follows.
         */
        public Bitmap loadDrawable(final boolean isDialog, final boolean isFetch, final String imageUrl,
                final ImageViewTouch imgs, int w, int h, final ImageCallback callback, final String mPhotoDes)
        {
            this.mW = w;
            this.mH = h;
            // Only the latest target view is recorded on the manager; the callback still receives
            // the view passed to this call.
            PhotoManager.this.imageViewTouch = imgs;
            try
            {
                // A fetch (isFetch true) shows no loading dialog here and no network-error toast
                // on failure.
                if (isFetch == false)
                {
                    DialogManager.getInstance(mClient).showLoadingDialog(mClient);
                }

                Handler handler = new Handler()
                {
                    public void handleMessage(Message message)
                    {
                        // what 0 carries a bitmap. loadImage sends what 1 with no object on
                        // failure, which reaches the callback as null.
                        if (message.what == 0)
                        {

                            callback.imageLoaded((Bitmap) message.obj, imageUrl, imgs, mPhotoDes);
                        }
                        else
                        {
                            callback.imageLoaded(null, imageUrl, imgs, mPhotoDes);
                        }
                    }
                };
                try
                {
                    // 判读缓存中是否存在这份图片
                    Bitmap bitmap = HttpUtil.getBitmapByUrl(imageUrl);
                    if (bitmap != null)
                    {
                        // The local variable bitmap still holds a strong reference, so bb.get()
                        // returns that same bitmap.
                        WeakReference<Bitmap> bb = new WeakReference<Bitmap>(bitmap);
                        Message msg = handler.obtainMessage(0, bb.get());
                        handler.sendMessage(msg);
                        return bitmap;
                    }
                    else
                    {
                        loadImage(handler, imageUrl, isFetch);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Common.logD("load update-" + imageUrl);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Starts a new thread for each call. A loaded bitmap goes to HttpUtil.saveImage under
         * imageUrl before the success message is sent.
         */
        public void loadImage(final Handler handler, final String imageUrl, final boolean isFetch)
        {
            new Thread()
            {
                public void run()
                {
                    Bitmap drawable = loadImageFromUrl(imageUrl);
                    if (drawable != null)
                    {

                        HttpUtil.saveImage(drawable, imageUrl);
                        Message msg = handler.obtainMessage(0, drawable);
                        handler.sendMessage(msg);
                    }
                    else
                    {
                        if (isFetch == false)
                        {
                            DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
                        }
                        handler.sendMessage(handler.obtainMessage(1, null));
                    }
                }

            }.start();
        }

        /**
         * Passes the display's width and height and the requested mW and mH as the sizing
         * arguments. Any exception becomes null, which loadImage reports as a failure.
         */
        protected Bitmap loadImageFromUrl(String imageUrl)
        {

            Bitmap bitmap;

            try
            {
                bitmap = ImageLoader.loadFromUri(imageUrl, mPhotoDisplay.getWidth(), mPhotoDisplay.getHeight(), mW, mH);
            }
            catch (Exception e)
            {
                bitmap = null;
                e.printStackTrace();
            }
            return bitmap;
        }

    }

    /**
     * Receives the loaded bitmap, or null on failure, with the url, view and description given to
     * loadDrawable passed through unchanged. Calls run on the thread that created the Handler.
     */
    public interface ImageCallback
    {
        public void imageLoaded(Bitmap imageDrawable, String imageUrl, ImageViewTouch imageViewTouch,
                String photoDescribe);
    }

}
