package com.norvinex.yimaanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvinex.yimaanswer.account.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 任务 16：返回键与退出 */
public class ExitTest extends AppTest {

    @Test
    public void homeBackTwiceWithinTwoSecondsExits() throws InterruptedException {
        signIn("13800000001", 0);
        int toasts = ShadowToast.shownToastCount();
        host.back();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof HomeActivity);
        Thread.sleep(2100); // 首页按真实时钟计时
        host.back(); // 超过两秒：再提示一次，不退出
        // Two new toasts since the count was taken show that the late press counted as a first
        // press again.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertTrue(host.top() instanceof HomeActivity);
        host.back();
        // After the quick third press HomeActivity finishes and step() empties the stack, so top()
        // is null.
        assertNull(host.top());
    }

    @Test
    public void loginBackReturnsToEntryWhoseBackExits() {
        host.launch(SplashActivity.class);
        host.waitFor(WelcomActivity.class);
        host.tap("立即进入");
        host.waitFor(EntryActivity.class);
        host.tap("登录");
        host.waitFor(LoginActivity.class);
        host.back();
        host.waitFor(EntryActivity.class);
        host.back();
        assertNull(host.top());
    }
}
