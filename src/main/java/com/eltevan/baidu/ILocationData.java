package com.eltevan.baidu;

import com.eltevan.entity.LBSLocation;

/**
 * Supplies the LBSLocation a lookup writes into (see LBSLocation.getInstance(ILocationData)).
 */
public interface ILocationData {

	LBSLocation getLocationInstance();
}
