package com.norvinex.yimaanswer.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.norvinex.yimaanswer.AppTest;
import com.norvinex.yimaanswer.EntryActivity;
import com.norvinex.yimaanswer.HomeActivity;
import com.norvinex.yimaanswer.SplashActivity;
import com.norvinex.yimaanswer.UserCenterActivity;
import com.norvinex.yimaanswer.WelcomActivity;
import com.norvinex.yimaanswer.account.InformationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInServer;

/** 任务 5：微信登录（微信由替身代替：测试像微信那样把授权回复交给 WXEntryActivity） */
public class WeChatSignInTest extends AppTest {

    /** 微信的授权回复：errCode 0 为同意，-4 为拒绝 */
    private static Intent wechatReply(int errCode, String code) {
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("wx_command", 1).putExtra("wx_errcode", errCode)
                .putExtra("wx_code", code);
    }

    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE);
    }

    private static String savedPassword() {
        return new String(Base64.decode(saved().getString("password", ""), Base64.DEFAULT));
    }

    /** 新的微信用户：拒绝授权留在入口；同意后绑定手机号（验证码错误有提示）→ 首页 */
    @Test
    public void newWeChatUserBindsMobileAndReachesHome() {
        host.launch(SplashActivity.class);
        host.waitFor(WelcomActivity.class);
        host.tap("立即进入");
        host.waitFor(EntryActivity.class);
        host.tap("wechat");
        host.waitForToast("没有安装微信");

        host.launch(wechatReply(-4, "code-denied"));
        host.run(1500);
        assertTrue(host.describe(host.top()), host.top() instanceof EntryActivity);

        host.launch(wechatReply(0, "code-new"));
        host.waitFor(InformationActivity.class);
        host.type("phoneInformation", "13800000021");
        host.tap("btn_code_information");
        String code = StandInServer.lastCode("13800000021");
        host.type("codeInformation", code + "0");
        host.type("pwdInformation", "wx1234");
        host.type("nameInformation", "微信用户");
        host.tap("doneInformation");
        host.waitForToast("验证码错误");
        host.type("codeInformation", code);
        host.tap("doneInformation");
        host.waitFor(HomeActivity.class);

        assertEquals(Arrays.asList("SplashActivity", "WelcomActivity", "StartActivity", "EntryActivity",
                "WXEntryActivity", "WXEntryActivity", "InformationActivity", "HomeActivity"), host.visited);
        assertEquals("13800000021", saved().getString("account", ""));
        assertEquals("wx1234", savedPassword());
    }

    /** 已绑定的微信用户在新装的应用上：入口 → 首页，密码从 secret 取出保存，会话可用；退出后不会被自动登录回去 */
    @Test
    public void knownWeChatUserSignsInWithSessionAndStaysOutAfterLogout() {
        StandInServer.addUser("13800000022", "abc123", "老微信用户", 0);
        StandInServer.bindWeChat("13800000022", "code-known");
        RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
        host.launch(SplashActivity.class);
        host.waitFor(EntryActivity.class);

        host.launch(wechatReply(0, "code-known"));
        host.waitFor(HomeActivity.class);
        assertEquals("13800000022", saved().getString("account", ""));
        assertEquals("abc123", savedPassword());

        host.tap("userCenter");
        host.waitFor(UserCenterActivity.class);
        host.run(1500);
        host.find("老微信用户"); // 个人资料需要登录会话
        host.tap("quiteTxt");
        host.tap("确定");
        host.waitFor(EntryActivity.class);
        host.run(1500);
        assertTrue(host.describe(host.top()), host.top() instanceof EntryActivity);
    }
}
