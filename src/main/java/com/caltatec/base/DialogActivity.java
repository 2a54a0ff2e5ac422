/*
 * Shows a blocking message dialog whose text comes from the CONTENT extra. Its confirm button
 * clears MyApp.isKickOut, routes to home or login according to the TYPE extra, and then finishes
 * the activity.
 */
package com.caltatec.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.caltatec.MyApp;
import com.caltatec.R;

public class DialogActivity extends Activity {
    public static final int SHOW_HOME = 0;
    public static final int SHOW_LOGIN = 1;

    public static final String TYPE = "type";

    public static final String CONTENT = "dialog_content";

    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_dialog);

        TextView textView = (TextView) findViewById(R.id.tex_content);
        textView.setText(getIntent().getStringExtra(CONTENT));
        // A missing type defaults to SHOW_HOME; other values skip navigation, but the dialog still
        // closes.
        mType = getIntent().getIntExtra(TYPE, SHOW_HOME);
        
        findViewById(R.id.tex_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mType) {
                    case SHOW_HOME:
                        MyApp.isKickOut = false;
                        MyApp.gApp.showHome(v.getContext());
                        break;
                    case SHOW_LOGIN:
                        MyApp.isKickOut = false;
                        MyApp.gApp.showLogin(v.getContext());
                        break;
                }

                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back is consumed and ignored, so the dialog closes only through the confirm button.
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }
}
