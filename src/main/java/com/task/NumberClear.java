/*
 * Resets the app to a logged-out state on a background thread. It sets the login flag to 0,
 * removes all WebView cookies and clears XmlDB. It also detaches app listeners and notifications,
 * zeroes the unread counters and empties the socket send queue. Finally it drops the per-chat
 * detail tables, empties the chat tables, drops cached ParamInit user and socket data and clears
 * two folder types.
 */
package com.task;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.conts.StringPools;
import com.db.XmlDB;
import com.caltatec.MyApp;
import com.socket.series.SocketWorker;
import com.util.UtilFolder;

import java.util.ArrayList;

public class NumberClear extends AsyncTask<String, Void, Void>{
	private Context mCon;
	public NumberClear(Context mCon){
		this.mCon = mCon;
	}
	@Override
	protected Void doInBackground(String... params) {
	    mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE).edit().putInt("mLoginSign", 0).commit();//退出，设置为非登录状态
	    //同步cookie
	    CookieSyncManager.createInstance(mCon);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	    CookieSyncManager.getInstance().sync(); //手动同步cookie更改
	   
	    //清空sharePrefence 信息
	    XmlDB mXml = XmlDB.getInstance(mCon);
	    mXml.clear();
		// MyApp.gApp may be null; the static counters, queue, tables and folders below are reset
		// either way.
		if(MyApp.gApp != null) {
			MyApp.gApp.unRegListener();  //解除广播接收者
			MyApp.mHandler.removeMessages(3);
			if(MyApp.gApp.mNotifMan != null) {
				MyApp.gApp.mNotifMan.cancelAll();
			}
		}
		MyApp.msg_unread = 0;
		MyApp.city_new = 0;
		MyApp.fans_new = 0;
		MyApp.friend_new = 0;
		MyApp.visit_new = 0;
		MyApp.notification_unread = 0;
		SocketWorker.mSendMsgQueue.clear();
		// Tables named by getDetailTableNames are dropped. ChatList and DetailTable are kept and
		// only have their rows cleared.
		ArrayList<String> s1 = StringPools.mDBManager.getDetailTableNames();
		StringPools.mDBManager.dropSomeTables(s1);
		ArrayList<String> s2 = new ArrayList<String>();
		s2.add("ChatList");
		s2.add("DetailTable");
		StringPools.mDBManager.clearSomeTables(s2);
		// With these nulled, isSelf and later getInfo or getSocket calls read XmlDB again instead
		// of reusing the previous user's cached data.
		ParamInit.mParamInfo = null;
		ParamInit.mParamSocket = null;
		UtilFolder.clearTypeFolder(5);
		UtilFolder.clearTypeFolder(3);
		return null;
	}

}
