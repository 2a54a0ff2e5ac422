/*
 * Alipay payment settings held as constants: partner and seller identifiers, merchant and Alipay
 * RSA keys, and the plugin APK file name.
 */
package com.alipay;

public class PartnerConfig {
	// 合作身份者id
	public static final String PARTNER = "";

	// 卖家支付宝账号
	public static final String SELLER = "";

	// 商户的私钥
	public static final String RSA_PRIVATE = "";
	public static final String ALIPAY_PLUGIN_NAME = "alipay_msp.apk";

	// 支付宝的公钥
	public static final String RSA_ALIPAY_PUBLIC = "";
}
