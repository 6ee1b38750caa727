/*
 * Tests recommending answers across two accounts against StandInServer. A sets a question with its
 * own answer for 3 points, then B finds it among similar questions and answers it for 5. Three of
 * the four tests start with aOwnThenBAnswers, which leaves B signed in on the result screen. The
 * tests then check where B's points are shown, which short or repeated recommendations are
 * refused, that a failed refresh leaves the old list usable, and that leaving before the reply
 * still scores but shows no dialog.
 */
package com.norvinex.yimaanswer.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.norvinex.yimaanswer.AppTest;
import com.norvinex.yimaanswer.HomeActivity;
import com.norvinex.yimaanswer.UserCenterActivity;
import com.norvinex.yimaanswer.points.MyPointsActivity;
import com.norvinex.yimaanswer.points.PointsDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** 任务 9：推荐答案（自设问题 +3，回答他人问题 +5），积分显示在个人中心、我的积分和积分明细 */
public class RecommendTest extends AppTest {

    private static final String A = "13800000001", B = "13800000002";
    /**
     * Eleven characters, inside the 7 to 30 limit.
     */
    private static final String QUESTION = "附近哪里有好吃的火锅店";

    /** 推荐到第二步：输入问题，点下一步，等相似问题列表 */
    private void recommendStep(String question) {
        host.tap("推荐答案");
        host.waitFor(RecommendActivity.class);
        host.type("edit_rd", question);
        host.tap("下一步");
        host.waitFor(RecommendSecondActivity.class);
        // Lets a second of app work pass so the similar list can arrive before the caller reads
        // it.
        host.run(1000);
    }

    /** A 推荐自设问题，B 在相似问题里回答 A 的问题 */
    private void aOwnThenBAnswers() {
        signIn(A, 0);
        recommendStep(QUESTION);
        // No other user has asked anything yet, so A's search finds nothing similar.
        host.find("没有相似问题");
        host.tap("我来回答");
        host.waitFor(RecommendThirdActivity.class);
        host.type("请输入答案", "老码头火锅");
        host.type("请输入地址", "春熙路1号");
        host.tap("确认推荐");
        host.run(1000);
        // A's self-set question with its answer earns 3.
        host.find("您的自设问题推荐成功，已获得3个积分。");
        host.tap("返回");
        host.waitFor(HomeActivity.class);

        signIn(B, 0);
        // This text shares seven two-character runs with QUESTION (哪里 through 火锅). A's question is
        // still unsolved, so it heads B's similar list.
        recommendStep("哪里有好吃的火锅");
        host.tap("1 . " + QUESTION);
        host.waitFor(RecommendThirdActivity.class);
        // The third step shows the chosen question, so B answers A's question rather than setting
        // a new one.
        host.find(QUESTION);
        host.type("请输入答案", "小龙坎");
        host.tap("确认推荐");
        host.run(1000);
        host.find("您回答网民的问题推荐成功，已获得5个积分。");
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void recommendingEarnsPointsShownInUserCentreAndDetails() {
        aOwnThenBAnswers();
        host.tap("返回");
        host.waitFor(HomeActivity.class);
        // A keeps 3 and B has 5. B is the one signed in now, so the screens below all show 5.
        assertEquals(Integer.valueOf(3), StandInServer.userScore(A));
        assertEquals(Integer.valueOf(5), StandInServer.userScore(B));

        host.tap("个人中心");
        host.waitFor(UserCenterActivity.class);
        host.run(1000);
        assertEquals("5", text("pointstxt"));
        host.tap("快问币充值");
        host.waitFor(MyPointsActivity.class);
        host.run(1000);
        assertEquals("5", text("pointsNumber"));
        host.back();
        host.waitFor(UserCenterActivity.class);
        host.tap("pointsincenter");
        host.waitFor(PointsDetailsActivity.class);
        host.run(1000);
        host.find("回答网民的问题");
        host.find("+5");
        host.find("我的总积分 : 5");
    }

    @Test
    public void shortRepeatedAndAnsweredQuestionsAreRefused() {
        aOwnThenBAnswers();
        host.tap("继续推荐");
        host.waitFor(RecommendActivity.class);
        host.type("edit_rd", "火锅店");
        host.tap("下一步");
        // Three characters is under the minimum of seven.
        host.waitForToast("问题字数7-30~");

        // 已回答过的问题：列表里点它只提示，不进入填写答案
        host.type("edit_rd", "哪里有好吃的火锅");
        host.tap("下一步");
        host.waitFor(RecommendSecondActivity.class);
        host.run(1000);
        // B has already answered this question, so the tap only shows a toast and the screen stays
        // on the second step.
        host.tap("1 . " + QUESTION);
        host.waitForToast("相同问题三个月内不能重复回答");
        host.waitFor(RecommendSecondActivity.class);

        // 90天内推荐过的自设问题不能再推荐
        host.back();
        host.waitFor(RecommendActivity.class);
        host.type("edit_rd", "哪里有好吃的火锅");
        host.tap("下一步");
        host.waitFor(RecommendSecondActivity.class);
        host.tap("我来回答");
        host.waitFor(RecommendThirdActivity.class);
        host.type("请输入答案", "大龙燚");
        // B's own self-set question earns 3, taking B from 5 to the 8 checked at the end.
        host.tap("确认推荐");
        host.run(1000);
        host.tap("返回");
        host.waitFor(HomeActivity.class);
        host.tap("推荐答案");
        host.waitFor(RecommendActivity.class);
        host.type("edit_rd", "哪里有好吃的火锅");
        host.tap("下一步");
        // The same self-set text within 90 days is refused before the second step opens.
        host.waitForToast("您自设的推荐问题在90天内已推荐或提交过");
        assertEquals(Integer.valueOf(8), StandInServer.userScore(B));
    }

    /** 下拉刷新相似问题时会话已失效：仍显示的旧列表照常可点 */
    @Test
    public void oldListStaysUsableWhenARefreshFails() {
        aOwnThenBAnswers();
        host.tap("继续推荐");
        host.waitFor(RecommendActivity.class);
        host.type("edit_rd", "哪里有好吃的火锅");
        host.tap("下一步");
        host.waitFor(RecommendSecondActivity.class);
        host.find("1 . " + QUESTION);
        // Ends the server's sessions while the earlier list is still on screen.
        StandInServer.reset(); // 服务器上的会话失效
        pull("refreshInRD2");
        host.waitForToast("登录已失效，请重新登录");
        // The row loaded before the failed refresh still acts as before and gives the
        // repeat-answer toast.
        host.tap("1 . " + QUESTION);
        host.waitForToast("相同问题三个月内不能重复回答");
    }

    /** 确认推荐后、应答到来前按了返回：推荐照常记分，已关闭的界面不再弹出对话框 */
    @Test
    public void backBeforeTheReplyShowsNoDialog() throws Exception {
        signIn(A, 0);
        recommendStep(QUESTION);
        host.tap("我来回答");
        host.waitFor(RecommendThirdActivity.class);
        host.type("请输入答案", "老码头火锅");
        Thread.sleep(310); // xUtils 忽略 300 毫秒内的连续点击
        // Clicked directly and followed at once by back, so the reply arrives after the third step
        // has closed.
        host.find("确认推荐").performClick();
        host.back(); // 应答还没处理
        // The server still records the 3 points even though the screen that sent the request is
        // gone.
        host.waitUntil("推荐记分", () -> Integer.valueOf(3).equals(StandInServer.userScore(A)));
        host.run(1000);
        host.waitFor(RecommendSecondActivity.class);
        // No dialog was shown once the reply came in.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
