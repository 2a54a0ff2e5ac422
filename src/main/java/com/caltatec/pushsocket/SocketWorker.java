/*
 * Keeps one TCP connection to the push server for PushService and passes what it receives on
 * through sendDataToClient. A state field moves from idle to to-connect, connecting, logging-in
 * and connected. connect starts a SocketConnectThread, which opens the socket, starts a
 * SocketListenThread and sends the login string. A SocketMonitorThread scheduled every mHeartDelay
 * ms reconnects from stalled states and sends HEART while connected. Frames in both directions are
 * a 2-byte big-endian length followed by a UTF-8 body. config must run before connect, because it
 * sets the address, timeouts and login string that the threads read.
 */
package com.caltatec.pushsocket;

import android.content.Intent;
import android.os.Handler;

import com.caltatec.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketWorker {
	
	private PushService mPushService;
	private static final String SOCKET_IP = "ims.pushhost.example";  
	private static final int  SOCKET_PORT= 8000;
	/**
	 * The body length must fit in the 2-byte header, so send refuses bodies of 65536 bytes or
	 * more.
	 */
	private static final int MAX_PACKET_BODY_LENGTH = 64 * 1024;
	/**
	 * The monitor acts on these states: IDLE means stopped, TO_CONNECT means a reconnect on the
	 * next tick, CONNECTING and LOGINNING get one tick of grace, and CONNECTED means heartbeats
	 * are sent.
	 */
	private static final int SOCKET_STATE_IDLE = 0;
	private static final int SOCKET_STATE_TO_CONNECT = 1;
	private static final int SOCKET_STATE_CONNECTING = 2;
	private static final int SOCKET_STATE_TO_LOGIN = 3;
	private static final int SOCKET_STATE_LOGINNING = 4;
	private static final int SOCKET_STATE_CONNECTED = 5;
	private SocketAddress socketAddress;
	private int socketState = SOCKET_STATE_IDLE;
	public int mHeartDelay = 60 * 1000;
	private int mPushInterval = 60 * 1000;
	private int mSocketConnectionTimeout = 45 * 1000 ;
	public boolean mDisablePushSound = false;
	public boolean mEnableGetOffineMessage = false;
	/**
	 * heartCount counts monitor ticks since the last HEART from the server, and timeoutCount
	 * counts ticks spent connecting or logging in; the monitor reconnects when either passes 1.
	 */
	private int heartCount = 0;
	private int timeoutCount = 0;
	private Socket socket = null;
	private PrintWriter out = null;
	private BufferedReader in = null;
	private boolean socketError = false;
	Thread socketConnectThread = null;
	Thread socketListenThread = null;
	/**
	 * Created with no looper argument, so it posts to the thread that built the worker; received
	 * frames are delivered to onRecieve there.
	 */
	private Handler mHandler = new Handler();
	private String mLoginString = null;
	private boolean cmdProcessed = false;
	private int cmdResult = 0;
	private boolean  socketConnectThreadRunning = false;
	/**
	 * True while a listen thread should keep reading; connect starts a new connect thread only
	 * while it is false.
	 */
	private boolean socketListenThreadControl = true;
	public boolean monitorThreadRunning = false;
	private boolean socketListenThreadRunning = false;
	private ScheduledThreadPoolExecutor monitorExecutor = null;
	private SocketMonitorThread socketMonitorThread = null;
	
	SocketWorker(PushService pushService){
		mPushService = pushService;
	}
	
	/**
	 * Clears the state and all thread flags, so the next connect starts both a connect thread and
	 * a monitor.
	 */
	public void init(){
		socketState = SOCKET_STATE_IDLE;
		socketListenThreadControl = false;
		socketListenThreadRunning = false;
		socketConnectThreadRunning = false;
		monitorThreadRunning = false;
	}
	
	
	public void socketResourceClose(){
		try {
			
			if(socket != null && socket.isConnected()){
				socket.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
	}
	
	/**
	 * Sets socketError, reports the message to the client with code 12 and closes the socket;
	 * callers set the next state themselves.
	 */
	public void socketExceptionHanlder(Exception e, String errorMsg){	
		socketError = true;
		Common.logE("JJDDPush",errorMsg+ ": " + e.getMessage());
		onError(e.getMessage());
		socketResourceClose();
	}
	
	/**
	 * An IDLE worker moves to TO_CONNECT so that the connect thread does not return at once; other
	 * states are kept. Resetting timeoutCount gives the new attempt a fresh grace tick. A monitor
	 * is scheduled only if none is running: it runs once immediately and then every mHeartDelay
	 * ms.
	 */
	public synchronized void connect(){	
		if(socketState ==  SOCKET_STATE_IDLE) socketState = SOCKET_STATE_TO_CONNECT;
		if(!socketListenThreadControl){
			closeSocketConnectThread();
			socketConnectThread = new Thread(new SocketConnectThread());
			socketConnectThread.start();
		}
		timeoutCount = 0;
		if(!monitorThreadRunning){
			monitorThreadRunning = true;
			socketMonitorThread = new SocketMonitorThread();
			monitorExecutor = new ScheduledThreadPoolExecutor(1);
			try{
				monitorExecutor.scheduleAtFixedRate(socketMonitorThread, 0, mHeartDelay, TimeUnit.MILLISECONDS);
			}catch(Exception e){
				Common.logD("JJDDPush", e.getMessage());
			}	
		}	
	}
	
	/**
	 * Returns 1 on success and -1 otherwise. A disconnected socket or a write error stops the
	 * listener and sets TO_CONNECT, so the next monitor tick reconnects. For example, "HEART" is
	 * written as 0x00 0x05 followed by its five bytes.
	 */
	public synchronized int send(String data){
		if(!socket.isConnected()){
			closeSocketListenThread();
			socketState = SOCKET_STATE_TO_CONNECT;
			return (-1);
		}		
		try {
			byte[] buffer1 = data.getBytes("UTF-8");
			int length = buffer1.length;
		
			if(length < MAX_PACKET_BODY_LENGTH){
				// packet = 2-byte big-endian body length followed by the body
				byte head[] = {(byte)(length>>8), (byte)(length & 0x00FF)};
				byte buffer3[] = new byte[buffer1.length + 2];
				buffer3[0] = head[0];
				buffer3[1] = head[1];
				
				// Copying the body after the header lets the whole frame go out in one write.
				for(int i=0;i<length;++i) buffer3[i+2] = buffer1[i];
				try{
					OutputStream  outStream = socket.getOutputStream();
					outStream.write(buffer3, 0, buffer1.length + head.length);
					outStream.flush();	
						Common.logD("JJDDPush", "SocketWorker:send(" + data + ") called");
						
						return 1;
				}
				catch(IOException e1)	
				{
					closeSocketListenThread();
					socketState = SOCKET_STATE_TO_CONNECT;
					socketExceptionHanlder(e1, "send data error");
					return -1;
				}
					
			}else{
				Common.logE("JJDDPush", "ERROR!! length of data is bigger than 2 bytes");
			}

		} catch (UnsupportedEncodingException e) {
			socketExceptionHanlder(e, "data encoding error");	
			return -1;
		}
	    return -1;
	}
	
	private int onError(String errorMsg){
		Common.logD("JJDDPush", "SocketWorker:onError("+errorMsg+") called");
		cmdProcessed = false;
		mPushService.sendDataToClient(12, errorMsg);
		return 1;
	}
	
	/**
	 * Removes one trailing NUL and takes the text before the first colon as the command. It
	 * updates state for LOGIN_OK, RELOGIN_REQUEST, HEART and CLOSE_PUSH, and forwards every other
	 * message to the client with code 11. Null or empty input returns 0.
	 */
	private synchronized int onRecieve(String msg){
		Common.logD("JJDDPush", "SocketWorker onRecieve:" + msg);
		if(msg == null || msg.length() < 1){
			return 0;
		}
		String[] dataArray;
		if(msg.charAt(msg.length() - 1) == 0){
			msg = msg.substring(0, msg.length() - 1);
		}

		dataArray = msg.split(":");
		if(dataArray[0].equals("LOGIN_OK")){
			timeoutCount = 0;
			socketState = SOCKET_STATE_CONNECTED;
			// send does a network write, so it runs on a new thread rather than on the handler
			// thread that delivered this message.
			if(mEnableGetOffineMessage)
				new Thread(new Runnable() {
					public void run() {
						send("GET_OFFLINE_MSG");
					}
				}).start();
		}
		else if(dataArray[0].equals("RELOGIN_REQUEST")){
			new Thread(new Runnable() {
				public void run() {
					logIn();
				}
			}).start();
		}else if(dataArray[0].equals("KICKOUT_REPLY")){
			
		}else if(dataArray[0].equals("HEART")){
			// A HEART from the server resets the missed-heartbeat count, which stops the monitor
			// from reconnecting.
			heartCount = 0;
			Common.logD("JJDDPush", "HEART recieved from server");
		}else if(dataArray[0].equals("KICKOUT")){
			
		}else if(dataArray[0].equals("CLOSE_PUSH")){
			// CLOSE_PUSH stops the monitor and the socket and then stops the service; the message
			// itself is still forwarded below.
			close();
			mPushService.stopSelf();
		}
		
		if(!dataArray[0].equals("HEART")){
			cmdProcessed = false;
			mPushService.sendDataToClient(11, msg);
		}
		
		return 1;
	}
	
	
	/**
	 * Setting IDLE also makes a connect thread that is still in socket.connect close its new
	 * socket and return.
	 */
	public int close(){
		if(monitorThreadRunning){
			monitorThreadRunning = false;
			monitorExecutor.shutdownNow();
		}
		socketState = SOCKET_STATE_IDLE;
		if(socketListenThreadRunning){
			closeSocketListenThread();
			closeSocketConnectThread();
		}	
		return 1;
	}
	
	/**
	 * Clearing the control flag ends the listen loop, and closing the socket unblocks a read that
	 * is waiting.
	 */
	public void closeSocketListenThread(){
		socketListenThreadControl = false;
		socketResourceClose();
		mHandler.removeCallbacks(socketListenThread);
		
	}
	
	public void closeSocketConnectThread(){
		mHandler.removeCallbacks(socketConnectThread);
	}
	
	/**
	 * Starts the monitor the same way connect does, but without starting a connect thread.
	 */
	public int startHeart(){
		if(!monitorThreadRunning){	
			socketMonitorThread = new SocketMonitorThread();
			monitorThreadRunning = true;
			monitorExecutor = new ScheduledThreadPoolExecutor(1);
			monitorExecutor.scheduleAtFixedRate(socketMonitorThread, 0, mHeartDelay, TimeUnit.MILLISECONDS);
		}	
		return 1;
	}
	
	public int stopHeart(){
		monitorThreadRunning = false;
		monitorExecutor.shutdown();
		return 1;
	}
	/**
	 * Moves to LOGINNING. A LOGIN_OK reply switches to CONNECTED; otherwise the monitor reconnects
	 * on its second tick.
	 */
	public int logIn(){
		timeoutCount = 0;
		socketState = SOCKET_STATE_LOGINNING;
		send(mLoginString);	
		return 1;
	}
	
	/**
	 * Missing extras fall back to port 8000, a 45 s connect timeout, a 60 s heart delay and a 60 s
	 * push interval. A new heart delay applies only to a monitor scheduled after this call.
	 */
	public void config(Intent intent){
		socketAddress = new InetSocketAddress(intent.getStringExtra("host"), intent.getIntExtra("port", 8000));
		mSocketConnectionTimeout = intent.getIntExtra("timeout", 45 * 1000);
		mHeartDelay = intent.getIntExtra("heartDelay", 60 * 1000);
		mLoginString = intent.getStringExtra("loginString");
		mDisablePushSound = intent.getBooleanExtra("disablePushSound", false);
		mEnableGetOffineMessage = intent.getBooleanExtra("enableGetOffineMessage", false);
		mPushInterval = intent.getIntExtra("pushInterval", 60 * 1000);
	}

	public void cmdProcessed(int result){
		cmdProcessed = true;
		cmdResult = result;
	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked. The result is less than
	 * length only at end of stream; for example, a peer that closes after one header byte gives 1.
	 */
	private static int readFully(InputStream inStream, byte[] buffer, int length) throws IOException {
		int total = 0;
		while(total < length){
			int num = inStream.read(buffer, total, length - total);
			if(num < 0) break;
			total += num;
		}
		return total;
	}
	
	
	public class SocketConnectThread implements Runnable {
		@Override
		public synchronized void run() {
			if(socketState == SOCKET_STATE_IDLE) return;
			socketState = SOCKET_STATE_CONNECTING;
			socketConnectThreadRunning = true;
			heartCount = 0;
			socket = new Socket();
			try {
				socket.setKeepAlive(true);	
				socket.setReceiveBufferSize(2097216);
				socket.setSendBufferSize(262152);
				
			}catch (SocketException e) {
				socketExceptionHanlder(e, "socket setting error");	
				socketState = SOCKET_STATE_TO_CONNECT;
				socketConnectThreadRunning = false;
				closeSocketListenThread();
				return;
			}
			
			try {
				socket.connect(socketAddress, mSocketConnectionTimeout);
				// close may have run while connect was blocked; in that case the new socket is
				// dropped.
				if(socketState == SOCKET_STATE_IDLE){
					socketResourceClose();
					socketConnectThreadRunning = false;
					return;
				}
				socketError = false;		
				Common.logD("JJDDPush", "socket connected?" + socket.isConnected() + "  " +socket.toString());
				cmdProcessed = false;
				mPushService.sendDataToClient(10, socket.toString());
				if(socketListenThreadRunning){
					closeSocketListenThread();
				}		
				socketListenThread = new Thread(new SocketListenThread());
				socketListenThread.start();
				if(mLoginString != null && !mLoginString.equals("undefined"))
					logIn();
			} catch (IOException e) {
				socketExceptionHanlder(e, "socket connect error");
				socketState = SOCKET_STATE_TO_CONNECT;
				closeSocketListenThread();
				socketConnectThreadRunning = false;
				return;
			}
			socketConnectThreadRunning = false;
		}
		
		public void stopThread(){
			while(socketConnectThreadRunning){
				
			}
		}
		
	}
	
	public  class SocketListenThread implements Runnable {
		
		InputStream inStream;
		/**
		 * Captures the socket in use when this listener is built, so that after a reconnect
		 * replaces socket, this thread does not close or report on the new one.
		 */
		Socket listenSocket = socket;
		@Override
		public synchronized void run(){
			socketListenThreadControl = true;
			socketListenThreadRunning = true;
			try{
				byte[] head = new byte[2];
               while(socketListenThreadControl) {
            	   inStream = listenSocket.getInputStream();
            	   int num = readFully(inStream, head, 2);
            	   
            	   // The stream ended before a full header, which means the server closed the
            	   // connection; the monitor reconnects on its next tick.
            	   if(num < 2){
            		   socketState = SOCKET_STATE_TO_CONNECT;
            		   socketListenThreadRunning = false;
            		   socketListenThreadControl = false;
            		   return;
            	   }

            	   // decode the 2-byte big-endian body length (bytes are signed)
            	   int len = 0;	
            	   // For example, head = {0x01, (byte)0xF4} gives 1 shifted left by 8 = 256, then
            	   // plus -12 plus 256 = 500.
            	   len += head[0];
            	   if(head[0]<0) len += 256;
            	   len = len << 8;
            	   len += head[1];
            	   if(head[1]<0) len += 256;
            	   
            	   final byte buffer[] = new byte[len];
            	   // A body cut short by end of stream is skipped; the next header read then finds
            	   // the stream ended and leaves the loop.
            	   if(readFully(inStream, buffer, len) < len) continue;
            	   final String msg = new String(buffer, "UTF-8");
            	   			   
            	   // Posting to the handler makes onRecieve run on the handler's thread instead of
            	   // this reading thread.
            	   mHandler.post(new Runnable() {
					public void run() {
						onRecieve(msg);
					}
            	   	});
               } 
               // Only the listener that owns the current socket closes it.
               if (listenSocket == socket) socketResourceClose();
               socketListenThreadRunning = false;
			} catch (IOException e) {
				if (listenSocket == socket) {
				// After a deliberate stop, the state chosen by the code that stopped the listener
				// is kept; otherwise a reconnect is scheduled.
				if (socketListenThreadControl) socketState = SOCKET_STATE_TO_CONNECT;
			   socketExceptionHanlder(e, "recieve data error");
			   socketListenThreadControl = false;
			   socketListenThreadRunning = false;
				}
			} 
		}
		
		public void stopThread(){
			socketListenThreadControl = false;
			while(socketListenThreadRunning){
				
			}
		}
	}

	
	public class SocketMonitorThread implements Runnable {
		
		@Override
		public void run() {
			Common.logD("JJDDPush", "SocketMonitorThread running: socketState="+ socketState);
			if(socketState == SOCKET_STATE_IDLE){
			} 
			else if(socketState == SOCKET_STATE_TO_CONNECT){	
				closeSocketListenThread();
				connect();
			}
			else if(socketState == SOCKET_STATE_CONNECTING){
				timeoutCount++;
				if(timeoutCount > 1){
					closeSocketListenThread();
					connect();
				}
				
			}
			else if(socketState == SOCKET_STATE_LOGINNING){
				timeoutCount++;
				if(timeoutCount > 1){
					closeSocketListenThread();
					connect();
				}	
			}
			else if(socketState == SOCKET_STATE_CONNECTED){
				heartCount++;
				if(heartCount > 1){
					closeSocketListenThread();
					connect();				
				}else{
					send("HEART");
				}	
			}
		}
	}
}
