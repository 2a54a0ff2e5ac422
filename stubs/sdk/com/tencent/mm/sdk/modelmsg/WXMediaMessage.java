// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.WXMediaMessage (the SDK served here
// uses another package, com.tencent.mm.opensdk): what a share shows.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** The shared content (e.g. a WXWebpageObject). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
