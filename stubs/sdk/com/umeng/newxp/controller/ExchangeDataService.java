// Stand-in for the Umeng exchange-ads SDK class com.umeng.newxp.controller.ExchangeDataService (the
// SDK is not served by any registry here). No ad server can be reached, so it holds no ads.
package com.umeng.newxp.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExchangeDataService {

	private final List<String> mAdTitles = new ArrayList<String>();

	/** The titles of the ads fetched (none here). */
	public List<String> getAdTitles() {
		return Collections.unmodifiableList(mAdTitles);
	}
}
