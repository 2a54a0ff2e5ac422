/*
 * Keeps one shared SocketHandler that owns a SocketWorker and turns lifecycle calls into worker
 * actions. Those actions are starting only when the network is up, reconnecting, closing,
 * answering heartbeats and tracking whether a chat screen is open. Plain text commands such as
 * "KICKOUT" and "BACKGROUND,0" go out through the worker's send.
 */
package com.socket.series;

import android.content.Context;

import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;
import com.util.UtilNet;

/**
 * socket连接管理，实际收发由SocketWorker完成
 *
 */
public class SocketHandler {
	public static Context mAppContext;

	public final static String TAG = "SocketHandler";
	private SocketWorker mSocketWorker;
	public static SocketHandler mSocketHandler;
	public final static int ON = 0;
	public final static int OFF = 1;

	/**
	 * The first caller's context is kept; later calls return the same instance and ignore their
	 * context.
	 */
	public static SocketHandler getInstance(Context context) {
		if (mSocketHandler == null) {
			mSocketHandler = new SocketHandler(context);
		}
		return mSocketHandler;
	}

	private SocketHandler(Context context) {
		if (mSocketWorker == null) {
			mSocketWorker = new SocketWorker(this);
			mAppContext = context;
		}
	}

	public synchronized void startSocket() {
		if (UtilNet.getInstance(mAppContext).isConnected()) {
			Trace.i(TAG, "SocketWorker.isSocketRunning: " + SocketWorker.isSocketRunning);
			// If the worker is already running, "BACKGROUND,0" is sent over the existing
			// connection instead of opening a second one.
			if (!SocketWorker.isSocketRunning) {
				mSocketWorker.config(mAppContext);
				mSocketWorker.connect();
			} else {
				Trace.i(TAG, "sendBackGroundMsg ON");
				sendBackGroundMsg(ON);
			}
		}
	}

	public SocketWorker getWorker(){
		return mSocketWorker;
	}

	/**
	 * 重新连接socket服务
	 */
	public void reConnectSocket() {
		try {
			LogDebugger.socketToFile("SocketWorker", "Reconnect socket.");
			if (mSocketWorker != null) {
				// Closing first means connect starts from a fresh connection; any exception is
				// only printed.
				mSocketWorker.close();
				Trace.i("SocketWorker", "reConnectSocket.");
				mSocketWorker.connect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭socket服务
	 */
	public void closeSocket() {
		if(mSocketWorker != null){
			mSocketWorker.destory();
		}
	}
	
	public void heartRelative(){
		if(mSocketWorker != null){
			mSocketWorker.heartResponse();
		}
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	static SocketHandler getInstance() {
		return mSocketHandler;
	}

	public boolean needRealtimeMessageAfterExit() {
		return true;
	}

	//在聊天界面时keep握手
	static boolean isInChat = false;

	public synchronized void InChat() {
		isInChat = true;
		mSocketWorker.connect();
	}

	public synchronized void OutChat() {
		isInChat = false;
	}

	public void KickOutReConnect(){
		mSocketWorker.send("KICKOUT");
	}

	/**
	 * flog is ON (0) or OFF (1), giving "BACKGROUND,0" or "BACKGROUND,1".
	 */
	public void sendBackGroundMsg(int flog){
		mSocketWorker.send("BACKGROUND"+","+flog);
	}
}
