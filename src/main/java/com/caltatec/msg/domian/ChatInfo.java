/*
 * Maps one chat message to a row of the "message" table, each annotated field being a column; the
 * static SCHEMA built from this class creates, queries and writes these rows.
 */
package com.caltatec.msg.domian;

import com.caltatec.photo.domian.Entry;
import com.caltatec.photo.domian.Entry.Column;
import com.caltatec.photo.domian.Entry.Table;
import com.caltatec.photo.domian.EntrySchema;

@Table("message")
public class ChatInfo extends Entry {

	public static final EntrySchema SCHEMA = new EntrySchema(ChatInfo.class);
	@Column("msg_type")
	public int msgType;
	@Column("content")
	public String content;
	@Column("seconds_num")
	public int voiceNum;
	/**
	 * Server message id; ChatContentProvider matches existing rows on this column.
	 */
	@Column("m_id")
	public String mId;
	@Column("time")
	public String time;
	@Column("sender")
	public String senderId;
	@Column("send_status")
	public long sendStatus;
	@Column("f_id")
	public String fId;
	@Column("sdcard_path")
	public String sdcardPath;
	@Column("status")
	public int status;

}
