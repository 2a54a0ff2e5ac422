/*
 * Hosts the eat list as a child fragment under a top bar with a title, a menu button, a filter
 * button and an animated publish button. initParam must run before onCreateView for the title to
 * appear. onActivityCreated must run before refreshByCity or onActivityResult, because those two
 * use the child list without a null check. Tapping publish first fetches the location, then calls
 * checkIfCan. checkIfCan posts prov and city to the prepare-publish endpoint and, depending on the
 * returned ok value, either shows a toast, opens EatPubStep1 or reports back through the callback.
 */
package com.caltatec.eat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.EatStatusEntityBack;
import com.entity.ParamMenuItem;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicFragment;
import com.caltatec.base.IUIRefresh;
import com.caltatec.eat.series.EatPubStep1;
import com.caltatec.eat.series.ShopDetail;
import com.caltatec.main.Home;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.ITopBarRules;
import com.dalvelix.RequestCallback;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.obrora.MyDialog;

public class EatFragment extends BasicFragment implements ITopBarRules, View.OnClickListener {

    public View mRootView;
    private View mEatPubBtn;
    private EatListFragment mEatListFragment;
    private ImageView mEatPubBtnBg;
    private Button mMenuBtn;
    String mLocProv;
    String mLocCity;
    private ImageView mEatPubGoneArrow;
    private View mPindView;

    private String mTitleStr;

    public void refreshByCity(String prov, String city) {
        // Delegates to the child list; this throws if it is called before onActivityCreated has
        // found mEatListFragment.
        mEatListFragment.refreshByCity(prov, city);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.eat, container, false);

        mPindView = mRootView.findViewById(R.id.layout_pind);

        TextView mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
        // mTitleStr is null unless initParam received an item with data before the view was
        // created.
        mTitle.setText(mTitleStr);
        mTitle.setVisibility(View.VISIBLE);

        mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
        mMenuBtn.setOnClickListener(this);

        TextView mNextBtn = (TextView) mRootView.findViewById(R.id.mNextBtn);
        mNextBtn.setOnClickListener(this);
        mNextBtn.setText(R.string.mFilterStr);

        mEatPubBtn = mRootView.findViewById(R.id.mEatPubBtn);
        mEatPubBtn.setOnClickListener(this);

        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pub_eat_scale);
        mEatPubBtnBg = (ImageView) mRootView.findViewById(R.id.mEatPubBtnBg);
        // The scale animation starts once when the view is created, on the background image behind
        // the publish button.
        mEatPubBtnBg.startAnimation(anim);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEatListFragment = (EatListFragment) getChildFragmentManager().findFragmentById(
                R.id.fragment);
        // The pinned header view found in onCreateView is handed to the child list, which is only
        // reachable after the activity is created.
        mEatListFragment.addPindView(mPindView);
    }

    @Override
    public void initParam(ParamMenuItem mItem) {
        if (mItem != null && mItem.data != null) {
            mTitleStr = mItem.data.title;
        }
    }

    /**
     * Holds the city from the latest publish tap, replaced on every location result and null when
     * the location carried no city.
     */
    LBSLocation.CityInfo cityInfo;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mEatPubBtn:
                final Activity activity = getActivity();

                LbsManager.getInstance().getLocation(activity, new LbsListener() {
                    @Override
                    public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
                        LBSLocation.CityInfo city = locationInfo.getCity();
                        // changeCity converts the located city into the form sent in the request's
                        // prov and city fields.
                        cityInfo = city == null ? null : LBSLocation.changeCity(city);
                        // The check waits for the location, which may come later than the tap.
                        // Without a city, checkIfCan shows a toast and sends no request.
                        if (activity != null) {
                            // A null callback with isHandleOkValue true means this tap only acts
                            // on the ok value: a toast, or opening EatPubStep1.
                            checkIfCan(activity, cityInfo, null, true);
                        }
                    }
                });

                break;
            case R.id.mNextBtn:
                // The filter page opens with the list's current post data under request code 11;
                // its result comes back through onActivityResult to the list.
                ScreenManager.showFeedbackWeb(getActivity(), "http://mapi.dating.example/eat/filter", mEatListFragment.getPostData(), 11);
                break;
            case R.id.mMenuBtn:
                // The cast assumes the host activity is Home; the menu opens only when that
                // activity has a sliding menu.
                if (getActivity() != null && ((Home) getActivity()).slidingMenu != null)
                    ((Home) getActivity()).slidingMenu.showMenu();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the child list without checking requestCode, so the list
        // decides which codes it handles.
        mEatListFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void startRefresh() {
        if (mEatListFragment != null) {
            // Unlike refreshByCity, this checks for null, so calling it before the child list
            // exists does nothing.
            mEatListFragment.doSomethingWhenRefresh(IUIRefresh.RefreshMode.HEADER);
        }


    }

    /* 是否能够继续发布的流程 */
    public static void checkIfCan(final Context context, final LBSLocation.CityInfo cityInfo, final RequestCallback callback, final boolean isHandleOkValue) {
        // Both prov and city are sent, but only city is checked: an empty city skips the request,
        // while prov may be null.
        if (cityInfo != null && !TextUtils.isEmpty(cityInfo.city)) {
            BaseRequest<EatStatusEntityBack> mDownRequest = new GsonRequest<EatStatusEntityBack>("http://mapi.dating.example/eat/prepare_publish") {
                @Override
                public void callback(EatStatusEntityBack mJson) {
                    // With isHandleOkValue false, the ok value is ignored and the callback
                    // receives code 1 with the raw response, which may be null.
                    if (isHandleOkValue) {
                        // ok 2 shows a toast and reports code 0; ok 1 opens publishing; any other
                        // value, or a null response, does nothing and never calls the callback.
                        if (mJson != null && mJson.ok == 2) {
                            Trace.showShortToast(R.string.mHadEatDateStr);

                            if (callback != null) {
                                callback.requestCompleted(0, mJson);
                            }
                        } else if (mJson != null && mJson.ok == 1) {
                            // The exact class is compared, so a subclass of ShopDetail takes the
                            // generic branch below. A ShopDetail without shop_info opens nothing.
                            if (context.getClass() == ShopDetail.class) {
                                final ShopDetail shopDetail = (ShopDetail) context;
                                if (shopDetail.mEntity != null && shopDetail.mEntity.shop_info != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, EatPubStep1.class);
                                    // From a shop page, the intent carries the shop in a bundle
                                    // under "s", and CLEAR_TOP is set so an EatPubStep1 already on
                                    // the stack is reused.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("EatStatusEntityBack", mJson);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("shop", shopDetail.mEntity.shop_info);
                                    intent.putExtra("s", bundle);
                                    context.startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(context, EatPubStep1.class);
                                // From other contexts there is no shop, so the located province
                                // and city are copied into the response before it is passed to
                                // EatPubStep1.
                                mJson.prov = cityInfo.prov;
                                mJson.city = cityInfo.city;
                                intent.putExtra("EatStatusEntityBack", mJson);
                                context.startActivity(intent);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.requestCompleted(1, mJson);
                        }
                    }

                }

                @Override
                public void onHasAnyException(VolleyError error) {
                    super.onHasAnyException(error);

                    if (callback != null) {
                        // On a network error the callback gets code 0 with a null response, the
                        // same as when no city was found.
                        callback.requestCompleted(0, null);
                    }

                    Trace.showShortToast(R.string.mNetError);
                }

            }.setClazz(EatStatusEntityBack.class);

            mDownRequest.addPostParam("prov", cityInfo.prov);
            mDownRequest.addPostParam("city", cityInfo.city);
            // The request is watched with a MyDialog built on the same context, so that context
            // must be able to show a dialog.
            mDownRequest.setWatch(new DialogWatch<EatStatusEntityBack>().setDialog(
                    new MyDialog(context, true)));
            mDownRequest.setLogAble(true);
            mDownRequest.execute(context);
        } else {
            Trace.showShortToast("没有获取到餐厅所在城市，请尝试刷新。");

            if (callback != null) {
                callback.requestCompleted(0, null);
            }
        }
    }

}
