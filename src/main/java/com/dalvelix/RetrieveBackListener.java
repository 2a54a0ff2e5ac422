/*
 * Two callbacks, each with an int flag: one takes a CityEntityBack, the other a
 * ServiceBackAddrEntity.
 */
package com.dalvelix;

import com.entity.CityEntityBack;
import com.entity.ServiceBackAddrEntity;

public interface RetrieveBackListener {
	public void retrieveOver(CityEntityBack city, int flag);

	public void retrieveOverOther(ServiceBackAddrEntity city, int flag);
}
