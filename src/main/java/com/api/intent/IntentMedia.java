/*
 * Registers named launch actions and request-code result handlers for taking or picking a photo,
 * editing it, picking or recording video and cutting a short video, then uploads the media and
 * passes the server reply to a web page through a JavaScript callback. Each IntentFilter's
 * startActivity keeps the caller's parameter map and starts an activity for result under its own
 * request code. The matching ResultFilter reads that kept map to choose between edit, upload and
 * cancel. Photo uploads run as a recursive chain that loads, size-checks, JPEG-compresses and
 * posts one path at a time. The static lists mListOk and mListNo collect the outcomes until
 * handleUpload reads them, and it clears both after a success.
 */
package com.api.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.api.func.CallBackUtils;
import com.camera.ui.record.MediaRecorderActivity;
import com.google.gson.Gson;
import com.selnerel.BitmapUtil;
import com.selnerel.ImageEdit;
import com.caltatec.R;
import com.caltatec.main.Home;
import com.caltatec.photo.series.WebPhoto;
import com.caltatec.web.WebCommon;
import com.net.callback.StringCallback;
import com.net.listener.OnRequestDialogListener;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.util.UtilFolder;
import com.util.UtilNet;
import com.util.UtilQueue;
import com.video.ValidateImage;
import com.obrora.ProDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As an IIntentHelper, the register methods at the bottom hand this object's filters and class
 * mappings to the lists and maps the caller passes in.
 */
public class IntentMedia implements IIntentHelper {

    public static final String TAG = "IntentMedia";



    // 1 从手机获取照片  0 通过照相拍取 照片
    public static int mImgMode = 0;
    // 编辑图片的然后结果上传
    public static final String mEditImgValue = "ImageEdit";
    /**
     * Each ResultFilter here is built with one of the codes 96 to 100, and the five values differ,
     * so every code is matched by a single filter of this class.
     */
    public static final int mEditImgCode = 99;
    // 单独的照片上传
    public static final String mUpSingleImgValue = "mUpSIV";
    public static final int mUpSingleImgCode = 100;
    // 单独的视频上传
    public static final String mUpSingleVideoValue = "mUpSVV";
    public static final int mUpSingleVideoCode = 97;

    //切割小视频
    public static final String NAME_VEDIO_CUT="vedio_cut";
    /**
     * Request code for the cut-video capture, shared by cutVedioIntentFilter and
     * cutVedioResultFilter.
     */
    private static final int CODE_VEDIO_CUT = 98;
    /**
     * Any result code is reported as handled (true); only RESULT_OK touches UtilQueue.
     */
    ResultFilter cutVedioResultFilter = new ResultFilter(CODE_VEDIO_CUT) {

        @Override
        public boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                UtilQueue.isOver=true;
                UtilQueue.setActivity((Activity) context);
            }
            return true;
        }
    };
    /**
     * Static and shared by every IntentMedia instance; each start of the cut-video action replaces
     * it with that call's map.
     */
    public static Map<String,String> intentValue;

    static final String NAME_SHOW_PHOTO="show_img";

    IntentFilter cutVedioIntentFilter = new IntentFilter(NAME_VEDIO_CUT) {
        @Override
        public boolean startActivity(Context context, String action, Map<String,String> intentValue, Intent intent) {
            IntentMedia.intentValue=intentValue;
            Intent intentTemp=new Intent();
            intentTemp.putExtra("from",1);
            // beginTime arrives in seconds and is sent in milliseconds, e.g. "3" becomes 3000; a
            // missing or non-numeric value makes Integer.valueOf throw NumberFormatException
            // before anything is launched.
            intentTemp.putExtra("beginTime",(int)Integer.valueOf(intentValue.get("beginTime"))*1000);
            intentTemp.putExtra("photoNum",Integer.valueOf(intentValue.get("photoNum")));
            // The page's totalTime, in seconds, becomes the duration extra in milliseconds, e.g.
            // "15" becomes 15000.
            intentTemp.putExtra("duration",Integer.valueOf(intentValue.get("totalTime"))*1000);
            // Inverts the flag: useBackCamera 1 gives useFrontCamera 0, and any other number gives
            // 1.
            intentTemp.putExtra("useFrontCamera",Integer.valueOf(intentValue.get("useBackCamera")) == 1 ? 0 : 1);
            // String.valueOf turns a missing key into the text "null" rather than a null extra.
            intentTemp.putExtra("intro",String.valueOf(intentValue.get("intro")));
            intentTemp.putExtra("countdownText",String.valueOf(intentValue.get("countdownText")));
            intentTemp.setClass(context,ValidateImage.class);
            boolean isSuc = false;
            // Only an Activity can start for result; with any other Context nothing is launched
            // and false is returned.
            if(context instanceof Activity) {
                ((Activity) context).startActivityForResult(intentTemp, CODE_VEDIO_CUT);
                isSuc = true;
            }
            return isSuc;
        }
    };

    /**
     * 单独的图片上传
     */
    ResultFilter mUpSingleImgResFilter = new ResultFilter(mUpSingleImgCode) {
        @Override
        public boolean onActivityResult(Context context, int requestCode, int resultCode,
                                        Intent data) {
            boolean isSuc = false;
            Trace.i("FuncHelperMedia", "获取照片准备编辑.");
            // On success the return value is whatever editImgOrUpload reports, which is false only
            // when no image path could be found.
            if (resultCode == Activity.RESULT_OK) {
                isSuc = editImgOrUpload(context, data);
            } else {
                // A cancel reaches handleUpload with the map kept by mUpSingleImgFilter; this
                // needs a prior start of that filter, or the map is null.
                if (resultCode == Activity.RESULT_CANCELED && context instanceof Activity) {
                    handleUpload((Activity) context,
                            mUpSingleImgFilter.getIntentValue(), mUpImgCancelValue);
                }
                // Results other than RESULT_OK count as handled even when they are not a cancel.
                isSuc = true;
            }
            return isSuc;

        }
    };

    /**
     * Uploads the picked video only on RESULT_OK, and returns true for every result code.
     */
    ResultFilter mUpSingleVideoResFilter = new ResultFilter(mUpSingleVideoCode) {
        @Override
        public boolean onActivityResult(Context context, int requestCode, int resultCode,
                                        Intent data) {
            boolean isSuc = false;
            Trace.i("FuncHelperMedia", "获取视频准备编辑.");
            Trace.i(TAG, "mUpSingleVideoFilter.getIntentValue(): "
                    + mUpSingleVideoFilter.getIntentValue());
            if (resultCode == Activity.RESULT_OK) {
                Trace.i(TAG, "data.getDataString(): " + data.getDataString());
                uploadVideo((Activity) context, data);
            }
            isSuc = true;
            return isSuc;

        }
    };


    /**
     * 单独的图片上传的动作
     */
    IntentFilter mUpSingleImgFilter = new IntentFilter(mUpSingleImgValue) {
        // Per-filter copy of the page's parameters, null until the first start; the photo result
        // handlers and editImgOrUpload read it later.
        private Map<String, String> intentValue = null;

        @Override
        public Map<String, String> getIntentValue() {
            return intentValue;
        }

        @Override
        public boolean startActivity(Context context, String action,
                                     Map<String, String> intentValue, Intent intent) {
            Trace.i("FuncHelperMedia", "intentValue: " + intentValue);
            // Kept before the launch so the result handlers can still read url, postData, size
            // limits and callback names when the picked image comes back.
            this.intentValue = intentValue;
            boolean isSuc = false;
            if (context instanceof Activity) {
                Trace.i("FuncHelperMedia", "startActivityForResult wait for result image.");
                ((Activity) context).startActivityForResult(intent, mUpSingleImgCode);
                isSuc = true;
            }
            return isSuc;
        }
    };

    public static final String NAME_UPLOAD_VIDEO = "vedio_upload";
    IntentFilter mUpShortVideoFilter = new IntentFilter(NAME_UPLOAD_VIDEO) {
        private Map<String, String> intentValue = null;

        @Override
        public Map<String, String> getIntentValue() {
            return intentValue;
        }

        @Override
        public boolean startActivity(Context context, String action,
                                     Map<String, String> intentValue, Intent intent) {
            this.intentValue = intentValue;
            // Uses the caller's Intent when given, otherwise builds one that targets
            // MediaRecorderActivity.
            intent = intent == null ? new Intent(context, MediaRecorderActivity.class) : intent;
            // Each value is copied as a String; a key missing from the map gives a null extra.
            intent.putExtra("minTime", intentValue.get("minTime"));
            intent.putExtra("maxTime", intentValue.get("maxTime"));
            intent.putExtra("postData", intentValue.get("postData"));
            intent.putExtra("url", intentValue.get("url"));
            intent.putExtra("filename", intentValue.get("filename"));
            intent.putExtra("video_filename", intentValue.get("video_filename"));
            intent.putExtra("blur_filename", intentValue.get("blur_filename"));
            boolean isSuc = false;
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, mUpShortVideoCode);
                isSuc = true;
            }

            return isSuc;

        }
    };

    public static final int mUpShortVideoCode = 96;
    /**
     * Only logs the request code; any result is reported as handled and nothing is uploaded here.
     */
    ResultFilter mUploadVideoResFilter = new ResultFilter(mUpShortVideoCode) {
        @Override
        public boolean onActivityResult(Context context, int requestCode, int resultCode,
                                        Intent data) {
            boolean isSuc = false;
            Trace.i("2222222===========" + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                Trace.i("dakshdakhdkahda=================");
            }
            isSuc = true;

            return isSuc;
        }
    };


    /**
     * 编辑图片，并且进行保存上传的过程。
     */

    public boolean editImgOrUpload(Context context, Intent data) {

        // Returns true as soon as a non-empty path is found, even if the edit or upload started
        // afterwards fails.
        boolean isSuc = false;
        String path = null;
        // With mobileSelect (1) the path comes from the result's "path" extra; any other mode
        // takes the path from UtilFolder.getUpImagePath().
        if (mImgMode == mobileSelect) {
            Trace.i("FuncHelperMedia", "mobileSelect");
            if (data != null && data.getStringExtra("path") != null) {
                path = data.getStringExtra("path");
            }
        } else {
            Trace.i("FuncHelperMedia", "mobileTake");
            path = UtilFolder.getUpImagePath();
        }

        // An empty or null path shows a toast and returns false without editing or uploading.
        if (TextUtils.isEmpty(path)) {
            Trace.showShortToast("照片获取失败，请重新选择其他照片!");
        } else {
            isSuc = true;
            Trace.i("FuncHelperMedia", "Image path ok and go on:" + path);
            Trace.i("FuncHelperMedia", "mUpSingleImgFilter: " + mUpSingleImgFilter);
            if (mUpSingleImgFilter != null) {
                Map<String, String> m = mUpSingleImgFilter.getIntentValue();
                Trace.i("FuncHelperMedia", "mUpSingleImgFilter.getIntentValue(): " + m);
            }
            // Both fields are reset first, so a missing or bad value leaves 0; if useFilter parses
            // and useEditer then fails, useFilter keeps its parsed value.
            useFilter = 0;
            useEditer = 0;
            try {
                // A missing key makes get return null and toString throw; the catch below absorbs
                // it.
                useFilter = Integer.valueOf(mUpSingleImgFilter.getIntentValue().get("useFilter")
                        .toString());
                useEditer = Integer.valueOf(mUpSingleImgFilter.getIntentValue().get("useEditer")
                        .toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Either flag set to 1 sends the image to the editor under mEditImgValue, the name
            // mEditImgFilter is registered with; mEditResultFilter does the upload when the edit
            // returns.
            if (useFilter == 1 || useEditer == 1) {
                // 进行图片编辑
                Intent intent = new Intent();
                intent.putExtra("imagepath", path);
                intent.putExtra("useFilter", useFilter);
                intent.putExtra("useEditer", useEditer);
                intent.putExtra("from", 1);
                Trace.i("FuncHelperMedia", "Start edit image.");
                IntentHelperFacade.getInstance()
                        .startActivity(context, mEditImgValue, "", intent);
            } else {
                // With no editing wanted the single path is uploaded directly, but only when the
                // context is an Activity.
                if (context instanceof Activity) {
                    uploadPhotos((Activity) context, path, mUpSingleImgFilter.getIntentValue());
                }
            }
        }
        return isSuc;
    }

    /**
     * Resolves the picked video's content Uri to a file path through the MediaStore DATA column,
     * then posts that file with the url and postData kept by mUpSingleVideoFilter.
     */
    public void uploadVideo(final Activity mAct, Intent data) {
        Map<String, String> mJ = mUpSingleVideoFilter.getIntentValue();
        // Looks up the page's JavaScript function name under the "successFunc" key; it is later
        // called with the server reply.
        final String suncFunc = mJ.get(mUpImgSuccessValue);
       
        Uri uriVideo = data.getData();
      
        String[] filePathColumn = {MediaStore.Video.Media.DATA};
        Cursor cursor = mAct.getContentResolver().query(uriVideo, filePathColumn, null, null, null);
        // A null cursor ends the method quietly, with no upload and no callback.
        if (cursor == null) {
            return;
        }
        final String mFromPath;
        try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            mFromPath = cursor.getString(columnIndex);
        } finally {
            // The finally block closes the cursor even when reading the column throws.
            cursor.close();
        }
        Trace.i(TAG, "mFromPath: " + mFromPath);
        Request request = new Request();
        request.setFileAddr(mFromPath);
        request.setUrl(mJ.get("url"));
        request.addPostParam(mJ.get("postData"));
        request.setCallback(new StringCallback() {
            @Override
            public void callback(String json) {
                Trace.i("Video back param is " + json);
                // Only a WebCommon activity gets the reply; for any other activity it is just
                // logged.
                if (mAct instanceof WebCommon) {
                    ((WebCommon) mAct).invokeJs(CallBackUtils.getFunc(suncFunc, json));
                }
            }

            @Override
            public void onHasAnyException(Throwable e) {
                super.onHasAnyException(e);
            }
        }.setBackType(StringCallback.class));
        request.execute(mAct);
    }

    /**
     * Instance fields that editImgOrUpload overwrites on every photo result before it copies them
     * into the editor Intent.
     */
    public int useFilter = 0;
    public int useEditer = 0;
    /**
     * 单独的视频上传动作
     */
    IntentFilter mUpSingleVideoFilter = new IntentFilter(mUpSingleVideoValue) {
        // Null until the video action is first started; uploadVideo reads url, postData and
        // successFunc from it.
        private Map<String, String> intentValue = null;

        @Override
        public Map<String, String> getIntentValue() {
            return intentValue;
        }

        @Override
        public boolean startActivity(Context context, String action,
                                     Map<String, String> intentValue, Intent intent) {
            boolean isSuc = false;
            Trace.i("FuncHelperMedia", "intentValue: " + intentValue);
            this.intentValue = intentValue;
            if (context instanceof Activity) {
                Trace.i("FuncHelperMedia", "startActivityForResult wait for result video.");
                ((Activity) context).startActivityForResult(intent, mUpSingleVideoCode);
                isSuc = true;
            }
            return isSuc;
        }
    };

    IntentFilter mEditImgFilter = new IntentFilter(mEditImgValue) {
        @Override
        public boolean startActivity(Context mContext, String action,
                                     Map<String, String> intentValue, Intent intent) {
            boolean isSuc = false;
            // The caller's Intent is retargeted at ImageEdit, so a null Intent would throw here.
            intent.setClass(mContext, ImageEdit.class);
            if (mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(intent, mEditImgCode);
                isSuc = true;
            }
            return isSuc;
        }
    };

    /**
     * 编辑完后进行的上传操作
     */
    ResultFilter mEditResultFilter = new ResultFilter(mEditImgCode) {
        @Override
        public boolean onActivityResult(Context mCon, int requestCode, int resultCode, Intent data) {
            boolean isSuc = false;
            // On success the edited image's Uri string is passed to the upload as its path;
            // without an Activity or a Uri only a toast is shown.
            if (resultCode == Activity.RESULT_OK) {
                Trace.i(TAG, "成功返回，进行照片上传操作.");
                if (mCon instanceof Activity && data != null && data.getData() != null) {
                    uploadPhotos((Activity) mCon, data.getData().toString(), mUpSingleImgFilter
                            .getIntentValue());
                } else {
                    Trace.showShortToast("照片获取失败，请重新选择其他照片!");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Trace.i(TAG, "取消上传操作.");
                // A cancel from the editor reports through the same map and the cancel key that a
                // cancelled pick uses.
                handleUpload((Activity) mCon, mUpSingleImgFilter.getIntentValue(), mUpImgCancelValue);
            }
            // Every result code is reported as handled.
            isSuc = true;
            return isSuc;
        }
    };

    /**
     * 照片上传的请求
     */
    public void uploadPhotos(final Activity activity, String path, Map<String, String> intentValue) {
        // Wraps the single path in a one-element list and starts the chain at index 0.
        ArrayList<String> mList = new ArrayList<String>();
        mList.add(path);
        uploadPhotos(activity, mList, intentValue, 0);
    }

    /**
     * Static lists shared by every upload chain: mListNo collects failure markers and mListOk
     * collects server replies, until handleUpload clears them after a success.
     */
    public static ArrayList<String> mListNo = new ArrayList<String>();
    public static ArrayList<String> mListOk = new ArrayList<String>();

    /**
     * Uploads pathList[index], then calls itself with index + 1 from the request callback, so
     * uploads run one after another; once index reaches the list size it hides the dialog and
     * reports the result.
     */
    private void uploadPhotos(final Activity activity, final ArrayList<String> pathList,
                              final Map<String, String> intentValue, final int index) {
        // With no network a marker is added and the chain stops right here, with no handleUpload
        // call and no later index tried.
        boolean isNet = UtilNet.getInstance(activity).isConnected();
        if (!isNet) {
            mListNo.add("0");
            Trace.showShortToast(R.string.mNetError);
            return;
        }
        if (index < pathList.size()) {
            Trace.i(TAG, "intentValue: " + intentValue);
            String url = intentValue.get("url");
            String postData = intentValue.get("postData");
            String s = intentValue.get("filename");
            String minSize = intentValue.get("minSize");
            String maxSize = intentValue.get("maxSize");
            // JPEG quality for compress, parsed from the page map; a missing value throws
            // NumberFormatException.
            int quality = Integer.valueOf(intentValue.get("quality"));

            // Sizes are written as "W*H" and split at the last '*', e.g. "1280*720" gives mW 1280
            // and mH 720; with no '*' the substring call throws.
            int mW = Integer.valueOf(maxSize.substring(0, maxSize.lastIndexOf("*")));
            int mH = Integer.valueOf(maxSize.substring(maxSize.lastIndexOf("*") + 1));

            int mWm = Integer.valueOf(minSize.substring(0, minSize.lastIndexOf("*")));
            int mHm = Integer.valueOf(minSize.substring(minSize.lastIndexOf("*") + 1));

            // Loads the image within the max bounds; the min bounds are passed as well, and
            // isUploadable checks them again below.
            final Bitmap mBitmap = BitmapUtil.loadSourceBitmap(pathList.get(index), mW, mH, mWm, mHm);

            // Rejects images smaller than the minimum, e.g. with minSize "200*200" a 150x300
            // bitmap fails because its width is below 200.
            if (isUploadable(mBitmap, mWm, mHm)) {
                ByteArrayOutputStream mOutStream = new ByteArrayOutputStream();
                if (mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, mOutStream)) {
                    try {
                        mOutStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The bitmap is no longer needed once its JPEG bytes are in the stream, so its
                // pixel memory is released before the request is built.
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }

                com.net.request.Request mRequest = new com.net.request.Request();
                // A progress dialog listener is attached only when the activity is a WebCommon or
                // Home that has a dialog.
                if (getProDlg(activity) != null) {
                    mRequest.setRequsetListener(new OnRequestDialogListener<>()
                            .setDialog(getProDlg(activity)));
                }
                mRequest.setUrl(url);
                mRequest.addPostParam(postData);
                HashMap<String, byte[]> c = new HashMap<String, byte[]>();
                // The file bytes are keyed by their source path, one entry per request.
                c.put(pathList.get(index), mOutStream.toByteArray());
                try {
                    mOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRequest.setFileByte(c);
                mRequest.setCallback(new StringCallback() {

                    @Override
                    public void callback(String callback) {
                        Trace.i(TAG, "callback = " + callback);
                        mListOk.add(callback.toString());
                        // Moving to the next index only from this callback keeps the uploads one
                        // at a time and in list order.
                        uploadPhotos(activity, pathList, intentValue, index + 1);
                    }

                    @Override
                    public void onHasAnyException(Throwable e) {
                        super.onHasAnyException(e);
                        mListNo.add("error");
                        // A failed request still moves the chain on, so one bad upload does not
                        // stop the later paths.
                        uploadPhotos(activity, pathList, intentValue, index + 1);
                    }
                });
                mRequest.execute(activity);
            } else {
                // An image under the minimum size is skipped with a toast, and the chain goes on
                // with the next path.
                mListNo.add("the size of image error");
                Trace.showShortToast(R.string.mImgSizeError);
                uploadPhotos(activity, pathList, intentValue, index + 1);
            }

        } else {
            // End of list: success is reported when mListOk holds at least one reply, otherwise
            // the fail key is used.
            hideProDlg(activity);
            Trace.i(TAG, "resultList.size(): " + mListOk.size());
            if (mListOk.size() != 0) {
                handleUpload(activity, intentValue,
                        mUpImgSuccessValue);
            } else {
                handleUpload(activity, intentValue,
                        mUpImgFailValue);
            }
        }
    }

    @Override
    public void registerIntentFilter(List<IntentFilter> list) {
        // Registers all five launch actions of this class.
        list.add(mUpSingleVideoFilter);
        list.add(mUpSingleImgFilter);
        list.add(mEditImgFilter);
        list.add(cutVedioIntentFilter);
        list.add(mUpShortVideoFilter);
    }

    @Override
    public void registerClass(Map<String, Class> classMap) {
        // Maps action names straight to activity classes: show_img to WebPhoto, the edit name to
        // ImageEdit and the video upload name to MediaRecorderActivity.
        classMap.put(NAME_SHOW_PHOTO, WebPhoto.class);
        classMap.put(mEditImgValue, ImageEdit.class);
        classMap.put(NAME_UPLOAD_VIDEO, MediaRecorderActivity.class);
    }

    /**
     * No request codes are registered here; each filter carries its own code instead.
     */
    @Override
    public void registerRequestCode(Map<String, Integer> codeMap) {
    }

    @Override
    public void registerResultFilter(List<ResultFilter> list) {
        // Registers the five result handlers, one for each request code 96 to 100.
        list.add(mUpSingleVideoResFilter);
        list.add(mUpSingleImgResFilter);
        list.add(mEditResultFilter);
        list.add(cutVedioResultFilter);
        list.add(mUploadVideoResFilter);

    }

    /**
     * Sends message 2 to a WebCommon or Home activity; any other activity is left alone.
     */
    public void hideProDlg(Activity mAct) {
        if (mAct instanceof WebCommon) {
            ((WebCommon) mAct).sendMessage(2);
        } else if (mAct instanceof Home) {
            ((Home) mAct).sendMessage(2);
        }
    }

    /**
     * Returns null for activities that are neither WebCommon nor Home, and the upload then runs
     * without a dialog listener.
     */
    public ProDialog getProDlg(Activity mAct) {
        ProDialog mD = null;
        if (mAct instanceof WebCommon) {
            mD = ((WebCommon) mAct).mProDialog;
        } else if (mAct instanceof Home) {
            mD = ((Home) mAct).getHomeDlg();
        }
        return mD;
    }

    /**
     * Sends message 3 to a WebCommon or Home activity, the counterpart of message 2 in hideProDlg.
     */
    public void showProDlg(Activity mAct) {
        if (mAct instanceof WebCommon) {
            ((WebCommon) mAct).sendMessage(3);
        } else if (mAct instanceof Home) {
            ((Home) mAct).sendMessage(3);
        }
    }

    /**
     * Keys in the page's parameter map whose values name the JavaScript functions to call for
     * success, failure and cancel.
     */
    public static final String mUpImgSuccessValue = "successFunc";
    public static final String mUpImgFailValue = "errorFunc";
    public static final String mUpImgCancelValue = "cancelFunc";

    /**
     * Only the success branch, and only when mListOk holds at least one entry, reaches callJs; the
     * page then gets the first collected reply, mListOk.get(0), as its parameter.
     */
    private void handleUpload(Activity mAct, Map<String, String> m, String action) {
        String s = "";
        if (action.equals(mUpImgSuccessValue) && mListOk.size() > 0) {
            s = new Gson().toJson(mListOk);
            s = mListOk.get(0);
            Trace.i("WebCommon", "Up img feedback param: " + s);
            // Both lists are cleared here so the next upload chain starts with empty results.
            mListOk.clear();
            mListNo.clear();
            callJs(mAct, m, s, action);
        } else if (action.equals(mUpImgFailValue)) {
            s = new Gson().toJson(mListNo);
            // 上传图片失败时
        } else if (action.equals(mUpImgCancelValue)) {
            // 用户选择取消上传时
        }
    }

    /**
     * A null bitmap is never uploadable; both of its sides must be at least the minimum, with an
     * equal size passing.
     */
    private boolean isUploadable(Bitmap bitmap, int mW, int mH) {
        boolean isU = false;
        if (bitmap != null) {
            if (bitmap.getWidth() >= mW && bitmap.getHeight() >= mH) {
                isU = true;
            }
        }
        return isU;
    }

    /**
     * Values compared against mImgMode in editImgOrUpload.
     */
    public static final int mobileSelect = 1; // 从手机当中选取
    public static final int mobileTake = 0;

    /**
     * The function name is looked up in the page map under the action key; for Home the call is
     * made only when mFragmentHome is set.
     */
    private void callJs(Activity mAct, Map<String, String> intentValue, String param, String action) {
        if (mAct instanceof WebCommon) {
            ((WebCommon) mAct).invokeJs(CallBackUtils.getFunc(intentValue.get(action), param));
        } else if (mAct instanceof Home && ((Home) mAct).mFragmentHome != null) {
            ((Home) mAct).mFragmentHome.invokeJs(CallBackUtils.getFunc(intentValue.get(action), param));
        }
    }

    /**
     * A non-static inner class, so each instance also holds a reference to its enclosing
     * IntentMedia; it only wraps a map through its getter and setter.
     */
    class SerializableMap implements Serializable {
        private Map<String, String> map;

        public Map<String, String> getMap() {
            return map;
        }

        public void setMap(Map<String, String> map) {
            this.map = map;
        }
    }
}
