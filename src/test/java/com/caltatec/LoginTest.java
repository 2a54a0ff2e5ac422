package com.caltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.caltatec.login.Login;
import com.caltatec.main.Home;
import com.caltatec.web.WebCommon;

import backend.Store;

/** Login: phone/mail sign-in through the login page and the bridge; the stand-in sign-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AppHost host = new AppHost();

    private Activity loginScreen() throws Exception {
        Activity login = host.settle(AppHost.passGuide(host.launch()), 1000);
        assertTrue(login instanceof Login);
        return login;
    }

    private Activity loginPage() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.mPhoneMailBtnL).performClick();
        Activity web = host.follow(login);
        assertTrue(web instanceof WebCommon);
        assertEquals("http://mapi.app.example/login", web.getIntent().getStringExtra("url"));
        return web;
    }

    /** The session cookie the app's cookie store holds for the login pages' host, or null. */
    private static String sid() {
        String cookies = CookieManager.getInstance().getCookie("http://mapi.app.example/");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                if (c.trim().startsWith(Store.SESSION_COOKIE + "=")) {
                    return c.trim().substring(Store.SESSION_COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    @Test
    public void phoneMailLoginGoesHome() throws Exception {
        Activity web = loginPage();
        String reply = AppHost.submitLoginForm(web, "lina@mail.example", "lina123");
        assertEquals("1001", AppHost.backend().store.session(sid()).uid);
        // The reply page hands over to the app: android.open of the first page in the client's frame.
        assertEquals(1, AppHost.runPageScript(web, reply));

        Activity home = host.settle(web, 1500);
        assertTrue(home instanceof Home);
        assertEquals("event_list", home.getIntent().getStringExtra("To"));
        assertEquals("Lina", ((TextView) home.findViewById(R.id.mNameTxt)).getText().toString());
        assertEquals(1, home.getSharedPreferences("mPermanent", Context.MODE_PRIVATE).getInt("mLoginSign", 0));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Activity web = loginPage();
        String reply = AppHost.submitLoginForm(web, "lina@mail.example", "lina124");
        assertTrue(reply.contains("帐号或密码错误"));
        assertNull(sid());
        assertEquals(0, AppHost.runPageScript(web, reply));
        AppHost.idle(500);
        assertNull(host.follow(web));
    }

    @Test
    public void qqLoginWithoutQqStaysOnLogin() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.mQqBtnL).performClick();
        AppHost.idle(500);
        assertNull(host.follow(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void weChatLoginWithoutWeChatShowsWhy() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.mWeiXinBtnL).performClick();
        Activity web = host.settle(login, 500);
        assertTrue(web instanceof WebCommon);
        assertEquals("http://mapi.app.example/weixin/sso_callback", web.getIntent().getStringExtra("url"));
        assertTrue(AppHost.openedPage(web).contains("未获得微信授权"));
        assertNull(sid());
    }
}
