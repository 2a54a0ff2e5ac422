/*
 * Single callback that receives an int action code and its BaseEntity data.
 */
package com.dalvelix;

import com.entity.BaseEntity;

/**
 * 请求回调的interface
 * 
 * 
 */
public interface RequestCallback {

	void requestCompleted(int action, BaseEntity data);

}
