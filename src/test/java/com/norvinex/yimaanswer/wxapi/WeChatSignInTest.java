/*
 * Tests WeChat sign-in by handing WXEntryActivity the intents a WeChat reply would carry, while
 * StandInServer maps each code to a WeChat user. A new WeChat user must bind a mobile number
 * before reaching home, giving the code sent to it, a password and a nickname. A bound user who
 * signs in again with a fresh code goes straight home. Both tests check the account and password
 * saved in the YA_USERINFO preferences, and the second also checks that logging out does not lead
 * back into an automatic sign-in.
 */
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
        // The saved password is stored Base64-encoded and is decoded here before comparing.
        return new String(Base64.decode(saved().getString("password", ""), Base64.DEFAULT));
    }

    /** 新的微信用户：拒绝授权留在入口；同意后绑定手机号（验证码错误有提示）→ 首页 */
    @Test
    public void newWeChatUserBindsMobileAndReachesHome() {
        host.launch(SplashActivity.class);
        host.waitFor(WelcomActivity.class);
        host.tap("立即进入");
        host.waitFor(EntryActivity.class);
        // WeChat is not installed, so the button only shows a toast, and the test sends the
        // replies itself below.
        host.tap("wechat");
        host.waitForToast("没有安装微信");

        // A refused authorisation must leave the app on the entry screen.
        host.launch(wechatReply(-4, "code-denied"));
        host.run(1500);
        assertTrue(host.describe(host.top()), host.top() instanceof EntryActivity);

        // A code without ':' stands for a WeChat user of its own, with no mobile bound yet, so the
        // app opens the information screen.
        host.launch(wechatReply(0, "code-new"));
        host.waitFor(InformationActivity.class);
        host.type("phoneInformation", "13800000021");
        host.tap("btn_code_information");
        // Appending a digit makes the code wrong whatever was sent, so submitting must fail.
        host.type("codeInformation", StandInServer.lastCode("13800000021") + "0");
        host.type("pwdInformation", "wx1234");
        host.type("nameInformation", "微信用户");
        host.tap("doneInformation");
        host.waitForToast("验证码错误");
        bindMobile("13800000021", "wx1234", "微信用户");

        // WXEntryActivity appears twice, once for the refused reply and once for the accepted one.
        assertEquals(Arrays.asList("SplashActivity", "WelcomActivity", "StartActivity", "EntryActivity",
                "WXEntryActivity", "WXEntryActivity", "InformationActivity", "HomeActivity"), host.visited);
        assertEquals("13800000021", saved().getString("account", ""));
        assertEquals("wx1234", savedPassword());
    }

    /**
     * 绑定过手机号的微信用户退出后，用同一微信用户的新 code 再登录：入口 → 首页，密码从 secret 取出保存，
     * 会话可用；退出后不会被自动登录回去
     */
    @Test
    public void knownWeChatUserSignsInAgainWithSessionAndStaysOutAfterLogout() {
        // Marks the app as opened before, so the splash goes straight to the entry screen and
        // skips the welcome pages.
        RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
        host.launch(SplashActivity.class);
        host.waitFor(EntryActivity.class);
        // "zhang:2" and "zhang:3" name the same WeChat user. Each code is good only once, so the
        // later sign-in needs the new code, and it is then known as the bound user.
        host.launch(wechatReply(0, "zhang:2"));
        host.waitFor(InformationActivity.class);
        host.type("phoneInformation", "13800000031");
        host.tap("btn_code_information");
        bindMobile("13800000031", "abc123", "小张");
        logOut("小张");

        host.launch(wechatReply(0, "zhang:3"));
        // This user is already bound, so the information screen is skipped.
        host.waitFor(HomeActivity.class);
        assertEquals("13800000031", saved().getString("account", ""));
        assertEquals("abc123", savedPassword());
        logOut("小张");
        host.run(1500);
        // After logging out and 1.5 seconds of app work, the app must still be on the entry
        // screen.
        assertTrue(host.describe(host.top()), host.top() instanceof EntryActivity);
    }

    /** 在补充资料界面填入刚发来的验证码、密码和昵称，完成后到首页 */
    private void bindMobile(String mobile, String password, String nickname) {
        // Uses the last code sent to this mobile, so the code button must be tapped before this is
        // called.
        host.type("codeInformation", StandInServer.lastCode(mobile));
        host.type("pwdInformation", password);
        host.type("nameInformation", nickname);
        host.tap("doneInformation");
        host.waitFor(HomeActivity.class);
    }

    /** 个人中心显示出昵称（个人资料需要登录会话）后退出登录，回到入口 */
    private void logOut(String nickname) {
        host.tap("userCenter");
        host.waitFor(UserCenterActivity.class);
        // Waiting for the nickname shows that the profile request succeeded with the new session.
        host.find(nickname);
        logOut();
    }
}
