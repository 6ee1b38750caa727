/*
 * Tests My Questions against StandInServer. It covers paging as the list is scrolled, opening
 * questions with and without answers, the 1-point cost of a first answer view and the dialog shown
 * when points run out. It also checks how My Questions and the similar list behave after a
 * pull-to-refresh fails, either offline or with an ended session. Data is set up before the app
 * opens the list, through a Session on the app's own account and one on a second user who answers.
 */
package com.norvinex.yimaanswer.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.norvinex.yimaanswer.AppTest;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.points.MyPointsActivity;
import com.norvinex.yimaanswer.recommend.RecommendActivity;

import org.junit.Test;

import standin.StandInServer;

/** 任务 7：我的问题 */
public class MyQuestionsTest extends AppTest {

    @Test
    public void pagesByScrollingAndOpensQuestionsWithAndWithoutAnswer() {
        signIn("13800000001", 1);
        Session mine = new Session("13800000001");
        // Asked first, so after the loop it is the oldest of 21 questions and the last row of the
        // newest-first list.
        String oldest = mine.ask("南门第1家书店几点开门");
        for (int n = 2; n <= 21; n++) {
            mine.ask("南门第" + n + "家书店几点开门");
        }
        Session other = Session.newUser("13900000002", "小李");
        // The second user answers the oldest question. It also sets its own answered question,
        // close in wording to the asked ones, for the similar list.
        other.answer("", "九点", oldest);
        other.answer("南门那家书店几点开门呀", "十点", "");

        host.tap("我的问题");
        RecyclerView list = (RecyclerView) host.waitFor(MyQuestionsActivity.class).findViewById(R.id.recyclerViewInMQ);
        // 21 questions at 20 per page leave one row for page two.
        host.waitUntil("第一页", () -> list.getAdapter().getItemCount() == 20);
        host.tap("1 . 南门第21家书店几点开门"); // 最新的在前，还没有答案
        host.tap("相似问题");
        host.waitFor(SimilarActivity.class);
        // The user's own answered question is not offered, because the server leaves out the
        // asker's own questions. Row 1 is therefore the other user's question.
        host.waitUntil("相似问题", () -> host.describe(host.top()).contains("1 . 南门那家书店几点开门呀"));
        host.back();

        host.waitFor(MyQuestionsActivity.class);
        // Scrolling to the last of the 20 rows makes the list fetch page two.
        list.smoothScrollToPosition(19); // 滑到底，加载下一页
        host.waitUntil("第二页", () -> list.getAdapter().getItemCount() == 21);
        // Brings the new 21st row into view so it is laid out before it is tapped.
        list.smoothScrollToPosition(20);
        host.run(1000);
        host.tap("21 . 南门第1家书店几点开门");
        host.tap("确定"); // 查看答案需扣除1个积分
        host.waitFor(QuestionsAnswerActivity.class);
        host.waitUntil("答案", () -> host.describe(host.top()).contains("1 . 九点"));
        // One paid view leaves the account at 0.
        assertEquals(Integer.valueOf(0), StandInServer.userScore("13800000001"));
    }

    /** 已查看过的答案不再扣分；积分不足时去赚取或充值 */
    @Test
    public void answersCostOnePointOnlyOnceAndNoPointsLeadsToEarnOrRecharge() {
        signIn("13800000001", 1);
        Session mine = new Session("13800000001");
        String viewed = mine.ask("南门那家书店几点开门");
        String unviewed = mine.ask("北门那家面馆几点关门");
        Session other = Session.newUser("13900000002", "小李");
        other.answer("", "九点", viewed);
        other.answer("", "十点", unviewed);
        // The server records views per user and question, not per session. This call pays for the
        // question, so the app's later view of it is free.
        mine.call("question", "showanswer", "id", viewed); // 已花 1 积分看过

        host.tap("我的问题");
        host.waitFor(MyQuestionsActivity.class);
        // viewed was asked first, so it is row 2 in the newest-first list and unviewed is row 1.
        host.waitUntil("列表", () -> host.describe(host.top()).contains("2 . 南门那家书店几点开门"));
        host.tap("2 . 南门那家书店几点开门");
        host.waitFor(QuestionsAnswerActivity.class);
        host.waitUntil("答案", () -> host.describe(host.top()).contains("1 . 九点"));
        // Still 0, because the earlier paid view is not charged again.
        assertEquals(Integer.valueOf(0), StandInServer.userScore("13800000001"));

        host.back(); // 回到我的问题
        host.waitFor(MyQuestionsActivity.class);
        host.waitUntil("列表", () -> host.describe(host.top()).contains("1 . 北门那家面馆几点关门"));
        host.tap("1 . 北门那家面馆几点关门");
        // At 0 points the unpaid question shows the not-enough-points dialog instead of its
        // answers.
        host.waitUntil("积分不足", () -> host.describe(host.top()).contains("查看答案需扣除1个积分，您当前的积分不足。"));
        host.tap("赚取积分");
        host.waitFor(RecommendActivity.class);
        host.back();
        host.waitFor(MyQuestionsActivity.class);
        host.tap("1 . 北门那家面馆几点关门");
        host.waitUntil("积分不足", () -> host.describe(host.top()).contains("您当前的积分不足"));
        host.tap("充值");
        host.waitFor(MyPointsActivity.class);
        // Neither the earn path nor the recharge path took a point.
        assertEquals(Integer.valueOf(0), StandInServer.userScore("13800000001"));
    }

    /** 断网时下拉刷新：清空了的列表随即显示为空，联网再拉回来 */
    @Test
    public void pullToRefreshOfflineShowsTheClearedList() {
        signIn("13800000001", 1);
        new Session("13800000001").ask("南门那家书店几点开门");
        host.tap("我的问题");
        host.waitUntil("列表", () -> host.describe(host.top()).contains("1 . 南门那家书店几点开门"));
        ConnectivityManager cm = (ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline refresh.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        pull("refreshMQ");
        host.waitForToast("网络未连接，请检查网络设置");
        // The failed refresh clears the list, so the old row must be gone from the screen.
        assertFalse(host.describe(host.top()).contains("1 . 南门那家书店几点开门")); // 原来旧条目还在，点了越界
        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, the refresh brings the question back. No one has answered it, so opening it
        // shows the no-answer text.
        pull("refreshMQ");
        host.tap("1 . 南门那家书店几点开门");
        host.find("当前问题暂无答案");
    }

    /** 会话在别处失效后下拉刷新相似问题失败：原来的条目照旧可点 */
    @Test
    public void similarItemsStayUsableWhenRefreshFails() {
        signIn("13800000001", 1);
        Session mine = new Session("13800000001");
        mine.ask("南门第1家书店几点开门");
        Session.newUser("13900000002", "小李").answer("南门那家书店几点开门呀", "十点", "");
        host.tap("我的问题");
        host.tap("1 . 南门第1家书店几点开门");
        host.tap("相似问题");
        host.waitUntil("相似问题", () -> host.describe(host.top()).contains("1 . 南门那家书店几点开门呀"));
        // This logout through Session makes the server turn down the app's next refresh as not
        // logged in, which the toast below expects.
        mine.call("user", "logout"); // 在另一部手机上退出登录
        pull("refreshSimilar");
        host.waitForToast("登录已失效，请重新登录");
        // The row shown before the failed refresh must still respond, and the screen stays on
        // SimilarActivity.
        host.tap("1 . 南门那家书店几点开门呀"); // 原来越界崩溃
        host.waitFor(SimilarActivity.class);
    }
}
