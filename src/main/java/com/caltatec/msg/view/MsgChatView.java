/*
 * Runs one chat screen: it parses a JSON description of the conversation, attaches the inflated
 * chat layout to the client's root layout, shows text, emoticon, image and voice messages in a
 * list, and records voice while the record button is held. `showChatView` fills `mMsgObj` and
 * `chatInfo`, then posts `SHOW` to `MsgHandler`. The handler runs on the main looper and does all
 * later view changes: `REFRESH`, `UPDATE_STATUS`, `SHOW_POP` and the rest. `findView` has to run
 * before `setListener` and before `SHOW` is handled, because both use the views it creates.
 * Outgoing text and incoming messages both go through `sendMessage`, which appends to the list the
 * adapter shares and posts `REFRESH`. During recording, a one-thread executor posts `SHOW_POP`
 * every 100 ms to update the recording popup.
 */
package com.caltatec.msg.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.db.XmlDB;
import com.caltatec.msg.MsgObj;
import com.caltatec.msg.TextUtil;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.adapter.ChattingAdapter;
import com.caltatec.msg.biz.ChatBizManager;
import com.caltatec.msg.domian.ChatInfo;
import com.caltatec.msg.task.ChatMsgArrayTask;
import com.caltatec.msg.task.ChatSendMsgTask;
import com.caltatec.msg.task.MoreChatMsgTask;
import com.caltatec.msg.task.RecordVoiceTask;
import com.caltatec.util.NetworkHelper;
import com.caltatec.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many members are public, and this class sometimes reaches them through `mClient.mMsgView`
 * instead of `this`, for example for the popup and the rating bar. While the screen is open,
 * `mClient.mMsgView` and this object have to be the same instance.
 */
public class MsgChatView {

    /**
     * 这个是系统的对象
     */
    public JJDDClient mClient;

    /**
     * 消息的Handler对象，主要目的是控制UI的界面的显示
     */
    public MsgHandler mMsgHandler;

    /**
     * 聊天界面时间处理和业务处理类
     */
    public ChatBizManager mChatBizManger;

    /**
     * 这个是录音的实体对象
     */
    public RecordVoiceTask mRecordTask;

    /**
     * 将数据封装为对象来传递
     */
    public MsgObj mMsgObj;

    /**
     * Chat 聊天界面的对象封装
     */
    public ChatInfo chatInfo;

    /**
     *显示聊天界面状态只是是显示或隐藏
     */
    public final static int SHOW = 1;
    /**
     * `SHOW` and `HIDE` are `what` codes for `MsgHandler`. `SHOW` attaches the chat layout and
     * loads messages. `HIDE` first closes the emoticon panel if it is open, and only otherwise
     * detaches the screen.
     */
    public final static int HIDE = 2;

    /**
     * 开始录音的标志
     */
    public final static int RECORD = 3;

    /**
     * 刷新聊天数据的标志
     */
    public final static int REFRESH = 5;

    /**
     * 更新对方输入状态
     */
    public final static int UPDATE_STATUS = 6;
    /**
     * Unlike `REFRESH`, this code only tells the adapter that the data changed. It does not
     * scroll, touch the help text, update the tips or handle the show-more header.
     */
    public final static int UPDATA_LIST = 7;

    /**
     * 控制显示弹出界面
     */
    public final static int SHOW_POP = 8;

    /**
     * 显示录音超时
     */
    public final static int VOICE_TIME_OUT = 9;

    /**
     * 聊天页面的大LinearLayout对象
     */
    public LinearLayout mChatRootLinLayout;

    /**
     * 聊天页面整体布局
     */
    private LinearLayout mMsgLinLayout;

    /**
     * 界面右上角的聊天对象的昵称
     */
    private TextView mNameTxtView;

    /**
     * 消息界面的返回按钮
     */
    private Button mMsgBackBtn;

    /**
     * 扬声器模式按钮
     */
    private ImageButton mMsgVoiceSwitchMicBtn;

    /**
     * 通话模式按钮
     */
    private ImageButton mMsgVoiceSwitchCallBtn;

    /**
     * 这个是聊天对象总共的ListView
     */
    public ListView mChatMsgListView;

    /**
     * 这个是聊天对象显示的ListView的适配器
     */
    public ChattingAdapter mChatHistoryAdapter;

    /**
     * 聊天界面显示的全部消息
     */
    public List<ChatMessage> mChatAllMsg = new ArrayList<ChatMessage>();

    /**
     * 发送消息的按钮
     */
    private ImageView mSendBtn;

    /**
     * 消息输入框的对象
     */
    private EditText mChatEditorTxt;

    /**
     * 麦克风录音的按钮
     */
    public ImageView mMsgRecordLinLayout;

    /**
     * 聊天界面需要使用的ListView的头部HeadView
     */
    private LinearLayout mHeaderView;

    /**
     * 分页加载更多聊天数据
     */
    public LinearLayout mMsgMoreLinLayout;

    /**
     * Listview header view 中男士提示信息textview
     */
    private TextView mChatBoyTipTxtView;

    /**
     * listview header view 中女士提示信息textview
     */
    private TextView mChatGirlTipTxtView;

    /**
     * 控制男用户和女用户的显示界面
     */
    private LinearLayout mMsgBoyTipLinLayout, mMsgGirlTipLinLayout;

    /**
     * Created in `findView` around `mRingPopView`. It is shown on `ACTION_DOWN` of the record
     * button. It is dismissed on release, on `VOICE_TIME_OUT`, in `stopRecord`, and by `SHOW_POP`
     * once the recording reaches 60 seconds.
     */
    public PopupWindow mChatPopWindow = null;

    /**
     * Inflated from `audio_recorder_ring`; `mRecordTime` and `mRateBar` are taken from it, so all
     * three belong to the same popup.
     */
    View mRingPopView;
    private TextView mRecordTime;
    /**
     * The `SHOW_POP` handling sets this rating bar from the recorder's level value on each 100 ms
     * tick.
     */
    public RatingBar mRateBar;

    /**
     * 性别：男、女
     */
    public static int BOY = 1, GIRL = 2;

    /**
     * logined is or not first
     */
    public boolean isFirstLogin = false;
    /**
     * the input message box that is help txt
     * <p/>
     * mHelpTxtVisible /0 represents not visible
     * mHelpTxtVisible=1 represents about visible
     */
    private int mHelpTxtVisible = 0;

    /**
     * 聊天前提示付款文案
     */
    public TextView mChatPayTxtView;

    /**
     * 提示标题及其说明
     */
    private TextView mMsgWhyTxtView, mChatWhyDesTxtView;

    /**
     * 点击后在输入框填入随机提示语
     */
    private TextView mChatHelpTxtView;

    /**
     * 切换到语音输入
     */
    private ImageView mChatTextImgView;

    /**
     * Tapping this view switches to text input and toggles the emoticon panel through
     * `showEmoticons`.
     */
    private ImageView mPicImgView;

    /**
     * 切换到文字输入
     */
    private ImageView mChatVoiceImgView;

    /**
     * The `Runnable` that `startShowPop` schedules. `stopShowPop` sets it to null so that the next
     * recording creates a new one.
     */
    private ChatVoiceTimeThread mChatVoiceTimeThread;

    /**
     * 输入法管理
     */
    private InputMethodManager imm;

    /**
     * The raw JSON string passed to the last `showChatView` call.
     */
    public String mData;

    /**
     * The audio mode the user picked. `setListener` loads it from `XmlDB` under `voice_mode`, and
     * the two mode buttons change it. Recording switches the system to `MODE_NORMAL` for a while
     * and puts this mode back afterwards.
     */
    private int mode;

    private AudioManager mAudioManager;

    /**
     * 表情模块
     */
    public EmoticonView mEmoticonView;

    /**
     * A single-thread scheduler, created lazily by `startShowPop`. `stopShowPop` shuts it down and
     * sets the field to null, because an executor that has been shut down rejects new tasks and so
     * cannot be reused for the next recording.
     */
    private ScheduledThreadPoolExecutor mChatVoiceExecutor = null;

    public TextView mMoreTxt;

    public TextView mChatAudioSizeTxt;

    /**
     * While this progress bar is visible, a page load is assumed to be running, and taps on the
     * show-more header are ignored.
     */
    public ProgressBar mChatListProBar;

    /**
     * `SHOW` sets this to false and `HIDE` sets it to true. `SHOW_POP` skips popup updates while
     * it is true.
     */
    public boolean isHide;

    /**
     * The number of cached pages, computed by `getCacheTotal` with `mChatPaginSize` rows per page.
     */
    public int mChatCachePageTotal;

    /**
     * `showChatView` resets this to 0 each time a conversation is opened.
     */
    public int mChatCachePageIndex;

    /**
     * Read from the `sex` key. `initHeadFootView` compares it with `BOY` and `GIRL`; any other
     * value leaves both tip blocks as they were.
     */
    public int mChatSex;

    /**
     * Used only by `getCacheTotal`. The show-more threshold in `REFRESH` uses its own literal 10,
     * so changing this field does not change that threshold.
     */
    public int mChatPaginSize = 10;

    /**
     * Set in `REFRESH`, from the single message, when the list holds exactly one message.
     */
    public String lastMsgId;

    /**
     * The constructor only prepares non-view helpers; no views exist until `findView` is called.
     * The handler is bound to the main looper, so messages posted from the recording executor or
     * from background tasks are handled on the UI thread.
     */
    public MsgChatView(JJDDClient base) {
        this.mClient = base;
        mAudioManager = (AudioManager) mClient.getSystemService(Context.AUDIO_SERVICE);
        mMsgHandler = new MsgHandler(mClient.getMainLooper());
        this.mChatBizManger = new ChatBizManager();
        this.mChatBizManger.mClient = base;
        // A first recording task is created here, so the `ACTION_DOWN` code can always stop a
        // previous task before it starts a new one.
        this.mRecordTask = new RecordVoiceTask(mClient);
        this.mMsgObj = new MsgObj();
        chatInfo = new ChatInfo();
    }


    /**
     * Every key is read with a strict getter, so a missing or mistyped key throws `JSONException`.
     * That skips the remaining fields, `init` and `getCacheTotal`. `SHOW` is still posted after
     * the catch, so the screen can open with a partly filled `MsgObj`.
     */
    public void showChatView(String data) {
        isFirstLogin = false;
        Common.logD("ui_talk", "Show chat page And the data is --->" + data);
        this.mData = data;
        try {
            // The page index is reset before parsing, so each opened conversation starts paging
            // from the first cached page.
            mChatCachePageIndex = 0;
            JSONObject json = new JSONObject(data);
            mMsgObj.setSelfUid(json.getString("uid"));
            mMsgObj.setFriendUid(json.getString("fid"));
            // `chatInfo` gets the same friend and self ids before `mChatBizManger.init` receives
            // it a few lines later, so the order of these steps matters.
            chatInfo.fId = mMsgObj.getFriendUid();
            chatInfo.senderId = mMsgObj.getSelfUid();
            mMsgObj.setTime(json.getString("time"));
            mMsgObj.setKey(json.getString("key"));
            mMsgObj.setmNeedPayCardNums(json.getInt("pay_card"));
            mMsgObj.setmIsTalked(json.getBoolean("is_linked"));
            mMsgObj.setmShowType(json.getString("show_type"));
            mMsgObj.setToken(json.getString("token"));
            mMsgObj.setFriendName(json.getString("friendName"));
            mMsgObj.setFriendFace(json.getString("face"));
            mMsgObj.setMySlefFace(json.getString("my_face"));
            mMsgObj.setIsHot(json.getInt("is_hot"));
            mMsgObj.setIsPayTxt(json.getString("link_pay_txt"));
            mMsgObj.setmTip1(json.getString("chat_tip1"));
            mMsgObj.setmTip2(json.getString("chat_tip2"));
            mMsgObj.setmTip3(json.getString("chat_tip3"));
            mMsgObj.setmTip4(json.getString("chat_tip4"));
            mMsgObj.setProfile_completed((float) json.getDouble("profile_completed"));
            mChatBizManger.init(chatInfo, json);
            mChatSex = json.getInt("sex");
            // Run after the JSON has been parsed; it counts the cached rows and stores the page
            // total in `mChatCachePageTotal`.
            getCacheTotal();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The view work is posted to the main-looper handler instead of being run directly, so it
        // runs on the UI thread even when `showChatView` is called from another thread.
        mMsgHandler.sendEmptyMessage(SHOW);
    }

    //每次打开对话窗口显示不同的用户摘要
    public void initHeadFootView() {
        // Called from the `SHOW` case. It fills the tip block for the side given by `mChatSex`,
        // shows that block, and hides it again once a conversation link exists (`getmIsTalked`
        // true).
        if (mChatSex == BOY) {
            /** 基本是由男用户发信息 */
            initBoyTipData();
            mMsgBoyTipLinLayout.setVisibility(View.VISIBLE);
            mMsgGirlTipLinLayout.setVisibility(View.GONE);
            //关系链已经建立
            if (mMsgObj.getmIsTalked()) {
                mMsgBoyTipLinLayout.setVisibility(View.GONE);
            }
        } else if (mChatSex == GIRL) {
            /** 基本是由女用户发信息 */
            initGirlTipData();
            mMsgBoyTipLinLayout.setVisibility(View.GONE);
            mMsgGirlTipLinLayout.setVisibility(View.VISIBLE);
            /*** 是否已经建立联系人,已经建立隐藏，否则显示*/
            if (mMsgObj.getmIsTalked()) {
                mMsgGirlTipLinLayout.setVisibility(View.GONE);
            }
            // On the `GIRL` branch the help text is always hidden, whatever the message state.
            mChatHelpTxtView.setVisibility(View.GONE);
        }

        //对话需要付款
        if (!"".equalsIgnoreCase(mMsgObj.getIsPayTxt())) {
            mChatPayTxtView.setVisibility(View.VISIBLE);
            setPayStyle(mChatPayTxtView, mMsgObj.getFriendName() + " " + mMsgObj.getIsPayTxt());
        }
        //已经会话
        if (mMsgObj.getmIsTalked()) {
            mChatHelpTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * The red span starts at the length of the friend name and runs to the end. For example, name
     * "Ann" and content "Ann pay 2" colour " pay 2", from index 3 to 9. If `mContent` is shorter
     * than the name, the start index is out of range and `setSpan` throws.
     */
    public void setPayStyle(TextView mView, String mContent) {
        SpannableStringBuilder style = new SpannableStringBuilder(mContent);
        // The flag value 33 is `Spannable.SPAN_EXCLUSIVE_EXCLUSIVE`, so text typed at either edge
        // does not take the colour.
        style.setSpan(new ForegroundColorSpan(Color.RED), mMsgObj.getFriendName().length(), mContent.length(), 33);
        mView.setText(style);
    }

    //初始化界面控件
    public void findView() {
        // Inflates the chat layout with no parent. It is attached to the client only when `SHOW`
        // is handled.
        mMsgLinLayout = (LinearLayout) LayoutInflater.from(mClient).inflate(R.layout.chatting, null);
        mChatRootLinLayout = (LinearLayout) mMsgLinLayout.findViewById(R.id.mChatRootLinLayout);
        mNameTxtView = (TextView) mMsgLinLayout.findViewById(R.id.mNameTxtView);
        //Chat Page View UI
        mMsgBackBtn = (Button) mMsgLinLayout.findViewById(R.id.mMsgBackBtn);
        mMsgBackBtn.setText(R.string.mBack);
        mMsgVoiceSwitchCallBtn = (ImageButton) mMsgLinLayout.findViewById(R.id.mMsgVoiceSwitchCallBtn);
        mMsgVoiceSwitchMicBtn = (ImageButton) mMsgLinLayout.findViewById(R.id.mMsgVoiceSwitchMicBtn);

        //Add Emoticon Page
        mEmoticonView = new EmoticonView(mClient, mOnEmoticonTap);
        // The emoticon panel is appended to the chat layout and starts hidden. The editor focus,
        // the send button, the back button and `HIDE` all close it.
        mMsgLinLayout.addView(mEmoticonView);
        mEmoticonView.setVisibility(View.GONE);

        mChatEditorTxt = (EditText) mMsgLinLayout.findViewById(R.id.mChatEditorTxt);
        mSendBtn = (ImageView) mMsgLinLayout.findViewById(R.id.mSendBtn);
        mSendBtn.setOnClickListener(mBtnListener);

        mChatMsgListView = (ListView) mMsgLinLayout.findViewById(R.id.mChatMsgListView);
        mChatMsgListView.setItemsCanFocus(false);

        // The adapter gets the same `mChatAllMsg` list instance. Rows appear only because
        // `sendMessage` adds to that list and then posts `REFRESH`, which calls
        // `notifyDataSetChanged`.
        mChatHistoryAdapter = new ChattingAdapter(mClient, mChatAllMsg, mMsgHandler);
        //Add head view
        mHeaderView = (LinearLayout) LayoutInflater.from(mClient).inflate(R.layout.chat_header, null);
        mMsgBoyTipLinLayout = (LinearLayout) mHeaderView.findViewById(R.id.mMsgBoyTipLinLayout);
        mMsgGirlTipLinLayout = (LinearLayout) mHeaderView.findViewById(R.id.mMsgGirlTipLinLayout);
        mMsgMoreLinLayout = (LinearLayout) mHeaderView.findViewById(R.id.mMsgMoreLinLayout);
        mChatPayTxtView = (TextView) mHeaderView.findViewById(R.id.mChatPayTxtView);
        mChatListProBar = (ProgressBar) mMsgMoreLinLayout.findViewById(R.id.mChatListProBar);
        mMoreTxt = (TextView) mMsgMoreLinLayout.findViewById(R.id.mMoreTxt);
        mMsgMoreLinLayout.setOnClickListener(mBtnListener);

        mChatBoyTipTxtView = (TextView) mHeaderView.findViewById(R.id.mChatBoyTipTxtView);
        mChatGirlTipTxtView = (TextView) mHeaderView.findViewById(R.id.mChatGirlTipTxtView);
        mMsgWhyTxtView = (TextView) mHeaderView.findViewById(R.id.mMsgWhyTxtView);
        mChatWhyDesTxtView = (TextView) mHeaderView.findViewById(R.id.mChatWhyDesTxtView);
        // The header is added before `setAdapter` a few lines below. Older `ListView` versions
        // throw if a header is added after an adapter has been set.
        mChatMsgListView.addHeaderView(mHeaderView);
        // The help text is looked up in the root layout, not in the list header, so it stays
        // outside the scrolling list.
        mChatHelpTxtView = (TextView) mChatRootLinLayout.findViewById(R.id.mChatHelpTxtView);
        setStyle(mChatHelpTxtView, mClient.getString(R.string.mChatHelpStr));
        mChatMsgListView.setAdapter(mChatHistoryAdapter);
        /** 添加编辑输入信息的功能 */
        mChatTextImgView = (ImageView) mMsgLinLayout.findViewById(R.id.mChatTextImgView);
        mPicImgView = (ImageView) mMsgLinLayout.findViewById(R.id.msgPicImgView);
        mMsgRecordLinLayout = (ImageView) mMsgLinLayout.findViewById(R.id.mMsgRecordLinLayout);
        mChatVoiceImgView = (ImageView) mMsgLinLayout.findViewById(R.id.mChatVoiceImgView);
        mRingPopView = LayoutInflater.from(mClient).inflate(R.layout.audio_recorder_ring, null);
        mRecordTime = (TextView) mRingPopView.findViewById(R.id.mRecordTime);
        mRateBar = (RatingBar) mRingPopView.findViewById(R.id.mRateBar);
        // The popup is sized to its content; it is positioned later with `showAtLocation` at the
        // centre of the root layout.
        mChatPopWindow = new PopupWindow(mRingPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        /** 输入法 */
        imm = (InputMethodManager) mClient.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 控制现实扣费
     *
     * @return 是否需要付费
     */
    public boolean isShowPay() {
        // Payment applies only when the friend is marked hot (`getIsHot` not 0) and no
        // conversation link exists yet. In that case the JS interface is also asked to start the
        // chat payment for this friend with the needed card count.
        boolean isPay = false;
        if (mMsgObj.getIsHot() != 0 && !mMsgObj.getmIsTalked()) {
            isPay = true;
            mClient.mViewManager.mViewJsInterface.clientChatPay(mMsgObj.getFriendUid(), mMsgObj.getmNeedPayCardNums());
        }
        return isPay;
    }

    /**
     * Must run after `findView`, because every listener here is attached to a view that `findView`
     * creates.
     */
    public void setListener() {
        mChatMsgListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // When scrolling stops, the visible rows are scanned, and the row tagged
                        // with the adapter's playing position gets its sound animation restarted.
                        controlVoiceFrame(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
        mChatEditorTxt.setOnClickListener(mBtnListener);
        mChatEditorTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Focus tells the friend that this user is typing, and losing focus sends the
                    // normal status. Focusing the editor also closes the emoticon panel.
                    mChatBizManger.sendCurrMsgStatus(mMsgObj.getFriendUid(), ChatBizManager.mMsgInputing);
                    mEmoticonView.setVisibility(View.GONE);
                } else {
                    mChatBizManger.sendCurrMsgStatus(mMsgObj.getFriendUid(), ChatBizManager.mMsgNormal);
                }
            }
        });
        /** Chat Page View UI setting start */
        mMsgBackBtn.setOnClickListener(mBtnListener);
        mMsgVoiceSwitchMicBtn.setOnClickListener(mBtnListener);
        // The default 0 is `AudioManager.MODE_NORMAL`. In each branch the button for the active
        // mode is made unclickable, so the user can only pick the other mode.
        mode = XmlDB.getInstance(mClient).getKeyIntValue("voice_mode", 0);
        if (mode == AudioManager.MODE_IN_CALL) {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            mMsgVoiceSwitchCallBtn.setClickable(false);
            mMsgVoiceSwitchCallBtn.setBackgroundResource(R.drawable.msg_voice_modeincall_active);
            mMsgVoiceSwitchMicBtn.setBackgroundResource(R.drawable.msg_voice_modeinnormal_normal);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mMsgVoiceSwitchMicBtn.setClickable(false);
            mMsgVoiceSwitchCallBtn.setBackgroundResource(R.drawable.msg_voice_modeincall_normal);
            mMsgVoiceSwitchMicBtn.setBackgroundResource(R.drawable.msg_voice_modeinnormal_active);
        }
        mMsgVoiceSwitchCallBtn.setOnClickListener(mBtnListener);
        /** Chat Page View UI setting stop */
        mChatHelpTxtView.setOnClickListener(mBtnListener);
        mChatHelpTxtView.setOnClickListener(mBtnListener);
        mChatWhyDesTxtView.setOnClickListener(mBtnListener);
        mMsgWhyTxtView.setOnClickListener(mBtnListener);
        //Switch text / voice input
        mChatTextImgView.setOnClickListener(mBtnListener);
        mChatVoiceImgView.setOnClickListener(mBtnListener);
        //Emoticons
        mPicImgView.setOnClickListener(mBtnListener);
        //record
        mMsgRecordLinLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int action = event.getAction();
                /** 更新状态 */
                switch (action) {
                    // 按下语音录制按钮时
                    case MotionEvent.ACTION_DOWN:
                        Common.logD("chat", "--->ACTION_DOWN<----");
                        // Any voice message that is playing is stopped first, so playback and
                        // recording never run together.
                        mChatHistoryAdapter.closeVoice();
                        // In call mode the system mode is switched to normal for recording; the
                        // `ACTION_UP` branch switches it back.
                        if (mode == AudioManager.MODE_IN_CALL) {
                            //close the listener mode
                            mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                        // Any earlier recording is stopped before a new one starts. Exceptions are
                        // only logged. Because `showAtLocation` is inside the same `try`, an
                        // exception while stopping the old recorder also skips showing the popup.
                        try {
                            if (mRecordTask != null) {
                                mRecordTask.stopVoice();
                                mRecordTask.mRecorder.isRecording = false;
                                mRecordTask.mRecorder.stop();
                            }
                            ImageToast.getInstance(mClient).cancelAll();
                            mChatPopWindow.showAtLocation(mClient.mMsgView.mChatRootLinLayout, Gravity.CENTER, 0, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 初始化录音对象
                        mRecordTask = new RecordVoiceTask(mClient);
                        // The order matters: the recorder flag is set and `startVoice` is called,
                        // then the 100 ms popup timer starts, and only then does the task begin
                        // recording in the background.
                        mRecordTask.mRecorder.isRecording = true;
                        mRecordTask.startVoice();
                        //显示录音提示
                        startShowPop();
                        // 开始录音
                        mRecordTask.execute("");
                        // 录音按钮被点击时状态
                        view.setBackgroundResource(R.drawable.hold_to_talk_pressed);
                        AsyncTask.Status status = mRecordTask.getStatus();
                        if (status != AsyncTask.Status.FINISHED) {
                            status = AsyncTask.Status.PENDING;
                        }
                        // The friend is told that this user is talking; the `ACTION_UP` branch
                        // sends the normal status again.
                        mChatBizManger.sendCurrMsgStatus(mMsgObj.getFriendUid(), ChatBizManager.mMsgTalking);
                        break;
                    // 松开语音录制按钮时
                    case MotionEvent.ACTION_CANCEL:
                    // `ACTION_CANCEL` is handled like `ACTION_UP`, so a gesture taken over by a
                    // parent view still stops the recording and restores the mode.
                    case MotionEvent.ACTION_UP:
                        Common.logD("chat", "--->ACTION_UP<----");
                        mRecordTask.mRecorder.isRecording = false;
                        view.setBackgroundResource(R.drawable.hold_to_talk_normal);
                        mRecordTask.stopVoice();
                        // The timer is stopped before the popup is dismissed, so no new `SHOW_POP`
                        // ticks are scheduled after the popup closes.
                        stopShowPop();
                        if (mChatPopWindow != null) {
                            mChatPopWindow.dismiss();
                        }
                        if (mode == AudioManager.MODE_IN_CALL) {
                            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                        }
                        mChatBizManger.sendCurrMsgStatus(mMsgObj.getFriendUid(), ChatBizManager.mMsgNormal);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * One shared click listener that picks its action by the clicked view's id.
     */
    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mSendBtn:
                    mEmoticonView.setVisibility(View.GONE);
                    mChatEditorTxt.clearFocus();
                    // The keyboard is hidden and the editor loses focus before sending. Losing
                    // focus also triggers the normal typing status from the focus listener.
                    imm.hideSoftInputFromWindow(mChatEditorTxt.getWindowToken(), 0); //强制隐藏键盘
                    String str = mChatEditorTxt.getText().toString();
                    // `trim` removes whitespace at both ends, and the `replaceAll` calls also
                    // remove carriage returns, tabs, line feeds and form feeds inside the text.
                    // For example, " \n\t\n " becomes empty, so a toast is shown and the editor is
                    // cleared. "a\nb" stays non-empty and is sent.
                    if ("".equalsIgnoreCase(str.trim().replaceAll("\r", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("\f", ""))) {
                        Toast.makeText(mClient, R.string.mInputNullTip, Toast.LENGTH_SHORT).show();
                        mChatEditorTxt.setText("");
                        return;
                    }
                    if (str.length() == 0) {
                        mChatEditorTxt.setError("null");
                    } else {
                        /** 这个地方是文字信息 */
                        CharSequence cs = mChatEditorTxt.getText().subSequence(0, mChatEditorTxt.getText().length());
                        String content = TextUtil.convertToMsg(cs, mClient);
                        if (content != null) {
                            // 消息类型 0：文字
                            ChatMessage msg = sendMessage(null, cs,
                                    mClient.uid, TimeHelper.getCurrTime() / 1000 + "",
                                    0,
                                    false);
                            ChatSendMsgTask sendMsgTask = new ChatSendMsgTask(mClient, mMsgHandler, msg, content);
                            sendMsgTask.execute();
                            mChatEditorTxt.setText(null);
                        }
                    }
                    break;
                // Switches to voice input. If the help text was visible, that is recorded in
                // `mHelpTxtVisible` so that switching back to text input can show it again.
                case R.id.mChatTextImgView:
                    mChatTextImgView.setVisibility(View.GONE);
                    mChatVoiceImgView.setVisibility(View.VISIBLE);
                    mMsgRecordLinLayout.setVisibility(View.VISIBLE);
                    mChatEditorTxt.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.GONE);
                    if (mChatHelpTxtView.getVisibility() == View.VISIBLE) {
                        mHelpTxtVisible = 1;
                        mChatHelpTxtView.setVisibility(View.GONE);
                    }
                    imm.hideSoftInputFromWindow(mChatEditorTxt.getWindowToken(), 0); //强制隐藏键盘
                    mEmoticonView.setVisibility(View.GONE);
                    break;
                case R.id.m_chatting_pic:
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    break;
                // Switches back to text input and shows the help text again only if it was visible
                // when voice input was chosen.
                case R.id.mChatVoiceImgView:
                    mChatVoiceImgView.setVisibility(View.GONE);
                    mChatTextImgView.setVisibility(View.VISIBLE);
                    mMsgRecordLinLayout.setVisibility(View.GONE);
                    mChatEditorTxt.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    if (mHelpTxtVisible == 1) {
                        mChatHelpTxtView.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.mChatEditorTxt:
                    mEmoticonView.setVisibility(View.GONE);
                    break;
                // The emoticon button always forces text input, then toggles the emoticon panel.
                case R.id.msgPicImgView:
                    mMsgRecordLinLayout.setVisibility(View.GONE);
                    mChatEditorTxt.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    mChatTextImgView.setVisibility(View.VISIBLE);
                    mChatVoiceImgView.setVisibility(View.GONE);
                    /** 点击表情按钮 */
                    showEmoticons();
                    break;
                case R.id.mMsgVoiceSwitchCallBtn:
                    // The new mode applies to the system at once and is kept in `mode`. It is
                    // written to `XmlDB` only when `HIDE` is handled.
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mode = AudioManager.MODE_IN_CALL;
                    ImageToast.getInstance(mClient).showModeInCallToast();
                    mMsgVoiceSwitchMicBtn.setClickable(true);
                    mMsgVoiceSwitchMicBtn.setBackgroundResource(R.drawable.msg_voice_modeinnormal_normal);
                    mMsgVoiceSwitchCallBtn.setClickable(false);
                    mMsgVoiceSwitchCallBtn.setBackgroundResource(R.drawable.msg_voice_modeincall_active);
                    break;
                case R.id.mMsgVoiceSwitchMicBtn:
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mode = AudioManager.MODE_NORMAL;
                    ImageToast.getInstance(mClient).showModeInNormalToast();
                    mMsgVoiceSwitchCallBtn.setClickable(true);
                    mMsgVoiceSwitchCallBtn.setBackgroundResource(R.drawable.msg_voice_modeincall_normal);
                    mMsgVoiceSwitchMicBtn.setClickable(false);
                    mMsgVoiceSwitchMicBtn.setBackgroundResource(R.drawable.msg_voice_modeinnormal_active);
                    break;
                // The first press only closes an open emoticon panel. Otherwise, without a network
                // connection the page is closed directly. With a connection, the web page's close
                // callback is called through the JS interface.
                case R.id.mMsgBackBtn:
                    if (mEmoticonView.getVisibility() == View.VISIBLE) {
                        mEmoticonView.setVisibility(View.GONE);
                        break;
                    }
                    if (!NetworkHelper.getInstance(mClient).isConnected()) {
                        mClient.mViewManager.mViewJsInterface.closeChatPage();
                    } else {
                        mClient.mViewManager.mViewJsInterface.callJs("bodyView", "$gIM2.chatPageCloseCallback", "");
                    }
                    break;
                case R.id.mMsgMoreLinLayout:
                    // Taps are ignored while the progress bar is visible, so only one
                    // `MoreChatMsgTask` can be started per load.
                    if (mClient.mMsgView.mChatListProBar.getVisibility() == View.VISIBLE) {
                        break;
                    }
                    MoreChatMsgTask mTask = new MoreChatMsgTask(mClient);
                    mTask.execute();
                    break;
                /*** 这是点击一个联系人的摘要模块 Begin */
                case R.id.mMsgWhyTxtView:
                    // Toggles the description under the title, and the arrow icon shows the state:
                    // down when hidden, up when shown.
                    if (mChatWhyDesTxtView.isShown()) {
                        mChatWhyDesTxtView.setVisibility(View.GONE);
                        Drawable mImg = mClient.getResources().getDrawable(R.drawable.arrow_down);
                        mMsgWhyTxtView.setCompoundDrawablesWithIntrinsicBounds(null, null, mImg, null);
                    } else {
                        mChatWhyDesTxtView.setVisibility(View.VISIBLE);
                        mMsgWhyTxtView.setCompoundDrawablesWithIntrinsicBounds(null, null, mClient.getResources().getDrawable(R.drawable.arrow_up), null);
                    }
                    break;
                case R.id.mChatWhyDesTxtView:
                    //隐藏提示信息显示下箭头状态
                    mChatWhyDesTxtView.setVisibility(View.GONE);
                    Drawable mImg = mClient.getResources().getDrawable(R.drawable.arrow_down);
                    mMsgWhyTxtView.setCompoundDrawablesWithIntrinsicBounds(null, null, mImg, null);
                    break;
                /*** 这是点击一个联系人的摘要模块 Stop */
                case R.id.mChatHelpTxtView:
                    String[] mTips = mClient.getResources().getStringArray(R.array.mChatTips);
                    // `Math.random` is in [0, 1), so the floored product is between 0 and length
                    // minus 1. For example, 4 tips and 0.9 give 3.6, which becomes 3. An empty
                    // array would make index 0 out of range.
                    int mIndex = (int) Math.floor(Math.random() * mTips.length);
                    mChatEditorTxt.setText(mTips[mIndex]);
                    break;
            }
        }
    };

    /**
     * 控制语音播放的状态
     */
    public void controlVoiceFrame(boolean isClosed) {
        // Only the rows currently on screen (`getChildCount`) are checked, including the header. A
        // row matches when its sound frame's tag equals the adapter's `mPos`, ignoring case. A
        // true argument loops the animation; false resets it to frame 0 and stops it. The frame
        // background must be an `AnimationDrawable`, or the cast throws.
        for (int i = 0; i < mChatMsgListView.getChildCount(); i++) {
            View mView = mChatMsgListView.getChildAt(i);
            if (mView != null
                    && (mView.findViewById(R.id.mMsgSoundInFrame) != null
                    && mView.findViewById(R.id.mMsgSoundInFrame).getTag() != null)) {
                String mPos1 = mView.findViewById(R.id.mMsgSoundInFrame).getTag().toString();
                if (mPos1.equalsIgnoreCase(mChatHistoryAdapter.mPos)) {
                    if (isClosed) {
                        AnimationDrawable mFrameAnim = (AnimationDrawable) mView.findViewById(R.id.mMsgSoundInFrame).getBackground();
                        mFrameAnim.setOneShot(false);
                        mFrameAnim.start();
                    } else {
                        AnimationDrawable mFrameAnim = (AnimationDrawable) mView.findViewById(R.id.mMsgSoundInFrame).getBackground();
                        mFrameAnim.selectDrawable(0);
                        mFrameAnim.stop();
                    }
                }
            }
        }
    }

    public void initBoyTipData() {
        // Both tip 1 and tip 2 must be non-blank after trimming. Tip 2 is shown in red below tip
        // 1. For example, "Hi" and "Go" give "Hi\nGo", and the span from 3 to 5 covers "Go".
        if ("".equals(mMsgObj.getmTip1().trim()) || "".equals(mMsgObj.getmTip2().trim())) {
            mChatBoyTipTxtView.setVisibility(View.GONE);
        } else {
            String mBoyDes1 = mMsgObj.getmTip1() + "\n";
            String mBoyDes2 = mMsgObj.getmTip2();
            String mBoyDes = mBoyDes1 + mBoyDes2;
            SpannableStringBuilder spannable = new SpannableStringBuilder(mBoyDes);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            spannable.setSpan(span, mBoyDes1.length(), mBoyDes.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mChatBoyTipTxtView.setText(spannable);
            mChatBoyTipTxtView.setVisibility(View.VISIBLE);
        }
        // Tips 3 and 4 are compared without trimming, so a tip of only spaces counts as present
        // here. If either is empty, both the title and the description are hidden.
        String mBoyDes3 = mMsgObj.getmTip3();
        String mBoyDes4 = mMsgObj.getmTip4();
        if ("".equalsIgnoreCase(mBoyDes4) || "".equalsIgnoreCase(mBoyDes3)) {
            mChatWhyDesTxtView.setVisibility(View.GONE);
            mMsgWhyTxtView.setVisibility(View.GONE);
        } else {
            mMsgWhyTxtView.setText(mBoyDes3);
            mChatWhyDesTxtView.setText(mBoyDes4);
        }
    }

    /**
     * The whole of tip 1 is shown in red. An empty tip hides the girl tip view.
     */
    public void initGirlTipData() {
        String mGirlDes = mMsgObj.getmTip1();
        SpannableStringBuilder spannable1 = new SpannableStringBuilder(mGirlDes);
        ForegroundColorSpan span1 = new ForegroundColorSpan(Color.RED);
        spannable1.setSpan(span1, 0, mGirlDes.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if ("".equalsIgnoreCase(mGirlDes)) {
            mChatGirlTipTxtView.setVisibility(View.GONE);
        } else {
            mChatGirlTipTxtView.setVisibility(View.VISIBLE);
            mChatGirlTipTxtView.setText(spannable1);
        }
    }

    /**
     * Underline and red colour are applied to the whole string with the same exclusive flag value
     * as `setPayStyle`.
     */
    protected void setStyle(TextView mTextView, String mString) {
        SpannableStringBuilder style = new SpannableStringBuilder(mString);
        style.setSpan(new UnderlineSpan(), 0, mString.length(), 33);
        style.setSpan(new ForegroundColorSpan(Color.RED), 0, mString.length(), 33);
        mTextView.setText(style);
    }

    /**
     * 发送和显示信息
     *
     * @param res
     * @param sendStr
     * @param sendId
     * @param time
     * @param type
     * @param isNewMsg
     */
    private ChatMessage sendMessage(JSONObject res, CharSequence sendStr
            , String sendId, String time, int type, boolean isNewMsg) {
        ChatMessage mChatMsg = new ChatMessage();
        mChatMsg.setMsgType(type);
        String cont = sendStr.toString();
        switch (type) {
            //图片类型
            case 5:
                try {
                    //如果是图片，修改封装信息
                    JSONObject mMsgConObj = new JSONObject(cont);
                    setPhotoCommit(mMsgConObj, mChatMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                //是语音信息
                mChatMsg.setEncodeFileName(cont.substring(cont.lastIndexOf("/")).replace("/", ""));
                mChatMsg.setContent(cont);
                if (res != null) {
                    try {
                        mChatMsg.setSoundLength(res.getInt("seconds_num"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                //默认是文字信息
                mChatMsg.setContent(sendStr);
                break;
        }
        if (res != null) {
            try {
                mChatMsg.setMsgId(res.getString("msg_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Messages that are not built from a server response get the id "0".
            mChatMsg.setMsgId("0");
        }
        mChatMsg.setMsgTime(time);
        mChatMsg.setOwnerId(sendId + "");
        mChatMsg.setMsgStatus(1);
        mChatMsg.setChatBitmap(null);
        mChatMsg.setFlag(0);
        if (isNewMsg) {
            // Only messages passed with `isNewMsg` true, which here means those from `showNewMsg`,
            // are written to the database, on a background task.
            SaveChatInfoTask saveChatInfoTask = new SaveChatInfoTask();
            saveChatInfoTask.chatMsg = mChatMsg;
            saveChatInfoTask.execute();
        }
        // The list is changed on the calling thread, and the adapter learns of the change only
        // when `REFRESH` is handled on the main thread.
        mChatAllMsg.add(mChatMsg);
        mMsgHandler.sendEmptyMessage(REFRESH);
        return mChatMsg;
    }

    /**
     * 显示表情
     */
    public void showEmoticons() {
        // `isShown` is true only if the panel and all its ancestors are visible. Opening the panel
        // also hides the keyboard so the two do not overlap.
        if (mEmoticonView.isShown()) {
            mEmoticonView.setVisibility(View.GONE);
        } else {
            mEmoticonView.setVisibility(View.VISIBLE);
            imm.hideSoftInputFromWindow(mChatEditorTxt.getWindowToken(), 0);
        }
    }


    /**
     * 显示新的消息
     *
     * @param data
     */
    public void showNewMsg(String data) {
        try {
            JSONObject res = new JSONObject(data);
            // Messages whose `fid` is not the open friend are ignored. A missing key is logged and
            // the message is dropped.
            if (res.getString("fid").equals(mMsgObj.getFriendUid())) {
                int type = res.getInt("type");
                Common.logD("ui_talk", "type=" + type + "-data-" + data);
                //收到新消息，修改UI显示
                sendMessage(res, res.getString("cont")
                        , res.getString("fid"), res.getString("time") + ""
                        , type, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在输入框光标处插入表情图片
     *
     * @param mDrawableId
     */
    public void initEditTxt(int mDrawableId) {
        // The image tag's `src` holds the drawable resource id as a number, and the getter parses
        // it back. `fromHtml` turns the tag into one character with an image span.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {

                int id = Integer.parseInt(source);
                Drawable d = mClient.getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                return d;
            }
        };
        CharSequence cs1 = Html.fromHtml("<img src='" + mDrawableId + "'/>", imageGetter, null);

        int index = mChatEditorTxt.getSelectionStart();
        Editable etb = mChatEditorTxt.getText();
        int length = etb.length();

        // When the cursor is not at the end, the text is rebuilt as part before the cursor, image,
        // part after. With the cursor at the end, the image is appended.
        if (index < length) {
            CharSequence cs = etb.subSequence(0, length);
            CharSequence cs2 = cs.subSequence(0, index);
            CharSequence cs3 = cs.subSequence(index, length);
            mChatEditorTxt.setText(null);
            mChatEditorTxt.append(cs2);
            mChatEditorTxt.append(cs1);
            mChatEditorTxt.append(cs3);
        } else {
            mChatEditorTxt.append(cs1);
        }
    }

    /**
     * Passed to `EmoticonView` in `findView`. Each tap inserts the emoticon image at the cursor.
     */
    EmoticonView.OnEmoticonTapListener mOnEmoticonTap = new EmoticonView.OnEmoticonTapListener() {
        private String drawableSrc;

        @Override
        public void onEmoticonTap(int drawableId) {
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    // "mr/105.gif" becomes "mr/105", and then the resource name "mr_105" in the
                    // com.caltatec drawable package. getIdentifier returns 0 when nothing matches, and
                    // getDrawable(0) then throws Resources.NotFoundException.
                    String src = source.substring(0, source.lastIndexOf("."));
                    int id = mClient.getResources().getIdentifier(src.replace("/", "_"), "drawable", "com.caltatec");
                    Drawable d = mClient.getResources().getDrawable(id);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
            };
            // 表情资源 id 映射为 "mr/<编号>.gif"
            if (drawableId <= EmoticonView.ENDEMOTICON && drawableId >= EmoticonView.STARTEMOTICON) {
                // Linear mapping from the id range. For example, STARTEMOTICON gives
                // "mr/100.gif", STARTEMOTICON + 5 gives "mr/105.gif", and ENDEMOTICON gives "mr/182.gif".
                drawableSrc = "mr/" + (drawableId - EmoticonView.STARTEMOTICON + 100) + ".gif";
            }
            // The `src` built above goes through the local getter, which maps it back to a
            // drawable resource, so the editor shows the image and not the text of the tag.
            CharSequence cs1 = Html.fromHtml("<img src='" + drawableSrc + "'/>", imageGetter, null);
            int index = mChatEditorTxt.getSelectionStart();
            Editable etb = mChatEditorTxt.getText();
            int length = etb.length();
            if (index < length) {
                // `insert` changes the `Editable` in place, so the existing spans around the
                // cursor stay as they were.
                etb.insert(index, cs1);
            } else {
                mChatEditorTxt.append(cs1);
            }
            // The cursor moves one place forward because the inserted image is a single character.
            mChatEditorTxt.setSelection(index + 1);
        }
    };

    /**
     * 正则表达式
     */
    public boolean startCheck(String reg, String string) {
        // `matches` needs the whole string to match the pattern. For example, "\\d+" matches "123"
        // but not "12a". The pattern is compiled again on each call.
        boolean tem = false;
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(string);
        tem = matcher.matches();
        return tem;
    }

    /**
     * update the userStatus
     *
     * @param data
     */
    public void updateFriendTypeStatus(String data) {
        try {
            JSONObject res = new JSONObject(data);
            // Status updates for other friends are ignored. The status value is passed to the
            // handler in `arg1`.
            if (res.getString("fid").equals(mMsgObj.getFriendUid()) && res != null) {
                int status = res.getInt("status");
                Message msg = mMsgHandler.obtainMessage(UPDATE_STATUS);
                msg.arg1 = status;
                mMsgHandler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper by the constructor, so every case below runs on the UI thread,
     * whichever thread posted the message.
     */
    public class MsgHandler extends Handler {
        public MsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                /**
                 * 显示消息界面
                 */
                case SHOW:
                    isHide = false;
                    // The layout is removed before it is added, so showing the screen again does
                    // not fail. Adding a view that already has a parent throws
                    // `IllegalStateException`.
                    mClient.mRootLinLayout.removeView(mMsgLinLayout);
                    mClient.mRootLinLayout.addView(mMsgLinLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    // The client's body, footer and header views are hidden while the chat covers
                    // the root layout; `HIDE` makes them visible again.
                    mClient.mBodyLinLayout.setVisibility(View.GONE);
                    mClient.mFootWebView.setVisibility(View.GONE);
                    mClient.mHeadWebView.setVisibility(View.GONE);
                    mNameTxtView.setText(mMsgObj.getFriendName());
                    //set header and footer view of chatPage
                    initHeadFootView();
                    // Each `SHOW` starts a new task to load this conversation's messages.
                    ChatMsgArrayTask chatMsgArrayTask = new ChatMsgArrayTask(mClient);
                    chatMsgArrayTask.execute();
                    break;
                /**
                 * 关闭消息界面
                 */
                case HIDE:
                    Common.logD("ui_talk", "HIDE closeVoice() method called!!!!!");
                    if (mEmoticonView.getVisibility() == View.VISIBLE) {
                        mEmoticonView.setVisibility(View.GONE);
                    } else {
                        isHide = true;
                        mChatHistoryAdapter.closeVoice();
                        // The current audio mode is saved under `voice_mode`, so the next
                        // `setListener` restores it.
                        XmlDB.getInstance(mClient).saveKeyIntValue("voice_mode", mAudioManager.getMode());
                        mClient.mRootLinLayout.removeView(mMsgLinLayout);
                        mClient.mBodyLinLayout.setVisibility(View.VISIBLE);
                        mClient.mFootWebView.setVisibility(View.VISIBLE);
                        mClient.mHeadWebView.setVisibility(View.VISIBLE);
                        // `mClient.mMsgView` is cleared, so the client no longer refers to this
                        // chat screen after it closes.
                        mClient.mMsgView = null;
                    }
                    break;
                case REFRESH:
                    mChatHistoryAdapter.notifyDataSetChanged();
                    // control the help message view whether visible or not.
                    if (mChatHelpTxtView.getVisibility() == View.VISIBLE && (mChatAllMsg.size() > 0)) {
                        String uid = mChatAllMsg.get(mChatAllMsg.size() - 1).getOwnerId();
                        for (int i = mChatAllMsg.size() - 2; i >= 0; i--) {
                            if (!mChatAllMsg.get(i).getOwnerId().equals(uid)) {
                                mHelpTxtVisible = 0;
                                mChatHelpTxtView.setVisibility(View.GONE);
                                break;
                            }
                        }
                    }
                    // Scrolls to the last position of the wrapped adapter; its count includes the
                    // header row.
                    mChatMsgListView.setSelection(mChatMsgListView.getAdapter().getCount() - 1);
                    Common.logD("chat", "Complete File is --->" + mMsgObj.getProfile_completed());
                    // For profiles under half complete, the girl tip is replaced by a percentage
                    // text. For example, 0.25 becomes "25.0%", because the float is multiplied by
                    // 100 and joined to "%".
                    if ((mMsgObj.getProfile_completed() < 0.5) && (mMsgGirlTipLinLayout.getVisibility() == View.VISIBLE)) {
                        String mGirlDes = String.format(mClient.getResources().getString(R.string.mUserPersonalDataTxt), mMsgObj.getProfile_completed() * 100.0F + "%");
                        SpannableStringBuilder spannable1 = new SpannableStringBuilder(mGirlDes);
                        ForegroundColorSpan span1 = new ForegroundColorSpan(Color.RED);
                        spannable1.setSpan(span1, 0, mGirlDes.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mChatGirlTipTxtView.setText(spannable1);
                    }
                    if (mChatAllMsg.size() == 1) {
                        lastMsgId = mChatAllMsg.get(0).getMsgId();
                    }
                    // Only the first `REFRESH` after `showChatView` decides whether to show the
                    // show-more header: it is shown if at least 10 messages are loaded.
                    if (!isFirstLogin) {
                        isFirstLogin = true;
                        if (mChatAllMsg.size() >= 10) {
                            mMsgMoreLinLayout.setVisibility(View.VISIBLE);
                        } else {
                            mMsgMoreLinLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
                /**
                 * 显示对方的输入状态
                 */
                case UPDATE_STATUS:
                    // Status 1 and status 2 each show a fixed text in place of the name. Any other
                    // value shows the friend name again.
                    if (msg.arg1 == 1) {
                        mNameTxtView.setText("\u8f93\u5165\u4e2d....");
                    } else if(msg.arg1==2){
                        mNameTxtView.setText("\u8bf4\u8bdd\u4e2d....");
                    } else {
                        mNameTxtView.setText(mMsgObj.getFriendName());
                    }
                    break;
                case UPDATA_LIST:
                    mChatHistoryAdapter.notifyDataSetChanged();
                    break;
                /**
                 *控制是否实现提示弹出界面
                 */
                case SHOW_POP:
                    // At 60 seconds or more the popup is closed. Before that, unless the screen is
                    // hidden, the rating becomes (level − 30) / 2 in integer division; for
                    // example, level 50 gives 10. The time text is also updated.
                    if (mRecordTask.mVoiceTimeLen >= 60) {
                        if (mClient.mMsgView.mChatPopWindow != null) {
                            mClient.mMsgView.mChatPopWindow.dismiss();
                        }
                    } else {
                        if (!isHide) {
                            int mInt = mRecordTask.mRecorder.mVoiceNum - 30;
                            mClient.mMsgView.mRateBar.setRating(mInt / 2);
                            String mTimeStr = String.format(mClient.getResources().getString(R.string.mTimeStr), mRecordTask.mVoiceTimeLen);
                            mRecordTime.setText(mTimeStr);
                        }
                    }
                    break;
                case VOICE_TIME_OUT:
                    // Resets the record button, stops the timer, closes the popup and shows the
                    // too-long toast.
                    mMsgRecordLinLayout.setBackgroundResource(R.drawable.hold_to_talk_normal);
                    stopShowPop();
                    if (mChatPopWindow != null) {
                        mChatPopWindow.dismiss();
                    }
                    ImageToast.getInstance(mClient).ShowRecordTimeToLongToast();
                    break;
            }
        }
    }

    /**
     * The count is taken over the whole table named by `ChatInfo.SCHEMA`; this call passes no
     * friend filter.
     */
    public long getCacheTotal() {
        try {
            //get chat cache total
            long count = mClient.photoContentProvide.mDbPhoto.getCount(ChatInfo.SCHEMA.getTableName());
            // Derived value. With count 20 and page size 10 this gives 2. With count
            // 25 it gives 2 + 1 = 3. If the count throws, mChatCachePageTotal keeps its
            // previous value.
            mChatCachePageTotal = (int) (count / mChatPaginSize);
            long paging = count % mChatPaginSize;
            mChatCachePageTotal = (paging > 0 ? 1 : 0) + mChatCachePageTotal;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 如果是图片，修改封装信息
     *
     * @param mMsgConObj
     * @param mMsgObj
     */
    public void setPhotoCommit(JSONObject mMsgConObj, ChatMessage mMsgObj) {
        // Reads the keys `mTitle`, `mUrl`, `mLink` and `mComment` in that order. A missing key
        // stops at that point and keeps the setters already done. The content is set last, so it
        // is filled only when all four keys are present.
        try {
            mMsgObj.setmMeCommOtherImgTitle(mMsgConObj.getString("mTitle"));
            mMsgObj.setmMeCommOtherImgUrl(mMsgConObj.getString("mUrl"));
            mMsgObj.setmMeCommOtherImgLink(mMsgConObj.getString("mLink"));
            mMsgObj.setmMeCommOtherImgCon(mMsgConObj.getString("mComment"));
            mMsgObj.setContent(mMsgConObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * voice.thread
     */
    public class ChatVoiceTimeThread implements Runnable {
        @Override
        public void run() {
            try {
                mMsgHandler.sendEmptyMessage(SHOW_POP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始显示录音的提示信息
     */
    public void startShowPop() {
        // The first tick runs at once, then one every 100 ms. A 3-second recording posts about 30
        // `SHOW_POP` messages.
        if (mChatVoiceExecutor == null) {
            mChatVoiceExecutor = new ScheduledThreadPoolExecutor(1);
        }
        if (mChatVoiceTimeThread == null) {
            mChatVoiceTimeThread = new ChatVoiceTimeThread();
        }
        mChatVoiceExecutor.scheduleAtFixedRate(mChatVoiceTimeThread, 0L, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止显示录音的提示信息
     */
    public void stopShowPop() {
        // `shutdownNow` also interrupts the running tick. The executor and runnable fields are set
        // to null so that `startShowPop` builds new ones.
        if (mChatVoiceExecutor != null) {
            mChatVoiceExecutor.remove(mChatVoiceTimeThread);
            mChatVoiceExecutor.shutdownNow();
            mChatVoiceExecutor = null;
            mChatVoiceTimeThread = null;
        }
    }

    /**
     * Acts only while a recording is in progress. It clears the flag, resets the button, stops the
     * voice task, dismisses the popup and restores call mode if the user chose it.
     */
    public void stopRecord() {
        Common.logD("chat", "--->ACTION_UP<----   stopRecord");
        if (mRecordTask != null && mRecordTask.mRecorder != null && mRecordTask.mRecorder.isRecording) {
            mRecordTask.mRecorder.isRecording = false;
            mMsgRecordLinLayout.setBackgroundResource(R.drawable.hold_to_talk_normal);
            mRecordTask.stopVoice();
            if (mChatPopWindow != null) {
                mChatPopWindow.dismiss();
            }
            if (mode == AudioManager.MODE_IN_CALL) {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    /**
     * Switches between text input and record input by view id. Record input hides the editor, the
     * send button and the text-mode icon.
     */
    class ChatOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.m_chatting_writer:
                    mMsgRecordLinLayout.setVisibility(View.GONE);
                    mChatEditorTxt.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    mChatTextImgView.setVisibility(View.VISIBLE);
                    break;
                case R.id.m_chatting_recording:
                    mMsgRecordLinLayout.setVisibility(View.VISIBLE);
                    mChatEditorTxt.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.GONE);
                    mChatTextImgView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves one received message to the local database on a background thread. `chatMsg` must be
     * set before `execute`; any exception, including a null message, is logged and nothing is
     * saved.
     */
    public class SaveChatInfoTask extends AsyncTask<Void, Void, Void> {

        public ChatMessage chatMsg;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ChatInfo chat = new ChatInfo();
                // `toString` keeps only the plain text, so spans in the content are not stored.
                chat.content = chatMsg.getContent().toString();
                chat.fId = mMsgObj.getFriendUid();
                chat.mId  = chatMsg.getMsgId();
                chat.msgType  = chatMsg.getMsgType();

                Common.logD("chat","save content = " + chat.content);

                chat.senderId = chatMsg.getOwnerId();
                chat.status = chatMsg.getMsgStatus();
                // 17：语音消息
                if( chat.msgType == 17){
                    chat.voiceNum = chatMsg.getSoundLength();
                }
                chat.time = chatMsg.getMsgTime();
                Common.logD("chat","msg type = "+chat.msgType);
                // The message id is passed as the argument array together with the row to store.
                mClient.photoContentProvide.mDbPhoto.insertOrReplaceChatInfo(chat, new String[]{chatMsg.getMsgId()});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
