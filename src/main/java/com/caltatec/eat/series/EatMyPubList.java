/*
 * Hosts EatMyPubFragment full-screen in the content view and, each time the activity resumes,
 * handles an account kick-out. The fragment is added only when no fragment with this tag exists
 * yet. On resume, a set MyApp.isKickOut flag closes the socket and shows the kick-out dialog.
 */
package com.caltatec.eat.series;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.caltatec.MyApp;
import com.socket.series.SocketHandler;
import com.util.ActPools;

public class EatMyPubList extends FragmentActivity {
	
	private static final String TAG = "EatMyPubList";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActPools.setActiveContext(toString(),this);
        
		// After recreation the fragment manager restores the tagged fragment itself, so adding it
		// again would stack a second copy.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, new EatMyPubFragment(),TAG);
			ft.commit();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 踢出账号处理
		if (MyApp.isKickOut) {
			SocketHandler.getInstance(this).closeSocket();
			MyApp.showKickOutDialog2Home(MyApp.mKickOutDes, this);
		}
	}

}
