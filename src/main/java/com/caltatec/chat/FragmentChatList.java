package com.caltatec.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.conts.StringPools;
import com.db.DbChatList;
import com.db.XmlDB;
import com.entity.BaseEntity;
import com.entity.ChatEntity;
import com.entity.ParamMenuItem;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.chat.adapter.ChatListAdapter;
import com.caltatec.chat.entity.BackChatList;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.chat.factory.ChatNetHelper;
import com.caltatec.main.Home;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.dalvelix.RequestCallback;
import com.task.ChatListCache;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.Phone;
import com.util.PixelDpHelper;
import com.util.UtilNet;
import com.util.UtilParser;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

public class FragmentChatList extends BasicListFragment implements View.OnClickListener , RequestCallback{

    /** log tag **/
    public static final String TAG = "ChatList";
    
    /** UI **/
    private TextView mTitle;
    private Button mNextBtn,mNextBtnTxt;
    private Button mMenuBtn;
    
    public SharedPreferences mPref;
    
     public static boolean isShowPin = false;
  
    /** use list **/
    Gson gson = new Gson();
    private ArrayList<ChatListEntity> mList=new ArrayList<ChatListEntity>();
    private ChatListAdapter mAdapter;
    private LayoutInflater mInflater;


    private int mWhich;

    private boolean isNew = true;

    private ChatNetHelper mChatNetHelper;
    private String mtime;
    
    public static BackChatList mBack;
    private ChatListEntity mDelItem;
    
    private String mUrl;
    public void initParam(ParamMenuItem mItem){
        if(mItem!=null&&mItem.data!=null&&!TextUtils.isEmpty(mItem.data.url)){
            mUrl=mItem.data.url;
        }
    }
    
    @Override
    protected RelativeLayout getLayout(LayoutInflater inflater) {
        return (RelativeLayout) inflater.inflate(R.layout.chat_list, null);
    }

    @Override
    public void findView() {
        this.mHomeMsgNum = (TextView) this.mRootView.findViewById(R.id.mHomeMsgNum);
        mNextBtnTxt = (Button) this.mRootView.findViewById(R.id.mNextBtnTxt);
        mNextBtnTxt.setText(R.string.mIgnoreAll);
        mNextBtn = (Button) this.mRootView.findViewById(R.id.mNextBtn);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mNextBtn.getLayoutParams();
        param.height = getResources().getDimensionPixelSize(R.dimen.chat_diary_detail_height);
        param.width = getResources().getDimensionPixelSize(R.dimen.chat_diary_detail_width);
        mNextBtn.setLayoutParams(param);
        this.mNextBtn.setVisibility(View.VISIBLE);
        mNextBtn.setOnClickListener(this);
        
        this.mMenuBtn= (Button) this.mRootView.findViewById(R.id.mMenuBtn);
        this.mMenuBtn.setOnClickListener(this);
        
        this.mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
        this.mTitle.setVisibility(View.VISIBLE);
        this.mTitle.setText(R.string.mMsgTitle);
        
        mInflater = LayoutInflater.from(getActivity());
        mTopPinView = (RelativeLayout) mInflater.inflate(R.layout.chatlist_head_item, null);

        mChatListHeadTxt = (TextView) mTopPinView.findViewById(R.id.mChatListHeadTxt);
        mChatListHeadBtn = (TextView) mTopPinView.findViewById(R.id.mChatListHeadBtn);
        mChatListHeadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(IntPools.getAlphaAnim());
                if (v.getTag() != null) {
                    if (UtilNet.getInstance(getActivity()).isConnected()) {
                        handleChatList(v.getTag().toString());
                    } else {
                        Trace.showShortToast(R.string.mNetError);
                    }
                }
            }
        });
        
        mTopPinFloatView = (RelativeLayout) mInflater.inflate(R.layout.chatlist_head_item, mListView, false);
        mTopPinFloatView.requestFocus();
        mChatListHeadFloatTxt = (TextView) mTopPinFloatView.findViewById(R.id.mChatListHeadTxt);
        mChatListHeadFloatBtn = (TextView) mTopPinFloatView.findViewById(R.id.mChatListHeadBtn);
        mChatListHeadFloatBtn.requestFocus();
        mChatListHeadFloatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(IntPools.getAlphaAnim());
                if (v.getTag() != null) {
                        handleChatList(v.getTag().toString());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isNew && mListView != null) {
            isNew = false;
            Trace.i(TAG, "FragmentChatList onResume :");
            mListView.initRefresh(0);
        }
        refreshTips();
    }

    public void handleChatList(String mUrl) {
        Request request = new Request();
        request.setUrl(mUrl);
        request.setCallback(new JsonCallback<BackChatList>() {
            @Override
            public void callback(BackChatList mEntity) {
                Trace.i("JsonCallback", "mEntity: " + mEntity);
                if (mEntity != null && mEntity.ok == 1) {
                    StringPools.mDBManager.insertOrUpdateChatLists(mEntity.list);
                    for(int i=0;i<mList.size();i++){
                        StringPools.mDBManager.clearMsgInOneChatList(mList.get(i));
                    }
                    refreshList();
                    
                    isShowPin = false;
                    mTopPinView.setVisibility(View.GONE);
                    mChatListHeadTxt.setVisibility(View.GONE);
                    mChatListHeadBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onHasAnyException(Throwable e) {
                super.onHasAnyException(e);
                Trace.showShortToast(R.string.mNetError);
            }
        }.setGson(MyApp.getSelfGson()).setBackType(BackChatList.class));
        request.execute(getActivity());
    }

    public void refreshList(){
        int mSize=mList.size();
        ArrayList<ChatListEntity> es=StringPools.mDBManager.getSomeChatList(mSize>0?mList.get(mSize-1).mtime:"0");
        mList.clear();
        mList.addAll(es);
        mAdapter.notifyDataSetChanged();
        MyApp.msg_unread=0;
        ((Home)getActivity()).refreshMenuMsg();
    }
    
    @Override
    public void setContentAdapter() {
        mChatNetHelper = new ChatNetHelper(getActivity());
        mChatNetHelper.setCallBackListener(this);
        
        mAdapter = new ChatListAdapter(getActivity(), mList);
        
        mListView.addHeaderView(mTopPinView);
        mTopPinView.setVisibility(View.GONE);
        mChatListHeadTxt.setVisibility(View.GONE);
        mChatListHeadBtn.setVisibility(View.GONE);
        
        mListView.setAdapter(mAdapter);
        
        mListView.setPinnedHeaderView(mTopPinFloatView);
        mListView.setOnInterceptTouchEvent(listener);

        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int mPos, long arg3) {
                int mCount = mListView.getHeaderViewsCount();
                if (!ClickHelper.isFastDoubleClick() && mPos - mCount < mList.size()&&mPos - mCount >=0) {
                    Intent intent = new Intent(getActivity(), Chat.class);
                    MyApp.mListEntity = mList.get(mPos - mCount);
                    MyApp.mListEntity.is_jump_home_me=1;
                    MyApp.msg_unread-=MyApp.mListEntity.unread;
                    getActivity().startActivityForResult(intent, 9);
                    mList.get(mPos - mCount).unread=0;
                    mAdapter.notifyDataSetChanged();
                    StringPools.mDBManager.updateOneChatList(MyApp.mListEntity);
                }
            }
        });

        this.mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                int index = position - mListView.getHeaderViewsCount();
                // header and footer rows have no chat entry
                if (index < 0 || index >= mList.size()) {
                    return false;
                }
                mDelItem = mList.get(index);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.mTalkDelVerify);
                dialog.setPositiveButton(R.string.mSureBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mChatNetHelper.deleltOneChatList(mDelItem);
                    }
                });
                dialog.setNegativeButton(R.string.mCancelStr, null);
                dialog.show();
                return true;
            }
        });
        mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                mListView.clearErrorDescription();
                mListView.getLastPageData();
            }
        });
    }

    @Override
    public void sendRequest(int which) {
        mWhich=which;
        switch(which){
            case 0:
                mtime="0";
            break;
            case 1:
                if(mList.size()>0){
                    mtime=mList.get(mList.size()-1).mtime;
                }
            break;
        }
        getChatList();
    }
    
    public void getChatList() {
            if(TextUtils.isEmpty(mUrl)){
                new MenuTask().execute();
            }else{
                Request request = new Request();
                request.addUrlParam(StringPools.mTimeKey, mtime);
                request.addUrlParam(StringPools.mSyncMtimeKey, XmlDB.getInstance(getActivity()).getKeyStringValue(StringPools.mSyncMtimeKey, ""));
                request.setUrl(mUrl);
                
                Trace.i(TAG,"ChatList mUrl: " + mUrl);
                request.setHttpType("GET");
                Trace.i(TAG,"ChatList request.getUrlParam(): " + request.getUrlParam());
                request.setCallback(new JsonCallback<BackChatList>() {
                    @Override
                    public void callback(BackChatList mBack) {
                        
                        if(mBack!=null&&mBack.ok==1){
                            
                            FragmentChatList.mBack = mBack;
                            showQuickWin();
                            MyApp.msg_unread=mBack.msg_unread;
                            if(mBack.list!=null&&mBack.list.size()>0){
                                switch(mWhich){
                                    case 0:
                                        mList.clear();
                                    break;
                                }
                                mList.addAll(mBack.list);
                                mListView.removeFooterView();
                                if(mBack.has_more==1){
                                    mListView.addFooterView();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            new ChatListCache(mBack).execute();
                        }
                        mListView.onRefreshComplete(mWhich);
                        
                        showNoneImage(isEmpty(), R.string.mEventMsgEmpty, 0);
                    }
                    @Override
                    public void onHasAnyException(Throwable result) {
                        super.onHasAnyException(result);
                        mListView.onRefreshComplete(mWhich);
                        mListView.showErrorDescription();
                        Trace.showShortToast(R.string.mNetError);
                    }
                }.setGson(MyApp.getSelfGson()).setBackType(BackChatList.class));
                request.execute(getActivity());
            }
    }
    
    @Override
    protected boolean isEmpty() {
        return mList.size() == 0;
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(IntPools.getAlphaAnim());
        if (!ClickHelper.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.mNextBtn:
                    mChatNetHelper.ignoreAllMsg();
                    break;
                case R.id.mMenuBtn:
                    if(getActivity()!=null&&((Home)getActivity()).slidingMenu!=null){
                        ((Home) getActivity()).slidingMenu.showMenu();
                    }
                break;
            }
        }
    }
    
    @Override
    public void requestCompleted(int mType, BaseEntity mBack) {
        switch(mType){
            case 3:
                if(mBack!=null){
                    mList.remove(mDelItem);
                    MyApp.msg_unread-=mDelItem.unread;
                    ((Home)getActivity()).refreshMenuMsg();
                    mAdapter.notifyDataSetChanged();
                    showNoneImage(isEmpty(), R.string.mEventMsgEmpty, 0);
    
                    StringPools.mDBManager.dropTable(DbChatList.bornTableName(mDelItem));
                    StringPools.mDBManager.delOneChatList(mDelItem);
                }
            break;
            case 5:
                if(mBack != null && mBack.ok == 1){
                	for(int i = 0; i < mList.size(); i++){
                		mList.get(i).unread = 0;
                		StringPools.mDBManager.clearMsgInOneChatList(mList.get(i));
                	}
                	mAdapter.notifyDataSetChanged();
                	MyApp.msg_unread = 0;
                	((Home)getActivity()).refreshMenuMsg();
                }
            break;
            default:
                
            break;
        }
    }
    
    private View.OnTouchListener listener=new View.OnTouchListener(){
        boolean flag=false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                flag=false;
                mListView.setTouchFlag(false);
                if (mListView != null && mListView.isPinnedHeaderViewVisible()) {
                    
                    int width = Phone.getPhone(getActivity()).getWidth();
                    RectF rec=new RectF(width-PixelDpHelper.dip2px(getActivity(),65),0,width, PixelDpHelper.dip2px(getActivity(),38));
                    //有文字部分
                    RectF rec1=new RectF(0,0,width-PixelDpHelper.dip2px(getActivity(),65), PixelDpHelper.dip2px(getActivity(),38));
                    if(rec1.contains(event.getX(), event.getY())){
                        flag=true;
                        mListView.setTouchFlag(true);
                    }
                    
                    if(rec.contains(event.getX(), event.getY())){
                        mChatListHeadBtn.performClick();
                        flag=true;
                        mListView.setTouchFlag(true);
                    }
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mListView.setTouchFlag(false);
            }
            return flag;
        }
    };
    
    public void refreshMsgTip(ChatEntity entity) {
        boolean isUpdate = false;
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(entity.event_id, mList.get(i).event_id)
                    &&TextUtils.equals(entity.publish_uid, mList.get(i).publish_uid)
                    &&TextUtils.equals(entity.chat_uid, mList.get(i).chat_uid)) {
                mList.get(i).unread++;
                mList.get(i).content=entity.content;
                mAdapter.notifyDataSetChanged();
                isUpdate=true;
                break;
            }
        }
        if(!isUpdate){
            ChatListEntity l=new ChatListEntity();
            l.event_title=entity.event_title;
            l.event_id=entity.event_id;
            l.publish_uid=entity.publish_uid;
            l.chat_uid=entity.chat_uid;
            l.face_url=entity.face_url;
            l.content=entity.content;
            l.unread=1;
            l.mtime=entity.mtime;
            l.nickname=new SpannableStringBuilder(entity.nickname);
            mList.add(l);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 9:
                if(data!=null){
                    queryFromDb();
                }
            break;
        }
    }
    
    public void refreshChatList(ChatEntity entity) {
        boolean isAddOk = false;
        for (int i = 0; i < mList.size(); i++) {
            ChatListEntity e = mList.get(i);
            if (e.chat_uid.equals(entity.chat_uid) &&e.event_id.equals(entity.event_id) &&e.publish_uid.equals(entity.publish_uid)&&
                    String.valueOf(e.event_type).equals(String.valueOf(entity.event_type))) {
                e.type= entity.type;
                e.mtime = entity.mtime;
                e.content=entity.content;
                e.unread++;
                mList.remove(i);
                mList.add(0,e);
                isAddOk = true;
                break;
            }
        }
        if (!isAddOk) {
            Trace.i(Chat.TAG, "RefreshChatList method called and set message unread 1.");
            ChatListEntity mChat = new ChatListEntity();
            mChat.event_id = entity.event_id;
            mChat.publish_uid = entity.publish_uid;
            mChat.chat_uid = entity.chat_uid;
            mChat.event_type=entity.event_type;
            mChat.nickname = UtilParser.bornSpan(entity.nickname, getActivity());
            mChat.face_url = entity.face_url;
            mChat.content=entity.content;
            mChat.event_title=entity.event_title;
            mChat.event_status=entity.event_status;
            mChat.mtime=entity.mtime;
            mChat.is_jump_home_ta=entity.is_jump_home;
            mChat.is_jump_home_me=1;
            
            if(ParamInit.mParamInfo!=null&&TextUtils.equals(ParamInit.mParamInfo.uid, entity.send_uid)){
                mChat.unread=0;
            }else{
                mChat.unread=1;
            }

            mChat.is_vip = entity.is_vip;

            mChat.type = entity.type;
            mChat.wait_reply = entity.wait_reply;
            mChat.wait_reply_txt = entity.wait_reply_txt;
            mChat.show_txt = entity.show_txt;
            mChat.show_url = entity.show_url;

            if(entity.type == 4){
                mChat.index_show_gift = 1;
            }
            mList.add(0, mChat);
        }
        mAdapter.notifyDataSetChanged();

        showNoneImage(isEmpty(), R.string.mEventMsgEmpty, 0);
        
        checkShowQuickLogic();
    }
    
   	public void checkShowQuickLogic(){
	    	ArrayList<ChatListEntity> e=StringPools.mDBManager.getSomeChatList("0");
	    	int mNum=0;
	    	for(int i=0;i<e.size();i++){
	    		if(e.get(i).wait_reply==1){
	    			mNum++;		
	    		}
	    	}
	    	if(mBack!=null){
	    		mBack.wait_reply_total=mNum;
	    	}
	    	showQuickWin();
	    }
    
    public void showQuickWin(){
        if (mBack != null && mBack.wait_reply_total >= mBack.wait_reply_limit) {
            mTopPinView.setVisibility(View.VISIBLE);
            mChatListHeadTxt.setVisibility(View.VISIBLE);
            mChatListHeadTxt.setText(mBack.top_content);
            mChatListHeadFloatTxt.setText(mBack.top_content);
            mChatListHeadBtn.setVisibility(View.VISIBLE);
            mChatListHeadBtn.requestFocus();
            mChatListHeadBtn.setTag(mBack.top_btn_url);
            mChatListHeadFloatBtn.setTag(mBack.top_btn_url);
            mChatListHeadBtn.setText(mBack.top_btn_txt);
            mChatListHeadFloatBtn.setText(mBack.top_btn_txt);
            
            isShowPin = true;
        } else {
            isShowPin = false;
            mTopPinView.setVisibility(View.GONE);
            mChatListHeadTxt.setVisibility(View.GONE);
            mChatListHeadBtn.setVisibility(View.GONE);
        }
    }
    
    private View mTopPinView;
    private TextView mChatListHeadTxt;
    private TextView mChatListHeadBtn;
    
    private View mTopPinFloatView;
    private TextView mChatListHeadFloatTxt;
    private TextView mChatListHeadFloatBtn;
   
    public void headRefresh(){
        ArrayList<ChatListEntity> list = StringPools.mDBManager.getSomeChatList(String.valueOf(0));
        if(list!=null&&list.size()!=0){
            int mUnRead=0;
            for(int i=0;i<list.size();i++){
                mUnRead+=list.get(i).unread;
            }
            if(mUnRead!=MyApp.msg_unread){
                Trace.i(TAG, "Different and refresh by network.");
                sendRequest(0);
            }else{
                Trace.i(TAG, "Msg Num same and get from db.");
                mList.clear();
                mList.addAll(list);
                mAdapter.notifyDataSetChanged();
                showNoneImage(isEmpty(), R.string.mEventMsgEmpty, 0);
            }
        }else{
            Trace.i(TAG, "Different and refresh by network.");
            sendRequest(0);
        }
        ((Home)getActivity()).refreshMenuMsg();
    }
    
    public void queryFromDb(){
        if(mList!=null&&mList.size()>0){
            ArrayList<ChatListEntity> list = StringPools.mDBManager.getSomeChatList(mList.get(mList.size()-1).mtime);
            mList.clear();
            mList.addAll(list);
            mAdapter.notifyDataSetChanged();
            showNoneImage(isEmpty(), R.string.mEventMsgEmpty, 0);
            checkShowQuickLogic();
        }
    }
    
    class MenuTask extends AsyncTask<Void, Void, ArrayList<ParamMenuItem>> {
        @Override
        protected ArrayList<ParamMenuItem> doInBackground(Void... params) {
            return ParamInit.getListMenu(getActivity());
        }

        @Override
        protected void onPostExecute(ArrayList<ParamMenuItem> mMenu) {
            // The url comes from the menu's chat_list item; without one there is nothing to load.
            if (mMenu != null) {
                for (ParamMenuItem mItem : mMenu) {
                    if (TextUtils.equals("chat_list", mItem.action)) {
                        initParam(mItem);
                    }
                }
            }
            if (!TextUtils.isEmpty(mUrl)) {
                getChatList();
            }
        }
    }
}
