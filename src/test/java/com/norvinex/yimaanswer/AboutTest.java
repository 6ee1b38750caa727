package com.norvinex.yimaanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvinex.yimaanswer.points.PointsRuleActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

/** 任务 15：关于我们（版本、年份 → 产品简介、免责声明）；个人中心的快问币规则 */
public class AboutTest extends AppTest {

    @Test
    public void aboutShowsVersionAndYearThenIntroduceAndDeclaration() {
        signIn("13800000001", 0);
        host.tap("个人中心");
        host.waitFor(UserCenterActivity.class);
        host.tap("关于我们");
        host.waitFor(AboutusActivity.class);
        assertEquals("1.0", text("versionCode"));
        // The year is read from the clock at test time, so the assertion keeps working from one
        // year to the next.
        assertEquals("Copyright©2000-" + Calendar.getInstance().get(Calendar.YEAR), text("yearsTxt"));
        host.tap("产品简介");
        host.waitFor(IntroduceActivity.class);
        host.back();
        host.waitFor(AboutusActivity.class);
        host.tap("免责声明");
        host.waitFor(DeclarationActivity.class);
        host.tap("< 返回");
        host.waitFor(AboutusActivity.class);
        host.back();
        host.waitFor(UserCenterActivity.class);
        // visited logs every opened activity by simple name; the first three entries belong to
        // signIn's start-up path, so subList(3, ...) keeps only the screens this test opened.
        assertEquals(Arrays.asList("UserCenterActivity", "AboutusActivity", "IntroduceActivity", "DeclarationActivity"),
                host.visited.subList(3, host.visited.size()));
    }

    @Test
    public void pointsRuleFromUserCentreAndBack() {
        signIn("13800000001", 0);
        host.tap("个人中心");
        host.waitFor(UserCenterActivity.class);
        host.tap("快问币规则");
        host.waitFor(PointsRuleActivity.class);
        assertTrue(host.describe(host.top()), host.describe(host.top()).contains("查看一个问题的答案需要1积分"));
        host.tap("< 返回");
        host.waitFor(UserCenterActivity.class);
        host.tap("快问币规则");
        host.waitFor(PointsRuleActivity.class);
        host.back();
        host.waitFor(UserCenterActivity.class);
    }

    /**
     * Reads the text shown by the view whose resource id name is id, waiting through host.find
     * until it is visible.
     */
    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
