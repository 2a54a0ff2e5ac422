/*
 * Keeps one length-prefixed TCP connection to a push server alive. config loads host, port,
 * timeouts and login string, and connect starts a listener thread that opens the socket, sends the
 * login, then reads frames with a two-byte length header. Each frame goes to receiveMsg, which
 * handles control replies itself and returns false for anything else, which is then handed to
 * SocketMsgFilter. A repeating AlarmManager broadcast drives heartResponse, and HeartCount tracks
 * unanswered beats. config must run before connect, because mCon and mSocketAddr come from it.
 */
package com.socket.series;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.db.XmlDB;
import com.entity.ParamSocket;
import com.caltatec.MyApp;
import com.net.callback.StringCallback;
import com.net.request.Request;
import com.socket.AlarmReceiver;
import com.socket.DateReceiver;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;
import com.util.UtilNet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class SocketWorker {
	public static final String TAG = "SocketWorker";

	// 最大的包体长度
	public static final int MAX_PACKET_BODY_LENGTH = 0x10000;

	/**
	 * Raised when the listener's reconnect wait is interrupted; at 10 it resets and the socket
	 * config is refreshed, and LOGIN_OK also resets it.
	 */
	public static int mRefreshCount = 0;// 刷新connector计时器
	public static int mReconnectDelay = 5000;// 重连接间隔延迟时间 5s

	public static boolean isSocketRunning = false;// socket线程是否正在run，默认false
	public static int mHeartDelay = 1 * 60 * 1000;// 心跳间隔 1*60s
	public static int mTimeout = 30 * 1000;// socket连接超时时间 30s

	private Context mCon;

	public String mLoginString;

	private ParamSocket mSocketEntity;
	private SocketAddress mSocketAddr;// 服务器ip地址

	private Socket mSocketObj;// socket对象
	public static boolean isReconnected;// 判断Socket是否成功连接
	private Thread mThreadListener;

	public MyHandler mRHandler = new MyHandler();
	/**
	 * The listener waits on this for up to mHeartDelay after an I/O failure; connect notifies it
	 * when the socket is found closed.
	 */
	public Object mSocketLock = new Object();
	private Handler mHandler = new Handler();
	Object heartlockobj = new Object();
	private SocketHandler mSocketHandler;

	// configuration 加载socket相关配置参数
	public void config(Context con) {
		mCon = con;
		try {
			// 首先判断内存中是否存在这些参数
			if (ParamInit.mParamSocket != null) {
				mSocketEntity = ParamInit.mParamSocket;
			} else {// 如果内存中不存在则先从本地xml中读取，当本地xml不存在相关配置时再去后台请求网络
				mSocketEntity = ParamInit.getSocket(con);
			}

			if (mSocketEntity != null) {
				mSocketAddr = new InetSocketAddress(mSocketEntity.host,
						mSocketEntity.port);
				// These are static, so every instance uses the values loaded last.
				mTimeout = mSocketEntity.timeout;// socket连接超时时间
				mHeartDelay = mSocketEntity.heartDelay;// 心跳间隔
				mLoginString = mSocketEntity.loginString;// 登录需要的参数
				mReconnectDelay = mSocketEntity.reconnectDelay;// 重连间隔
			} else {
				Request request = new Request(
						"http://api.server.example/config/socket");
				request.setHttpType("GET");
				request.setCallback(new StringCallback() {

					@Override
					public void callback(String callback) {
						XmlDB.getInstance(mCon).saveKey("mSocket", callback);
						config(mCon);
					}
				});
				request.execute(mCon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by connect; decides whether a KICKOUT_REPLY is answered with KICKOUT or with close.
	 */
	private boolean isKickedConnect = false;

	/**
	 * Starts the listener thread once; if it is still alive and the socket is closed, it wakes the
	 * listener waiting on mSocketLock instead.
	 */
	public synchronized void connect() {
		isKickedConnect = true;
		if (mThreadListener == null)
			mThreadListener = new Thread(new SocketListenerThread());

		if (!mThreadListener.isAlive())
			mThreadListener.start();
		else {
			// 如果有socket，并且socket已经关闭唤醒重连
			if (mSocketObj != null && mSocketObj.isClosed()) {
				synchronized (mSocketLock) {
					mSocketLock.notifyAll();
				}
			}
		}
	}

	public SocketWorker(SocketHandler socketHandler) {
		mSocketHandler = socketHandler;
	}

	private int HeartCount = 0;

	/**
	 * The socket must connect before the flags, broadcast and login run; a connect failure
	 * propagates out to the listener's reconnect handling.
	 */
	public void initAndConnectSocket() throws IOException {
		// 首先初始化Socket
		initSocket();
		try {
			// 然后连接Socket
			Trace.i("MyApp", "Socket is connectting.");
			Trace.i("MyApp", "mSocketAddr: " + mSocketAddr);
			Trace.i("MyApp", "mTimeout: " + mTimeout);
			mSocketObj.connect(mSocketAddr, mTimeout);
			Trace.i("MyApp", "Socket Status:" + mSocketObj.isConnected());
		} catch (IOException e) {
			throw e;
		}

		isSocketRunning = true;
		isReconnected = true;
		Intent intent = new Intent("com.meiliyue.socket.connected");
		mCon.sendBroadcast(intent);

		// 接着发送登录信息
		if (!TextUtils.isEmpty(mLoginString))
			send(mLoginString);
	}

	public void initSocket() throws SocketException {
		try {
			// 初始化Socket
			mSocketObj = new Socket(); // 实例化Socket
			mSocketObj.setKeepAlive(true); // 设置是否自动发送保持连接的心跳包
			mSocketObj.setReceiveBufferSize(2097216); // 设置Socket接收数据的缓冲区大小
			mSocketObj.setSendBufferSize(0x40008); // 设置Socket发送数据的缓冲区大小
		} catch (SocketException e) {
			throw e;
		}
	}

	/**
	 * Returns true when the message was empty or consumed as a control reply, and false when the
	 * listener should pass it on to SocketMsgFilter. For example, "HEART:x" splits to
	 * ["HEART","x"], resets HeartCount and returns true, while "CHAT:x" falls to the last branch
	 * and returns false.
	 */
	public synchronized boolean receiveMsg(String msg) {
		Trace.i("SocketHandler", "receiveMsg: " + msg);
		if (msg == null || msg.length() < 1)
			return true;

		if (msg.charAt(msg.length() - 1) == 0)
			msg = msg.substring(0, msg.length() - 1);

		String[] dataArray = msg.split(":");

		if (dataArray[0].equals("LOGIN_OK")) {

			mRefreshCount = 0;

			// The foreground flag is only queued here; it goes out when the next sendMsg drains
			// the queue.
			if (ActPools.isAppOnForeground(SocketHandler.mAppContext))
				mSendMsgQueue.add("BACKGROUND" + ",0");// 设置前台
			else
				mSendMsgQueue.add("BACKGROUND" + ",1");// 设置后台

			startHeartThread();
		} else if (dataArray[0].equals("USER_ERROR")) {

			ParamInit.mParamSocket = null;
			config(mCon);
			close();
			isKickedConnect = false;
			return false;
		} else if (dataArray[0].equals("AUTH_ERROR")) {

			ParamInit.mParamSocket = null;
			config(mCon);
			close();
			isKickedConnect = false;
			return false;
		} else if (dataArray[0].equals("RELOGIN_REQUEST")) {

			send(mLoginString);
		} else if (dataArray[0].equals("KICKOUT_REPLY")) {

			if (isKickedConnect)
				send("KICKOUT");
			else
				close();
		} else if (dataArray[0].equals("HEART")) {

			HeartCount = 0;
		} else if (dataArray[0].equals("KICKOUT")) {

			close();
			return false;
		} else if (dataArray[0].equals("CLOSE_PUSH")) {

			close();
		} else if (dataArray[0].equals("CONNECTION_FULL")) {

			close();
		} else {
			isKickedConnect = false;
			return false;
		}

		return true;
	}

	/**
	 * First fires now, then every mHeartDelay ms; the action, receiver class and request code 1
	 * match cancelHeartThread so its cancel finds this alarm.
	 */
	public synchronized void startHeartThread() {
		Intent intent = new Intent("com.socket.Alarm");
		intent.setClass(mCon, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(mCon, 1, intent, 0);
		AlarmManager am = (AlarmManager) mCon
				.getSystemService(mCon.ALARM_SERVICE);

		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				mHeartDelay, pi);
	}

	/**
	 * sendMsg increments HeartCount for each HEART and a HEART reply sets it to 0. Starting at 0,
	 * the fourth unanswered beat makes it 4, which is over 3, so the socket is closed and
	 * reconnected.
	 */
	public void heartResponse() {
		try {
			if (isSocketOk()) {
				Trace.i("SocketHandler", "Heart Alarm called!");

				send("HEART");

				if (HeartCount > 3) {// 三次心跳之内没有收到回应， 则视为连接断开。
					Trace.i(TAG, "HeartCount 3 times.");
					close();
					HeartCount = 0;
					connect();
				}
			}
		} catch (Exception e) {
			Trace.i("SocketHandler", "Heart thread interrupted!");
			close();
			HeartCount = 0;
		}
	}

	/**
	 * Socket.isConnected stays true after close once a connection was made; it becomes false only
	 * when destory nulls the socket.
	 */
	public boolean isSocketOk() {
		if (mSocketObj != null)
			return mSocketObj.isConnected();
		else
			return false;
	}

	/**
	 * Static, so every instance shares one outgoing queue.
	 */
	public static ArrayList<String> mSendMsgQueue = new ArrayList<String>(3);

	public void send(String msg) {
		mSendMsgQueue.add(msg);
		sendMsg();
	}

	/**
	 * Takes the head of the queue, frames and writes it, then recurses in finally, so one call
	 * drains the whole queue even after a write fails.
	 */
	public void sendMsg() {
		if (mSendMsgQueue.size() == 0)
			return;

		String msg = mSendMsgQueue.remove(0);

		// 登录信息不写入日志
		Trace.i("SocketHandler", "Send Msg: "
				+ (msg != null && TextUtils.equals(msg, mLoginString) ? "LOGIN" : msg));
		if (TextUtils.equals("HEART", msg))
			HeartCount++;// 心跳计数

		try {
			// 将要发送的信息转换成字节数组
			byte[] result = msg.getBytes("UTF-8");
			int len = result.length;
			if (len >= MAX_PACKET_BODY_LENGTH) {
				Trace.showShortToast("\u53d1\u9001\u4fe1\u606f\u8fc7\u957f.");
				return;
			}
			// 两字节的包头保存包体长度
			byte[] ABC = new byte[2];
			// Big-endian length header: a 300-byte body gives 0x01 then 0x2C.
			ABC[0] = (byte) (len >> 8);
			ABC[1] = (byte) (len & 255);

			byte[] newABC = new byte[len + 2];
			newABC[0] = ABC[0];
			newABC[1] = ABC[1];
			for (int i = 0; i < len; i++)
				newABC[i + 2] = result[i];

			OutputStream clientOutput = mSocketObj.getOutputStream();
			clientOutput.write(newABC, 0, result.length + ABC.length);
			clientOutput.flush();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			sendMsg();
		}
	}

	public class SocketListenerThread extends Thread {
		public boolean isrun = true;
		private InputStream inStream;

		@Override
		public synchronized void run() {
			try {
				initAndConnectSocket();
				byte[] resl = new byte[2];
				while (!Thread.currentThread().isInterrupted() && mSocketObj != null) {
					inStream = mSocketObj.getInputStream();
					// A read can return a single byte, so the loop reads the second header byte
					// separately; -1 or 0 leaves num below 2.
					int num = inStream.read(resl, 0, 2);
					while (num == 1) {
						int more = inStream.read(resl, 1, 1);
						if (more < 0)
							break;
						num += more;
					}
					if (num < 2) {
						Trace.i(TAG, "Socket head <1");
						// destory nulls mThreadListener, so the connect below creates and starts a
						// fresh listener thread.
						destory();
						config(mCon);
						connect();
						return;
					}
					// Bytes are signed, so 256 is added to negatives: 0x01,0x2C gives (1<<8)+44 =
					// 300, and 0xFF,0x80 gives (255<<8)+128 = 65408.
					int len = 0;
					len += (int) resl[0];
					if (resl[0] < 0)
						len += 256;

					len = len << 8;
					len += (int) resl[1];
					if (resl[1] < 0)
						len += 256;

					byte[] msgBuffer = new byte[len];
					// 读满整个包体
					int read = 0;
					// read may return fewer bytes than asked, so it loops until the whole body is
					// in.
					while (read < len) {
						int count = inStream.read(msgBuffer, read, len - read);
						if (count < 0) {
							Trace.i(TAG, "Socket body closed");
							destory();
							config(mCon);
							connect();
							return;
						}
						read += count;
					}
					String contentStr = new String(msgBuffer, "UTF-8");
					if (contentStr.endsWith("\0")) contentStr = contentStr.substring(0, contentStr.length() - 1); // handlers get the body without its NUL too
					if (receiveMsg(contentStr))
						continue;

					// Only messages receiveMsg did not consume reach the filter, which posts
					// through mHandler.
					SocketMsgFilter filter = new SocketMsgFilter(mHandler);
					filter.notifyFilterMsg(contentStr);
				}
			} catch (IOException e) {
				Trace.i(TAG, "isInterrupted(): "
						+ Thread.currentThread().isInterrupted());
				if (!Thread.currentThread().isInterrupted()) {
					Trace.i(TAG, "e.getMessage(): " + e.getMessage());
					try {
						// 关闭当前socket
						destory();

						// 是否kickconnect
						isKickedConnect = false;

						// 等待后继续进行重联
						synchronized (mSocketLock) {
							mSocketLock.wait(mHeartDelay);
						}
					} catch (InterruptedException e1) {
						Trace.i(TAG, "e1.getMessage(): " + e1.getMessage());
						// 刷新connector
						mRefreshCount++;
						if (mRefreshCount == 10) {
							mRefreshCount = 0;
							DateReceiver.refreshSocketConfig(mCon);
						}

						// 延迟后重连
						mRHandler.sendEmptyMessageDelayed(1, mReconnectDelay);
						return;
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					Trace.i(TAG, "UtilNet.getInstance(mCon).isConnected(): "
							+ UtilNet.getInstance(mCon).isConnected());
					Trace.i(TAG, "isSocketRunning: " + isSocketRunning);
					// Reached after a timed-out or notified wait; it reconnects only when the
					// network is up and no socket is marked running.
					if (UtilNet.getInstance(mCon).isConnected()
							&& !isSocketRunning) {
						config(mCon);
						connect();
					}
				}
			}
		}
	}

	/**
	 * Unlike destory, it keeps the thread and socket references and leaves isReconnected set.
	 */
	public synchronized void close() {
		try {
			if (mSocketObj != null && !mSocketObj.isClosed()) {
				Trace.i("SocketHandler", "Close: Close socket.");
				mSocketObj.close();
			}
			cancelHeartThread();
			isSocketRunning = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Interrupts the listener thread and nulls both it and the socket so connect builds new ones.
	 */
	public synchronized void destory() {
		try {
			if (mThreadListener != null) {
				mThreadListener.interrupt();
				mThreadListener = null;
			}
			if (mSocketObj != null && !mSocketObj.isClosed()) {
				Trace.i("SocketHandler", "Destory: Close socket.");
				mSocketObj.close();
				mSocketObj = null;
			}
			cancelHeartThread();
			isSocketRunning = false;
			isReconnected = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same PendingIntent as startHeartThread, which cancel needs in order to match the
	 * repeating alarm.
	 */
	public void cancelHeartThread() {
		if (mCon != null) {
			Intent intent = new Intent("com.socket.Alarm");
			intent.setClass(mCon, AlarmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(mCon, 1, intent, 0);
			AlarmManager am = (AlarmManager) mCon
					.getSystemService(mCon.ALARM_SERVICE);
			am.cancel(pi);
			Trace.i("SocketHandler", "Destory: Stop heart thread.");
		}
	}

	/**
	 * Uses the application context MyApp.gApp and ignores what any other code sends.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (UtilNet.getInstance(MyApp.gApp).isConnected()
						&& !isSocketRunning) {
					config(MyApp.gApp);
					connect();
				}
				break;
			default:
				break;
			}
		}
	}
}
