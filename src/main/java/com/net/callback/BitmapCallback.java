/*
 * Decodes the buffered body with BitmapFactory. A body that is not a decodable image gives a null
 * Bitmap instead of an exception.
 */
package com.net.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.net.exception.BindDataException;

public abstract class BitmapCallback extends AbstractBytesCallback<Bitmap>{

	@Override
	public Bitmap bindData2BackType() throws BindDataException {
		byte data[] =  mOutputStream.toByteArray();
		return  BitmapFactory.decodeByteArray(data, 0, data.length);
	}

}
