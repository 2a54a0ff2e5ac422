/*
 * Client-side photo-grading operations: posting a score, fetching the grade queue, listing a
 * user's images and toggling a collect status. Each builds a parameter map and sends it through
 * HttpUrlHelper when BooleanPools.mIsNew is set, or through HttpUtil otherwise, and JSONUtil turns
 * the response into JSON or text. These four request methods print any exception and return null
 * or 0. init must run first, because the cookie lookups, the video-auth call and the user-id parse
 * read the JJDDClient it stores. A one-thread scheduled executor runs LoadImgMonitorThread, and
 * LoadCacheImage fills a caller-owned bitmap cache in the background.
 */
package com.caltatec.grade.biz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.consts.BooleanPools;
import com.caltatec.consts.StringPools;
import com.caltatec.db.XmlDB;
import com.caltatec.util.BitmapUtils;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.JSONUtil;
import com.caltatec.util.encrypt.MD5;
import com.caltatec.util.net.GetRequest;
import com.caltatec.util.net.HttpUrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PhotoGradeManager {


    private JJDDClient mPhotoGradeClient;

    /**
     * A single worker thread, so scheduled runs of the monitor never overlap one another.
     */
    private ScheduledThreadPoolExecutor mPhotoGradeMonitorExecutor = null;
    private LoadImgMonitorThread mPhotoGradeMonitorThread = null;
    /**
     * Period in milliseconds: 10,000,000 / 3,600,000 is about 2.78 hours between runs.
     */
    private long mPhotoGradeLoadInterval = 10000000;
    /**
     * Set only by startMonitor and stopMonitor; init schedules the task without touching it.
     */
    private boolean mPhotoGradeExecutorRunning;


    /**
     * 初始化PhotoGrade监控器
     *
     * @param client
     */
    public void init(JJDDClient client) {
        // Other methods read the cookie and the view manager through this client.
        mPhotoGradeClient = client;
        mPhotoGradeMonitorExecutor = new ScheduledThreadPoolExecutor(1);
        mPhotoGradeMonitorThread = new LoadImgMonitorThread();
        try {
            // Delay 0 runs the task at once, then it repeats at the fixed period.
            mPhotoGradeMonitorExecutor.scheduleAtFixedRate(mPhotoGradeMonitorThread, 0, mPhotoGradeLoadInterval, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Common.logD("PhotoGrade", e.getMessage());
        }
    }

    //开启照片评分监控功能.
    public void startMonitor() {

        // After init both fields are already set, so a call here adds a second periodic schedule
        // of the same task to the same executor.
        if (mPhotoGradeMonitorExecutor == null) {
            mPhotoGradeMonitorExecutor = new ScheduledThreadPoolExecutor(1);
        }

        //新建监控器
        if (mPhotoGradeMonitorThread == null) {
            mPhotoGradeMonitorThread = new LoadImgMonitorThread();
        }

        try {
            mPhotoGradeMonitorExecutor.scheduleAtFixedRate(mPhotoGradeMonitorThread, 0, mPhotoGradeLoadInterval, TimeUnit.MILLISECONDS);
            Common.logD("PhotoGrade", "start photo grade Monitor");
            mPhotoGradeExecutorRunning = true;
        } catch (Exception e) {
            mPhotoGradeExecutorRunning = false;
            e.printStackTrace();
        }
    }

    //停止照片评分监控功能.
    public void stopMonitor() {
        Common.logD("PhotoGrade", "stop photo grade Monitor");
        if (mPhotoGradeMonitorExecutor != null) {
            mPhotoGradeExecutorRunning = false;
            mPhotoGradeMonitorExecutor.remove(mPhotoGradeMonitorThread);
            // By default, shutdown cancels the periodic runs. Nulling both fields afterwards lets
            // startMonitor build a fresh executor and task.
            mPhotoGradeMonitorExecutor.shutdown();
            mPhotoGradeMonitorExecutor = null;
            mPhotoGradeMonitorThread = null;

        }
    }

    /**
     * Downloads one image off the main thread, scales it to the given width and height, and stores
     * it in the shared cache under its URL.
     */
    public class LoadCacheImage extends AsyncTask<Void, Void, Void> {

        private int width;
        private int height;
        private String url;
        /**
         * Supplied by the caller and written from the background thread. Entries are weak, so a
         * bitmap can be collected and get() on its reference can return null.
         */
        private HashMap<String, WeakReference<Bitmap>> profileCache;

        public LoadCacheImage(int parentWidth, int parentHeight, String url, HashMap<String, WeakReference<Bitmap>> profileCache) {
            this.width = parentWidth;
            this.height = parentHeight;
            this.url = url;
            this.profileCache = profileCache;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection mPhotoGradeLargeConn = null;
            InputStream mPhotoGradeIs = null;
            try {
                // The same flag decides the request path in every network method of this class.
                if (BooleanPools.mIsNew) {
                    GetRequest mReq = new GetRequest(url);
                    mPhotoGradeLargeConn = HttpUrlHelper.getData(mReq);
                } else {
                    mPhotoGradeLargeConn = HttpUtil.doHttpGetRequest(null, url);            //大图连接
                }
                // With no connection the cache is left unchanged for this URL.
                if (mPhotoGradeLargeConn != null) {
                    profileCache.put(url, new WeakReference<Bitmap>(BitmapUtils.scaleBitmap(BitmapFactory.decodeStream(mPhotoGradeLargeConn.getInputStream()), width, height)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mPhotoGradeIs != null) {
                    try {
                        mPhotoGradeIs.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Runs even after an exception, so the connection is always released once it was
                // obtained.
                if (mPhotoGradeLargeConn != null) {
                    mPhotoGradeLargeConn.disconnect();
                }
            }
            return null;
        }
    }

    //加载照片监控类
    public class LoadImgMonitorThread implements Runnable {

        @Override
        public void run() {

        }
    }

    /**
     * Posts a score for user mPhotoGradeUid and returns the parsed JSON reply, or null if anything
     * throws.
     */
    public JSONObject photoGrade(String mPhotoGradeCurrUid, String mPhotoGradeMark, String mPhotoGradeUid, String mPhotoGradeUrl) {

        JSONObject object = null;
        try {

            HashMap<String, String> mPhotoGradeParams = new HashMap<String, String>();
            mPhotoGradeParams.put("uid", mPhotoGradeUid);
            mPhotoGradeParams.put("User-Agent", StringPools.mUserAgent);
            mPhotoGradeParams.put("Cookie", XmlDB.getInstance(mPhotoGradeClient).getKeyStringValue(Common.COOKIE_KEY, null));
            mPhotoGradeParams.put("score", mPhotoGradeMark);
            // The key is the MD5 of the two ids joined as strings, target first: uid "12" and
            // current uid "34" hash "1234".
            mPhotoGradeParams.put("key", MD5.getMD5(mPhotoGradeUid + mPhotoGradeCurrUid));
            Common.logD("PhotoGrade", MD5.getMD5(mPhotoGradeUid + mPhotoGradeCurrUid));
            //提交评分
            HttpURLConnection mPhotoGradeConn;
            if (BooleanPools.mIsNew) {
                GetRequest mReq = new GetRequest(mPhotoGradeUrl);
                mReq.setRequestParam(mPhotoGradeParams);
                mPhotoGradeConn = HttpUrlHelper.postData(mReq);
            } else {
                // Only this legacy path passes an explicit 5000 timeout.
                mPhotoGradeConn = HttpUtil.doHttpPostRequest(mPhotoGradeParams, mPhotoGradeUrl, 5000);
            }
            object = JSONUtil.streamToJsonObject(mPhotoGradeConn);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Fetches the list of photos to grade, optionally filtered by province, and returns null on
     * any failure.
     */
    public ArrayList<JSONObject> getGradeQueue(String mGradeQueueUrl, String mPhotoGradeProv) {
        ArrayList<JSONObject> list = null;
        try {
            HashMap<String, String> mPhotoGradeParams = new HashMap<String, String>();
            mPhotoGradeParams.put("User-Agent", StringPools.mUserAgent);
            mPhotoGradeParams.put("Cookie", XmlDB.getInstance(mPhotoGradeClient).getKeyStringValue(Common.COOKIE_KEY, null));
            // An empty string omits the filter; a null prov is not equal to "" and so is put into
            // the map as a null value.
            if (!"".equals(mPhotoGradeProv)) {
                mPhotoGradeParams.put("prov", mPhotoGradeProv);
            }
            HttpURLConnection mPhotoGradeConn;
            if (BooleanPools.mIsNew) {
                GetRequest mReq = new GetRequest(mGradeQueueUrl);
                mReq.setRequestParam(mPhotoGradeParams);
                mPhotoGradeConn = HttpUrlHelper.postData(mReq);
            } else {
                mPhotoGradeConn = HttpUtil.doHttpPostRequest(mPhotoGradeParams, mGradeQueueUrl);
            }
            // The whole body is read as text and then converted into a list with the client's
            // help.
            list = JSONUtil.stringToNewArrayList(JSONUtil.convertStreamToString(mPhotoGradeConn), mPhotoGradeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 查看用户全部图片
     *
     * @param mPhotoGradeSmallImgUrl
     * @return
     */
    public ArrayList<JSONObject> getSmallImgList(int mPhotoGradeUid, String mPhotoGradeSmallImgUrl) {

        ArrayList<JSONObject> mPhotoGradePicList = null;
        try {
            HashMap<String, String> mPhotoGradeParams = new HashMap<String, String>();
            // Only the numeric uid is sent here, with no cookie or User-Agent entries.
            mPhotoGradeParams.put("uid", Integer.toString(mPhotoGradeUid));
            HttpURLConnection mPhotoGradeSmallImgConn;
            if (BooleanPools.mIsNew) {
                GetRequest mReq = new GetRequest(mPhotoGradeSmallImgUrl);
                mReq.setRequestParam(mPhotoGradeParams);
                mPhotoGradeSmallImgConn = HttpUrlHelper.getData(mReq);
            } else {
                mPhotoGradeSmallImgConn = HttpUtil.doHttpGetRequest(mPhotoGradeParams, mPhotoGradeSmallImgUrl);

            }
            if (mPhotoGradeSmallImgConn != null) {
                // Opening the stream makes connection or HTTP errors throw here, so they land in
                // the catch and the method returns null.
                mPhotoGradeSmallImgConn.getInputStream();

                mPhotoGradePicList = JSONUtil.streamToJsonList(mPhotoGradeSmallImgConn);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPhotoGradePicList;
    }

    /**
     * Sends a collect status for a user and returns the integer the server replies with.
     */
    public int collectTa(String mPhotoGradeUid, String mPhotoGradeCollTaUrl, int mPhotoGradeStatus) {

        int mPhotoGradeResult = 0;
        try {
            HashMap<String, String> mParams = new HashMap<String, String>();
            mParams.put("uid", mPhotoGradeUid);
            mParams.put("User-Agent", StringPools.mUserAgent);
            mParams.put("Cookie", XmlDB.getInstance(mPhotoGradeClient).getKeyStringValue(Common.COOKIE_KEY, null));
            mParams.put("status", Integer.toString(mPhotoGradeStatus));
            HttpURLConnection mPhotoGradeCollTaConn;
            if (BooleanPools.mIsNew) {
                GetRequest mReq = new GetRequest(mPhotoGradeCollTaUrl);
                mReq.setRequestParam(mParams);
                mPhotoGradeCollTaConn = HttpUrlHelper.postData(mReq);
            } else {
                mPhotoGradeCollTaConn = HttpUtil.doHttpPostRequest(mParams, mPhotoGradeCollTaUrl);
            }
            // The body must be a bare integer; any other text throws, is caught and leaves 0, so 0
            // stands for both failure and a literal 0 reply.
            mPhotoGradeResult = Integer.parseInt(JSONUtil.convertStreamToString(mPhotoGradeCollTaConn));

        } catch (Exception e) {
            e.printStackTrace();
        }


        return mPhotoGradeResult;
    }

    /**
     * Uses the client passed in, not the stored one: shows the wait indicator first, then loads
     * the page into its body web view.
     */
    public void toForwordArchivesPage(JJDDClient mClient, String url) {

        try {
            mClient.onStartShowingPleaseWait(url, false);
            mClient.mBodyWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ForwordVideoAuth() {
        try {
            // Goes through the client stored by init; if init never ran, the resulting
            // NullPointerException is only printed.
            mPhotoGradeClient.mViewManager.mViewJsInterface.callJs("bodyView", "$gJjdd.goVideoAuth", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前登录用户的id
     *
     * @return
     */
    public int getGradeCurrUserId() {
        // 0, no user, when the cookie holds no id.
        String mGradeUid = "0";
        try {
            // Takes the second ';' segment of the cookie, then the value after '=':
            // "a=1;uid=42;x=y" gives "uid=42" and then "42". Any exception from the lookup or the
            // splits leaves "0".
            mGradeUid = XmlDB.getInstance(mPhotoGradeClient).getKeyStringValue(Common.COOKIE_KEY, null).split(";")[1].split("=")[1];
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Parsing sits outside the try, so a non-numeric value such as "uid=abc" throws
        // NumberFormatException to the caller.
        return Integer.parseInt(mGradeUid);
    }
}
