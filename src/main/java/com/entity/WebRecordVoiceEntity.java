package com.entity;

public class WebRecordVoiceEntity {
	/** 是否需要二次确认 */
	public int needConfirm;
	/** 录制时候上传地址 */
	public String url;
	/** 录制时候上传参数 */
	public String postData;
	/** 录制时候上传文件名称 */
	public String filename;
	/** 成功回调地址 */
	public String successFunc;
	/** 失败回调地址 */
	public String errorFunc;
	/** 取消回调地址 */
	public String cancelFunc;
	/** 录制标题 */
	public String title;
	/** 最长语音时长 */
	public int maxTime;
}
