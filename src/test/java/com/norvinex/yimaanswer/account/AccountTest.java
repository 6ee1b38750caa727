/*
 * Exercises registration, login, password recovery, password change and sign-out end to end, with
 * StandInServer holding the accounts and issuing SMS codes. Each test reaches its first screen
 * through openEntry or signIn, then types and taps by id or text and waits for activities or
 * toasts. Results are checked against the visited list, view visibility, the YA_USERINFO
 * preferences and later logins.
 */
package com.norvinex.yimaanswer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import com.norvinex.yimaanswer.AppTest;
import com.norvinex.yimaanswer.EntryActivity;
import com.norvinex.yimaanswer.HomeActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.SplashActivity;
import com.norvinex.yimaanswer.UserCenterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInServer;

/** 任务 2、3、4、13 和 10 的退出登录：注册、登录、找回密码、修改密码、退出，以及手机号和密码的校验 */
public class AccountTest extends AppTest {

    @Test
    public void registerWithTheSmsCodeEndsOnHomeWithTheUserStored() {
        openEntry();
        host.tap("regBtn");
        host.type("reNumber", "13900001234");
        host.type("rePwd", "abc123");
        host.type("reName", "小明");
        host.tap("checkBox");
        host.tap("下一步");
        host.waitFor(RegisterSActivity.class);
        host.tap("获取验证码");
        // 签名（MSI 加后四位的 md5）对了，替身服务器才发出验证码
        host.waitUntil("验证码", () -> StandInServer.lastCode("13900001234") != null);
        // A wrong code must first be refused with a toast on the same screen, before the real code
        // is typed.
        host.type("codeNumber", "1");
        host.tap("完成注册");
        host.waitForToast("验证码错误");
        host.type("codeNumber", StandInServer.lastCode("13900001234"));
        host.tap("完成注册");
        host.waitFor(HomeActivity.class);
        assertEquals(Arrays.asList("SplashActivity", "StartActivity", "EntryActivity", "RegisterFActivity",
                "RegisterSActivity", "HomeActivity"), host.visited);
        SharedPreferences user = userInfo();
        assertEquals("13900001234", user.getString("account", ""));
        // The password is stored Base64-encoded, so decoding must give back the typed "abc123".
        assertEquals("abc123", new String(Base64.decode(user.getString("password", ""), Base64.DEFAULT)));
        assertTrue(user.getLong("userid", 0) > 0);
    }

    @Test
    public void registerFormMarksBadNumberPasswordAndNameAndNeedsAgreement() {
        // Registering this number first makes the final tap end on the "already registered" toast
        // instead of moving on.
        StandInServer.addUser("13900001234", "abc123", "老用户", 0);
        openEntry();
        host.tap("regBtn");
        RegisterFActivity form = host.waitFor(RegisterFActivity.class);
        // Each number breaks one rule: it starts with 12, has ten digits, has twelve digits, or
        // contains a letter. The 19900001234 that follows passes.
        for (String bad : new String[]{"12900001234", "1390000123", "139000012345", "1390000123a"}) {
            host.type("reNumber", bad);
            assertMarks(form, R.id.reImgacc, R.id.numberErrorLin, false);
        }
        host.type("reNumber", "19900001234");
        assertMarks(form, R.id.reImgacc, R.id.numberErrorLin, true);
        // Five characters is too short, seventeen too long, and an underscore is refused; six and
        // sixteen letters or digits pass.
        for (String bad : new String[]{"abc12", "abcdefghij1234567", "abc_123"}) {
            host.type("rePwd", bad);
            assertMarks(form, R.id.reImgpwd, R.id.pwdErrorLin, false);
        }
        for (String good : new String[]{"abc123", "ABCdefghij123456"}) {
            host.type("rePwd", good);
            assertMarks(form, R.id.reImgpwd, R.id.pwdErrorLin, true);
        }
        host.type("reName", "明");
        assertMarks(form, R.id.reImgname, R.id.nameErrorLin, false);
        host.type("reName", "小明");
        assertMarks(form, R.id.reImgname, R.id.nameErrorLin, true);
        // 清空的号码不显示错误，点下一步才标出
        host.type("reNumber", "");
        assertEquals(View.GONE, form.findViewById(R.id.numberErrorLin).getVisibility());
        host.tap("下一步");
        assertEquals(View.VISIBLE, form.findViewById(R.id.numberErrorLin).getVisibility());
        host.type("reNumber", "13900001234");
        host.tap("下一步");
        host.waitForToast("用户协议尚未通过");
        host.tap("checkBox");
        host.tap("下一步");
        // With the agreement ticked and the number valid, the server's duplicate check is the last
        // gate, and the form must stay on top.
        host.waitForToast("已注册的手机号");
        assertEquals(form, host.top());
    }

    @Test
    public void loginShowsTheServersMessageForAWrongPasswordThenGoesHome() {
        long id = StandInServer.addUser("13900002222", "abc123", "小红", 0);
        openEntry();
        host.tap("loginBtn");
        host.waitFor(LoginActivity.class);
        host.tap("login");
        host.waitForToast("请填写完整");
        host.type("edtAcc", "13900002222");
        host.type("edtPwd", "abc124");
        host.tap("login");
        host.waitForToast("密码错误");
        host.type("edtPwd", "abc123");
        host.tap("login");
        host.waitFor(HomeActivity.class);
        // Login must store the id that StandInServer gave this account.
        assertEquals(id, userInfo().getLong("userid", 0));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndTheNewOneLogsIn() {
        StandInServer.addUser("13900003333", "abc123", "小刚", 0);
        openEntry();
        host.tap("loginBtn");
        host.tap("忘记密码？");
        host.waitFor(PwdFrogetActivity.class);
        host.type("phoneNumber", "13900003333");
        host.tap("获取验证码");
        host.waitUntil("验证码", () -> StandInServer.lastCode("13900003333") != null);
        host.type("codeInFP", StandInServer.lastCode("13900003333"));
        host.tap("下一步");
        PwdFAlterActivity alter = host.waitFor(PwdFAlterActivity.class);
        // The two entries differ in their last character, so the error mark shows as soon as the
        // second is typed.
        host.type("pwdone", "new456");
        host.type("pwdtwo", "new457");
        assertMarks(alter, R.id.imgap2, R.id.errorPwdInAlter2, false);
        host.tap("确定");
        host.waitForToast("两次输入的密码不一致");
        host.type("pwdtwo", "new456");
        host.tap("确定");
        host.waitForToast("密码修改成功，请重新登录");
        host.waitFor(LoginActivity.class);
        login("13900003333", "new456");
    }

    @Test
    public void changedPasswordSignsOutAndTheNewOneLogsIn() {
        signedInUserCenter("13900004444");
        host.tap("修改密码");
        host.waitFor(PwdUserAlterActivity.class);
        host.type("oldpwd", "abc124");
        host.type("newone", "new456");
        host.type("newtwo", "new456");
        host.tap("完成");
        host.waitForToast("原密码错误");
        host.type("oldpwd", "abc123");
        host.tap("完成");
        host.waitForToast("密码修改成功，请重新登录");
        // A successful change signs out to EntryActivity, not to LoginActivity as the reset flow
        // does.
        host.waitFor(EntryActivity.class);
        host.tap("loginBtn");
        login("13900004444", "new456");
    }

    /** 同一部手机上先后登录两个账号：再登录先前的账号，它的会话照样可用 */
    @Test
    public void logOutReturnsToEntryAndLoggingInAgainShowsTheUserCentre() {
        signedInUserCenter("13900005555");
        StandInServer.addUser("13900006666", "abc123", "用户6666", 0);
        // Switching accounts on one device checks that the centre shows the account that is logged
        // in now.
        logOut();
        host.tap("loginBtn");
        login("13900006666", "abc123");
        host.tap("userCenter");
        waitForText("用户6666");
        logOut();
        // 退出时 userid 被写成字符串，再次登录后个人中心仍按 long 读它
        host.tap("loginBtn");
        login("13900005555", "abc123");
        host.tap("userCenter");
        waitForText("用户5555");
    }

    /** 非首次启动、没有保存的登录：从启动页到入口页 */
    private void openEntry() {
        // commit writes at once, so the flag is set before SplashActivity reads it, and the
        // welcome screen is skipped.
        RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
        host.launch(SplashActivity.class);
        host.waitFor(EntryActivity.class);
    }

    /** 已保存登录的用户自动登录后打开个人中心，等它显示出昵称 */
    private void signedInUserCenter(String mobile) {
        signIn(mobile, 0);
        host.tap("userCenter");
        host.waitFor(UserCenterActivity.class);
        // The expected nickname is 用户 plus the last four digits, e.g. 13900004444 gives 用户4444.
        waitForText("用户" + mobile.substring(7));
    }

    private void login(String mobile, String password) {
        host.waitFor(LoginActivity.class);
        host.type("edtAcc", mobile);
        host.type("edtPwd", password);
        host.tap("login");
        host.waitFor(HomeActivity.class);
    }

    private void waitForText(String text) {
        // Matches against the whole description of the top screen, so the text may sit in any
        // view.
        host.waitUntil(text, () -> host.describe(host.top()).contains(text));
    }

    /**
     * With ok true the tick must be VISIBLE and the error GONE; with ok false the reverse.
     */
    private static void assertMarks(android.app.Activity a, int tick, int error, boolean ok) {
        assertEquals(ok ? View.VISIBLE : View.GONE, a.findViewById(tick).getVisibility());
        assertEquals(ok ? View.GONE : View.VISIBLE, a.findViewById(error).getVisibility());
    }

    private static SharedPreferences userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE);
    }
}
