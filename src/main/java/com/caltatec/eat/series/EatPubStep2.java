/*
 * Second step of publishing a meal invitation: the user enters how many sincerity points to spend,
 * may choose anonymous publishing or sharing to WeChat Moments, sees a predicted rank, confirms in
 * a dialog and posts the invitation. onCreate reads the draft invitation and the user's status
 * from the launching intent, then findView wires the widgets. Each edit of the points field runs
 * getEatIndex, which scores every existing order with rangkingCalculate and places the user's own
 * score with binarysearchKey. The finish button sets isHide and isShareWeiXin, then opens
 * ShowHidePubDialog or ShowPubDialog, whose confirm button reverse-geocodes the shop and calls
 * sendOneEat. On success, sendOneEat returns the server reply to the caller through setResult.
 */
package com.caltatec.eat.series;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.api.func.FuncHelperComm;
import com.db.XmlDB;
import com.entity.EatPubEntity;
import com.entity.EatPubEntityBack;
import com.entity.EatStatusEntityBack;
import com.entity.WeiXinEntity;
import com.google.gson.Gson;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.AbstractActivity;
import com.caltatec.wxapi.WXEntryActivity;
import com.caltatec.wxapi.WxUtil;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.JsCallBack;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.TextViewLinkUtil;
import com.util.TimeHelper;
import com.obrora.MyDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 吃E族发布第二步
 */

public class EatPubStep2 extends AbstractActivity implements View.OnClickListener {

    /**
     * Share-to-Moments and anonymous-publish boxes; the listeners in findView keep them from both
     * staying checked.
     */
    private CheckBox mShare2PYQ, mAnonymityPub;
    private Button mBackBtn, mEatStep2Btn;
    /**
     * Draft built by the first step, read from the "pubEntity" intent extra; it supplies the time,
     * shop and preferences shown in the dialogs and sent in sendOneEat.
     */
    EatPubEntity mEntity;
    private TextView mTitle, mEatRemainSincere, mEatUseSincere, mAnonymityPubTxt,
            mShare2PYQTxt, mEatSincereRanking;
    private EditText mWasteSincereValueTxt;
    /**
     * Remaining balance, set from eatStatusEntityBack in findView and replaced whenever
     * mRefreshReceiver receives a new user record.
     */
    private long mLeftSincerity;
    private LinearLayout checkboxview1;

    FuncHelperComm funcHelperComm = new FuncHelperComm();
    private Gson mGson = new Gson();
    /**
     * Status passed in under the "EatStatusEntityBack" extra; holds the balance, whether anonymous
     * publishing is allowed, the existing order factors and the ranking coefficient, and is saved
     * again after a successful post.
     */
    private EatStatusEntityBack eatStatusEntityBack;
    /**
     * The confirmation dialog on screen; its own button listeners dismiss it through this field,
     * so it is assigned when the dialog is shown.
     */
    private AlertDialog dialog;
    /**
     * 0 or 1, set from mShare2PYQ when the finish button is pressed and returned to the caller in
     * the result intent.
     */
    private int isShareWeiXin;
    /**
     * 0 or 1, set from mAnonymityPub when the finish button is pressed; sent as is_hide_identity
     * only when the status allows hiding.
     */
    private int isHide;
    private XmlDB xmlDB;
    public InputMethodManager imm;
    /**
     * Set when ShowPubDialog is built and read by its confirm button to choose the minimum points
     * required.
     */
    private int avg;// 选择吃饭地点的人均消费

    /**
     * Every finger lift anywhere in the activity hides the soft keyboard of the points field, then
     * the event is dispatched as usual, so taps on other widgets still work.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            imm.hideSoftInputFromWindow(mWasteSincereValueTxt.getWindowToken(), 0); // 隐藏软键盘
        }
        return super.dispatchTouchEvent(ev);
    }

    // 获取当前用户的剩余诚意值的广播
    BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String user = new JSONObject(intent.getStringExtra("ui"))
                        .getString("userinfo");
                JSONObject jsonObj = new JSONObject(user);
                mLeftSincerity = jsonObj.getInt("sincerity");
                mEatRemainSincere.setText(mLeftSincerity + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNoTitle(R.layout.eat_pub_step2);
        xmlDB = XmlDB.getInstance(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both extras must be read before findView, because findView fills the balance and the
        // anonymous row from eatStatusEntityBack.
        mEntity = (EatPubEntity) getIntent().getSerializableExtra("pubEntity");
        eatStatusEntityBack = (EatStatusEntityBack) getIntent()
                .getSerializableExtra("EatStatusEntityBack");
        findView();
        // A broadcast under this action brings an updated user record, so a balance that changes
        // while this screen is open shows up at once.
        IntentFilter updateProperties = new IntentFilter();
        updateProperties.addAction("mFaceImgChanged");
        registerReceiver(mRefreshReceiver, updateProperties);
    }

    /**
     * Binds the widgets, keeps the two check boxes from both being on, fills the initial labels,
     * and attaches the watcher that recomputes the predicted rank on every edit.
     */
    private void findView() {
        mShare2PYQ = (CheckBox) findViewById(R.id.mShare2PYQ);
        mAnonymityPub = (CheckBox) findViewById(R.id.mAnonymityPub);
        // The share row is shown only when the WeChat app is installed.
        findViewById(R.id.layout_weixin).setVisibility(WXEntryActivity.getApiInstance(this).isWXAppInstalled() ? View.VISIBLE : View.GONE);
        mShare2PYQ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Sharing cannot be combined with anonymous publishing, so checking share while
                // anonymous is on shows a toast and unchecks share again.
                if (mAnonymityPub.isChecked()) {
                    Trace.showShortToast(getResources().getString(R.string.mCheckShareWeiXinStr));
                    mShare2PYQ.setChecked(false);
                }
            }
        });
        mAnonymityPub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning anonymous on changes the finish button to the "next" label used by the
                // anonymous confirmation dialog and clears a checked share box; turning it off
                // restores the publish label.
                if (isChecked) {// 匿名发布
                    mEatStep2Btn.setText(R.string.mEatStep1NextBtnStr);
                    if (mShare2PYQ.isChecked()) {
                        Trace.showShortToast(getResources().getString(R.string.mCheckShareWeiXinStr));
                        mShare2PYQ.setChecked(false);
                    }
                } else {// 不匿名发布
                    mEatStep2Btn.setText(R.string.mEatStep2PubBtnStr);
                }
            }
        });

        mTitle = (TextView) findViewById(R.id.mTitle);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText("诚意");

        mBackBtn = (Button) findViewById(R.id.mBackBtn);
        mBackBtn.setOnClickListener(this);

        mEatStep2Btn = (Button) findViewById(R.id.mEatStep2Btn);
        mEatStep2Btn.setOnClickListener(this);

        findViewById(R.id.mEatSincereValueBtn).setOnClickListener(this);

        mWasteSincereValueTxt = (EditText) findViewById(R.id.mEatSincereValueTxt);
        mEatRemainSincere = (TextView) findViewById(R.id.mEatRemainSincere);
        mEatSincereRanking = (TextView) findViewById(R.id.mEatSincereRanking);
        // Until the user types a value, the ranking line shows a default string resource, colored
        // from its eighth character on like later rank lines.
        mEatSincereRanking.setText(rankingTextSetColor(getResources().getString(R.string.defaultOrderStr)));
        mEatUseSincere = (TextView) findViewById(R.id.mEatUseSincere);
        mAnonymityPubTxt = (TextView) findViewById(R.id.mAnonymityPubTxt);
        mAnonymityPubTxt.setText(anonymityPubTextSetColor(getResources().getString(R.string.mAnonymityPubStr)));
        checkboxview1 = (LinearLayout) findViewById(R.id.checkboxview1);
        mAnonymityPubTxt.setOnClickListener(this);

        mShare2PYQTxt = (TextView) findViewById(R.id.mShare2PYQTxt);
        mShare2PYQTxt.setText(upRankTextSetColor(getResources().getString(R.string.mEatStep2Share2WeiXinStr)));
        mShare2PYQTxt.setOnClickListener(this);

        // Without a status object the balance stays empty and the anonymous row keeps the
        // visibility set by the layout.
        if (eatStatusEntityBack != null) {
            mLeftSincerity = Long.valueOf(eatStatusEntityBack.sincerity_balance);
            mEatRemainSincere.setText(eatStatusEntityBack.sincerity_balance);
            // The anonymous option is offered only when the server marks the user with is_can_hide
            // equal to 1.
            if (eatStatusEntityBack.is_can_hide == 1) {
                checkboxview1.setVisibility(View.VISIBLE);
            } else {
                checkboxview1.setVisibility(View.GONE);
            }
        }
        mWasteSincereValueTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String num = mWasteSincereValueTxt.getText().toString();
                // Input such as "007" starts with two zeros and is replaced by "0"; setText runs
                // this watcher again with the new text.
                if (num.length() > 1 && num.charAt(0) == '0' && num.charAt(1) == '0') {
                    mWasteSincereValueTxt.setText("0");
                }
                // An empty field shows rank 0 and 0 points used; otherwise the typed number goes
                // through getEatIndex, e.g. typing 120 shows the predicted rank for 120 points.
                if (mWasteSincereValueTxt.getText().toString().length() == 0) {
                    mEatSincereRanking.setText(rankingTextSetColor("预计当前排名：0"));
                    mEatUseSincere.setText("本次约会使用诚意：" + "0");
                } else {
                    int sincerity = Integer
                            .valueOf(mWasteSincereValueTxt.getText().toString());
                    mEatSincereRanking
                            .setText(rankingTextSetColor("预计当前排名："
                                    + getEatIndex(sincerity)));

                    mEatUseSincere
                            .setText("本次约会使用诚意：" + sincerity);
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
    }

    /**
     * @param list 所有的排好序的订单因子
     * @param key  要查找的元素
     * @return 如果存在返回所在位置的索引; 如果不存在返回它应该存在的位置索引;
     */
    public static Integer binarysearchKey(List<Double> list,
                                          Double key) {

        // An empty list means no competing orders, so the key takes position 0 and getEatIndex
        // reports rank 1.
        if (list.size() == 0) {
            return 0;
        }

        int l = 0, r = list.size() - 1;

        // Narrows l and r toward mid. A key greater than the middle value moves r down and a
        // smaller one moves l up, so the list is treated as ordered from highest score to lowest.
        // The loop ends once the span measured before the update is 2 or less.
        while (l != r) {
            int mid = (r + l) / 2, len = r - l;

            if (key == list.get(mid)) {
                return mid;
            } else if (key > list.get(mid)) {
                r = mid;
            } else {
                l = mid;
            }

            if (len <= 2) {
                break;
            }
        }

        // A key below the value at r ranks after that entry and gets list.size(). With a single
        // entry x, a key below x returns 1 and any other key returns 0.
        if (key < list.get(r)) {
            return list.size();
        }
        // Of the two remaining bounds, the midpoint of their values decides the slot. Trace [10,
        // 8, 6, 4, 2] with key 7: r moves to 2, then l moves to 1 and the loop stops. 7 is not
        // below 6, and (8+6)/2 = 7 is not above 7, so r becomes 1 and the method returns 1.
        if (!((list.get(r) + list.get(l)) / 2 > key)) {
            r = l;
        }
        return r;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mEatSincereValueBtn:
                // Opens the web page that explains sincerity points.
                ScreenManager.showFeedbackWeb(this, "https://mapi.app.example/sincerity/index",
                        null, 0);
                break;
            case R.id.mEatStep2Btn://完成
                // The two flags are taken from the boxes at this moment, so changes made while a
                // dialog is open do not reach the request.
                if (mAnonymityPub.isChecked()) {// 匿名发布
                    isHide = 1;
                } else {// 不匿名发布
                    isHide = 0;
                }
                if (mShare2PYQ.isChecked()) {// 分享到朋友圈
                    isShareWeiXin = 1;
                } else {
                    isShareWeiXin = 0;
                }
                // Anonymous publishing needs a non-empty value of at least 50 points before its
                // dialog opens. Non-anonymous publishing opens its dialog directly and leaves the
                // price-based minimum to that dialog's confirm button.
                if (isHide == 1) {
                    if (TextUtils.isEmpty(mWasteSincereValueTxt.getText().toString()
                            .trim())) {
                        Trace.showShortToast(getResources().getString(R.string.eatSte2EditHint));
                    } else if (Integer.valueOf(
                            mWasteSincereValueTxt.getText().toString()
                                    .trim()) < 50) {
                        Trace.showShortToast(getResources().getString(R.string.mCheckAnonymityPubStr));
                    } else {
                        // 匿名提示框
                        ShowHidePubDialog();
                    }
                } else {
                    // 显示dialog
                    ShowPubDialog();
                }
                break;
            case R.id.mAnonymityPubTxt:
                ScreenManager.showWeb(this, "https://mapi.app.example/eat/hide_intro", null);
                break;
            case R.id.mShare2PYQTxt:
                ScreenManager.showWeb(this, "https://mapi.app.example/eat/improve_rank_intro",
                        null);
                break;
            // Hides the keyboard before closing so it does not stay on the screen that is shown
            // next.
            case R.id.mBackBtn:
                imm.hideSoftInputFromWindow(mWasteSincereValueTxt.getWindowToken(), 0); // 隐藏软键盘
                finish();
                break;
        }
    }

    /**
     * Builds and shows the confirmation for an anonymous invitation: points used, formatted event
     * time, shop address, average price when it is above zero, and the wanted partner. Confirming
     * resolves the shop's city and posts without a price-based minimum, since onClick already
     * required 50 points.
     */
    private AlertDialog ShowHidePubDialog() {
        StringBuffer ssb = new StringBuffer();
        Integer.valueOf(mWasteSincereValueTxt.getText().toString()).intValue();
        if (!TextUtils.isEmpty(mEntity.shopEntity.avg_price)) {
            Integer.valueOf(mEntity.shopEntity.avg_price).intValue();
        }
        if (mEntity != null) {
            if (mShare2PYQ.isChecked()) {

            }
            ssb.append("使用" + mWasteSincereValueTxt.getText().toString()
                    + "诚意值，发布一条匿名邀约，是否继续？" + "\n\n");
            ssb.append("时间：" + TimeHelper.getFutureStrOther(mEntity.event_time,
                    "yyyy-MM-dd HH:mm") + "\n\n");
            ssb.append("地点：" + mEntity.shopEntity.address + "\n\n");
            if (!TextUtils.isEmpty(mEntity.shopEntity.avg_price) && Integer.valueOf(mEntity.shopEntity.avg_price) > 0) {
                ssb.append("人均：￥" + mEntity.shopEntity.avg_price + "\n\n");
            }
            // want_sex 0 means anyone, 1 a man, 2 a woman. Only the woman case adds the note that
            // she may bring one friend when allow_take_friend is 1. Other values add no partner
            // line.
            switch (mEntity.want_sex) {
                case 0:
                    ssb.append("对象：不限");
                    break;
                case 1:
                    ssb.append("对象：一位男士");
                    break;
                case 2:
                    ssb.append("对象：一位女士");
                    if (mEntity.allow_take_friend == 1) {
                        ssb.append("(可带一位闺蜜)");
                    }
                    break;
            }
        }
        View view = LayoutInflater.from(this).inflate(R.layout.public_dialog,
                null);
        TextView tex_title = (TextView) view.findViewById(R.id.tex_title);
        TextView tex_content = (TextView) view.findViewById(R.id.tex_content);
        TextView tex_sure = (TextView) view.findViewById(R.id.tex_sure);
        TextView tex_cancel = (TextView) view.findViewById(R.id.tex_cancel);

        tex_title.setText("重要提示");
        tex_content.setText(ssb.toString());
        tex_sure.setText(R.string.mEatStep1NextBtnStr);
        tex_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reverse-geocodes the shop's latitude and longitude at city level. The post is
                // sent only when the lookup succeeds, with province and city taken from
                // LBSLocation.changeCity, so a failed lookup sends nothing.
                LbsManager.getInstance().getAddrMode(EatPubStep2.this, Double.valueOf(mEntity.shopEntity.latitude), Double.valueOf(mEntity.shopEntity.longitude), new
                                LbsListener() {
                                    @Override
                                    public void onComplete(LBSLocation locationInfo, LbsResult result) {
                                        if (result == LbsResult.Success) {
                                            sendOneEat(LBSLocation.changeCity(locationInfo.getCity()).prov, LBSLocation.changeCity(locationInfo.getCity()).city);
                                        }

                                    }

                                    @Override
                                    public LBSLocation getLocation() {
                                        return LBSLocation.getNewInstance();
                                    }
                                },
                        LbsManager.LbsType.CITY);
                // The dialog closes right after the lookup starts, without waiting for the lookup
                // or the post.
                dialog.dismiss();
            }
        });

        tex_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new AlertDialog.Builder(this).setView(view).show();

        return dialog;
    }

    /**
     * Builds and shows the confirmation for a normal invitation and applies the shop's average
     * price as a minimum on the points before posting.
     */
    private AlertDialog ShowPubDialog() {
        StringBuffer ssb = new StringBuffer();
        // 未填写诚意值时按0处理
        int sincere = TextUtils.isEmpty(mWasteSincereValueTxt.getText().toString())
                ? 0 : Integer.valueOf(mWasteSincereValueTxt.getText().toString());

        if (!TextUtils.isEmpty(mEntity.shopEntity.avg_price)) {
            avg = Integer.valueOf(mEntity.shopEntity.avg_price);
        } else {
            //如果不能获取到平均消费，则不限制最低诚意值
            avg = 0;
        }

        if (mEntity != null) {
            if (mShare2PYQ.isChecked()) {

            }
            ssb.append("使用" + mWasteSincereValueTxt.getText().toString()
                    + "诚意值，发布一条邀约" + "\n\n");
            ssb.append("时间：" + TimeHelper.getFutureStrOther(mEntity.event_time,
                    "yyyy-MM-dd HH:mm") + "\n\n");
            ssb.append("地点：" + mEntity.shopEntity.address + "\n\n");
            if (!TextUtils.isEmpty(mEntity.shopEntity.avg_price) && Integer.valueOf(mEntity.shopEntity.avg_price) > 0) {
                ssb.append("人均：￥" + mEntity.shopEntity.avg_price + "\n\n");
            }
            switch (mEntity.want_sex) {
                case 0:
                    ssb.append("对象：不限");
                    break;
                case 1:
                    ssb.append("对象：一位男士");
                    break;
                case 2:
                    ssb.append("对象：一位女士");
                    if (mEntity.allow_take_friend == 1) {
                        ssb.append("(可带一位闺蜜)");
                    }
                    break;
            }
        }
        View view = LayoutInflater.from(this).inflate(R.layout.public_dialog,
                null);
        TextView tex_title = (TextView) view.findViewById(R.id.tex_title);
        TextView tex_content = (TextView) view.findViewById(R.id.tex_content);
        TextView tex_sure = (TextView) view.findViewById(R.id.tex_sure);
        TextView tex_cancel = (TextView) view.findViewById(R.id.tex_cancel);
        tex_title.setText("确认信息");
        tex_content.setText(ssb.toString());
        // Minimum points by average price: below 300 none, 300 to 499 at least 10, 500 to 999 at
        // least 20, 1000 and above at least 50. For example, avg 600 with 15 points shows the
        // 20-point toast and keeps the dialog open. With enough points, the flow continues as in
        // the anonymous dialog.
        tex_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //人均消费300以上的餐厅，至少使用10诚意值
                if (sincere < 10 && avg >= 300 && avg < 500) {
                    Trace.showLongToast("人均消费300以上的餐厅，需至少使用10诚意值");

                    //人均消费500以上的餐厅，至少使用20诚意值
                } else if (sincere < 20 && avg >= 500 && avg < 1000) {
                    Trace.showLongToast("人均消费500以上的餐厅，需至少使用20诚意值");

                    //人均消费1000以上的餐厅，至少使用50诚意值
                } else if (sincere < 50 && avg >= 1000) {
                    Trace.showLongToast("人均消费1000以上的餐厅，需至少使用50诚意值");
                } else {
                    LbsManager.getInstance().getAddrMode(EatPubStep2.this, Double.valueOf(mEntity.shopEntity.latitude), Double.valueOf(mEntity.shopEntity.longitude), new
                                    LbsListener() {
                                        @Override
                                        public void onComplete(LBSLocation locationInfo, LbsResult result) {
                                            if (result == LbsResult.Success) {
                                                sendOneEat(LBSLocation.changeCity(locationInfo.getCity()).prov, LBSLocation.changeCity(locationInfo.getCity()).city);
                                            }

                                        }

                                        @Override
                                        public LBSLocation getLocation() {
                                            return LBSLocation.getNewInstance();
                                        }
                                    },
                            LbsManager.LbsType.CITY);
                    dialog.dismiss();
                }
            }
        });

        tex_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new AlertDialog.Builder(this).setView(view).show();

        return dialog;

    }

    /**
     * 发约
     */
    private void sendOneEat(final String prov, final String city) {
        // Posts the invitation to the add_eat endpoint. On ok equal to 1 it may share to WeChat,
        // stores the reduced balance, and hands the reply back to the calling screen.
        BaseRequest<EatPubEntityBack> mRequestObj = new GsonRequest<EatPubEntityBack>(
                "https://mapi.app.example/eat/add_eat") {
            @Override
            public void callback(EatPubEntityBack mJson) {
                if (mJson != null && mJson.ok == 1) {
                    // Sharing uses the share_info returned by the server with type 1. The callback
                    // registered on WXEntryActivity only logs what comes back.
                    if (mShare2PYQ.isChecked()) {// 分享到朋友圈
                        WXEntryActivity.mCallBack = new JsCallBack() {
                            @Override
                            public void callBack(String mJsStr) {
                                Trace.i("BaseRequest", "mJsStr: " + mJsStr);
                            }
                        };
                        WeiXinEntity wxe = new WeiXinEntity();
                        wxe.data = mJson.share_info;
                        wxe.type = 1;
                        WxUtil.share2WeiXin(EatPubStep2.this, wxe);
                    }
                    //发约成功后，更新本地的诚意值数据
                    long tempSincere;
                    // New balance is the balance on screen minus the points typed, e.g. 200 - 50 =
                    // 150. An empty field leaves the balance unchanged. The result is written into
                    // the status object and saved as JSON under "EatStatusEntityBack".
                    if (!mWasteSincereValueTxt.getText().toString().trim()
                            .equals("")) {
                        tempSincere = Long
                                .valueOf(mEatRemainSincere.getText().toString())
                                - Long.valueOf(mWasteSincereValueTxt.getText()
                                .toString().trim());
                    } else {
                        tempSincere = Long.valueOf(mEatRemainSincere.getText()
                                .toString());
                    }
                    eatStatusEntityBack.sincerity_balance = tempSincere + "";
                    xmlDB.saveKey("EatStatusEntityBack",
                            mGson.toJson(eatStatusEntityBack,
                                    EatStatusEntityBack.class));

                    // The reply is added to the intent that started this screen and returned with
                    // RESULT_OK. It carries the whole server object in a bundle, the share flag,
                    // the hide and gift flags from the server, the shop's province and city, and
                    // the rank.
                    Intent ii = getIntent();
                    Bundle b = new Bundle();
                    b.putSerializable("info", mJson);
                    ii.putExtra("isShareWeiXin", isShareWeiXin);
                    ii.putExtra("isHide", mJson.is_hide_identity);
                    ii.putExtra("isJumpGift", mJson.is_jump_gift);

                    ii.putExtra("shopProv", prov);
                    ii.putExtra("shopCity", city);
                    ii.putExtra("b", b);
                    ii.putExtra("rank", mJson.rank);
                    setResult(RESULT_OK, ii);
                    finish();
                }
                // Logged for every reply, including ones where ok is not 1; those leave the screen
                // open with no message.
                Trace.i("BaseRequest", "mJson: " + mJson);
            }

            @Override
            public void onHasAnyException(VolleyError e) {
                Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
                Trace.showShortToast(R.string.mNetError);
            }
        }.setClazz(EatPubEntityBack.class);
        // Method 1 selects an HTTP POST in Volley's method numbering, so each addPostParam below
        // goes in the request body.
        mRequestObj.setMethod(1);
        mRequestObj.addPostParam("sincerity", mWasteSincereValueTxt.getText().toString());
        mRequestObj.addPostParam("bgcolor", "F8F8F8");

        // is_hide_identity is sent only to users allowed to hide, using the flag set when the
        // finish button was pressed.
        if (eatStatusEntityBack != null) {
            if (eatStatusEntityBack.is_can_hide == 1) {
                mRequestObj.addPostParam("is_hide_identity", isHide);
            }
        }

        if (mEntity != null) {
            mRequestObj.addPostParam("prov", prov);
            mRequestObj.addPostParam("city", city);
            mRequestObj.addPostParam("intro", mEntity.pubDes);
            mRequestObj.addPostParam("who_pay", mEntity.who_pay);
            mRequestObj.addPostParam("want_sex", mEntity.want_sex);
            mRequestObj.addPostParam("how_go", mEntity.how_go);
            // The event time is held as "yyyy-MM-dd HH:mm" text in the draft and converted to
            // seconds for the server, the same unit getEatIndex uses.
            mRequestObj.addPostParam("event_time", TimeHelper.convertTimeStr2Seconds(mEntity.event_time, "yyyy-MM-dd HH:mm"));
            mRequestObj.addPostParam("allow_take_friend",
                    mEntity.allow_take_friend);

            mRequestObj.addPostParam("shop_name", mEntity.shopEntity.shop_name);
            mRequestObj.addPostParam("shop_id", mEntity.shopEntity.shop_id);
            mRequestObj.addPostParam("longitude", mEntity.shopEntity.longitude);
            mRequestObj.addPostParam("latitude", mEntity.shopEntity.latitude);
            mRequestObj.addPostParam("s_photo_url", mEntity.shopEntity.s_photo_url);
            mRequestObj.addPostParam("photo_url", mEntity.shopEntity.photo_url);
            mRequestObj.addPostParam("branch_name", mEntity.shopEntity.branch_name);
            mRequestObj.addPostParam("regions", mEntity.shopEntity.regions);
            mRequestObj.addPostParam("telephone", mEntity.shopEntity.telephone);
            mRequestObj.addPostParam("categories", mEntity.shopEntity.categories);
            mRequestObj.addPostParam("avg_price", mEntity.shopEntity.avg_price);
            mRequestObj.addPostParam("avg_rating", mEntity.shopEntity.avg_rating);
            mRequestObj.addPostParam("address", mEntity.shopEntity.address);
        }
        // The watch shows a MyDialog while the request is running.
        mRequestObj.setWatch(new DialogWatch<EatPubEntityBack>()
                .setDialog(new MyDialog(this, true)));
        mRequestObj.setLogAble(true);
        mRequestObj.execute(this);
    }

    /**
     * Scores every existing order from its sincerity and its seconds until the event, then scores
     * the draft the same way with the typed points. It places the draft's score with
     * binarysearchKey and adds 1 to turn the position into a rank. With the scores [10, 8, 6, 4,
     * 2] and a draft score of 7, the search returns 1 and the rank shown is 2.
     */
    private int getEatIndex(int sincerity) {
        int index;
        List<Double> myOrders = new ArrayList<Double>();
        long currentTime = System.currentTimeMillis() / 1000;
        for (EatStatusEntityBack.OrderFactor orderFactor : eatStatusEntityBack.order_factor) {
            double temp = rangkingCalculate(orderFactor.sincerity, orderFactor.event_time - currentTime,
                    eatStatusEntityBack.coefficient);
            myOrders.add(temp);
        }
        index = binarysearchKey(myOrders,
                rangkingCalculate(sincerity, TimeHelper.convertTimeStr2Seconds(mEntity.event_time,
                        "yyyy-MM-dd HH:mm") - currentTime, eatStatusEntityBack.coefficient)) + 1;
        return index;
    }

    /**
     * 计算排名
     */
    private double rangkingCalculate(long sincerity, long timeOffset, double coefficient) {
        Trace.i("sincerity==" + sincerity + "timeOffset==" + timeOffset + "coefficient==" + coefficient);
        long tmpTimeOffset = 30 * 60;
        return sincerity - (timeOffset / tmpTimeOffset) * coefficient;
    }

    /**
     * Unregisters the receiver registered in onCreate so the activity is not kept after it is
     * closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshReceiver);
    }

    //对排名进行文字色差处理
    private SpannableString rankingTextSetColor(String string) {
        // Index 7 is just past the seven-character label "预计当前排名：", so only the rank number after
        // it gets the orange color.
        SpannableString spannableString = new SpannableString(string);

        TextViewLinkUtil.getForegroundColorSpan(spannableString, getResources().getColor(R.color.eatSte2Orange), 7, string.length());
        return spannableString;
    }

    //对匿名文字进行文字色差处理
    private SpannableString anonymityPubTextSetColor(String string) {
        // Colors characters 3 up to 7 of the given text as a link; the text is set up in findView
        // and made clickable there to open the anonymity page.
        SpannableString spannableString = new SpannableString(string);

        TextViewLinkUtil.getForegroundColorSpan(spannableString, getResources()
                .getColor(R.color.url_link), 3, 7);
        return spannableString;
    }

    //对提高邀约排名文字进行文字色差处理
    private SpannableString upRankTextSetColor(String string) {
        // Colors the last four characters of the text as a link; the text is made clickable in
        // findView to open the page on improving rank.
        SpannableString spannableString = new SpannableString(string);

        TextViewLinkUtil.getForegroundColorSpan(spannableString, getResources()
                .getColor(R.color.url_link), string.length() - 4, string.length());
        return spannableString;
    }
}
