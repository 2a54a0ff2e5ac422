/*
 * Decides, once per app version, whether the guide screens appear and whether the install report
 * must be sent, and keeps those answers as ints in the "mPermanent" preferences. Each flag field
 * starts at NOT_INIT and is loaded from preferences on first read. After that, reads come from the
 * cached field, and each save method writes 0 to both the field and the preferences. isNewInstall
 * compares the stored version with the running one and resets every guide and report flag to 1
 * when they differ. sendInstallInfo calls it first and then posts the install report until a
 * response with a socket config arrives.
 */
package com.caltatec.login.factory;

import android.content.Context;
import android.content.SharedPreferences;

import com.db.XmlDB;
import com.entity.ParamInstallBack;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.net.callback.JsonCallback;
import com.net.listener.OnRequestListener;
import com.net.request.Request;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.Phone;
import com.util.UtilFolder;

public class GuideHelper {
	protected XmlDB mXmlDB;
	private Context mCon;
	private SharedPreferences mPref;
	// 引导图使用
	private int isNewInstall = NOT_INIT;
	/**
	 * Each flag is one of three states: -1 means not yet read, 1 means true and 0 means false.
	 */
	private int isFirstSendInstall = NOT_INIT;
	private int isGuideShow = NOT_INIT;
    private static String isFirstSendInstallInfoKey = "isFirstSendInstallInfo";
    private static String isGuideShowKey = "isGuideShow";
    private static String isEatGuideShowKey = "isEatGuideShow";
	private int isEatGuideShow = NOT_INIT;
	private int isKissGuideShow = NOT_INIT;
    private static String isKissGuideShowKey = "isKissGuideShow";
	/**
	 * Built by the first getInstance call with that call's context; contexts passed in later calls
	 * are ignored.
	 */
	private static GuideHelper mHelper;

    private static final int NOT_INIT = -1;
    private static final int IS_TRUE = 1;
    private static final int IS_FALSE = 0;
    private static final String mAppVerKey = "version";
    private static final String isNewInstallKey = "isNewInstall";

    public interface ICallBackListener {
        void requestCompleted(int type, boolean success);
    }
	
	private GuideHelper(Context mCon) {
		this.mCon = mCon;
        mPref = mCon.getSharedPreferences(
                "mPermanent", Context.MODE_PRIVATE);
	}
	public boolean isNewInstall() {
        // The result is computed once per process. For example, stored version 0 means a fresh
        // install (IS_TRUE), while a stored 19 against a running 20 means an upgrade (IS_FALSE).
        // Either case rewrites the version and sets all flags to 1. With the same version, the
        // stored isNewInstallKey is kept, and -1 if it was never written, which returns false.
        if (isNewInstall == NOT_INIT) {
            isNewInstall = mPref.getInt(isNewInstallKey,
                    NOT_INIT);
            int lastVersion = mPref.getInt(mAppVerKey, 0);
			if(lastVersion != Phone.getMeiLiYueVersion()){
				if(lastVersion == 0){
					isNewInstall = IS_TRUE;
				}else{
					isNewInstall = IS_FALSE;
				}
				// 需要发出安装请求，显示引导图，重置该版本引导图显示参数
                mPref.edit().putInt(isNewInstallKey, isNewInstall)
                        .putInt(mAppVerKey, Phone.getMeiLiYueVersion())
                        .putInt(isGuideShowKey, 1)
                        .putInt(isFirstSendInstallInfoKey, 1)
                        .putInt(isKissGuideShowKey, 1)
                        .putInt(isEatGuideShowKey, 1).commit();
			}
		}
        return isNewInstall == IS_TRUE ? true : false;
	}
	public boolean isFirstSendInstallInfo() {
        if (isFirstSendInstall == NOT_INIT) {
            // Defaults to 1, so a key that was never written counts as a report still to send.
            isFirstSendInstall = mPref.getInt(
                    isFirstSendInstallInfoKey, 1);
		}
        return isFirstSendInstall == IS_TRUE ? true : false;
	}
	public void saveFirstSendInstallInfo() {
        // The guard skips the write when the flag is already false; the other save methods follow
        // the same pattern.
        if (isFirstSendInstall != IS_FALSE) {
            isFirstSendInstall = IS_FALSE;
            mPref.edit()
                    .putInt(isFirstSendInstallInfoKey, isFirstSendInstall)
                    .commit();
		}
	}
	
	public boolean isGuideShow() {
        if (isGuideShow == NOT_INIT) {
            // Defaults to 1, so the guide shows until saveIsGuideShow stores 0.
            isGuideShow = mPref.getInt(isGuideShowKey, 1);
		}
        return isGuideShow == IS_TRUE ? true : false;
	}
	public void saveIsGuideShow() {
        if (isGuideShow != IS_FALSE) {
            isGuideShow = IS_FALSE;
            mPref.edit().putInt(isGuideShowKey, isGuideShow)
                    .commit();
		}
	}
	public boolean isEatGuideShow() {
        if (isEatGuideShow == NOT_INIT) {
            isEatGuideShow = mPref.getInt(
                    isEatGuideShowKey, 1);
		}
        return isEatGuideShow == IS_TRUE ? true : false;
	}
	public void saveIsEatGuideShow() {
        if (isEatGuideShow != IS_FALSE) {
            isEatGuideShow = IS_FALSE;
            mPref.edit()
                    .putInt(isEatGuideShowKey, isEatGuideShow)
                    .commit();
		}
	}
	public boolean isKissGuideShow() {
        if (isKissGuideShow == NOT_INIT) {
            isKissGuideShow = mPref.getInt(
                    isKissGuideShowKey, 1);
		}
        return isKissGuideShow == IS_TRUE ? true : false;
	}
	public void saveIsKissGuideShow() {
        if (isKissGuideShow != IS_FALSE) {
            isKissGuideShow = IS_FALSE;
            mPref.edit()
                    .putInt(isKissGuideShowKey, isKissGuideShow)
                    .commit();
		}
	}
    // 启动的安装请求
	public void sendInstallInfo() {
		// The version before this start; isNewInstall then resets the flags of a new version, so
		// its install request goes out on this start.
		int prevVersion = mPref.getInt(mAppVerKey, 0);
		// Called before isFirstSendInstallInfo, so that after a version change the reset flag of 1
		// is what gets read.
		isNewInstall();
		if (isFirstSendInstallInfo()) {
            UtilFolder.delOldFolds();
            Request request = new Request();
            // The report is marked as sent only when ok == 1 and a socket config is present. Any
            // other reply leaves the flag at 1, so the report goes out again on the next start.
            request.setRequsetListener(new OnRequestListener<ParamInstallBack>() {
						@Override
						public void onAfterBackground(
                                ParamInstallBack mParamBack) {
							super.onAfterBackground(mParamBack);
                            if (mParamBack != null
                                    && mParamBack.ok == 1
                                    && mParamBack.config != null
                                    && mParamBack.config.socket != null) {
								saveFirstSendInstallInfo();
                                // Keeps the socket config both in memory and in XmlDB under
                                // "mSocket", the same key ParamUtil writes.
                                ParamInit.mParamSocket = mParamBack.config.socket;
								XmlDB.getInstance(mCon).saveKey(
										"mSocket",
                                        new Gson()
                                                .toJson(mParamBack.config.socket));
							}
						}
					});
            request.setPostParam(Phone.getClientInfo(mCon));
            // The version stored before this start is sent, so the server receives 0 for a fresh
            // install.
            request.addPostParam("prev_version", prevVersion);
            request.setUrl("http://api.service.example/stat/install");
			Trace.i("Splash", 
					"Send request:" + request.getUrl());
			Trace.i("Splash", 
					"Send request getUrlParam:" + request.getUrlParam());
			Trace.i("Splash", 
					"Send request getPostParam:" + request.getPostParam());
			request.setCallback(new JsonCallback<ParamInstallBack>() {
						@Override
						public void callback(ParamInstallBack mJson) {
                            // Runs without checking the reply's ok value. It marks that the socket
                            // is started before login, a flag ParamUtil's default callback later
                            // sets to -1.
                            mPref.edit().putInt("isBeforeSocket", 1)
                                    .commit();
							MyApp.gApp.launchSocketBeforeLogin();
						}

						@Override
						public void onHasAnyException(Throwable throwable) {
							super.onHasAnyException(throwable);
							// On a network failure, only a toast is shown; the flag stays 1, so a
							// later start retries.
							Trace.showShortToast(R.string.mNetError);
						}
					}.setBackType(ParamInstallBack.class));
            request.execute(mCon);
		}
	}
	
	public static GuideHelper getInstance(Context context) {
		// Lazy creation with no locking; Splash calls this only from the UI thread, passing the
		// application context.
		if (mHelper == null) {
			mHelper = new GuideHelper(context);
		}
		return mHelper;
	}
}
