/*
 * Throttles progress posts: isPost2Ui returns true at most once per POST_TIME milliseconds (200 by
 * default), and the first call passes because lastTime starts at zero.
 */
package com.solnevel.framework.volley.strateg;

public class DefaultProgressStrateg implements IProgressStrateg {

	int POST_TIME = 200;
	
	long lastTime;
	
	public DefaultProgressStrateg() {
	}
	
	public DefaultProgressStrateg(int postTime) {
		POST_TIME = postTime;
	}

	@Override
	public boolean isPost2Ui() {
		long nowTime = System.currentTimeMillis();
		if(nowTime - lastTime >= POST_TIME) {
			lastTime = nowTime;
			return true;
		}
		return false;
	}

}
