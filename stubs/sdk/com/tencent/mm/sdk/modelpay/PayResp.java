// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelpay.PayResp (the SDK served here uses
// another package, com.tencent.mm.opensdk): the answer to a PayReq; errCode ERR_OK only when paid.
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	public String prepayId;

	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}

	@Override
	public void toBundle(Bundle b) {
		super.toBundle(b);
		b.putString("_wxapi_payresp_prepayid", prepayId);
	}

	@Override
	public void fromBundle(Bundle b) {
		super.fromBundle(b);
		prepayId = b.getString("_wxapi_payresp_prepayid");
	}
}
