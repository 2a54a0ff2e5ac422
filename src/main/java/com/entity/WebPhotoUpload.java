/*
 * A serializable upload request from a web page, with callback names, post data, target URL, file
 * name, quality and editing switches.
 */
package com.entity;

import java.io.Serializable;

/**
 * webview头像上传
 * 
 */
public class WebPhotoUpload implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 成功回调 */
	public String successFunc;
	/** 失败回调 */
	public String errorFunc;
	/** 取消回调 */
	public String cancelFunc;
	/** 上传参数 */
	public String postData;
	/** 上传地址 */
	public String url;
	/** 文件名称 */
	public String filename;
	/** 压缩质量 */
	public int quality;
	/** 是否使用滤镜 */
	public String useFilter;
	/** 是否用编辑框 */
	public String useEditer;

	/**
	 * Kept as a string, as are useFilter and useEditer, so callers must parse them.
	 */
	public String minSize;

	public String maxSize;
}
