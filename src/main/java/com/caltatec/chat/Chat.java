/*
 * Runs one conversation screen. It loads the messages of the chat named by the launch intent,
 * first from the local database and then from the network, and keeps them in mItems, which
 * ChatAdapter renders. The user can send text, emoji, voice, pictures, locations and gifts through
 * ItemChatFactory. Server answers come back through requestCompleted, live messages and event
 * notices through the socket register chatRegister, and changes made elsewhere through a broadcast
 * receiver. mDetail identifies the chat and must be set before any load, delete or sync key is
 * built. A per-chat sync time stored in XmlDB decides where the next incremental fetch starts.
 */
package com.caltatec.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.conts.StringPools;
import com.db.DbChatList;
import com.db.XmlDB;
import com.entity.BaseEntity;
import com.entity.ChatBack;
import com.entity.ChatButtonInfo;
import com.entity.ChatEntity;
import com.entity.ChatEventInfo;
import com.entity.ChatEventInfoBack;
import com.entity.ChatUnLockEntity;
import com.entity.GiftTips;
import com.entity.ParamMyInfo;
import com.entity.WebHeadEntity;
import com.google.gson.Gson;
import com.selnerel.AlbumFolders;
import com.selnerel.BitmapUtil;
import com.selnerel.ImageEdit;
import com.selnerel.MediaUtil;
import com.selnerel.view.AsyncImageView;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.AbstractActivity;
import com.caltatec.chat.adapter.ChatAdapter;
import com.caltatec.chat.entity.BackReplyEntity;
import com.caltatec.chat.entity.ChatGiftEntity;
import com.caltatec.chat.entity.ChatGiftSendStep1;
import com.caltatec.chat.entity.ChatGiftSendStep2Entity;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.chat.factory.ChatEventHelper;
import com.caltatec.chat.factory.ChatNetHelper;
import com.caltatec.chat.factory.IChatItem;
import com.caltatec.chat.factory.ItemChatFactory;
import com.caltatec.chat.factory.VoiceChat;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.location.LocationChat;
import com.caltatec.location.LocationSign;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.dalvelix.ChatLocalBack;
import com.dalvelix.IVoiceRecordListener;
import com.dalvelix.OnSendCompleteListener;
import com.dalvelix.RequestCallback;
import com.socket.HttpCallbackHandler;
import com.socket.entity.SocketMsg;
import com.socket.factory.ISocketRegister;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.ClickHelper;
import com.util.IconAnim;
import com.util.Phone;
import com.util.PixelDpHelper;
import com.util.TextViewLinkUtil;
import com.util.TimeHelper;
import com.util.UtilNet;
import com.obrora.ChatActionView;
import com.obrora.EmoView;
import com.obrora.GiftShortcutView;
import com.obrora.MessageLayout;
import com.obrora.PlusPopWin;
import com.obrora.audio.RecordVoiceWindow;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click and touch listener for its own widgets and as the RequestCallback given
 * to ChatNetHelper and ChatEventHelper, so their results all arrive in requestCompleted, told
 * apart by an integer type.
 */
public class Chat extends AbstractActivity implements View.OnClickListener,
        View.OnTouchListener, RequestCallback {
    public static String TAG = "ChatDetail";

    private RelativeLayout mRootLinLayout;

    public View mChatTipsView;

    private TextView mChatTipTxt;

    private TextView mChatTipBtn;

    public EditText mTalkTxt;

    public TextView mMsgLocation;

    private Button mVoiceBtn;

    public Button mChatEmojBtn;

    private Button mChatSendBtn;

    private Button mChatPlusBtn;

    private ClipboardManager mClipboard;

    /**
     * Request code for the location picker; onActivityResult turns the lat and lng strings in its
     * "b" bundle into a location message.
     */
    public static final int mLbsSendCode = 9;

    /**
     * Request code for the LocationSign screen opened by event buttons of type 6; its result
     * bundle carries a ChatEventInfo under "refreshEvent" that redraws the event bar.
     */
    public static final int mSignCode = 10;

    public Button mGiftBtn;

    public Button mChatLockBtn;

    public RelativeLayout mChatLockLayout;

    public TextView mChatLockDes;

    public boolean isShowMyFace;

    protected String mVisualTime;

    private RelativeLayout emptyView;

    private View emptyImg;

    private Button mChatBackBtn;

    private Button mChatRecordBtn;

    private Button mNextBtn;

    /**
     * Id of the gift last tapped in the gift panel, set by mGiftTapListener.
     */
    public int gift_id;

    public long lastReadId;

    public TextView mTitle;

    public TextView mCEventTitle;

    public TextView mCEventMoney;

    public TextView mCEventDes;

    private TextView mCEventBtn1;

    private TextView mCEventBtn2;

    private TextView mCEventBtn3;

    private TextView mCEventBtn4;

    public InputMethodManager imm;

    /**
     * Message being deleted. It is kept here so its database row can be removed once the server
     * confirms (requestCompleted type 2), or at once by delOneInDb for messages that never reached
     * the server.
     */
    public ChatEntity mDelEntity;

    /**
     * Identifies the open conversation by chat_uid, event_id, publish_uid and event_type. Sync
     * keys, request parameters, table names and push filtering all read it, so most methods assume
     * it is non-null.
     */
    public ChatListEntity mDetail;

    public String mMyUid;

    /**
     * Part of singleSyncKey; while it is still null, string concatenation puts the text "null"
     * into that key.
     */
    public String mFid = null;

    protected int mIsFriend = 1;

    private EmoView mEmoView;

    public View mMsgRecord;

    /**
     * Copied from mDetail.mFromType. A value equal to FROM_EAT_DETAIL makes the back action only
     * finish the activity, skipping backToChatList.
     */
    public int mFromPageType;

    private MessageLayout mMsgLayout;

    public ItemChatFactory mFactory;

    /**
     * Rows on screen, oldest first: older history is inserted at index 0 and new messages are
     * appended. ChatAdapter receives this same list object, so each change must be followed by
     * notifyDataSetChanged.
     */
    public ArrayList<IChatItem> mItems = new ArrayList<IChatItem>();

    public ChatNetHelper mChatNetHelper;

    public ParamMyInfo myInfo;

    public ChatEventHelper mChatEventHelper;

    public PlusPopWin mPopPlusWin;

    private RecordVoiceWindow mVoiceWin;

    public View mEarModeIcon;

    /**
     * Checkbox inside the wait-reply dialog. It stays null until showWaitDialog builds that dialog
     * with reply data.
     */
    CheckBox mWaitVoiceCb;

    private ChatActionView mActionLayout;

    private GiftShortcutView mChatGiftLayout;

    private TextView mChatGiftBalance;

    private TextView mChatGiftGoldAndMoneyScale;

    private TextView mChatGiftTopTip;

    private TextView mChatCheckGift;

    /**
     * Page opened by the check-gift label; taken from show_gift_url of the last successful chat
     * response.
     */
    private String CheckGiftUrl;

    private GiftTips mGiftTips;

    /**
     * URL requested by the gift-tip button; set from gift_tips.button_url when the tip is shown.
     */
    private String mGetGiftByUrl;

    /**
     * Page opened by the exchange-rate text of the gift panel; set each time giveGiftLogic
     * receives account data.
     */
    private String right_text_url;

    public PullToRefreshView mChatList;

    public ChatAdapter mChatAdapter;

    /**
     * Handles the three actions registered in addReceiver. A receiver registered without a handler
     * runs on the main thread, so it may touch views and mItems directly.
     */
    BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only registered actions reach this receiver, so action is non-null here.
            if (action.equals("mChatEventRefresh")) {
                String enventInfo = intent
                        .getStringExtra("data");
                String enventInfo2 = intent
                        .getStringExtra("event");
                // "data" holds a whole ChatEventInfoBack whose event_info is used; when it is
                // absent, "event" holds a bare ChatEventInfo. If both are empty, nothing changes.
                if (!TextUtils.isEmpty(enventInfo)) {
                    ChatEventInfoBack mInfo = MyApp.getSelfGson().fromJson(
                            enventInfo, ChatEventInfoBack.class);
                    mChatEventHelper.refreshEvent(mInfo.event_info, null);

                } else if (!TextUtils.isEmpty(enventInfo2)) {
                    ChatEventInfo mInfo = MyApp.getSelfGson().fromJson(
                            enventInfo2, ChatEventInfo.class);
                    mChatEventHelper.refreshEvent(mInfo, null);
                }
            } else if ("com.meiliyue.chat.msgupdate".equals(action)) {
                refreshChatItem(intent);
            } else if (action.equals("mFaceImgChanged")) {
                // The "ui" extra is a WebHeadEntity whose userinfo field is itself a JSON string.
                // Each of face, nickname and is_vip is applied only when that key is present and
                // non-null.
                WebHeadEntity mWeb = new Gson().fromJson(
                        intent.getStringExtra("ui"), WebHeadEntity.class);
                try {
                    JSONObject j = new JSONObject(mWeb.userinfo);
                    if (!j.isNull("face")) {
                        myInfo.face_url = j.getString("face");
                    }
                    if (!j.isNull("nickname")) {
                        myInfo.nickname = j.getString("nickname");
                    }
                    // Turning VIP reloads the whole conversation: the list is emptied and isMore
                    // is reset, so the new fetch is a sync request (sync=1).
                    if (!j.isNull("is_vip")) {
                        if (j.getInt("is_vip") == 1) {
                            isMore = false;
                            mItems.clear();
                            // Clearing the stored sync time makes netChatParam send an empty
                            // mtime, so the fetch does not start from the last sync point.
                            XmlDB.getInstance(Chat.this).saveKey(
                                    bornSyncKey(), "");
                            mChatAdapter.notifyDataSetChanged();
                            mChatNetHelper.getChatFromNet(Chat.this,
                                    mProDialog, netChatParam(isMore));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Redraws the row heads with the new face and nickname even when the JSON could
                // not be parsed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFactory.updateHeadAndNickName();
                        mChatAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * True until the first network sync that returns messages; only that sync scrolls the list to
     * the bottom.
     */
    public boolean isNew = true;

    /**
     * True while the last network request asked for older history (sync=0 with the top row's
     * mtime). requestCompleted then restores the scroll position instead of saving a new sync
     * time.
     */
    public boolean isMore = false;

    /** 五.事件监听 **/

    EmoView.IEmoticonTapListener EmojClickListener = new EmoView.IEmoticonTapListener() {

        @Override
        public void onEmojiEmoTap(String txt) {
            EmoView.addDrawableToEditText(Chat.this, txt, mTalkTxt);
        }

        @Override
        public void onEmoticonDel() {
            EmoView.delDrawableFromEditText(mTalkTxt);
        }
    };

    /**
     * Receives the result of each message send. It updates the sent row in place by ctime, scrolls
     * to the end and refreshes the conversation summary in the chat-list table.
     */
    public OnSendCompleteListener onSendCompleteListener = new OnSendCompleteListener() {

        @Override
        public void upload(ChatEntity chatEntity, int currentPosition, int length) {
        }

        @Override
        public void callback(ChatEntity mChatEntity, int ok, String msg) {
            // mChatList is set in findView, so a callback that arrives before the views exist is
            // ignored.
            if (mChatList != null) {
                // Type 0 clears the input box, type 1 renames the local image files to match the
                // server's times and urls, and types 2 and 4 redraw the rows. Any other type only
                // gets the common steps below.
                switch (mChatEntity.type) {
                    case 0:
                        mTalkTxt.setText("");
                        break;
                    case 1:
                        BitmapUtil.renameNewImg(mChatEntity.ctime,
                                mChatEntity.mtime, mChatEntity.big_url,
                                mChatEntity.small_url);
                        break;
                    case 2:
                        Trace.i(TAG, "mChatEntity: " + mChatEntity);
                        mChatAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        mChatAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // Replaces the row whose ctime matches with the returned entity, so the row shows
                // the server's mtime and urls.
                updateInfoStatus(mChatEntity);
                // Posted, so the selection is set after the adapter has applied the change;
                // setting it to getCount scrolls to the last row.
                Trace.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatAdapter.notifyDataSetChanged();
                        mChatList.setSelection(mChatAdapter.getCount());
                    }
                });
                showNoneImage(isEmpty(), "", 0);
                // Sending a message clears the flag that the conversation waits for a reply, which
                // backToChatList reads when deciding whether to show the wait dialog.
                if (MyApp.mListEntity != null) {
                    MyApp.mListEntity.wait_reply = 0;
                }
                StringPools.mDBManager.updateOneChatList(mChatEntity);
            }
        }
    };

    /**
     * Requires initData to have run, because mClipboard is obtained there.
     */
    public void onCopyTap(Editable mEdit) {
        mClipboard.setText(mEdit);
    }

    /**
     * Builds the helpers and picks the conversation. A launch marked as coming from the web builds
     * mDetail from string extras; any other launch uses the entity left in MyApp.mListEntity.
     * Loading starts only when mDetail is non-null: from the database right away if ParamInit
     * already holds the user's info, otherwise after InfoInit loads that info in the background.
     */
    public void initData(Intent mIntent) {
        mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mChatNetHelper = new ChatNetHelper(this);
        mChatNetHelper.setCallBackListener(this);

        mChatEventHelper = new ChatEventHelper(this);
        mChatEventHelper.setCallBackListener(this);
        // On the first onCreate the event buttons do not exist yet, because findView runs later
        // and adds them itself. On onNewIntent they do exist, so the new helper gets them here.
        if (mCEventBtn1 != null) {
            mChatEventHelper.mBtns.add(mCEventBtn1);
            mChatEventHelper.mBtns.add(mCEventBtn2);
            mChatEventHelper.mBtns.add(mCEventBtn3);
            mChatEventHelper.mBtns.add(mCEventBtn4);
        }
        String mFrom = mIntent.getStringExtra(StringPools.mFromKey);
        if (TextUtils.equals(mFrom, StringPools.mWebValue)) {
            mDetail = new ChatListEntity();
            mDetail.chat_uid = mIntent.getStringExtra("chat_uid");
            mDetail.event_id = mIntent.getStringExtra("event_id");
            mDetail.publish_uid = mIntent
                    .getStringExtra("publish_uid");
            if (!TextUtils.isEmpty(mIntent
                    .getStringExtra("event_type"))) {
                // The extra must be a decimal integer string such as "1"; any other text makes
                // Integer.valueOf throw NumberFormatException.
                mDetail.event_type = Integer.valueOf(mIntent
                        .getStringExtra("event_type"));
            }
            // Web launches allow jumping to both profiles until a server response overrides these
            // flags in requestCompleted.
            mDetail.is_jump_home_me = 1;
            mDetail.is_jump_home_ta = 1;
        } else {
            mDetail = MyApp.mListEntity;
        }
        if (mDetail != null) {
            mFromPageType = mDetail.mFromType;
            // Tells the application which chat is open; onDestroy calls outChat to undo this.
            mApp.inChat(mDetail.chat_uid, this);
            if (ParamInit.mParamInfo != null) {
                myInfo = ParamInit.mParamInfo;
                mFactory = new ItemChatFactory(this);
                mChatNetHelper.getChatFromDb(this, mDbBack, true, true);
            } else {
                new InfoInit().execute();
            }
        }
    }

    /**
     * initData must run before findView, because findView adds buttons to mChatEventHelper and
     * reads mDetail. addReceiver comes last, after the views the receiver updates have been found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNoTitle(R.layout.chat);
        initData(getIntent());
        findView();
        addReceiver();
    }

    public void addReceiver() {
        // Covers event refreshes, profile changes and message-update broadcasts; onDestroy
        // unregisters this receiver.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("mFaceImgChanged");
        mFilter.addAction("mChatEventRefresh");
        mFilter.addAction("com.meiliyue.chat.msgupdate");
        // Only senders holding the app's signature permission (this app) reach the chat.
        registerReceiver(mRefreshReceiver, mFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Applies a server update to a message already on screen. The row is found by its ctime and
     * gets the server mtime, is_read set to 0 and the fields of its type. Only the first match is
     * updated, and an intent whose ctime matches no row changes nothing but still redraws.
     */
    public void refreshChatItem(Intent intent) {
        int i, j;
        int type = intent.getIntExtra("type", -1);
        String mtime = intent.getStringExtra("mtime");
        String ctime = intent.getStringExtra("ctime");
        // The type extra defaults to -1 when absent, which falls to default. Types 0 and 2 carry
        // display text and url, 1 image urls, 3 a voice url and 4 a gift JSON.
        switch (type) {
            case 0:
            case 2:
                // Stored on the activity as well as on the matched row, so these fields keep the
                // values of the last such update.
                show_txt = intent.getStringExtra("show_txt");
                show_url = intent.getStringExtra("show_url");
                for (j = 0; j < mItems.size(); j++) {
                    ChatEntity CE = mItems.get(j).getChatEntity();
                    if (CE != null && TextUtils.equals(CE.ctime, ctime)) {
                        mItems.get(j).getChatEntity().mtime = mtime;
                        mItems.get(j).getChatEntity().is_read = 0;
                        mItems.get(j).getChatEntity().show_txt = show_txt;
                        mItems.get(j).getChatEntity().show_url = show_url;
                        break;
                    }
                }
                break;
            case 1:
                String big_url = intent.getStringExtra("big_url");
                String small_url = intent
                        .getStringExtra("small_url");
                for (i = 0; i < mItems.size(); i++) {
                    ChatEntity CE = mItems.get(i).getChatEntity();
                    if (CE != null && TextUtils.equals(CE.ctime, ctime)) {
                        mItems.get(i).getChatEntity().mtime = mtime;
                        mItems.get(i).getChatEntity().is_read = 0;
                        mItems.get(i).getChatEntity().big_url = big_url;
                        mItems.get(i).getChatEntity().small_url = small_url;
                        break;
                    }
                }
                break;
            case 3:
                String voice_url = intent
                        .getStringExtra("voice_url");
                for (j = 0; j < mItems.size(); j++) {
                    ChatEntity CE = mItems.get(j).getChatEntity();
                    if (CE != null && TextUtils.equals(CE.ctime, ctime)) {
                        mItems.get(j).getChatEntity().mtime = mtime;
                        mItems.get(j).getChatEntity().is_read = 0;
                        mItems.get(j).getChatEntity().voice_url = voice_url;
                        break;
                    }
                }
                break;
            case 4:
                String gift_content = intent
                        .getStringExtra("gift_content");
                Trace.i("gift_content:" + gift_content);
                ChatGiftSendStep2Entity giftEntity = null;
                // An empty gift_content leaves giftEntity null, so the matched row only gets its
                // mtime and read flag and keeps its old gift fields.
                if (!TextUtils.isEmpty(gift_content)) {
                    giftEntity = new Gson().fromJson(gift_content,
                            ChatGiftSendStep2Entity.class);
                    // Remembered on the activity so later code can see the last gift confirmed by
                    // the server.
                    mGiftEntity = giftEntity;
                }
                for (j = 0; j < mItems.size(); j++) {
                    ChatEntity CE = mItems.get(j).getChatEntity();
                    if (CE != null && TextUtils.equals(CE.ctime, ctime)) {
                        mItems.get(j).getChatEntity().mtime = mtime;
                        mItems.get(j).getChatEntity().is_read = 0;
                        if (giftEntity != null) {
                            mItems.get(j).getChatEntity().gift_name = giftEntity.gift_name;
                            mItems.get(j).getChatEntity().gift_name_en = giftEntity.gift_name_en;
                            mItems.get(j).getChatEntity().charm = giftEntity.charm;
                            mItems.get(j).getChatEntity().gift_img = giftEntity.gift_img;
                            mItems.get(j).getChatEntity().gift_num = giftEntity.gift_num;
                        }
                        break;
                    }
                }
                break;

            default:
                break;
        }
        // Redraws even when no row matched.
        mChatAdapter.notifyDataSetChanged();
    }

    /**
     * Last show_txt and show_url received by refreshChatItem.
     */
    public String show_txt;

    public String show_url;

    /**
     * mtime of the top row before older history is loaded. It anchors both the "load more" request
     * and the scroll position restored afterwards; it is null when no row has a chat entity.
     */
    public String mOldMTime;

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for socket pushes on each resume; onDestroy unregisters, which covers all
        // resumes of this instance.
        mApp.registMsg(chatRegister);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch while the activity exists rebuilds the helpers and mDetail, and reloads
        // from the database without recreating the views.
        initData(intent);
    }

    public static final int FROM_EAT_DETAIL = 1;

    public static final int REQUEST_FOSSA = 4;

    /**
     * Uses request code 2 and BitmapUtil.getImgPath() as the output file; onActivityResult case 2
     * reads the photo back from that same path.
     */
    public void afterCamera() {
        hidePlus();
        MyApp.isPicing = true;
        MediaUtil.caremaGet(2, this, BitmapUtil.getImgPath());
    }

    private static final int REQUEST_IMAGE = 1;

    /**
     * The album screen returns a "path" extra, which onActivityResult sends on to ImageEdit.
     */
    public void afterImage() {
        hidePlus();
        Intent in = new Intent(this, AlbumFolders.class);
        startActivityForResult(in, REQUEST_IMAGE);
    }

    public void afterLbs() {
        hidePlus();
        Intent i = new Intent();
        i.setClass(this, LocationChat.class);
        startActivityForResult(i, mLbsSendCode);
    }

    /**
     * The view's tag holds the URL of the call request. An empty or missing tag sends nothing, and
     * the response is ignored.
     */
    public void afterCall(View v) {
        hidePlus();
        if (v.getTag() != null
                && !TextUtils.isEmpty(v.getTag().toString())) {
            Request request = new Request();
            request.setUrl(v.getTag().toString());
            request.setCallback(new JsonCallback<JSONObject>() {

                @Override
                public void callback(JSONObject mEntity) {
                }

                @Override
                public void onHasAnyException(Throwable e) {
                    super.onHasAnyException(e);
                }

            });
            request.execute(this);
        }
    }

    /**
     * Runs the action of one event button. The ChatButtonInfo stored in the view's tag decides it:
     * 1 asks for confirmation, 2 opens a web page with post data, 3 posts a status change, 4 hands
     * the callback JSON to HttpCallbackHandler, 6 opens the sign-in screen for a result, and 7
     * offers a phone call. Other types do nothing. type is a string, so it must parse as an
     * integer.
     */
    public void eventClickLogic(View v) {
        ChatButtonInfo i = (ChatButtonInfo) v.getTag();
        Trace.i(TAG, "i.type:" + i.type);
        Trace.i(TAG, "i.action:" + i.action);
        Trace.i(TAG, "i.post_data:" + i.post_data);
        Trace.i(TAG, "i.callback: " + i.callback);
        Intent m;
        switch (Integer.parseInt(i.type)) {
            case 1:
                mChatEventHelper.showConfirmDialog(i);
                break;
            // Web page
            case 2:
                ScreenManager.showWeb(this, i.action, i.post_data);
                break;
            case 3:
                mChatNetHelper.update3Status(i.action, i.post_data);
                break;
            case 4:
                HttpCallbackHandler.handler(this,
                        MyApp.getSelfGson().toJson(i.callback));
                break;
            case 6:
                m = new Intent();
                m.setClass(v.getContext(), LocationSign.class);
                m.putExtra("action", i.action);
                m.putExtra("post_data", i.post_data);
                startActivityForResult(m, mSignCode);
                break;
            case 7:
                Phone.showCallDialog(i.desc, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (!ClickHelper.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.mCEventBtn1:
                case R.id.mCEventBtn2:
                case R.id.mCEventBtn3:
                case R.id.mCEventBtn4:
                    eventClickLogic(v);
                    break;
                case R.id.mChatTipBtn:
                    // Sends the gift-tip request to the URL from the last chat response; the reply
                    // is parsed into a BaseEntity and not used further.
                    BaseRequest<BaseEntity> mRequest = new GsonRequest<BaseEntity>(
                            mGetGiftByUrl) {

                        @Override
                        public void callback(BaseEntity entity) {

                        }

                    }.setClazz(BaseEntity.class);
                    mRequest.setLogAble(true);
                    mRequest.execute(this);
                    break;
                case R.id.mVoiceBtn:
                    toggleVoiceTxt();
                    break;
                case R.id.mGiftBtn:
                    // The gift panel opens only after giveGiftLogic's request succeeds; hiding the
                    // keyboard first keeps the panel from being covered.
                    mGiftBtn.setBackgroundResource(R.drawable.btn_gift1);
                    imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);
                    giveGiftLogic();
                    break;
                case R.id.mEditTxt:
                    mEmoView.setVisibility(View.GONE);
                    Trace.i(TAG, "mEditTxt onClick.");
                    hidePlus();
                    mActionLayout.setVisibility(View.GONE);
                    mChatGiftLayout.setVisibility(View.GONE);
                    changeEmojiBtnBg();
                    changePlusBtnBg();
                    scrollToBottom(mChatAdapter.getCount());
                    break;
                case R.id.mChatEmojBtn:
                    afterShowEmoj();
                    break;
                case R.id.mChatPlusBtn:
                    // Toggles the action grid. Opening it closes the emoji and gift panels so only
                    // one bottom panel shows at a time.
                    if (mActionLayout.isShown()) {
                        mActionLayout.setVisibility(View.GONE);
                        mChatPlusBtn.setBackgroundResource(R.drawable.btn_add);
                    } else {
                        mEmoView.setVisibility(View.GONE);
                        mActionLayout.setVisibility(View.VISIBLE);
                        mChatGiftLayout.setVisibility(View.GONE);
                        changeEmojiBtnBg();
                        changePlusBtnBg();
                    }
                    break;
                case R.id.mChatSendBtn:
                    // A message that is blank after trimming is refused with a toast. Otherwise
                    // the untrimmed length must be at most 3000 characters, so 3000 is sent and
                    // 3001 only shows a toast. The send button is hidden in both of those cases.
                    try {
                        v.startAnimation(IntPools.getAlphaAnim());
                        if (TextUtils.isEmpty(mTalkTxt.getText().toString()
                                .trim())) {
                            Trace.showShortToast(R.string.mInputNullTip);
                        } else {
                            if (mTalkTxt.getText().length() <= 3000) {
                                // ItemChatFactory builds the text message from the input box;
                                // onSendCompleteListener clears the box when the send completes.
                                mFactory.bornTxtItem();
                            } else {
                                Trace.showShortToast(R.string.mChatTextNumTip);
                            }
                            mChatSendBtn.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The tag holds the unlock URL set by findView, handleDetailBack,
                // refreshEditStatus or a push; with no tag the button does nothing.
                case R.id.mChatLockBtn:
                    if (v.getTag() != null) {
                        mChatNetHelper.unLockReq(v.getTag().toString());
                    }
                    break;
                case R.id.mChatCheckGift:
                    ScreenManager.showWeb(this, CheckGiftUrl, null);
                    break;
                case R.id.mChatGiftGoldAndMoneyScale:
                    ScreenManager.showWeb(this, right_text_url, null);
                    break;
                // The label beside the wait-dialog checkbox flips it, so tapping the text works
                // like tapping the box.
                case R.id.mWaitVoiceCbTex:
                    mWaitVoiceCb.setChecked(!mWaitVoiceCb.isChecked());
                    break;
                case R.id.mBackBtn:
                    backFromChat();
                    break;
                case R.id.mNextBtn:
                    // event_type 1 opens the native detail screen. Any other type opens a web page
                    // whose query is built by StringPools.reviseUrl from publish_uid, event_id and
                    // from=msg.
                    if (mDetail.event_type == 1) {
                        Intent ii = new Intent();
                        ii.setClass(this, EatDetail.class);
                        ii.putExtra("publish_uid", mDetail.publish_uid);
                        ii.putExtra("event_id", mDetail.event_id);
                        ii.putExtra("from", "msg");
                        startActivity(ii);
                    } else {
                        try {
                            JSONObject mJson = new JSONObject();
                            mJson.put("publish_uid", mDetail.publish_uid);
                            mJson.put("event_id", mDetail.event_id);
                            mJson.put("from", "msg");
                            ScreenManager.showWeb(this, StringPools.reviseUrl(
                                    "http://mapi.app.example/event/detail", mJson), null, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows the alpha layer of the message layout only when the stored "useheadphone" setting is
     * 1; a missing key reads as 0.
     */
    public void showEarModeView() {
        if (XmlDB.getInstance(MyApp.gApp).getKeyIntValue("useheadphone",
                0) == 1) {
            mMsgLayout.showAlphaLayout();
        }
    }

    /**
     * Finds and wires every view, builds the adapter over mItems and the popup windows, then shows
     * the lock overlay if the chat's database row already has a lock URL. It needs
     * mChatEventHelper and imm from initData.
     */
    public void findView() {
        mChatEmojBtn = (Button) findViewById(R.id.mChatEmojBtn);
        mChatEmojBtn.setOnClickListener(this);

        mMsgLayout = (MessageLayout) findViewById(R.id.mMessageLayout);
        mMsgLayout.init(this, (MyApp) getApplication());
        mEarModeIcon = findViewById(R.id.mEarModeIcon);
        mEarModeIcon.setVisibility(View.GONE);
        if (XmlDB.getInstance(MyApp.gApp).getKeyIntValue("useheadphone",
                0) == 1) {
            mEarModeIcon.setVisibility(View.VISIBLE);
        }

        mChatLockLayout = (RelativeLayout) findViewById(R.id.mChatLockLayout);
        // Semi-transparent black, so the conversation stays visible under the lock message.
        mChatLockLayout.setBackgroundColor(Color.parseColor("#7F000000"));
        // Returning true consumes every touch on the overlay, so the list and input under it
        // cannot be used while the chat is locked.
        mChatLockLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mChatLockDes = (TextView) findViewById(R.id.mChatLockDes);
        mChatLockBtn = (Button) findViewById(R.id.mChatLockBtn);
        mChatLockBtn.setOnClickListener(this);

        mCEventBtn1 = (TextView) findViewById(R.id.mCEventBtn1);
        mCEventBtn1.setOnClickListener(this);
        mCEventBtn2 = (TextView) findViewById(R.id.mCEventBtn2);
        mCEventBtn2.setOnClickListener(this);
        mCEventBtn3 = (TextView) findViewById(R.id.mCEventBtn3);
        mCEventBtn3.setOnClickListener(this);
        mCEventBtn4 = (TextView) findViewById(R.id.mCEventBtn4);
        mCEventBtn4.setOnClickListener(this);
        // These adds happen on every onCreate; on onNewIntent initData creates a new helper and
        // adds the buttons there instead.
        mChatEventHelper.mBtns.add(mCEventBtn1);
        mChatEventHelper.mBtns.add(mCEventBtn2);
        mChatEventHelper.mBtns.add(mCEventBtn3);
        mChatEventHelper.mBtns.add(mCEventBtn4);

        mCEventTitle = (TextView) findViewById(R.id.mCEventTitle);
        if (mDetail != null) {
            mCEventTitle.setText(mDetail.event_title);
        }
        mCEventMoney = (TextView) findViewById(R.id.mCEventMoney);
        mCEventDes = (TextView) findViewById(R.id.mCEventDes);
        if (mDetail != null) {
            mCEventDes.setText(mDetail.event_status);
        }
        mTitle = (TextView) findViewById(R.id.mTitle);
        mTitle.setVisibility(View.VISIBLE);
        mChatBackBtn = (Button) findViewById(R.id.mBackBtn);
        mChatBackBtn.setOnClickListener(this);

        mMsgLocation = (TextView) findViewById(R.id.mMsgLocation);
        // Tapping the location notice just hides it.
        mMsgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        mNextBtn = (Button) findViewById(R.id.mNextBtn);
        mNextBtn.setText(R.string.mCheckDate);
        mNextBtn.setVisibility(View.VISIBLE);
        mNextBtn.setOnClickListener(this);

        mRootLinLayout = (RelativeLayout) findViewById(R.id.mRootLinLayout);

        mChatList = (PullToRefreshView) findViewById(R.id.mChatList);
        mChatList.setPullTxt("下拉加载更多记录", false);
        mChatList.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh(int which) {
                getMoreChats();
            }
        });
        mEmoView = (EmoView) findViewById(R.id.mEmojLayout);
        mEmoView.init(this, EmojClickListener);
        mActionLayout = (ChatActionView) findViewById(R.id.mActionLayout);
        mActionLayout.init(this, null);
        // Only the first page of the action grid gets a listener. Position 0 opens the album, 1
        // the camera, 2 switches the input bar to voice recording and 3 the location picker; each
        // then closes the grid and resets the plus icon.
        mActionLayout.mGrids.get(0).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        switch (position) {
                            case 0:
                                afterImage();
                                mActionLayout.setVisibility(View.GONE);
                                changePlusBtnBg();
                                break;
                            case 1:
                                afterCamera();
                                mActionLayout.setVisibility(View.GONE);
                                changePlusBtnBg();
                                break;
                            case 2:
                                // Shows the record button in place of the text box, the same
                                // switch toggleVoiceTxt makes, and sets the emoji button to the
                                // keyboard icon.
                                mChatRecordBtn.setVisibility(View.VISIBLE);
                                mTalkTxt.setVisibility(View.GONE);

                                mChatEmojBtn
                                        .setBackgroundResource(R.drawable.btn_key);
                                mActionLayout.setVisibility(View.GONE);
                                changePlusBtnBg();
                                break;
                            case 3:
                                afterLbs();
                                mActionLayout.setVisibility(View.GONE);
                                changePlusBtnBg();
                                break;
                            default:
                                break;
                        }
                    }
                });

        mChatGiftLayout = (GiftShortcutView) findViewById(R.id.mChatGiftLayout);
        mChatGiftBalance = (TextView) findViewById(R.id.mChatGiftBalance);
        mChatGiftGoldAndMoneyScale = (TextView) findViewById(R.id.mChatGiftGoldAndMoneyScale);
        mChatGiftGoldAndMoneyScale.setOnClickListener(this);
        mChatGiftTopTip = (TextView) findViewById(R.id.mChatGiftTopTip);
        mChatCheckGift = (TextView) findViewById(R.id.mChatCheckGift);
        mChatCheckGift.setVisibility(View.GONE);
        mChatCheckGift.setOnClickListener(this);

        mChatTipsView = findViewById(R.id.mChatTipsView);
        mChatTipsView.setVisibility(View.GONE);
        mChatTipTxt = (TextView) findViewById(R.id.mChatTipTxt);
        mChatTipBtn = (TextView) findViewById(R.id.mChatTipBtn);
        mChatTipBtn.setOnClickListener(this);

        mTalkTxt = (EditText) findViewById(R.id.mEditTxt);
        mTalkTxt.setOnClickListener(this);
        // Focusing the text box closes the emoji, action and gift panels and scrolls to the latest
        // message. It also hides the send button; the text watcher shows it again on the next
        // edit.
        mTalkTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEmoView.setVisibility(View.GONE);
                    mActionLayout.setVisibility(View.GONE);
                    mChatGiftLayout.setVisibility(View.GONE);
                    changeEmojiBtnBg();
                    changePlusBtnBg();
                    showGiftLayout();
                    hidePlus();
                    scrollToBottom(mChatAdapter.getCount());
                    mChatSendBtn.setVisibility(View.GONE);
                }
            }
        });

        // Swaps the send and plus buttons: any text, even spaces, shows send and hides plus; an
        // empty box shows plus.
        mTalkTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if ((s != null && s.length() > 0)) {
                    mChatSendBtn.setVisibility(View.VISIBLE);
                    mChatPlusBtn.setVisibility(View.GONE);
                } else {
                    mChatSendBtn.setVisibility(View.GONE);
                    mChatPlusBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);

        /** ------------editor toolbar~ --------------- */
        mChatPlusBtn = (Button) findViewById(R.id.mChatPlusBtn);
        mChatPlusBtn.setOnClickListener(this);
        mChatSendBtn = (Button) findViewById(R.id.mChatSendBtn);
        mChatSendBtn.setOnClickListener(this);
        mGiftBtn = (Button) findViewById(R.id.mGiftBtn);
        mGiftBtn.setOnClickListener(this);
        mVoiceBtn = (Button) findViewById(R.id.mVoiceBtn);
        mVoiceBtn.setOnClickListener(this);
        mChatRecordBtn = (Button) findViewById(R.id.mChatRecordBtn);
        mChatRecordBtn.setOnTouchListener(this);

        // The adapter holds mItems itself, so code that changes mItems only needs to notify it.
        mChatAdapter = new ChatAdapter(this, mItems);
        mChatList.setAdapter(mChatAdapter);

        initChatPopWin();

        // Restores a lock saved in the database by a previous visit, before any network response
        // arrives.
        if (mDetail != null) {
            ChatListEntity e = StringPools.mDBManager.getOneChatList(mDetail);
            if (e != null && !TextUtils.isEmpty(e.lock_url)) {
                mChatLockLayout.setVisibility(View.VISIBLE);
                mChatLockDes.setText(e.lock_txt);
                mChatLockBtn.setTag(e.lock_url);
            }
        }
    }

    /**
     * Removes the row from the screen at once and records the entity with this chat's ids. A
     * message with an mtime exists on the server, so deletion goes through the network and the
     * database row is removed in requestCompleted type 2. A message without mtime was never
     * confirmed by the server and is removed locally only.
     */
    public void onDeleteTap(ChatEntity mChatEntity, IChatItem item) {
        mFactory.removeChatItem(item, mItems);
        mChatAdapter.notifyDataSetChanged();
        showNoneImage(isEmpty(), "", 0);
        mDelEntity = mChatEntity;
        mDelEntity.event_id = mDetail.event_id;
        mDelEntity.publish_uid = mDetail.publish_uid;
        mDelEntity.chat_uid = mDetail.chat_uid;
        if (!TextUtils.isEmpty(mChatEntity.mtime))
            mChatNetHelper.delOneChat(mDelEntity);
        else
            delOneInDb();
    }

    /**
     * Volume keys always change the music stream, the stream set for this screen in initData, and
     * show the system volume UI. The back key is delegated to backFromChat; any other key goes to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            case KeyEvent.KEYCODE_BACK:
                return backFromChat();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each back press closes one layer in this order: emoji panel, plus popup, voice popup (which
     * restarts recording), and finally the screen itself. It finishes directly when opened from
     * the eat-detail page, otherwise through backToChatList. Every branch returns true, so the key
     * is always consumed.
     */
    public boolean backFromChat() {
        if (mEmoView != null && mEmoView.getVisibility() == View.VISIBLE) {
            mEmoView.setVisibility(View.GONE);
            return true;
        } else if (mPopPlusWin.mPopMenu.isShowing()) {
            IconAnim.hidePlus(mGiftBtn);
            mPopPlusWin.mPopMenu.dismiss();
            return true;
        } else if (mVoiceWin.popupWindow.isShowing()) {
            mVoiceWin.repeatRecordVoice();
            return true;
        } else if (mFromPageType == FROM_EAT_DETAIL) {
            this.finish();
            return true;
        } else {
            return backToChatList();
        }
    }

    /**
     * True when at least one activity can handle the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        return list.size() > 0;
    }

    protected void blockVerifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.blockVerifyStr);
        builder.setPositiveButton(R.string.mSureBtnMsg,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Press and hold to record. ACTION_DOWN opens the voice popup and starts recording, and
     * ACTION_UP or ACTION_CANCEL stops it. Returning true keeps the rest of the gesture coming to
     * this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.drawable.chat_msg_tap_release);
                // Resets the shared player first, so recording does not start while a voice
                // message is playing.
                if (VoiceChat.mVoiceTool != null)
                    VoiceChat.mVoiceTool.resetStatus();
                // A stored value of 1 makes the popup ask before sending and shows the "no need to
                // verify" checkbox text; the default 0 sends without asking.
                if (XmlDB.getInstance(this).getKeyIntValue(
                        "isVoiceSendConfirm", 0) == 1) {
                    mVoiceWin.setNeedConfirm(1);
                    mVoiceWin.mCBDesTex = getString(R.string.mNoNeedVerify);
                } else {
                    mVoiceWin.setNeedConfirm(0);
                    mVoiceWin.mCBDesTex = null;
                }
                mVoiceWin.show(mRootLinLayout);
                mVoiceWin.startRecordVoice();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundResource(R.drawable.chat_msg_tap_record);
                mVoiceWin.mAudioRecordTask.stopVoice();
                break;
        }
        return true;
    }

    /**
     * Builds the voice recording popup and the plus popup. Both must exist before backFromChat,
     * onTouch or handleDetailBack use them.
     */
    public void initChatPopWin() {
        mVoiceWin = new RecordVoiceWindow(this, R.layout.voice_pop);
        mVoiceWin.setReRecordStyle(1);
        mVoiceWin.setVoiceListener(new IVoiceRecordListener() {
            @Override
            public void onComplete(Bundle data) {
                // A checked box saves isVoiceSendConfirm as 0, so onTouch stops asking for
                // confirmation on later recordings.
                if (mVoiceWin.mDetailVoiceCb.isChecked()) {
                    XmlDB.getInstance(Chat.this).saveKey(
                            "isVoiceSendConfirm", 0);
                }
                mFactory.bornVoiceItem(data.getString("voicePath"),
                        data.getInt("voiceLen"));
            }

            @Override
            public void onCancel() {
            }
        });

        // Moves the record-time label 5dp down from the top of the popup.
        RelativeLayout.LayoutParams mP = (RelativeLayout.LayoutParams) mVoiceWin.mRecordTime.getLayoutParams();
        mP.setMargins(0, PixelDpHelper.dip2px(this, 5), 0, 0);
        mVoiceWin.mRecordTime.setLayoutParams(mP);

        mPopPlusWin = new PlusPopWin(this);
    }

    /**
     * Runs only for RESULT_OK, so cancelled pickers change nothing. An album pick or camera shot
     * first goes through ImageEdit with request code 3, and only code 3 creates the image message.
     * Location and sign-in results are read from the "b" bundle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE:
                    if (data != null && data.getStringExtra("path") != null) {
                        String imgUploadPath = data.getStringExtra("path");
                        Intent intent = new Intent(this, ImageEdit.class);
                        intent.putExtra(ImageEdit.mPicPathKey, imgUploadPath);
                        startActivityForResult(intent, 3);
                    }
                    break;
                // Camera shot
                case 2:
                    Intent i = new Intent(this, ImageEdit.class);
                    i.putExtra(ImageEdit.mPicPathKey,
                            BitmapUtil.getImgPath());
                    startActivityForResult(i, 3);
                    break;
                // Edited picture
                case 3:
                    mFactory.bornImgItem();
                    break;
                case mLbsSendCode:
                    if (data != null) {
                        b = data.getBundleExtra("b");
                        Trace.i(TAG, "lat " + b.getString("lat"));
                        Trace.i(TAG, "lng " + b.getString("lng"));
                        mFactory.bornLbsItem(b.getString("lat"),
                                b.getString("lng"));
                    }
                    break;
                case mSignCode:
                    if (data != null) {
                        b = data.getBundleExtra("b");
                        if (b != null) {
                            ChatEventInfo c = (ChatEventInfo) b.getSerializable("refreshEvent");
                            mChatEventHelper.refreshEvent(c, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Index of the first row whose mtime equals mTime. It falls back to 0, the top row, when
     * nothing matches or mTime is null.
     */
    public int getPosition(String mTime) {
        int i = 0;
        for (; i < mItems.size(); i++) {
            ChatEntity mEntity = mItems.get(i).getChatEntity();
            if (mEntity != null && TextUtils.equals(mEntity.mtime, mTime)) {
                Trace.i(TAG, "Selection mPos: " + i);
                return i;
            }
        }
        return 0;
    }

    /**
     * Delayed by 500 ms so the selection is set after the list has laid out the rows just added.
     */
    public void scrollToBottom(final int mPos) {
        mChatList.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChatList.setSelection(mPos);
            }
        }, 500);
    }

    /**
     * Same as scrollToBottom with a 100 ms delay.
     */
    public void scrollToPos(final int mPos) {
        mChatList.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChatList.setSelection(mPos);
            }
        }, 100);
    }

    /**
     * For example mMyUid "5" and mFid "8" give "58single_sync".
     */
    public String singleSyncKey() {
        return mMyUid + mFid + "single_sync";
    }

    public boolean isEmpty() {
        return mItems.size() == 0;
    }

    /**
     * Handles the network results. Type 1 is a chat-detail response, 2 a delete confirmation, and
     * 3 and 4 event updates. Each branch casts mBack to the class its request returns.
     */
    @Override
    public void requestCompleted(int mType, BaseEntity mBack) {
        switch (mType) {
            case 1:
                ChatBack mChat = (ChatBack) mBack;
                // A failed or missing response changes neither the screen, the sync time nor the
                // scroll position.
                if (mChat != null && mChat.ok == 1) {
                    handleDetailBack(mChat);

                    if (mChat != null) {
                        CheckGiftUrl = mChat.show_gift_url;
                        if (mChat.detail_show_gift == 1) {
                            mChatCheckGift.setVisibility(View.VISIBLE);
                        }

                        // GiftTips
                        mGiftTips = mChat.gift_tips;
                        // The tip bar is shown when is_show is 1, but its text is replaced only
                        // when both the tip and the button text are non-empty; otherwise the
                        // previous text stays.
                        if (mGiftTips != null && mGiftTips.is_show == 1) {
                            mChatTipsView.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(mGiftTips.tips)
                                    || TextUtils.isEmpty(mGiftTips.tips_button)) {

                            } else {
                                mChatTipTxt.setText(mGiftTips.tips);
                                mChatTipBtn.setText(mGiftTips.tips_button);
                            }
                            mGetGiftByUrl = mGiftTips.button_url;
                        }

                        // left_button chooses the left control: 0 shows voice, 1 and 2 show the
                        // gift button with one of two icons, and any other value leaves both as
                        // they are.
                        switch (mChat.left_button) {
                            case 0:
                                mVoiceBtn.setVisibility(View.VISIBLE);
                                mGiftBtn.setVisibility(View.GONE);
                                break;
                            case 1:
                                mVoiceBtn.setVisibility(View.GONE);
                                mGiftBtn.setVisibility(View.VISIBLE);
                                mGiftBtn.setBackgroundResource(R.drawable.btn_gift1);
                                break;
                            case 2:
                                mVoiceBtn.setVisibility(View.GONE);
                                mGiftBtn.setVisibility(View.VISIBLE);
                                mGiftBtn.setBackgroundResource(R.drawable.btn_gift2);
                                break;

                            default:
                                break;
                        }
                    }

                    // Server profile flags and faces replace the local ones and are saved to the
                    // chat-list row, so the next visit starts with them.
                    if (mChat.my_userinfo != null && mChat.chat_userinfo != null) {
                        mDetail.is_jump_home_me = mChat.my_userinfo.is_jump_home;
                        mDetail.is_jump_home_ta = mChat.chat_userinfo.is_jump_home;
                        if (!TextUtils.isEmpty(mChat.my_userinfo.face_url)) {
                            mDetail.face_url_me = mChat.my_userinfo.face_url;
                            if (myInfo != null) {
                                myInfo.face_url_shadow = mChat.my_userinfo.face_url;
                            }
                        }
                        if (!TextUtils.isEmpty(mChat.chat_userinfo.face_url)) {
                            mDetail.face_url = mChat.chat_userinfo.face_url;
                        }
                        StringPools.mDBManager.updateOneChatList(mDetail,
                                mDetail.face_url_me,
                                mChat.my_userinfo.is_jump_home,
                                mChat.chat_userinfo.is_jump_home);
                    }

                    // New messages are merged into mItems and saved. Only the first such sync
                    // scrolls to the bottom, so later syncs do not pull the user away from what
                    // they are reading.
                    if (mChat.list != null && mChat.list.size() > 0) {
                        Trace.i(TAG, "Net has sync chat detail data." + "mChat.list.size: " + mChat.list.size());
                        // Revise content url.
                        ChatNetHelper.reviseChatList(mChat);
                        refreshList(mChat.list);
                        if (isNew) {
                            isNew = false;
                            scrollToBottom(mChatAdapter.getCount());
                        }
                    } else if (isMore) {
                        for (int i = 0; i < mItems.size(); i++) {
                            if (mItems.get(i) != null
                                    && mItems.get(i).getChatEntity() != null) {
                                if (!TextUtils.equals(mDetail.chat_uid,
                                        mItems.get(i).getChatEntity().send_uid)) {
                                    mItems.get(i).getChatEntity().is_jump_home = mDetail.is_jump_home_me;
                                } else {
                                    mItems.get(i).getChatEntity().is_jump_home = mDetail.is_jump_home_ta;
                                }
                            }
                        }

                        mChatAdapter.notifyDataSetChanged();
                        Trace.showShortToast(R.string.mNoMoreRecord);
                    }
                    // The event bar is redrawn from every successful response, even when there are
                    // no new messages.
                    mChatEventHelper.refreshEvent(mChat.event_info,
                            mChat.chat_userinfo);

                    // Only a sync stores the new sync time; loading older records restores the position
                    if (!isMore) {
                        Trace.i(TAG, "Sync key: " + bornSyncKey() + "Save mtime: "
                                + mChat.mtime);
                        XmlDB.getInstance(this).saveKey(bornSyncKey(),
                                mChat.mtime);
                    } else {
                        // Keeps the formerly top row in view after older rows are added above it.
                        mChatList.setSelection(getPosition(mOldMTime));
                    }
                    showNoneImage(isEmpty(), "", 0);

                }
                break;
            case 2:
                // Only a confirmed delete removes the database row. The chat-list summary is then
                // rebuilt from the last row still on screen, or left as is when the list is now
                // empty.
                if (mBack != null && mBack.ok == 1) {
                    StringPools.mDBManager.delOneChat(
                            DbChatList.bornTableName(mDetail), mDelEntity);
                    if (mItems.size() > 0) {
                        StringPools.mDBManager.updateOneChatList(
                                mDetail.event_id,
                                mDetail.publish_uid,
                                mDetail.chat_uid,
                                mItems.get(mItems.size() - 1).getChatEntity());
                    }
                }
                break;
            case 3:
                if (mBack != null) {
                    ChatEventInfoBack c = (ChatEventInfoBack) mBack;
                    mChatEventHelper.refreshEvent(c.event_info, null);
                    // Same side effect as a completed send: the chat no longer counts as waiting
                    // for a reply.
                    if (MyApp.mListEntity != null) {
                        MyApp.mListEntity.wait_reply = 0;
                    }
                }
                break;
            case 4:
                if (mBack != null) {
                    ChatEventInfoBack c = (ChatEventInfoBack) mBack;
                    mChatEventHelper.refreshEvent(c.event_info, null);
                }
                break;
        }
    }

    /**
     * Merges server messages into mItems after setting each one's jump flag. It then builds the
     * map image url for location rows and saves every received message into this chat's database
     * table. A failing merge is only printed, and the saving still runs.
     */
    public void refreshList(ArrayList<ChatEntity> list) {
        try {
            mFactory.reviseChatItems(reviseItemJumpLogic(list), mItems, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 刷新图片
        for (int i = 0; i < mItems.size(); i++) {
            ChatEntity e = mItems.get(i).getChatEntity();
            if (e != null && e.type == 2) {
                if (!TextUtils.isEmpty(e.content)) {
                    // Location rows hold two comma-separated parts. The second part is passed
                    // first to bornLbsImgUrl, so content "a,b" becomes bornLbsImgUrl("b", "a");
                    // content with any other number of parts gets no image url.
                    String[] a = e.content.toString().split(",");
                    if (a.length == 2) {
                        mItems.get(i).getChatEntity().mLbsUrl = ItemChatFactory
                                .bornLbsImgUrl(a[1], a[0]);
                    }
                }
            }
        }

        mChatAdapter.notifyDataSetChanged();
        // Saves the raw server list, not the merged rows, so messages are written even when the
        // merge threw.
        for (int m = 0; m < list.size(); m++) {
            StringPools.mDBManager.insertOrUpdateOneChat(
                    DbChatList.bornTableName(mDetail), list.get(m));
        }
    }

    /**
     * Swaps in the entity returned by a send for the row with the same ctime. Only the first match
     * is replaced, and with no match the list only redraws.
     */
    public void updateInfoStatus(ChatEntity mEntity) {
        for (int i = 0; i < mItems.size(); i++) {
            ChatEntity CE = mItems.get(i).getChatEntity();
            if (CE != null && TextUtils.equals(CE.ctime, mEntity.ctime)) {
                mItems.get(i).setChatEntity(mEntity);
                break;
            }
        }
        mChatAdapter.notifyDataSetChanged();
    }

    /**
     * For example event_id "7", publish_uid "12" and chat_uid "34" give "SY7_12_34".
     */
    public String bornSyncKey() {
        return "SY" + mDetail.event_id + "_" + mDetail.publish_uid + "_"
                + mDetail.chat_uid;
    }

    /**
     * Builds the POST parameters for a detail fetch. A sync (isMore false) sends the mtime saved
     * under bornSyncKey and sync=1; loading older history sends mOldMTime and sync=0. A missing
     * value in either case is sent as an empty string.
     */
    public HashMap<String, Object> netChatParam(boolean isMore) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("chat_uid", mDetail.chat_uid);
        params.put("event_id", mDetail.event_id);
        params.put("publish_uid", mDetail.publish_uid);
        Trace.i(TAG, "mDetail.event_type: " + mDetail.event_type);
        params.put("event_type", mDetail.event_type);
        if (isMore) {
            if (!TextUtils.isEmpty(mOldMTime)) {
                params.put("mtime", mOldMTime);
            } else {
                params.put("mtime", "");
            }
        } else {
            params.put("mtime", XmlDB.getInstance(this).getKeyStringValue(
                    bornSyncKey(), ""));
        }
        if (isMore)
            params.put("sync", 0);
        else
            params.put("sync", 1);
        return params;
    }

    /**
     * Only acts while the plus popup is showing: it runs the hide animation on the gift button and
     * restores its icon.
     */
    public void hidePlus() {
        if (mPopPlusWin != null && mPopPlusWin.isShowing()) {
            IconAnim.hidePlus(mGiftBtn);
            mGiftBtn.setBackgroundResource(R.drawable.chat_3_v1_2x);
        }
    }

    /**
     * Sets is_jump_home on each message in place: messages sent by chat_uid get the other side's
     * flag and all others get the local user's. Returns the same list so the call can be nested.
     */
    public List<ChatEntity> reviseItemJumpLogic(List<ChatEntity> mObjs) {
        int i;
        for (i = 0; i < mObjs.size(); i++) {
            if (TextUtils.equals(mDetail.chat_uid, mObjs.get(i).send_uid)) {
                mObjs.get(i).is_jump_home = mDetail.is_jump_home_ta;
            } else {
                mObjs.get(i).is_jump_home = mDetail.is_jump_home_me;
            }
        }
        return mObjs;
    }

    /**
     * Records the mtime of the first row that has a chat entity; non-message rows at the top are
     * skipped.
     */
    public void markTopTime() {
        mOldMTime = null;
        if (mItems != null && mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getChatEntity() != null) {
                    mOldMTime = mItems.get(i).getChatEntity().mtime;
                    break;
                }
            }
        }
    }

    /**
     * Called by pull-to-refresh. Older history comes from the database first. Only when the
     * database has no more does it switch to a network request for history before the top row,
     * with isMore set so requestCompleted keeps the scroll position.
     */
    public void getMoreChats() {
        mChatNetHelper.getMoreChats(this, new ChatLocalBack() {
            @Override
            public void requestBack(List<ChatEntity> mObjs, boolean isLoad) {
                if (mObjs != null && mObjs.size() > 0) {
                    Trace.i(TAG, "More chat detail mObjs.size(): " + mObjs.size());
                    // Must run before the insert, because afterwards the first row is an older one
                    // and the position could not be restored.
                    markTopTime();
                    ArrayList<IChatItem> mTempItems = new ArrayList<IChatItem>();
                    /** 加载更多逻辑 **/
                    mItems.addAll(
                            0,
                            mFactory.initChatItems(mObjs, mTempItems, Chat.this));

                    showNoneImage(isEmpty(), "", 0);

                    mChatList.onRefreshComplete(0);
                    mChatAdapter.notifyDataSetChanged();
                    mChatList.setSelection(getPosition(mOldMTime));
                } else {
                    markTopTime();
                    Trace.i(TAG, "Chat db no more history and net refresh.");
                    isMore = true;
                    mChatNetHelper.getChatFromNet(Chat.this, null,
                            netChatParam(isMore));
                    mChatList.onRefreshComplete(0);
                }
            }
        }, true);
    }


    /**
     * Switches the input bar between typing and holding to record. Both ways the send or plus
     * button is chosen by whether the trimmed text is empty. Switching to recording also hides the
     * keyboard and every bottom panel; switching back focuses the text box.
     */
    private void toggleVoiceTxt() {
        if (mTalkTxt.getVisibility() == View.VISIBLE) {
            mVoiceBtn.setBackgroundResource(R.drawable.btn_key);
            mTalkTxt.setVisibility(View.GONE);
            if (TextUtils.isEmpty(mTalkTxt.getText().toString().trim())) {
                mChatPlusBtn.setVisibility(View.VISIBLE);
                mChatSendBtn.setVisibility(View.GONE);
            } else {
                mChatPlusBtn.setVisibility(View.GONE);
                mChatSendBtn.setVisibility(View.VISIBLE);
            }
            mChatRecordBtn.setVisibility(View.VISIBLE);
            imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);
            mEmoView.setVisibility(View.GONE);
            changeEmojiBtnBg();
            mActionLayout.setVisibility(View.GONE);
            mChatGiftLayout.setVisibility(View.GONE);
        } else {
            mVoiceBtn.setBackgroundResource(R.drawable.btn_sound);
            mTalkTxt.setVisibility(View.VISIBLE);
            mTalkTxt.setFocusable(true);
            mTalkTxt.setFocusableInTouchMode(true);
            mTalkTxt.requestFocus();
            if (TextUtils.isEmpty(mTalkTxt.getText().toString().trim())) {
                mChatPlusBtn.setVisibility(View.VISIBLE);
                mChatSendBtn.setVisibility(View.GONE);
            } else {
                mChatPlusBtn.setVisibility(View.GONE);
                mChatSendBtn.setVisibility(View.VISIBLE);
            }
            mChatRecordBtn.setVisibility(View.GONE);
        }
    }

    public void showPlus() {
        IconAnim.showPlus(mGiftBtn);
    }

    /**
     * Toggles the emoji panel. The focus request comes first and its focus listener may already
     * hide the panel, so the visibility check sees the state after that. Opening the panel while
     * in voice mode switches back to the text box.
     */
    public void afterShowEmoj() {
        mTalkTxt.setFocusable(true);
        mTalkTxt.setFocusableInTouchMode(true);
        mTalkTxt.requestFocus();
        if (mEmoView.getVisibility() == View.VISIBLE) {
            mEmoView.setVisibility(View.GONE);
            changeEmojiBtnBg();
        } else {
            mEmoView.setVisibility(View.VISIBLE);
            mActionLayout.setVisibility(View.GONE);
            mChatGiftLayout.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);
            if (mTalkTxt.getVisibility() == View.GONE) {
                toggleVoiceTxt();
            }
            changeEmojiBtnBg();
            changePlusBtnBg();
        }
    }

    /**
     * Handles an unlock result. The key count is always broadcast. Only if it concerns this chat
     * is its table cleared, the list emptied and a full sync requested. The chat-list rows in the
     * payload are saved and their message tables cleared, and the lock fields of this chat's row
     * are reset.
     */
    public void refreshSyncData(String mJson) {
        ChatUnLockEntity mEntity = MyApp.getSelfGson().fromJson(mJson,
                ChatUnLockEntity.class);
        Intent keyIntent = new Intent("mKeyNumRefresh");
        keyIntent.putExtra("key_num", mEntity.key_num);
        sendBroadcast(keyIntent);

        if (TextUtils.equals(mEntity.chat_uid, mDetail.chat_uid)) {
            String name = DbChatList.bornTableName(mDetail);
            ArrayList<String> mTables = new ArrayList<String>();
            mTables.add(name);
            StringPools.mDBManager.clearSomeTables(mTables);

            isMore = false;
            mItems.clear();
            mChatAdapter.notifyDataSetChanged();
            mChatNetHelper.getChatFromNet(Chat.this, mProDialog,
                    netChatParam(isMore));

            try {
                if (mEntity.list != null && mEntity.list.size() > 0)
                    StringPools.mDBManager.insertOrUpdateChatLists(mEntity.list);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<String> mAnotherTables = new ArrayList<String>();
            if (mEntity.list != null && mEntity.list.size() > 0) {
                for (int i = 0; i < mEntity.list.size(); i++) {
                    ChatListEntity e = mEntity.list.get(i);
                    String n = DbChatList.bornTableName(e);
                    mAnotherTables.add(n);
                }
            }
            StringPools.mDBManager.clearSomeTables(mAnotherTables);
            StringPools.mDBManager
                    .updateOneChatList("", "", 0, mDetail);
        }
    }

    /**
     * Shows the lock overlay when the JSON names this chat by event_id, publish_uid and chat_uid
     * and carries both lock_text and lock_check_url. A missing id key throws JSONException, which
     * is caught, so nothing changes.
     */
    public void refreshEditStatus(String mJson) {
        Trace.i(TAG, "refreshEditStatus mJson: " + mJson);
        try {
            JSONObject jj = new JSONObject(mJson);
            if (TextUtils.equals(jj.getString("event_id"), mDetail.event_id)
                    && TextUtils.equals(jj.getString("publish_uid"),
                    mDetail.publish_uid)
                    && TextUtils.equals(jj.getString("chat_uid"),
                    mDetail.chat_uid)) {
                if (!jj.isNull("lock_text") && !jj.isNull("lock_check_url")) {
                    mChatLockLayout.setVisibility(View.VISIBLE);
                    mChatLockDes.setText(jj.getString("lock_text"));
                    mChatLockBtn.setTag(jj.getString("lock_check_url"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or removes the empty-chat footer. It acts only when the footer's visibility really
     * changes, so repeated calls do not add it twice. mDes and mHeadH are not read.
     */
    public void showNoneImage(boolean isShow, String mDes, int mHeadH) {
        if (emptyView == null) {
            emptyView = (RelativeLayout) LayoutInflater.from(this).inflate(
                    R.layout.chat_empty_foot, null);
            emptyView.setClickable(false);
            emptyView.setVisibility(View.GONE);
            emptyImg = emptyView.findViewById(R.id.mEmptyImg);
        }
        if (isShow) {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
                Trace.i(TAG, "mListView.getHeight(): " + mChatList.getHeight());
                // Center the empty image inside the list
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) emptyImg.getLayoutParams();
                // Centers the 144×130 dp image in the list. For a list 1000 px high at 2 px per
                // dp: (1000 − 260) / 2 = 370 px top margin.
                p.topMargin = (mChatList.getHeight() - PixelDpHelper.dip2px(this, 130)) / 2;
                p.leftMargin = (mChatList.getWidth() - PixelDpHelper.dip2px(this, 144)) / 2;
                emptyImg.setLayoutParams(p);
                // Added as a footer that cannot be selected, so the list scrolls it like a row.
                mChatList.addFooterView(emptyView, null, false);
            }
        } else {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
                mChatList.removeFooterView(emptyView);
            }
        }
    }

    /**
     * Builds the wait-reply dialog from MyApp.mListEntity, which must be non-null. Without
     * wait_reply_data only the face is shown and the buttons stay unwired. Each button posts its
     * own URL, if any, and when the checkbox is ticked it saves replyallthink=1 so backToChatList
     * stops showing this dialog.
     */
    public void showWaitDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_confirm_waitreply, null);
        window.setContentView(view);

        AsyncImageView mWaitUser = (AsyncImageView) view
                .findViewById(R.id.mWaitUser);
        mWaitUser.setUrl(MyApp.mListEntity.face_url);

        if (MyApp.mListEntity.wait_reply_data != null) {
            BackReplyEntity data = MyApp.mListEntity.wait_reply_data;

            WebView mWaitDes = (WebView) view.findViewById(R.id.mWaitDes);
            mWaitDes.loadData(data.content, "text/html; charset=UTF-8", null);

            mWaitVoiceCb = (CheckBox) view.findViewById(R.id.mWaitVoiceCb);
            mWaitVoiceCb.setTag(data.option_url);
            TextView mWaitVoiceCbTex = (TextView) view.findViewById(R.id.mWaitVoiceCbTex);
            mWaitVoiceCbTex.setText(data.option_txt);
            mWaitVoiceCbTex.setOnClickListener(this);
            TextView mEnter = (TextView) view.findViewById(R.id.mDBtn1);
            mEnter.setText(data.btn1_desc);
            mEnter.setTag(data.btn1_url);
            mEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null)
                        mChatNetHelper.update3Status(v.getTag().toString(),
                                null);
                    if (mWaitVoiceCb.isChecked()) {
                        XmlDB.getInstance(Chat.this).saveKey(
                                "replyallthink",
                                1);
                    }
                    dialog.dismiss();
                }
            });
            TextView mCancel = (TextView) view.findViewById(R.id.mDBtn2);
            mCancel.setText(data.btn2_desc);
            mCancel.setTag(data.btn2_url);
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null)
                        mChatNetHelper.update3Status(v.getTag().toString(),
                                null);
                    if (mWaitVoiceCb.isChecked()) {
                        XmlDB.getInstance(Chat.this).saveKey(
                                "replyallthink",
                                1);
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Leaves the chat. After a cancelled join, the chat-list summary is updated from the last row,
     * filling in this chat's ids when the row lacks them. Otherwise, when the chat waits for a
     * reply and the network is up, the first exit shows the wait dialog instead of leaving, and
     * later exits post the saved option URL. The result intent carries the chat's ids for the list
     * screen.
     */
    public boolean backToChatList() {
        imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);
        // Join event cancel
        if (!TextUtils.isEmpty(mChatEventHelper.step) &&
                TextUtils.equals("join_cancel",
                        mChatEventHelper.step)) {
            if (mItems.size() > 0) {
                try {
                    ChatEntity mEntity = mItems.get(mItems.size() - 1)
                            .getChatEntity();
                    if (TextUtils.isEmpty(mEntity.event_id)
                            || TextUtils.isEmpty(mEntity.chat_uid)) {
                        mEntity.event_id = mDetail.event_id;
                        mEntity.chat_uid = mDetail.chat_uid;
                        mEntity.publish_uid = mDetail.publish_uid;
                        mEntity.event_type = mDetail.event_type;
                    }
                    StringPools.mDBManager.updateOneChatList(mEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (MyApp.mListEntity != null
                && MyApp.mListEntity.wait_reply == 1
                && UtilNet.getInstance(this).isConnected()) {
            // 首次回去提示
            if (XmlDB.getInstance(this).getKeyIntValue("replyallthink", 0) == 0) {
                showWaitDialog();
                // Returns without finishing; the next back press checks again.
                return true;
            } else {
                if (MyApp.mListEntity != null && MyApp.mListEntity.wait_reply_data != null) {
                    Request request = new Request();
                    request.setUrl(MyApp.mListEntity.wait_reply_data.option_url);
                    request.setCallback(null);
                    request.execute(this);
                }
            }
        }

        Intent i = getIntent();
        i.putExtra("event_id", mDetail.event_id);
        i.putExtra("chat_uid", mDetail.chat_uid);
        i.putExtra("publish_uid", mDetail.publish_uid);
        this.setResult(RESULT_OK, i);
        this.finish();
        return true;
    }

    /**
     * Applies the state parts of a chat-detail response. The lock overlay is hidden unless a lock
     * URL is present, and then it is saved with the chat-list row. The wait-reply state is copied
     * into the shared list entity. The call entry in the plus popup is shown only when show_call
     * is 1, with the call URL as its tag for afterCall.
     */
    public void handleDetailBack(ChatBack mChat) {
        mChatLockLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(mChat.lock_check_url)) {
            mChatLockLayout.setVisibility(View.VISIBLE);
            mChatLockDes.setText(mChat.lock_text);
            mChatLockBtn.setTag(mChat.lock_check_url);
            if (mDetail != null)
                StringPools.mDBManager.updateOneChatList(mChat.lock_text,
                        mChat.lock_check_url, 1, mDetail);
        }

        if (MyApp.mListEntity != null) {
            MyApp.mListEntity.wait_reply = mChat.wait_reply;
            MyApp.mListEntity.wait_reply_data = mChat.wait_reply_data;
        }

        mPopPlusWin.mPlusCall.setVisibility(View.GONE);
        if (mChat.show_call == 1) {
            if (mPopPlusWin != null && mPopPlusWin.mPlusCall != null) {
                mPopPlusWin.mPlusCall.setVisibility(View.VISIBLE);
            }
            mPopPlusWin.mPlusCall.setTag(mChat.call_url);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the shared voice player so audio does not keep playing after the screen is
        // hidden.
        if (VoiceChat.mVoiceTool != null)
            VoiceChat.mVoiceTool.resetStatus();
    }

    /**
     * Receives socket events for the whole app while this screen is resumed: new messages, notices
     * and refresh requests.
     */
    ISocketRegister chatRegister = new ISocketRegister() {
        @Override
        public void push(ChatEntity entity) {
            // A push belongs here only if all four ids match the open chat. It is then saved to
            // the chat list, appended, scrolled to and reported as read, and a lock carried by the
            // message is shown. Pushes for other chats from other senders raise the unread count;
            // the user's own messages from other chats do not.
            if (entity.chat_uid.equals(mDetail.chat_uid)
                    && entity.publish_uid.equals(mDetail.publish_uid)
                    && entity.event_id.equals(mDetail.event_id)
                    && entity.event_type == Integer.valueOf(mDetail.event_type)) {
                StringPools.mDBManager.updateOneChatList(entity);

                mFactory.updateTaHeadAndNickName(entity.face_url,
                        entity.is_jump_home);
                mFactory.addChatItem(entity, mItems);

                mChatAdapter.notifyDataSetChanged();
                showNoneImage(isEmpty(), "", 0);
                mChatList.setSelection(mChatAdapter.getCount());
                // 设置已读
                mChatNetHelper.setServerRead(entity);

                if (!TextUtils.isEmpty(entity.lock_text)
                        && !TextUtils.isEmpty(entity.lock_check_url)) {
                    mChatLockLayout.setVisibility(View.VISIBLE);
                    mChatLockDes.setText(entity.lock_text);
                    mChatLockBtn.setTag(entity.lock_check_url);
                }
            } else {
                if (ParamInit.mParamInfo != null
                        && TextUtils.equals(ParamInit.mParamInfo.uid,
                        entity.send_uid)) {

                } else {
                    MyApp.msg_unread++;
                }
            }
        }

        @Override
        public void notice(SocketMsg mSocketMsg) {
            // Only notices of type "event" for this chat are used, and only once ParamInit has the
            // user's info.
            Trace.i(TAG, "Chat notice");
            if ("event".equals(mSocketMsg.Type)) {
                Trace.i(TAG, "Start refresh event.");
                ChatEventInfoBack mInfo = MyApp.getSelfGson().fromJson(mSocketMsg.Content,
                        ChatEventInfoBack.class);
                if (mInfo != null
                        && TextUtils.equals(mInfo.event_id, mDetail.event_id)
                        && TextUtils.equals(mInfo.publish_uid,
                        mDetail.publish_uid)
                        && TextUtils.equals(mInfo.chat_uid, mDetail.chat_uid)
                        && ParamInit.mParamInfo != null) {
                    mChatEventHelper.refreshEvent(mInfo.event_info,
                            ParamInit.mParamInfo);
                }
            }
        }

        // 一页刷新
        @Override
        public void refresh() {
            String mtime = null;
            if (mItems != null && mItems.size() > 0) {
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).getChatEntity() != null) {
                        mtime = mItems.get(i).getChatEntity().mtime;
                        break;

                    }
                }
            }
            mChatNetHelper.getSomeChats(Chat.this, mtime,
                    new ChatLocalBack() {
                        @Override
                        public void requestBack(List<ChatEntity> mObjs,
                                                boolean isLoad) {
                            isMore = false;
                            if (mObjs != null && mObjs.size() > 0) {
                                Trace.i(TAG, "Database chat list num: "
                                        + mObjs.size());
                                mItems.clear();
                                mFactory.initChatItems(
                                        reviseItemJumpLogic(mObjs), mItems,
                                        Chat.this);
                                mChatAdapter.notifyDataSetChanged();
                                scrollToBottom(mChatAdapter.getCount());
                            }
                        }
                    });
        }

    };

    @Override
    protected void onDestroy() {
        // Clears the shared entity that initData reads for non-web launches, then unregisters the
        // socket listener and the receiver and tells the application the chat is closed.
        super.onDestroy();
        MyApp.mListEntity = null;
        if (chatRegister != null)
            mApp.unregistMsg(chatRegister);
        if (mRefreshReceiver != null)
            unregisterReceiver(mRefreshReceiver);
        mApp.outChat();
    }

    /*************************************************** 礼物区域 ********************************************************/
    GiftShortcutView.IGiftTapListener mGiftTapListener = new GiftShortcutView.IGiftTapListener() {

        // Records the tapped gift and starts sending it; the content sent to the server is the
        // gift id followed by ",1".
        @Override
        public void onEmojiEmoTap(int giftId) {
            gift_id = giftId;
            mGiftId = giftId + ",1";
            SendOneGiftStep1(mGiftId);
        }
    };

    /**
     * Content of the gift request being sent, for example "12,1" for gift 12.
     */
    String mGiftId = "";

    /**
     * Gift details from the last message-update broadcast of type 4.
     */
    ChatGiftSendStep2Entity mGiftEntity;

    /** STEP1 PRESENTED **/
    private void SendOneGiftStep1(String mGiftId) {
        // First step of sending a gift. The server either asks for confirmation (confirm 1, with
        // its text shown in a dialog) or lets the gift message be created right away. The chat ids
        // and the current time as ctime are posted only when mDetail is set; type 4 and the
        // content are always posted.
        BaseRequest<ChatGiftSendStep1> mRequest = new GsonRequest<ChatGiftSendStep1>(
                "http://mapi.app.example/msg/send_gift_confirm") {

            @Override
            public void callback(ChatGiftSendStep1 entity) {
                if (entity != null && entity.ok == 1) {
                    if (entity.confirm == 1) {
                        showGiftChooseDialog(entity.content);
                    } else {
                        mChatGiftLayout.setVisibility(View.GONE);
                        mFactory.bornGiftItem();
                    }

                }

            }

        }.setClazz(ChatGiftSendStep1.class);

        if (mDetail != null) {
            mRequest.addPostParam("chat_uid", mDetail.chat_uid);
            mRequest.addPostParam("event_id", mDetail.event_id);
            mRequest.addPostParam("publish_uid",
                    mDetail.publish_uid);
            mRequest.addPostParam("event_type",
                    mDetail.event_type);
            mRequest.addPostParam("ctime",
                    TimeHelper.getCurrentTime() + "");
        }
        mRequest.addPostParam("type", 4);
        mRequest.addPostParam("content", mGiftId);
        mRequest.setLogAble(true);
        mRequest.execute(this);
    }

    /**
     * Confirmation dialog for a gift: Cancel only closes it, and OK closes the gift panel and
     * creates the gift message.
     */
    private void showGiftChooseDialog(String msg) {
        AlertDialog.Builder builders = new AlertDialog.Builder(this);
        builders.setMessage(msg);
        builders.setNegativeButton(R.string.mCancelStr,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builders.setPositiveButton(R.string.mSure,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mChatGiftLayout.setVisibility(View.GONE);
                        mFactory.bornGiftItem();

                    }
                });
        builders.show();
    }

    /**
     * Loads the gift panel for this chat. On success the panel is shown, the balance line is
     * styled and the rate text, its link and the top tip are filled. The gift grid is built only
     * when account data and at least one gift are present.
     */
    public void giveGiftLogic() {
        BaseRequest<ChatGiftEntity> mRequest = new GsonRequest<ChatGiftEntity>(
                "http://mapi.app.example/msg/gifts") {

            @Override
            public void callback(ChatGiftEntity entity) {
                if (entity != null && entity.ok == 1) {
                    mChatGiftLayout.setVisibility(View.VISIBLE);
                    if (entity.account != null) {
                        String tempStr = "余额 ：" + entity.account.gold + " 金币";
                        SpannableString sstr = new SpannableString(tempStr);
                        // The styled range runs from index 4, just after the four-character
                        // prefix, to length − 2. For a gold value of 120 the text is 10 characters
                        // long, so indices 4 to 8 cover "120 ".
                        TextViewLinkUtil.getRelativeSizeSpan(sstr, 1.5f, 4,
                                tempStr.length() - 2);
                        TextViewLinkUtil.getForegroundColorSpan(sstr,
                                getResources().getColor(R.color.black), 4,
                                tempStr.length() - 2);
                        mChatGiftBalance.setText(sstr);

                        mChatGiftGoldAndMoneyScale
                                .setText(entity.account.right_text);
                        right_text_url = entity.account.right_text_url;
                        mChatGiftTopTip.setText(entity.account.middle_text);
                        if (entity.gift_list != null
                                && entity.gift_list.size() > 0) {
                            // Eight gifts per page
                            int page = 0;
                            // Rounds up to whole pages of eight: 16 gifts give 2 pages and 17 give
                            // 3.
                            if (entity.gift_list.size() % 8 == 0) {
                                page = entity.gift_list.size()
                                        / 8;
                            } else {
                                page = entity.gift_list.size()
                                        / 8 + 1;
                            }
                            mChatGiftLayout.init(Chat.this, mGiftTapListener,
                                    entity.gift_list, page);
                        }
                    }

                }

            }

        }.setClazz(ChatGiftEntity.class);

        if (mDetail != null) {
            mRequest.addPostParam("chat_uid", mDetail.chat_uid);
        }
        mRequest.setLogAble(true);
        mRequest.execute(this);
    }

    /**
     * Loads the user's info off the main thread, then creates the item factory and starts the
     * database load on the main thread, the same steps initData takes when the info is already
     * present.
     */
    class InfoInit extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            myInfo = ParamInit.getInfo(Chat.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mFactory = new ItemChatFactory(Chat.this);
            mChatNetHelper.getChatFromDb(Chat.this, mDbBack, true, true);
        }
    }

    /**
     * Receives the first database load. Stored messages replace mItems and are shown at once, then
     * a sync runs without a progress dialog. With nothing stored, the sync shows mProDialog. No
     * network request is made when isNetGoOn is false.
     */
    ChatLocalBack mDbBack = new ChatLocalBack() {
        @Override
        public void requestBack(List<ChatEntity> mObjs, boolean isNetGoOn) {
            isMore = false;
            if (mObjs != null && mObjs.size() > 0) {
                Trace.i(TAG,
                        "Database chat list num: " + mObjs.size() + "");
                mItems.clear();
                mFactory.initChatItems(reviseItemJumpLogic(mObjs), mItems,
                        Chat.this);
                mChatAdapter.notifyDataSetChanged();
                scrollToBottom(mChatAdapter.getCount());
                // 执行一次刷新
                if (isNetGoOn)
                    mChatNetHelper.getChatFromNet(Chat.this, null,
                            netChatParam(isMore));
            } else {
                if (isNetGoOn)
                    mChatNetHelper.getChatFromNet(Chat.this, mProDialog,
                            netChatParam(isMore));
            }
        }
    };

    /**
     * The plus icon shows its pressed form while the action grid is visible, and the keyboard is
     * hidden then so both do not cover the list.
     */
    private void changePlusBtnBg() {
        if (mActionLayout.isShown()) {
            imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);
            mChatPlusBtn.setBackgroundResource(R.drawable.btn_add2);
        } else {
            mChatPlusBtn.setBackgroundResource(R.drawable.btn_add);
        }
    }

    /**
     * With the emoji panel shown, the button offers the keyboard and the keyboard is hidden.
     * Otherwise the face icon returns, the keyboard is requested and the gift panel is closed.
     */
    private void changeEmojiBtnBg() {
        if (mEmoView.isShown()) {
            mChatEmojBtn.setBackgroundResource(R.drawable.btn_key);
            imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);
        } else {
            mChatEmojBtn.setBackgroundResource(R.drawable.btn_face);
            imm.showSoftInput(mTalkTxt, 0);
            mChatGiftLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard while the gift panel is visible.
     */
    private void showGiftLayout() {
        if (mChatGiftLayout.isShown()) {
            imm.hideSoftInputFromWindow(mTalkTxt.getWindowToken(), 0);
        }
    }

    /**
     * Removes mDelEntity from this chat's table and, if rows remain, rebuilds the chat-list
     * summary from the last one; it needs mDelEntity and mDetail to be set.
     */
    public void delOneInDb() {
        StringPools.mDBManager.delOneChat(
                DbChatList.bornTableName(mDetail), mDelEntity);
        if (mItems.size() > 0) {
            StringPools.mDBManager.updateOneChatList(
                    mDetail.event_id,
                    mDetail.publish_uid,
                    mDetail.chat_uid,
                    mItems.get(mItems.size() - 1).getChatEntity());
        }
    }
}
