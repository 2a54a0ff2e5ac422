package com.caltatec.pojo;

/**
 * One stored crash log as uploaded to UrlPools.mCrashUploadUrl: the error message (mLogType),
 * the stack trace (mLogDes) and the device line (mLogPhone).
 */
public class LogObj {

	private final String mType;
	private final String mDes;
	private final String mPhoneInfo;

	public LogObj(String type, String des, String phoneInfo) {
		mType = type;
		mDes = des;
		mPhoneInfo = phoneInfo;
	}

	public String getType() {
		return mType;
	}

	public String getDes() {
		return mDes;
	}

	public String getPhoneInfo() {
		return mPhoneInfo;
	}
}
