// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.WXWebpageObject (the SDK served here
// uses another package, com.tencent.mm.opensdk): a shared web page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
