/*
 * Checks how the asker sees answers. One question, answered by three new users, must show its
 * answers grouped by text with counts, highest first. A group must list its answerers, and a
 * solved question must drop out of the similar-question results. Session calls the server directly
 * as other users.
 */
package com.norvinex.yimaanswer.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvinex.yimaanswer.AppTest;

import org.junit.Test;

import standin.StandInServer;

/** 任务 8：查看答案 */
public class AnswersTest extends AppTest {

    @Test
    public void answersAreGroupedShowTheirAnswerersAndQuestionCanBeSolved() {
        signIn("13800000001", 2);
        String id = new Session("13800000001").ask("成都哪家火锅店最好吃");
        Session.newUser("13900000002", "小李").answer("", "小龙坎", id);
        Session.newUser("13900000003", "小王").answer("", "海底捞", id);
        Session third = Session.newUser("13900000004", "小张");
        third.answer("", "海底捞", id);

        host.tap("我的问题");
        host.waitFor(MyQuestionsActivity.class);
        host.waitUntil("列表", () -> host.describe(host.top()).contains("1 . 成都哪家火锅店最好吃"));
        host.tap("1 . 成都哪家火锅店最好吃");
        host.tap("确定");
        host.waitFor(QuestionsAnswerActivity.class);
        // The two "海底捞" answers form one group of 2, ranked above the single "小龙坎".
        host.waitUntil("答案", () -> host.describe(host.top()).contains("1 . 海底捞 | 2人推荐 | 2 . 小龙坎 | 1人推荐"));
        // The asker started with 2 points and has 1 once the answers show.
        assertEquals(Integer.valueOf(1), StandInServer.userScore("13800000001"));

        host.tap("1 . 海底捞");
        String answerers = host.describe(host.waitFor(QuestionsAnswersActivity.class));
        assertTrue(answerers, answerers.contains("小王") && answerers.contains("小张") && !answerers.contains("小李"));
        host.back();

        host.waitFor(QuestionsAnswerActivity.class);
        host.tap("已解决");
        host.tap("已解决"); // 对话框：当前问题已得到解决？
        host.waitFor(MyQuestionsActivity.class);
        // 已解决的问题不再出现在别人推荐答案时的相似问题里
        assertFalse(third.call("question", "similar", "question", "成都哪家火锅店最好吃", "type", "0").contains("\"id\":" + id));
    }
}
