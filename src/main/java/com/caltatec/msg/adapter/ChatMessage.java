/*
 * Holds one chat list entry as a mutable bean: an int type code meant to match the constants
 * below, common fields such as time, content, id, status, owner and face, and groups of string
 * fields named after particular message kinds. Every accessor only reads or writes its own field,
 * with no checks, so null strings and any int value pass through unchanged and the getters return
 * the same references that were set.
 */
package com.caltatec.msg.adapter;

import android.graphics.Bitmap;

public class ChatMessage {
	public static final int MESSAGE_TYPE = 0;
	public static final int OTHER_DATE_ME_TYPE = 1;
	public static final int ME_DATE_OTHER_TYPE = 2;
	public static final int ME_COMM_OTHER_INTERVIEW_TYPE = 3;
	public static final int OTHER_COMM_ME_INTERVIEW_TYPE = 4;
	/**
	 * This constant and ME_COMM_OTHER_IMG_TYPE both hold 5, so a type code of 5 compares equal to
	 * each of them, and a chain of checks on the type meets whichever of the two it tests first.
	 */
	public static final int TEC_STUDY_TYPE = 5;
	public static final int ME_COMM_OTHER_IMG_TYPE = 5;
	/**
	 * No constant here takes the values 6 to 16.
	 */
	public static final int SOUND_TYPE = 17;
	
	private int mMsgType;
	private String face;
	private String mMsgTime;
	/**
	 * Kept as a CharSequence, so styled text can be stored; getContent returns the very object
	 * that setContent received.
	 */
	private CharSequence mMsgContent;
	private String mMsgId;
	/**
	 * Only a reference is held; this class never copies or recycles the Bitmap.
	 */
	private Bitmap mChatBitmap;
	/**
	 * mStatus, flag, mPos and mSoundLength start at 0 until their setters run.
	 */
	private int mStatus;
	private int flag;
	private String mOtherDateMeCon1;
	private String mOtherDateMeCon2;
	private String mOtherDateMeRes1;
	private String mOtherDateMeRes2;
	private String mMeDateOtherCon1;
	private String mMeDateOtherCon2;
	private String mOtherInterViewQ;
	private String mOtherInterViewA;
	private String mMeCommOtherInterViewA;
	private String mMeInterViewQ;
	private String mMeInterViewA;
	private String mOtherCommMeInterViewA;
	private String mMeCommOtherImgTitle;
	private String mMeCommOtherImgUrl;
	private String mMeCommOtherImgLink;
	private String mMeCommOtherImgCon;
	private String mTecName;
	private String mTecCon;
	private String encodeFileName;
	private int  mPos;
	private int mSoundLength;
	/**
	 * The getter and setter names keep the field's m prefix, as in getmPos, while later accessors
	 * such as getSoundLength drop it.
	 */
	public int getmPos() {
		return mPos;
	}
	public void setmPos(int mPos) {
		this.mPos = mPos;
	}
	public String getmOtherDateMeCon1() {
		return mOtherDateMeCon1;
	}
	public void setmOtherDateMeCon1(String mOtherDateMeCon1) {
		this.mOtherDateMeCon1 = mOtherDateMeCon1;
	}
	public String getmOtherDateMeCon2() {
		return mOtherDateMeCon2;
	}
	public void setmOtherDateMeCon2(String mOtherDateMeCon2) {
		this.mOtherDateMeCon2 = mOtherDateMeCon2;
	}
	public String getmOtherDateMeRes1() {
		return mOtherDateMeRes1;
	}
	public void setmOtherDateMeRes1(String mOtherDateMeRes1) {
		this.mOtherDateMeRes1 = mOtherDateMeRes1;
	}
	public String getmOtherDateMeRes2() {
		return mOtherDateMeRes2;
	}
	public void setmOtherDateMeRes2(String mOtherDateMeRes2) {
		this.mOtherDateMeRes2 = mOtherDateMeRes2;
	}
	public String getmMeDateOtherCon1() {
		return mMeDateOtherCon1;
	}
	public void setmMeDateOtherCon1(String mMeDateOtherCon1) {
		this.mMeDateOtherCon1 = mMeDateOtherCon1;
	}
	public String getmMeDateOtherCon2() {
		return mMeDateOtherCon2;
	}
	public void setmMeDateOtherCon2(String mMeDateOtherCon2) {
		this.mMeDateOtherCon2 = mMeDateOtherCon2;
	}
	public String getmOtherInterViewQ() {
		return mOtherInterViewQ;
	}
	public void setmOtherInterViewQ(String mOtherInterViewQ) {
		this.mOtherInterViewQ = mOtherInterViewQ;
	}
	public String getmOtherInterViewA() {
		return mOtherInterViewA;
	}
	public void setmOtherInterViewA(String mOtherInterViewA) {
		this.mOtherInterViewA = mOtherInterViewA;
	}
	public String getmMeCommOtherInterViewA() {
		return mMeCommOtherInterViewA;
	}
	public void setmMeCommOtherInterViewA(String mMeCommOtherInterViewA) {
		this.mMeCommOtherInterViewA = mMeCommOtherInterViewA;
	}
	public String getmMeInterViewQ() {
		return mMeInterViewQ;
	}
	public void setmMeInterViewQ(String mMeInterViewQ) {
		this.mMeInterViewQ = mMeInterViewQ;
	}
	public String getmMeInterViewA() {
		return mMeInterViewA;
	}
	public void setmMeInterViewA(String mMeInterViewA) {
		this.mMeInterViewA = mMeInterViewA;
	}
	public String getmOtherCommMeInterViewA() {
		return mOtherCommMeInterViewA;
	}
	public void setmOtherCommMeInterViewA(String mOtherCommMeInterViewA) {
		this.mOtherCommMeInterViewA = mOtherCommMeInterViewA;
	}
	public String getmMeCommOtherImgTitle() {
		return mMeCommOtherImgTitle;
	}
	public void setmMeCommOtherImgTitle(String mMeCommOtherImgTitle) {
		this.mMeCommOtherImgTitle = mMeCommOtherImgTitle;
	}
	public String getmMeCommOtherImgUrl() {
		return mMeCommOtherImgUrl;
	}
	public void setmMeCommOtherImgUrl(String mMeCommOtherImgUrl) {
		this.mMeCommOtherImgUrl = mMeCommOtherImgUrl;
	}
	public String getmMeCommOtherImgLink() {
		return mMeCommOtherImgLink;
	}
	public void setmMeCommOtherImgLink(String mMeCommOtherImgLink) {
		this.mMeCommOtherImgLink = mMeCommOtherImgLink;
	}
	public String getmMeCommOtherImgCon() {
		return mMeCommOtherImgCon;
	}
	public void setmMeCommOtherImgCon(String mMeCommOtherImgCon) {
		this.mMeCommOtherImgCon = mMeCommOtherImgCon;
	}
	public String getmTecName() {
		return mTecName;
	}
	public void setmTecName(String mTecName) {
		this.mTecName = mTecName;
	}
	public String getmTecCon() {
		return mTecCon;
	}
	public void setmTecCon(String mTecCon) {
		this.mTecCon = mTecCon;
	}
	public int getSoundLength() {
		return mSoundLength;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public void setSoundLength(int mSoundLength) {
		this.mSoundLength = mSoundLength;
	}
	public Bitmap getChatBitmap() {
		return mChatBitmap;
	}
	public void setChatBitmap(Bitmap mChatBitmap) {
		this.mChatBitmap = mChatBitmap;
	}
	public int getMsgType() {
		return mMsgType;
	}
	public void setMsgType(int mMsgType) {
		this.mMsgType = mMsgType;
	}
	public String getMsgTime() {
		return mMsgTime;
	}
	public void setMsgTime(String mMsgTime) {
		this.mMsgTime = mMsgTime;
	}

	public void setContent(CharSequence mMsgContent) {
		this.mMsgContent = mMsgContent;
	}
	public CharSequence getContent() {
		return mMsgContent;
	}

	public String getMsgId(){
		return mMsgId;
	}
	public void setMsgId(String id){
		mMsgId=id;
	}
	
	/**
	 * Unlike the other string fields, which start as null, this one starts as an empty string, so
	 * getOwnerId returns a non-null value unless setOwnerId is given null.
	 */
	private String mOwnerId ="";
	
	public void setOwnerId(String id){
		mOwnerId = id;
	}
	public String getOwnerId(){
		return mOwnerId;
	}
	
	public void setMsgStatus(int status){
		this.mStatus=status;
	}
	public int getMsgStatus(){
		return mStatus;
	}
	
	/**
	 * encodeFileName stays null until this setter runs, and getEncodeFileName returns it
	 * unchanged.
	 */
	public void setEncodeFileName(String encodeName){
		this.encodeFileName=encodeName;
	}
	public String getEncodeFileName(){
		return this.encodeFileName;
	}
	
	public void setFace(String f){
		this.face=f;
	}
	public String getFace(){
		return this.face;
	}
	
}
