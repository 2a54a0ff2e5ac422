/*
 * Holds a date event's meeting address, time and title together with a list of buttons. Each
 * button repeats the ChatButtonInfo shape except for its data field.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String event_meet_addr;
	public String event_meet_time;
	public String event_title;
	
	public ArrayList<ChatButtonInfos> button;
	
	/**
	 * Kept as its own inner class chain rather than reusing ChatButtonInfo, so a change to one
	 * button shape must be copied by hand to the other.
	 */
	public class ChatButtonInfos implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String type;//详细类型
		public String action;//详细动作(一般客户端做提示用)
		public String desc;
		public int ico;
		public String post_data;
		public CallBackObj callback;
		
		public class CallBackObj implements Serializable {
			public String funcName;
			public CallBackFuncData funcData;
			
			public class CallBackFuncData implements Serializable {
				public EnterData enterData;
				public String msg;
				public String enterFunc;
				public String enterLabel;
				
				public class EnterData implements Serializable {
					public String url;
					public String postData;
				}
			}
		}
	}
}
