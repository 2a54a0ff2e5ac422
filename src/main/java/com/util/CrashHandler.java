/*
 * Captures uncaught exceptions and reports them later. Creating the singleton installs it as the
 * default uncaught-exception handler, so getInstance must be called early. On a crash, a
 * background thread saves the stack trace to the log database, and also to a timestamped file when
 * LogDebugger.on is set. The handler then waits one second, finishes every live activity
 * registered in ActPools and kills the process. sendPreviousReportsToServer later uploads one
 * unsent log with device details and, when the server answers ok == 1, stores it again with the
 * sent flag set.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.conts.StringPools;
import com.db.XmlDB;
import com.entity.BaseEntity;
import com.entity.ParamMyInfo;
import com.google.gson.Gson;
import com.net.callback.JsonCallback;
import com.net.listener.OnRequestListener;
import com.net.request.Request;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/*
 * 该类用于捕获应用程序在运行时的运行时异常信息
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Only the first getInstance call's context is kept; later contexts are ignored.
	 */
	private static CrashHandler INSTANCE;
	private Context mContext;

	/*
	 * 日期格式
	 */
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE);
	/*
	 *用于存储错误变量 
	 */
	private String mStackStr = "";
	private String mMsgs;

	/*
	 * 获得CrashHandler实例
	 */
	public static CrashHandler getInstance(Context ctx) {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler(ctx);
		}
		return INSTANCE;
	}

	/**
	 * 构造函数
	 * @param ctx 上下文
	 */
	private CrashHandler(Context ctx) {
		// The context is kept for sendPreviousReportsToServer, which uses it for device details,
		// stored user info and executing the request.
		this.mContext = ctx;
		// 设置为系统默认的UncaughtException处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/*
	 * 捕获异常时的action
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// 处理异常
		handleException(ex);

		// The pause gives the saving thread about a second; any writing still in progress when the
		// process is killed does not complete.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		
		// Activities whose references are already cleared, or that are finishing, are skipped.
		HashMap<String, WeakReference<Activity>> contextObjects = ActPools.getContextObjects();
		Collection<WeakReference<Activity>> activities = contextObjects.values();
		
		for (WeakReference<Activity> reference : activities) {
			Activity activity = reference.get();
			if(activity != null && !activity.isFinishing()){
				activity.finish();
			}
		}
		
		// 强制结束进程
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/* 
	 * 异常处理
	 */
	private boolean handleException(final Throwable ex) {
		// A null throwable skips all logging; the return value is not used by uncaughtException.
		if (ex == null) {
			return true;
		}
		LogDebugger.exception("crash handler", ex);
		/* 新开一个线程用于保存错误日志 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				/* 保存错误日志到手机数据库 */
				saveCrashInfo2Db(ex);
				// The file copy is made only while LogDebugger.on is set; the database copy is
				// always attempted.
				if (LogDebugger.on) {
					/* 保存错误日志到文件*/
					saveCrashInfo2File(ex);
				}
			}
		}).start();
		return true;
	}
	
	/*
	 * 保存崩溃日志到手机数据库
	 */
	private void saveCrashInfo2Db(Throwable ex) {
		// Prints the trace of ex, then of each cause in turn, into one string.
		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		
		//将崩溃日志保存至数据库
		StringPools.mDBManager.insertOneLog(sb.toString(), false);
	}
	
	/*
	 * 保存崩溃日志到文件
	 */
	private void saveCrashInfo2File(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		
		//保存文件信息
		try {
			// The file is named after the crash time in the formatter's yyyy-MM-dd-HH-mm-ss
			// pattern plus ".log".
			String time = formatter.format(new Date());
			File file = new File(LogDebugger.FILE_CRASH_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			//获取文件名
			String fileName = time + ".log";
			// The directory is created regardless, but the log is written only while external
			// storage is mounted; any failure is caught and logged.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				FileOutputStream fos = new FileOutputStream(new File(LogDebugger.FILE_CRASH_PATH, fileName));
				try {
					fos.write(sb.toString().getBytes());
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			Trace.e("error", "an error occured while writing file...");
			e.printStackTrace();
		}
	}

	/**
	 * 发送崩溃日志到服务端
	 */
	public void sendPreviousReportsToServer() {
		//从数据库获取未发送的错误日志，发送出去；成功后将该条记录标记为已发送
		String log = null;
		// Only the first unsent row is read, so each call uploads at most one log.
		Cursor mCur = StringPools.mDBManager.getAllUnHandlerLogs();
		if(mCur.moveToFirst()){
			log = mCur.getString(mCur.getColumnIndex("log_phone_info"));			
		}
		if (mCur != null)
			mCur.close();
		if (log != null) {
			// A final copy of the raw log, without the device header, for the callback to store.
			final String log1 = log;
			StringBuffer info = new StringBuffer();
			
			//拼接上设备信息
			final Phone mPhone = Phone.getPhone(mContext);
			// The upload body is one line "channel=…,model=…,sdk=…", then a newline, then the
			// stack trace.
			info.append("channel=" + StringPools.getChannel(mContext) + ",model=" + mPhone.getMobileModel() + ",sdk=" + Phone.getOsVersion());
			info.append("\n");
			info.append(log);
			
			//发送至服务端
			Request request = new Request("http://mapi.example/android/crash_log");
			request.setRequsetListener(new OnRequestListener<BaseEntity>(){
				@Override
				public void onBeforeBackground(Request request) {
					super.onBeforeBackground(request);

					// Runs just before the background send: "uid" is added from the stored "mInfo"
					// JSON only when it is present and parses to a ParamMyInfo.
					String myInfo = XmlDB.getInstance(mContext).getKeyStringValue("mInfo", null);
					if(!TextUtils.isEmpty(myInfo)){
						Gson gson = new Gson();
						ParamMyInfo mInfo = gson.fromJson(myInfo, ParamMyInfo.class);
						if(mInfo != null){
							request.addPostParam("uid", mInfo);
						}
					}
				}
			});
			request.addPostParam("crash_log", info.toString());
			// The MD5 is taken over exactly the text posted as crash_log.
			request.addPostParam("crash_md5", MD5.getMD5(info.toString()));
			request.addPostParam("client_version", Phone.getMeiLiYueVersion()); //客户端版本号
			request.setCallback(new JsonCallback<BaseEntity>() {
				@Override
				public void callback(BaseEntity callback) {
					Trace.i("发送错误日志成功: " + callback.ok );
					// Only ok == 1 counts as success; any other answer leaves the log to be sent
					// on a later call.
					if(callback != null && callback.ok == 1){
						//发送成功!这时候本地记录中更改成已经成功发送的即可
						StringPools.mDBManager.insertOneLog(log1, true);						
					}
				}
			}.setBackType(BaseEntity.class));
			// The request is sent with the context held since the singleton was created.
			request.execute(mContext);
		}
	}
}
