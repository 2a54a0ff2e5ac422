package com.caltatec.msg;

/**
 * The chat page data the web page hands to showChatPage (MsgChatView.showChatView), one field per
 * JSON key.
 */
public class MsgObj {

	/** uid: the current user */
	private String selfUid;
	/** fid: the friend chatted with */
	private String friendUid;
	/** time: signature time sent with voice uploads */
	private String time;
	/** key: signature sent with voice uploads */
	private String key;
	/** token of the message-history request */
	private String token;
	/** pay_card: cards needed to chat */
	private int mNeedPayCardNums;
	/** is_linked: the two have already talked */
	private boolean mIsTalked;
	/** show_type */
	private String mShowType;
	/** friendName */
	private String friendName;
	/** face: friend's avatar URL */
	private String friendFace;
	/** my_face: own avatar URL */
	private String mySlefFace;
	/** is_hot: 1 for a popular friend */
	private int isHot;
	/** link_pay_txt: pay hint shown in the header, empty for none */
	private String isPayTxt;
	/** chat_tip1 */
	private String mTip1;
	/** chat_tip2 */
	private String mTip2;
	/** chat_tip3 */
	private String mTip3;
	/** chat_tip4 */
	private String mTip4;
	/** profile_completed: share of the friend's profile filled in, 0..1 */
	private float profile_completed;

	public String getSelfUid() {
		return selfUid;
	}

	public void setSelfUid(String selfUid) {
		this.selfUid = selfUid;
	}

	public String getFriendUid() {
		return friendUid;
	}

	public void setFriendUid(String friendUid) {
		this.friendUid = friendUid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getmNeedPayCardNums() {
		return mNeedPayCardNums;
	}

	public void setmNeedPayCardNums(int mNeedPayCardNums) {
		this.mNeedPayCardNums = mNeedPayCardNums;
	}

	public boolean getmIsTalked() {
		return mIsTalked;
	}

	public void setmIsTalked(boolean mIsTalked) {
		this.mIsTalked = mIsTalked;
	}

	public String getmShowType() {
		return mShowType;
	}

	public void setmShowType(String mShowType) {
		this.mShowType = mShowType;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getFriendFace() {
		return friendFace;
	}

	public void setFriendFace(String friendFace) {
		this.friendFace = friendFace;
	}

	public String getMySlefFace() {
		return mySlefFace;
	}

	public void setMySlefFace(String mySlefFace) {
		this.mySlefFace = mySlefFace;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
	}

	public String getIsPayTxt() {
		return isPayTxt;
	}

	public void setIsPayTxt(String isPayTxt) {
		this.isPayTxt = isPayTxt;
	}

	public String getmTip1() {
		return mTip1;
	}

	public void setmTip1(String mTip1) {
		this.mTip1 = mTip1;
	}

	public String getmTip2() {
		return mTip2;
	}

	public void setmTip2(String mTip2) {
		this.mTip2 = mTip2;
	}

	public String getmTip3() {
		return mTip3;
	}

	public void setmTip3(String mTip3) {
		this.mTip3 = mTip3;
	}

	public String getmTip4() {
		return mTip4;
	}

	public void setmTip4(String mTip4) {
		this.mTip4 = mTip4;
	}

	public float getProfile_completed() {
		return profile_completed;
	}

	public void setProfile_completed(float profile_completed) {
		this.profile_completed = profile_completed;
	}
}
