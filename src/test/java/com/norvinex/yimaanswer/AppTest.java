/*
 * Base for the Robolectric tests: before each test it starts and empties StandInServer, clears
 * cookies and the stored session, and makes a silent Host; after each test it fails if any request
 * went out as plain HTTP. signIn seeds an account and saved credentials, launches from the splash
 * screen and waits for home and the login flag; pull and logOut are shared gestures built on Host.
 */
package com.norvinex.yimaanswer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;

import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.YA_Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.http.cookie.DbCookieStore;

import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** 各测试的共同起点：替身服务器已启动并清空，经由宿主操作应用自己的界面 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new Host is made for each test, and every UI action goes through it.
     */
    protected Host host;

    @Before
    public void startHost() {
        StandInServer.start();
        StandInServer.reset();
        DbCookieStore.INSTANCE.removeAll(); // 每个测试是新装的应用，静态的 Cookie 库和会话却跨测试留存
        CookieInsert.SESSIONID = null;
        host = new Host(null);
    }

    /** 应用的请求（带会话、密码、手机号）都经 HTTPS，不以明文过网；other.example 是测试里代表别的手机的请求 */
    @After
    public void noCleartextRequests() {
        List<String> plain = StandInServer.cleartextRequests();
        // Requests that stand for another phone are dropped first, so only the app's own
        // plain-text requests make the list non-empty.
        plain.removeIf(line -> line.contains("//other.example/"));
        assertEquals(Collections.emptyList(), plain);
    }

    /** 替身服务器上已有账号（密码 abc123）且已保存登录：从启动界面自动登录到首页 */
    protected HomeActivity signIn(String mobile, int score) {
        // The nickname uses the number from index 7 onward, i.e. its last four digits for an
        // 11-digit number.
        long id = StandInServer.addUser(mobile, "abc123", "用户" + mobile.substring(7), score);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("first", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
        // commit() writes synchronously, so both preference sets are on disk before SplashActivity
        // starts.
        app.getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE).edit().putLong("userid", id)
                .putString("account", mobile).putString("password", Base64.encodeToString("abc123".getBytes(), Base64.DEFAULT)).commit();
        host.launch(SplashActivity.class);
        HomeActivity home = host.waitFor(HomeActivity.class);
        host.waitUntil("首页自动登录成功", () -> YA_Application.getInstance().getIslogin()); // 此前会话还没有
        return home;
    }

    /** 下拉 id 名为 id 的刷新控件：Robolectric 不画帧，转圈归位的动画放不完，直接通知它的刷新监听 */
    protected void pull(String id) {
        // mListener is a private field of SwipeRefreshLayout, read by reflection; one second of
        // simulated time afterwards lets the refresh request and its reply run.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(host.find(id), "mListener").onRefresh();
        host.run(1000);
    }

    /** 在个人中心退出登录并确认，回到入口 */
    protected void logOut() {
        host.tap("退出登录");
        host.tap("确定");
        host.waitFor(EntryActivity.class);
    }
}
