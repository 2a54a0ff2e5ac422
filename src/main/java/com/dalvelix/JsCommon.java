/*
 * Declares the general bridge methods that page JavaScript in a WebView can call: payments, login
 * and sharing, the cache, opening, closing and reloading views, event notices, phone calls and a
 * socket connection. Every method takes one String and returns void, so any result has to reach
 * the page some other way. On newer Android versions, @JavascriptInterface is what exposes a
 * method to page scripts. Java does not carry method annotations from an interface over to the
 * implementing methods, so implementations need their own.
 */
package com.dalvelix;

import android.webkit.JavascriptInterface;

/**
 * 
 * js公共方法
 * 
 * 
 */
public interface JsCommon {

	@JavascriptInterface
	void alipaySubmitOrder(String str);// 1.提交支付宝订单

	@JavascriptInterface
	void ajaxRequest(String str);// 2.新的接口，该接口支持所有api,集中处理了get|post

	@JavascriptInterface
	void copyStr(String str);// 3.复制字符串

	@JavascriptInterface
	void selectCity(String str);// 4.跳转到选择城市界面

	@JavascriptInterface
	void weixinLogin(String str);// 5.进行微信登录

	@JavascriptInterface
	void weixinSubmitOrder(String str);// 6.微信支付下单并支付

	@JavascriptInterface
	void weixinShare(String str);// 7.微信分享

	@JavascriptInterface
	void clearCache(String str);// 8.清除缓存

	@JavascriptInterface
	void getCacheSize(String str);// 9.显示缓存数量

	@JavascriptInterface
	void cmccSubmitOrder(String str);// 10.中国移动支付

	@JavascriptInterface
	void showMap(String str);// 11.显示地图

	@JavascriptInterface
	void open(String str);// 12.打开新链接

	@JavascriptInterface
	void close(String str);// 13.关闭当前视图

	@JavascriptInterface
	void refresh(String str);// 14.刷新页面

	@JavascriptInterface
	void reload(String str);// 15.热加载当前页面

	@JavascriptInterface
	void eventRefresh(String str);// 16.发通知

	@JavascriptInterface
	void navigation(String str);// 17.导航

	@JavascriptInterface
	void weixinCheck(String str);// 18.微信检查

	/**
	 * Apart from the name, this is unrelated to JsRule.loadUrl(String, String), so a class that
	 * implements both interfaces needs both methods.
	 */
	@JavascriptInterface
	void loadUrl(String str);// 重新加载页面

	@JavascriptInterface
	void openMiMarket(String str);// 打开小米应用商店

	@JavascriptInterface
	void isAlipayInstall(String str);// 是否存在alipay客户端

	@JavascriptInterface
	void searchUser(String str);// 搜索用户

	@JavascriptInterface
	void getgesturePasswordState(String str);// 获取手势密码状态

	@JavascriptInterface
	void setCloseFunc(String str);// 设置关闭方法

	@JavascriptInterface
	void setVisitPassword(String str);// 全局密码设置

	@JavascriptInterface
	void updateEventStatus(String str);// 更改事件状态

	@JavascriptInterface
	void qqpaySubmitOrder(String str);// QQ钱包支付

	@JavascriptInterface
	void refreshKissMy(String str);// 刷新

	/**
	 * Same signature as JsInfo.refreshHome, so a class that implements both interfaces supplies
	 * one method that serves both.
	 */
	@JavascriptInterface
	void refreshHome(String str);// 刷新首页

	@JavascriptInterface
	void refreshDetail(String str);// 刷新详情

	@JavascriptInterface
	void delEat(String str);

	@JavascriptInterface
	void searchEat(String str);
	
	@JavascriptInterface
	void callPhone(String str);// 拨打电话
	
	@JavascriptInterface
	void connectSocket(String str);// 连接socket
}
