/*
 * Gate consulted before each progress post; true lets that update through.
 */
package com.solnevel.framework.volley.strateg;

public interface IProgressStrateg {

	public boolean isPost2Ui();
	
}
