/*
 * Pop-up menu for the chat screen's plus button, built from the pop_plus layout. Each of its five
 * buttons calls the matching Chat action and then closes the menu. show and dismiss also call
 * showPlus and hidePlus on the Chat. The constructor casts the Activity to Chat, so any other
 * Activity throws ClassCastException.
 */
package com.obrora;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.caltatec.R;
import com.caltatec.chat.Chat;

/**
 * 聊天页加号弹出菜单 PopWin
 */
public class PlusPopWin implements OnClickListener {

    private View mView;
    public PopupWindow mPopMenu;
    private Button mPlusEmoj;
    public Button mPlusCall;
    private Chat mChat;
    private Button mPlusCamera;
    private Button mPlusLbs;
    private Button mPlusImg;

    public PlusPopWin(Activity chat) {
        // 获取chat的上下文
        mChat = (Chat) chat;
        mView = LayoutInflater.from(chat).inflate(R.layout.pop_plus, null);
        mPopMenu = new PopupWindow(mView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 需要设置一下此参数，点击外边可消失
        mPopMenu.setBackgroundDrawable(new BitmapDrawable());
        // The buttons are wired right after inflation, so clicks work as soon as the menu is
        // shown.
        findView();
    }

    public void findView() {
        mPlusEmoj = (Button) mView.findViewById(R.id.mPlusEmoj);
        mPlusEmoj.setOnClickListener(this);

        mPlusCamera = (Button) mView.findViewById(R.id.mPlusCamera);
        mPlusCamera.setOnClickListener(this);

        mPlusImg = (Button) mView.findViewById(R.id.mPlusImg);
        mPlusImg.setOnClickListener(this);

        mPlusLbs = (Button) mView.findViewById(R.id.mPlusLbs);
        mPlusLbs.setOnClickListener(this);

        mPlusCall = (Button) mView.findViewById(R.id.mPlusCall);
        mPlusCall.setOnClickListener(this);
    }


    public void show(View view, int x, int y) {
        // Drops below the anchor view, shifted by x and y.
        mPopMenu.showAsDropDown(view, x, y);
        mChat.showPlus();
    }

    public void dismiss() {
        mChat.hidePlus();
        mPopMenu.dismiss();
    }

    public boolean isShowing() {
        return mPopMenu.isShowing();
    }

    @Override
    public void onClick(View v) {
        // Every click, including an unknown id, ends in dismiss, which also calls hidePlus.
        switch (v.getId()) {
            case R.id.mPlusEmoj:
                mChat.afterShowEmoj();
                break;

            case R.id.mPlusCamera:
                mChat.afterCamera();
                break;

            case R.id.mPlusImg:
                mChat.afterImage();
                break;

            case R.id.mPlusLbs:
                mChat.afterLbs();
                break;

            case R.id.mPlusCall:
                // Only the call action receives the clicked view.
                mChat.afterCall(v);
                break;

            default:
                break;
        }
        dismiss();
    }
}
