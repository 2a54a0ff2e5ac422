/*
 * Describes one chat action button with its type, action hint, label, icon, post data, extra date
 * data and a client callback. The callback nests a function name, message, entry function and
 * label, and an entry URL with post data.
 */
package com.entity;

import java.io.Serializable;

public class ChatButtonInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String type;//详细类型
	public String action;//详细动作(一般客户端做提示用)
	public String desc;
	public int ico;
	public String post_data;
	public ChatDataInfo data;
	public CallBackObj callback;
	
	/**
	 * The nested types are non-static inner classes, so each instance holds a reference to its
	 * enclosing object, and Java serialization writes that object too.
	 */
	public class CallBackObj implements Serializable{
		public String funcName;
		public CallBackFuncData funcData;
		
		public class CallBackFuncData implements Serializable{
			public EnterData enterData;
			public String msg;
			public String enterFunc;
			public String enterLabel;
			
			public class EnterData implements Serializable{
				public String url;
				public String postData;
			}
		}
	}
}
