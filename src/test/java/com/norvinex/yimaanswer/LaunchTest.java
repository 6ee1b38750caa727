/*
 * Drives the app's launch path through the host inherited from AppTest and checks the order of
 * visited screens. A first run passes through the welcome screen once, a later launch skips it,
 * and a saved login goes straight to HomeActivity. A permission result with empty arrays is passed
 * straight to a SplashActivity, which must show a toast and finish.
 */
package com.norvinex.yimaanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** 任务 1：启动 */
public class LaunchTest extends AppTest {

    @Test
    public void firstRunShowsWelcomeOnceThenEntry() {
        host.launch(SplashActivity.class);
        host.waitFor(WelcomActivity.class);
        host.tap("立即进入");
        host.waitFor(EntryActivity.class);
        // The second launch keeps the first run's app state, so the welcome screen must not
        // return; visited keeps growing, which is why the expected list covers both runs.
        host.launch(SplashActivity.class);
        host.waitFor(EntryActivity.class);
        assertEquals(Arrays.asList("SplashActivity", "WelcomActivity", "StartActivity", "EntryActivity",
                "SplashActivity", "StartActivity", "EntryActivity"), host.visited);
    }

    @Test
    public void savedLoginGoesStraightHome() {
        signIn("13800000001", 0);
        assertEquals(Arrays.asList("SplashActivity", "StartActivity", "HomeActivity"), host.visited);
        // 首页真的登录了：要会话的个人中心取得了资料
        host.tap("userCenter");
        host.waitUntil("昵称", () -> host.describe(host.top()).contains("用户0001"));
    }

    /** 权限申请被打断，系统交回空的结果：当作没有授权，提示后退出，不崩溃 */
    @Test
    public void interruptedPermissionRequestExitsWithNotice() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals("权限获取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }
}
