/*
 * Single-method contract that hands one ParamMenuItem to the implementer through initParam.
 */
package com.dalvelix;

import com.entity.ParamMenuItem;

public interface ITopBarRules {
	public void initParam(ParamMenuItem param);
}
