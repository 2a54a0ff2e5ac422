/*
 * Carries out the JsCommon commands that a hosted web page sends, each given as a JSON string.
 * Most methods parse that string, then start an activity, send a broadcast, start a payment or
 * WeChat request, or show a dialog. Results go back to the page through invokeJsCallabck, using
 * the function name the page supplied (usually "successFunc"). Some calls leave state for later
 * ones: pageName, data and closeFunc are read when goLoginIn's listener fires; successFunc is read
 * by MyHandler when a payment result arrives; mBindWxFunc or mShareWxFunc decides which branch jc
 * takes when WeChat answers.
 */
package com.api.func;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;

import com.alipay.BaseHelper;
import com.alipay.MobileSecurePayHelper;
import com.alipay.MobileSecurePayer;
import com.api.intent.IntentHelperFacade;
import com.db.XmlDB;
import com.entity.ParamSocketEntity;
import com.entity.WebAjaxEntity;
import com.entity.WeiXinEntity;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.BasicFragment;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.eat.series.EatPubStep3;
import com.caltatec.eat.series.EatTakeGiftSignUp;
import com.caltatec.location.AddrNaviMap;
import com.caltatec.location.RoutePlan;
import com.caltatec.login.Login;
import com.caltatec.main.Home;
import com.caltatec.pwd.LockSet;
import com.caltatec.web.WebCommon;
import com.caltatec.wxapi.WXEntryActivity;
import com.caltatec.wxapi.WxUtil;
import com.net.callback.StringCallback;
import com.net.request.Request;
import com.dalvelix.JsCallBack;
import com.dalvelix.JsCommon;
import com.task.ParamInit;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.solnevel.framework.gson.GsonString;
import com.solnevel.framework.util.Trace;
import com.util.AreaJsonHelper;
import com.util.UtilFile;
import com.util.UtilFolder;
import com.obrora.ProDialog;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.WheelTwo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncHelperComm extends BaseFunctionHelper implements JsCommon {
    public static final String TAG                                     = "FuncHelperComm";
    /**
     * Set by showAreaDialog from the "allowAllCity" key, and reset to 0 on each call. A value of 1
     * selects the eatCity array for the city wheel; any other value selects the city array.
     */
    private int                isA                                     = 0;

    class OpenEntity {
        String      pageName;
        GsonString  data;
        String      closeFunc;
        int         currentFrame;
    }

    /**
     * Static, so every instance shares it. open clears it, while open and setCloseFunc set it.
     * closeArg below is also static, but open never clears it: a value stays until a later JSON
     * carries a new "closeArg".
     */
    public static String  closeFunc                             = null;
    public static String  closeArg                              = null;
    /**
     * Kept as fields rather than locals because goLoginIn's listener reads pageName, data and
     * closeFunc only when parameter loading completes. That may be after open has returned.
     */
    private String        pageName                              = null;
    private String        data                                  = null;
    /**
     * Set by alipaySubmitOrder and read by MyHandler when a what == 1 payment result arrives, so
     * it must be set before the payment starts.
     */
    public String         successFunc;
    private int           currentFrame                          = 0;
    private int           closeCurrent                          = 0;
    /**
     * Raw JSON of the last weixinLogin call. jc checks it before mShareWxFunc, so while it is
     * non-empty a WeChat result is treated as a login result.
     */
    public String         mBindWxFunc;
    public String         mShareWxFunc;
    /**
     * Static order string built by alipaySubmitOrder. It is reset to null on each call, so a
     * failed parse cannot reuse an earlier order.
     */
    public static String  mOrderInfo;
    /**
     * Handler() binds to the Looper of the thread that builds this object. The helper must
     * therefore be created on a thread that has a Looper for payment results to be delivered.
     */
    public MyHandler      mHandler                              = new MyHandler(
                                                                        this);
    /**
     * Defaults to true. While it stays true, isAlipayInstall answers "1" without using the
     * detection result.
     */
    public boolean        isAttApk                              = true;
    public static boolean FLAG                                  = false;

    // Receives the WeChat result for a pending login or share request
    JsCallBack            jc                                    = new JsCallBack() {
        // Login wins over share: if mBindWxFunc is set, the code is passed as-is to its
        // successFunc. Otherwise the share branch sends {"error_code": code} and then dismisses
        // the progress dialog. That dismissal is posted to the UI thread, because dialogs must be
        // changed there, and it happens only when the activity is a WebCommon with a dialog.
        @Override
        public void callBack(String mCode) {
            Trace.i(TAG, "mCode: " + mCode);
            if (!TextUtils.isEmpty(mBindWxFunc)) {
                try {
                    JSONObject j = new JSONObject(mBindWxFunc);
                    invokeJsCallabck(j.getString("successFunc"),
                            String.valueOf(mCode));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(mShareWxFunc)) {
                try {
                    JSONObject k = new JSONObject(mShareWxFunc);
                    JSONObject j = new JSONObject();
                    j.put("error_code", mCode);
                    invokeJsCallabck(k.getString("successFunc"), j.toString());
                    mAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAct != null && mAct instanceof WebCommon
                                    && getProDlg(mAct) != null) {
                                getProDlg(mAct).dismiss();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Leaves the inherited activity and fragment unset, so methods that use mAct or getActivity
     * need the two-argument constructor.
     */
    public FuncHelperComm() {
        
    }

    public FuncHelperComm(Activity activity, BasicFragment mFragment) {
        super(activity, mFragment);
    }

    /**
     * Clears the fields first so values from an earlier open do not leak into this one. If parsing
     * fails partway, the keys read before the failure are kept. With a ruled activity,
     * currentFrame 1 and one of four page names, it sends the user to Login instead of opening the
     * page. Example: {"pageName":"kiss","currentFrame":1} calls goLoginIn, while
     * {"pageName":"kiss"} opens the page directly.
     */
    @Override
    public void open(String json) {
        Trace.i(TAG, "open json : " + json);
        pageName = null;
        data = null;
        closeFunc = null;
        currentFrame = 0;
        closeCurrent = 0;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.isNull("pageName")) {
                pageName = jsonObject.getString("pageName");
            }
            if (!jsonObject.isNull("data")) {
                data = jsonObject.getString("data");
            }
            if (!jsonObject.isNull("closeFunc")) {
                closeFunc = jsonObject.getString("closeFunc");
            }
            if (!jsonObject.isNull("closeArg")) {
                closeArg = jsonObject.getString("closeArg");
                Trace.i(TAG, "closeArg: " + closeArg);
            }
            if (!jsonObject.isNull("currentFrame")) {
                currentFrame = jsonObject.getInt("currentFrame");
            }
            if (!jsonObject.isNull("closeCurrent")) {
                // A non-integer "closeCurrent" is swallowed here, so the value stays 0 and the
                // current page is not closed.
                try {
                    closeCurrent = jsonObject.getInt("closeCurrent");
                    Trace.i(TAG, "closeCurrent: " + closeCurrent);
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The four page names checked here route through goLoginIn only when currentFrame is
        // exactly 1. Any other value opens the page even for these names.
        if (getRuleAct() != null && currentFrame == 1
                && (TextUtils.equals(pageName, "nearby")
                        || TextUtils.equals(pageName, "event_list")
                        || TextUtils.equals(pageName, "kiss") || TextUtils
                            .equals(pageName, "chat_list"))) {
            goLoginIn();
        } else {
            open(pageName, data, closeFunc, closeCurrent);
        }
    }

    /**
     * Does nothing unless the activity is a WebCommon. The listener must be registered before
     * startParam, since completion is reported through it. The listener reads pageName, data and
     * closeFunc when it fires, not when it is registered. A later open or setCloseFunc call before
     * completion therefore changes what Login receives.
     */
    public void goLoginIn() {
        if (mAct != null && mAct instanceof WebCommon) {
            ((WebCommon) mAct)
                    .setParamListener(new WebCommon.ParamListener() {
                        public void onCompleteParam() {
                            Intent mWel = new Intent();
                            mWel.setClass(mAct, Login.class);
                            // CLEAR_TOP reuses an existing Login in the task and removes the
                            // activities above it instead of stacking a second copy.
                            mWel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mWel.putExtra("mPageName", pageName);
                            mWel.putExtra("webData", data);
                            mWel.putExtra("weiboCloseFunc", closeFunc);
                            mWel.putExtra("mType", 1);
                            ((WebCommon) mAct).startActivity(mWel);
                        }
                    });
            ((WebCommon) mAct).startParam();
        }
    }

    /**
     * The parameters shadow the fields of the same names. "open_chat" is handled inside the app by
     * openChat. Any other page name goes to IntentHelperFacade, which gets closeFunc only when one
     * was given. With closeCurrent 1, the web page is finished after the new activity is started.
     */
    private void open(String pageName, String data, String closeFunc,
            int closeCurrent) {
        if (TextUtils.equals(pageName, "open_chat")) {
            openChat(data);
        } else {
            if (closeFunc != null) {
                IntentHelperFacade.getInstance().startActivity(getActivity(),
                        pageName, data, null, closeFunc);
            } else {
                IntentHelperFacade.getInstance().startActivity(getActivity(),
                        pageName, data, null);
            }
            if (closeCurrent == 1) {
                finishWeb();
            }
        }
    }

    /**
     * Reads "postData" as &-separated key=value pairs by position; the key names are ignored.
     * Example: "u=5&e=9&p=7&t=2" gives chat_uid "5", event_id "9", publish_uid "7" and event_type
     * 2. A pair without '=' is skipped but still uses up its position. Without "postData", nothing
     * happens.
     */
    private void openChat(String data) {
        String chat_uid = null;
        String event_id = null;
        String publish_uid = null;
        String event_type = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (!jsonObject.isNull("postData")) {
                String[] str = jsonObject.getString("postData").split("&");
                for (int i = 0; i < str.length; i++) {
                    String[] tempStr = str[i].split("=");
                    if (tempStr.length < 2) {
                        continue;
                    }
                    switch (i) {
                        case 0:
                            chat_uid = tempStr[1];
                            break;
                        case 1:
                            event_id = tempStr[1];
                            break;
                        case 2:
                            publish_uid = tempStr[1];
                            break;
                        case 3:
                            event_type = tempStr[1];
                            break;
                    }
                }
                // MyApp.mListEntity is replaced before event_type is converted. If the fourth
                // value is missing or not a number, Integer.valueOf throws NumberFormatException:
                // the shared entity is left partly filled and Chat is not started.
                MyApp.mListEntity = new ChatListEntity();
                MyApp.mListEntity.event_id = event_id;
                MyApp.mListEntity.publish_uid = publish_uid;
                MyApp.mListEntity.chat_uid = chat_uid;
                MyApp.mListEntity.event_type = Integer.valueOf(event_type);
                Intent intent = new Intent(mAct, Chat.class);
                mAct.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JavascriptInterface
    public void cmccSubmitOrder(String mJson) {
        Trace.i(TAG, "cmccSubmitOrder mJson: " + mJson);
        // The raw JSON goes to WebCommon unparsed. Other activity types ignore the call.
        if (mAct != null && mAct instanceof WebCommon)
            ((WebCommon) mAct).cmccOrder(mJson);
    }

    /**
     * Ignores its argument and does the same as refresh.
     */
    @Override
    public void reload(String json) {
        if (getRuleAct() != null) {
            getRuleAct().refresh();
        }
    }

    @Override
    public void close(String json) {
        finishWeb();
    }

    /**
     * Unlike open, it clears nothing and opens nothing. It only overwrites the fields whose keys
     * are present, so they can be used later, for example by goLoginIn's listener. A non-integer
     * "closeCurrent" throws JSONException, which is caught after the earlier keys are stored.
     */
    @Override
    public void setCloseFunc(String json) {
        Trace.i(TAG, "setCloseFunc json: " + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.isNull("pageName")) {
                pageName = jsonObject.getString("pageName");
            }
            if (!jsonObject.isNull("data")) {
                data = jsonObject.getString("data");
            }
            if (!jsonObject.isNull("closeFunc")) {
                closeFunc = jsonObject.getString("closeFunc");
            }
            if (!jsonObject.isNull("closeArg")) {
                closeArg = jsonObject.getString("closeArg");
                Trace.i(TAG, "closeArg: " + closeArg);
            }
            if (!jsonObject.isNull("currentFrame")) {
                currentFrame = jsonObject.getInt("currentFrame");
                Trace.i(TAG, "currentFrame: " + currentFrame);
            }
            if (!jsonObject.isNull("closeCurrent")) {
                closeCurrent = jsonObject.getInt("closeCurrent");
                Trace.i(TAG, "closeCurrent: " + closeCurrent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "url" or "postData" is passed to the activity as null. Nothing is loaded when
     * there is no ruled activity.
     */
    @Override
    public void loadUrl(String mJson) {
        Trace.i(TAG, "loadUrl mJson: " + mJson);
        String url = null;
        String postData = null;
        try {
            JSONObject jsonObject = new JSONObject(mJson);
            if (!jsonObject.isNull("url")) {
                url = jsonObject.getString("url");
            }
            if (!jsonObject.isNull("postData")) {
                postData = jsonObject.getString("postData");
            }
            if (getRuleAct() != null) {
                getRuleAct().loadUrl(url, postData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is shown first because its decor view holds the DatePicker only after show. The
     * widths of the first and third children inside the picker's first child are compared. Child 2
     * is hidden when child 0 is wider; otherwise, ties included, child 0 is hidden. Layout widths
     * can be negative constants such as WRAP_CONTENT (-2), and these compare as plain numbers.
     */
    public void showDate(DatePickerDialog dialog) {
        dialog.show();
        DatePicker dp = findDatePicker((ViewGroup) dialog
                .getWindow().getDecorView());
        if (dialog != null) {
            int width1 = ((ViewGroup) dp.getChildAt(0)).getChildAt(0)
                    .getLayoutParams().width;
            int width2 = ((ViewGroup) dp.getChildAt(0)).getChildAt(2)
                    .getLayoutParams().width;
            if (width1 > width2) {
                ((ViewGroup) dp.getChildAt(0)).getChildAt(2).setVisibility(
                        View.GONE);
            } else {
                ((ViewGroup) dp.getChildAt(0)).getChildAt(0).setVisibility(
                        View.GONE);
            }
        }
    }

    /**
     * Depth-first search in child order. It returns the first DatePicker found, and null when the
     * group is null or contains none.
     */
    private DatePicker findDatePicker(ViewGroup group) {
        if (group != null) {
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker) {
                    return (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }

    /**
     * Builds the signed order string from data.sign_content and data.sign_key. Example: content
     * a=1 and key K give a=1&sign="K"&sign_type="RSA". The payment starts only when
     * detectMobile_sp reports true, and its result comes back to mHandler with what == 1.
     */
    @Override
    public void alipaySubmitOrder(String mJson) {
        Trace.i(TAG, "alipaySubmitOrder mJson: " + mJson);
        mOrderInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(mJson);
            String mData = jsonObject.getString("data");
            JSONObject mDataObj = new JSONObject(mData);
            String mOrderCon = mDataObj.getString("sign_content");
            String mOrderKey = mDataObj.getString("sign_key");
            String mParam = mOrderCon;
            mOrderInfo = mParam + "&sign=\"" + mOrderKey
                    + "\"&sign_type=\"RSA\"";
            successFunc = jsonObject.getString("successFunc");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Returns early when parsing failed before the order string was built, because mOrderInfo
        // was cleared at the start.
        if (TextUtils.isEmpty(mOrderInfo))
            return;

        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
                getActivity());
        boolean isMobile_spExist = mspHelper.detectMobile_sp();
        if (isMobile_spExist) {
            try {
                // MyApp.isPicing is set before leaving for the payment app, as the WeChat calls
                // below also do.
                MyApp.isPicing = true;
                MobileSecurePayer msp = new MobileSecurePayer();
                msp.pay(mOrderInfo, mHandler, 1, getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateEventStatus(String mJson) {
        try {
            JSONObject j = new JSONObject(mJson);
            Intent intent = new Intent("mChatEventRefresh");
            intent.putExtra("data", j.getString("data"));
            getActivity().sendBroadcast(intent);
            invokeJsCallabck(j.getString("successFunc"), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void eventRefresh(String json) {
        Trace.i(TAG, "eventRefresh json: " + json);
        Intent intent = new Intent("com.meiliyue.main.Home.EventRefresh");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void searchUser(String json) {
        Trace.i(TAG, "searchUser: " + json);
        if (mAct != null) {
            Intent i = mAct.getIntent();
            i.putExtra("json", json);
            mAct.setResult(Activity.RESULT_OK, i);
            mAct.finish();
        }
    }

    /**
     * Checks installation with isMobile_spExist, not the detectMobile_sp call that
     * alipaySubmitOrder uses. The page gets "1" or "0", and only when a ruled activity is present.
     */
    @Override
    public void isAlipayInstall(String json) {
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
                getActivity());
        boolean isMobile_spExist = mspHelper.isMobile_spExist();
        Trace.i(TAG, "Alipay is installed: " + isMobile_spExist);
        try {
            JSONObject j = new JSONObject(json);
            if (isAttApk) {
                if (getRuleAct() != null) {
                    invokeJsCallabck(j.getString("successFunc"), "1");
                }
            } else {
                if (getRuleAct() != null) {
                    invokeJsCallabck(j.getString("successFunc"),
                            isMobile_spExist ? "1" : "0");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshHome(String json) {
        Trace.i(TAG, "refreshHome json: " + json);
        Intent intent = new Intent("mHomeRefresh");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Gson leaves a missing int as 0. showLoader becomes 1 when the raw text does not contain
     * "showLoader" anywhere, so the word inside any value also counts as present. A timeout of 0
     * becomes 5000 only for the loader message; makeRequest receives entity.timeout unchanged.
     */
    @Override
    public void ajaxRequest(final String json) {
        WebAjaxEntity entity = new Gson().fromJson(json, WebAjaxEntity.class);
        int timeout = entity.timeout;
        if (!json.contains("showLoader")) {
            entity.showLoader = 1;
        }
        if (timeout == 0)
            timeout = 5000;
        // Sends message 3 with the timeout when a loader is wanted, and message 2 otherwise.
        // makeRequest sends 2 again after every response or error.
        if (entity.showLoader == 0) {
            sendMessage(2);
        } else {
            sendMessage(3, Integer.valueOf(timeout));
        }

        try {
            makeRequest(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Post data is added only when non-empty. On success the response goes through handleCallback;
     * on any exception the page's errorFunc is called with no argument. Both paths then send
     * message 2.
     */
    public void makeRequest(final WebAjaxEntity entity) {
        Request request = new Request();
        request.setUrl(entity.url);
        request.setTimeout(entity.timeout);
        if (!TextUtils.isEmpty(entity.postData))
            request.addPostParam(entity.postData);
        request.setCallback(new StringCallback() {

            @Override
            public void callback(String callback) {
                handleCallback(entity, callback);
                sendMessage(2);
            }

            @Override
            public void onHasAnyException(Throwable e) {
                super.onHasAnyException(e);
                invokeJsCallabck(entity.errorFunc);
                sendMessage(2);
            }

        });
        request.execute(getActivity());
    }

    /**
     * Parses the response as JSON. A non-empty "callback" is handled first. A non-empty
     * "event_info" is broadcast as the "event" extra of mChatEventRefresh; updateEventStatus uses
     * the same action with a "data" extra. The whole response then goes to successFunc. Without a
     * ruled activity and without event_info, the response's "msg" is shown as a toast. A response
     * that is not JSON triggers nothing here.
     */
    public void handleCallback(final WebAjaxEntity entity, String mBack) {
        try {
            JSONObject j = new JSONObject(mBack);
            if (!j.isNull("callback")
                    && !TextUtils.isEmpty(j.getString("callback"))) {
                handlerCallback(j.getString("callback"));
            }

            if (!j.isNull("event_info")
                    && !TextUtils.isEmpty(j.getString("event_info"))) {
                Intent intent = new Intent("mChatEventRefresh");
                intent.putExtra("event", j.getString("event_info"));
                getActivity().sendBroadcast(intent);
                invokeJsCallabck(entity.successFunc, mBack);
            } else if (getRuleAct() != null) {
                invokeJsCallabck(entity.successFunc, mBack);
            } else {
                Trace.showShortToast(j.getString("msg"));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    @JavascriptInterface
    public void connectSocket(String config) {
        // A null entity from Gson skips storing the config, but the socket is still launched and
        // the flags are still written.
        ParamSocketEntity entity = new Gson().fromJson(config,
                ParamSocketEntity.class);
        if (entity != null) {
            ParamInit.mParamSocket = entity.config;
            // The config is kept both in ParamInit, for use in this process, and in XmlDB as JSON
            // under "mSocket".
            XmlDB.getInstance(mAct).saveKey("mSocket",
                    new Gson().toJson(entity.config));
        }
        MyApp.gApp.launchSocketAfterLogin();
        SharedPreferences mPref = MyApp.gApp.getSharedPreferences(
                "mPermanent", Context.MODE_PRIVATE);
        // Each commit writes synchronously. The two flags are written after launchSocketAfterLogin
        // has already been called.
        mPref.edit().putInt("mLoginSign", 1).commit();
        mPref.edit().putInt("isBeforeSocket", -1).commit();
    }

    @Override
    @JavascriptInterface
    public void copyStr(String json) {
        try {
            JSONObject j = new JSONObject(json);
            // The toast appears before "str" is read, so it shows even when the key is missing and
            // nothing is copied. Copying also needs a non-null MyApp.mClipboard.
            Trace.showShortToast(R.string.mCopySuccessed);
            Trace.i(TAG, "json: " + j.getString("str"));
            if (MyApp.mClipboard != null)
                MyApp.mClipboard.setText(j.getString("str"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JavascriptInterface
    public void weixinSubmitOrder(String mJson) {
        Trace.i(TAG, "weixinSubmitOrder json: " + mJson);
        // Only WebCommon activities handle this. When WeChat is not installed, an install dialog
        // is shown and the order is not passed on.
        if (mAct != null && mAct instanceof WebCommon) {
            if (WXEntryActivity.getApiInstance(mAct).isWXAppInstalled())
                ((WebCommon) mAct).weixinSubmitOrder(mJson);
            else
                ((WebCommon) mAct).showWXInstallDlg();
        }
    }

    @Override
    @JavascriptInterface
    public void qqpaySubmitOrder(String mJson) {
        if (mAct != null && mAct instanceof WebCommon)
            ((WebCommon) mAct).qqpaySubmitOrder(mJson);
    }

    @Override
    public void refresh(String json) {
        if (getRuleAct() != null) {
            getRuleAct().refresh();
        }
    }

    /**
     * Static, with only a weak reference to the helper, so a pending payment message does not keep
     * the helper alive. When the helper has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<FuncHelperComm> mActivity;

        MyHandler(FuncHelperComm activity) {
            mActivity = new WeakReference<FuncHelperComm>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FuncHelperComm mFuncComm = mActivity.get();
            try {
                // msg.obj must be a String. It is split on ';' into a JSON object that is passed,
                // as a string, to the helper's successFunc. A failed cast or parse is caught, and
                // no callback is made.
                JSONObject objContent = BaseHelper.string2JSON((String) msg.obj,
                        ";");
                switch (msg.what) {
                    case 1:
                        if (mFuncComm != null)
                            mFuncComm.invokeJsCallabck(mFuncComm.successFunc,
                                objContent.toString());
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @JavascriptInterface
    public void navigation(String json) {
        Trace.i(TAG, "navigation json: " + json);
        // Builds "mLngLat" as longitude first, then latitude. Example: 116.3 and 39.9 give
        // "116.3,39.9". RoutePlan is started even when parsing fails, with whatever extras were
        // set before the failure.
        Intent i = new Intent();
        try {
            JSONObject j = new JSONObject(json);
            i.putExtra("mLngLat", j.getString("longitude") + ","
                    + j.getString("latitude"));
            i.putExtra("mName", j.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        i.setClass(mAct, RoutePlan.class);
        mAct.startActivity(i);
    }

    @Override
    @JavascriptInterface
    public void callPhone(String json) {
        try {
            // A missing "phone" throws before any dialog is built.
            final String phone = new JSONObject(json).getString("phone");
            Trace.i(TAG, "callPhone phone: " + phone);
            mAct.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The dialog is built on the UI thread. The negative button has no listener,
                    // so it only closes the dialog.
                    AlertDialog.Builder b = new AlertDialog.Builder(mAct)
                            .setMessage(phone).setNegativeButton("取消", null);
                    b.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // ACTION_CALL dials at once rather than opening the dialer,
                                    // and needs the CALL_PHONE permission.
                                    Intent intent = new Intent(Intent.ACTION_CALL,
                                            Uri.parse("tel:" + phone));
                                    mAct.startActivity(intent);
                                }
                            });
                    b.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JavascriptInterface
    public void weixinCheck(String json) {
        // The page receives "1" when WeChat is installed and "0" otherwise.
        int value = WXEntryActivity.getApiInstance(mAct).isWXAppInstalled() ? 1
                : 0;
        try {
            invokeJsCallabck(new JSONObject(json).getString("successFunc"),
                    String.valueOf(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JavascriptInterface
    public void showMap(final String json) {
        Trace.i(TAG, "showMap: " + json);
        // All parsing runs inside the posted task. Unlike navigation, a missing key stops
        // AddrNaviMap from starting.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject j = new JSONObject(json);
                    String lng = j.getString("longitude");
                    String lat = j.getString("latitude");
                    String name = j.getString("name");
                    Intent i = new Intent();
                    i.setClass(mAct, AddrNaviMap.class);
                    i.putExtra("mLngLat", lng + "," + lat);
                    i.putExtra("mName", name);
                    mAct.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    @JavascriptInterface
    public void weixinLogin(String json) {
        // Stored so that jc treats the result as a login. WXEntryActivity.mCallBack must be set
        // before sendReq so the reply reaches jc. mShareWxFunc is not cleared, but the login
        // branch is checked first.
        mBindWxFunc = json;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        WXEntryActivity.mCallBack = jc;
        MyApp.isPicing = true;
        WXEntryActivity.getApiInstance(mAct).sendReq(req);
    }

    @Override
    @JavascriptInterface
    public void weixinShare(String json) {
        Trace.i(TAG, "weixinShare json: " + json);
        mShareWxFunc = json;
        // Clearing the login JSON makes jc take the share branch for this result.
        mBindWxFunc = null;
        WeiXinEntity entity = new Gson().fromJson(json, WeiXinEntity.class);
        WXEntryActivity.mCallBack = jc;
        MyApp.isPicing = true;
        WxUtil.share2WeiXin(mAct, entity);
    }

    /**
     * Returns WebCommon's dialog field or Home's dialog, and null for any other activity.
     */
    public static ProDialog getProDlg(Activity mAct) {
        return mAct instanceof WebCommon ? ((WebCommon) mAct).mProDialog
                : mAct instanceof Home ? ((Home) mAct).getHomeDlg() : null;
    }

    @Override
    @JavascriptInterface
    public void clearCache(final String json) {
        Trace.i(TAG, "clearCache json: " + json);
        if (mAct != null && mAct instanceof WebCommon) {
            // The confirm dialog appears only on a WebCommon, which receives the page's
            // successFunc.
            mAct.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject j = new JSONObject(json);
                        ((WebCommon) mAct).showCacheDlg(j
                                .getString("successFunc"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Runs on every call, whatever the activity type, and runs directly instead of being
        // posted to the UI thread.
        UtilFolder.clearOldFolds();
    }

    @Override
    @JavascriptInterface
    public void setVisitPassword(String json) {
        Trace.i(TAG, "setVisitPassword json: " + json);
        if (mAct != null) {
            Intent intent = new Intent(mAct, LockSet.class);
            mAct.startActivity(intent);
        }
    }

    @Override
    @JavascriptInterface
    public void getCacheSize(final String json) {
        Trace.i(TAG, "getCacheSize: " + json);
        // Measures folder index 4, formats the size as text and passes it to successFunc. Any
        // failure leaves the page without a callback.
        String path = UtilFolder.getInstance().getIndexFolder(4);
        Trace.i(TAG, "path: " + path);
        try {
            File f = UtilFile.getFile(path);
            String m = null;
            try {
                m = UtilFile.FormetFileSize(UtilFile.getFileSize(f));
                Trace.i(TAG, "File size: " + m);
                try {
                    invokeJsCallabck(new JSONObject(json).getString("successFunc"), m);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JavascriptInterface
    public void getgesturePasswordState(String json) {
        Trace.i(TAG, "getgesturePasswordState json: " + json);
        if (mAct != null) {
            // An empty or missing "PWD" value picks the first of the two fixed reply strings; any
            // stored value picks the second. No reply is sent without an activity.
            String pwd = XmlDB.getInstance(mAct).getKeyStringValue("PWD", "");
            if (TextUtils.isEmpty(pwd)) {
                try {
                    invokeJsCallabck(new JSONObject(json).getString("successFunc"), "未开启");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    invokeJsCallabck(new JSONObject(json).getString("successFunc"), "已开启");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    @JavascriptInterface
    public void selectCity(final String json) {
        // Posted to the UI thread because showAreaDialog builds and shows a dialog.
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                showAreaDialog(json);
            }
        });
    }

    @Override
    public void refreshDetail(String json) {
        // The three static flags are checked independently. If several are true, each matching
        // activity is started with CLEAR_TOP and refresh "ok".
        if (EatPubStep3.EatPubFlag) {
            Intent intent = new Intent(mAct, EatPubStep3.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("refresh", "ok");
            mAct.startActivity(intent);
        }
        if (EatDetail.EatDetailFlag) {
            Intent intent = new Intent(mAct, EatDetail.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("refresh", "ok");
            mAct.startActivity(intent);
        }
        if (EatTakeGiftSignUp.EatTakeGiftSignUpFlag) {
            Intent intent = new Intent(mAct, EatTakeGiftSignUp.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("refresh", "ok");
            mAct.startActivity(intent);
        }
    }

    public void showAreaDialog(final String json) {
        Trace.i("WebCommon", "Area json: " + json);
        // -------------------- province -----------------------
        ArrayList<String> mProvList = new ArrayList<String>();
        ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
        String firstStr;
        String secondStr;
        int first;
        int second;
        try {
            JSONObject jsonData = new JSONObject(json);
            isA = 0;
            // The province list is the same for both values of isA. Only the city array changes.
            if (jsonData != null && !jsonData.isNull("allowAllCity")) {
                isA = jsonData.getInt("allowAllCity");
            }
            if (isA == 1) {
                mProvList = AreaJsonHelper.initProvs(getActivity()
                        .getResources().getStringArray(R.array.province));
                mCityList = AreaJsonHelper.initCities(getActivity()
                        .getResources().getStringArray(R.array.eatCity));
            } else {
                mProvList = AreaJsonHelper.initProvs(getActivity()
                        .getResources().getStringArray(R.array.province));
                mCityList = AreaJsonHelper.initCities(getActivity()
                        .getResources().getStringArray(R.array.city));
            }

            // A "first" value that is not in the province list falls back to index 0. Example:
            // provinces [A, B] and first "B" give 1; "Z" gives 0.
            first = 0;
            if (jsonData != null && !jsonData.isNull("first")) {
                firstStr = jsonData.getString("first");
                first = mProvList.indexOf(firstStr);
                if (first == -1)
                    first = 0;
            }
            second = 0;
            if (jsonData != null && !jsonData.isNull("second")) {
                secondStr = jsonData.getString("second");
                // The city is looked up only among the cities of the chosen province, so a city
                // from another province falls back to 0.
                second = mCityList.get(first).indexOf(secondStr);
                if (second == -1)
                    second = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Trace.i(TAG, "json: " + json);
        Trace.i(TAG, "first: " + first);
        Trace.i(TAG, "second: " + second);
        Trace.i(TAG, "mProvList: " + mProvList);
        Trace.i(TAG, "mCityList: " + mCityList);

        showTwoWheelDialog(json, first, second, mProvList, mCityList);
    }

    private void showTwoWheelDialog(final String json, int first, int second,
            ArrayList<String> firstList, ArrayList<ArrayList<String>> secondList) {
        // Both wheels are filled before initIndex, so the starting positions are applied to lists
        // that already hold items.
        final WheelTwo mDialog = new WheelTwo(getActivity(), R.style.progress);
        mDialog.setProvinces(firstList);
        mDialog.setCities(secondList);
        mDialog.initIndex(first, second);
        mDialog.setDialogListener(new DialogListener() {

            // Replies with an object holding "first" and "second", for example
            // {"first":"A","second":"B"}, sent to the page's successFunc. The string form and
            // cancel give no reply.
            @Override
            public void onPositive(Bundle data) {
                Map<String, String> map = new HashMap<String, String>();

                if (!TextUtils.equals(data.getString("first"), ""))
                    map.put("first", data.getString("first"));
                else
                    map.put("first", "");

                if (!TextUtils.equals(data.getString("second"), ""))
                    map.put("second", data.getString("second"));
                else
                    map.put("second", "");

                String result = new Gson().toJson(map);
                try {
                    String successFunc = new JSONObject(json).getString("successFunc");
                    invokeJsCallabck(successFunc, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPositive(String data) {
            }

            @Override
            public void onNegative() {
            }
        });
        mDialog.show();
    }

    @Override
    public void searchEat(String json) {
        Trace.i(TAG, "searchEat: " + json);
        // Hands the raw JSON back to the activity that started this one, through this activity's
        // own intent, then finishes.
        if (mAct != null) {
            Intent i = mAct.getIntent();
            i.putExtra("json", json);
            mAct.setResult(Activity.RESULT_OK, i);
            mAct.finish();
        }
    }

    @Override
    public void delEat(String json) {
        if (mAct != null) {
            // Broadcasts the refresh action and then closes the current activity.
            Intent intent = new Intent("com.meiliyue.main.Home" + ".EatRefresh");
            mAct.sendBroadcast(intent);
            mAct.finish();
        }
    }

    @Override
    @JavascriptInterface
    public void refreshKissMy(String json) {
        Trace.i(TAG, "refreshKissMy json: " + json);
        if (mAct != null) {
            Intent intent = new Intent("mKissRefresh");
            mAct.sendBroadcast(intent);
        }
    }

    @Override
    @JavascriptInterface
    public void openMiMarket(String json) {
        jumpMiMarket(mAct);
    }

    /**
     * Opens this app's details page in the market app with the package named here, addressed by
     * explicit component. NEW_TASK starts it in its own task. When that app is missing, only a log
     * line is written.
     */
    private void jumpMiMarket(Activity mAct) {
        if (isAvilible(mAct, "com.xiaomi.market")) {
            ComponentName cn = new ComponentName("com.xiaomi.market",
                    "com.xiaomi.market.ui.AppDetailActivity");
            Uri uri = Uri.parse("market://details?id=" + mAct.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setComponent(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mAct.startActivity(intent);
        } else {
            Trace.i("请下载小米应用商店");
        }
    }

    /**
     * True only when an installed package name matches exactly. A null package list gives false.
     */
    private boolean isAvilible(Activity mAct, String packageName) {
        final PackageManager packageManager = mAct.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }
}
