/*
 * Drives the ask flow through AppTest's host against StandInServer. The first test asks a question
 * with a supplement and checks its details and similar list, then finds a repeat of it refused and
 * the question listed in My Questions. The second test checks the 7 to 30 character limit on the
 * ask box. In each test the account signs in first, and any other user's data is made through
 * Session before the app looks for it.
 */
package com.norvinex.yimaanswer.questions;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.norvinex.yimaanswer.AppTest;
import com.norvinex.yimaanswer.HomeActivity;
import com.norvinex.yimaanswer.SupplementActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 任务 6：提问 */
public class AskTest extends AppTest {

    @Test
    public void askedQuestionShowsItsDetailsWithSimilarOnesAndInMyQuestionsOnlyOnce() {
        // Another user sets this question with its answer, so an answered question exists for the
        // similar list. It shares five two-character runs with the asked text (成都, 都哪, 火锅, 锅店,
        // 好吃), above the server's minimum of two. It also belongs to someone else, which the
        // similar search requires.
        Session.newUser("13900000002", "小李").answer("成都哪里有好吃的火锅店", "小龙坎", "");
        signIn("13800000001", 3);
        host.type("edtAsk", "成都哪家火锅店最好吃");
        host.tap("提问");
        host.waitFor(SupplementActivity.class);
        host.type("edtSup", "要老字号");
        host.tap("提交问题");
        host.waitFor(QuestionsDetailsActivity.class);
        host.waitUntil("相似问题", () -> host.describe(host.top()).contains("1 . 成都哪里有好吃的火锅店"));
        assertEquals("成都哪家火锅店最好吃", text("questionsTxt"));
        assertEquals("补充说明 : 要老字号", text("supplementTxt"));
        // No one has answered the new question yet, so the answer line shows the waiting text.
        assertEquals("等待答案", text("checkAnswer"));

        host.back();
        host.waitFor(HomeActivity.class);
        host.type("edtAsk", "成都哪家火锅店最好吃");
        host.tap("提问");
        // The same text counts as asked within 90 days, so the app refuses it and stays on the
        // home screen without opening the supplement step.
        host.waitForToast("您的问题在90天内已提交或推荐过");
        assertEquals(HomeActivity.class, host.top().getClass());

        host.tap("我的问题");
        host.waitFor(MyQuestionsActivity.class);
        // The repeat was refused, so the question asked above is still the newest and shows as row
        // 1.
        host.waitUntil("我的问题", () -> host.describe(host.top()).contains("1 . 成都哪家火锅店最好吃"));
    }

    /** 7–30 字：不足 7 字不提交；超过 30 字截断并提示 */
    @Test
    public void questionLengthIsSevenToThirty() {
        signIn("13800000001", 0);
        // Five characters is under the minimum of seven, so nothing is sent.
        host.type("edtAsk", "火锅哪家强");
        host.tap("提问");
        host.waitForToast("问题字数7-30~");
        assertEquals(HomeActivity.class, host.top().getClass());

        String text29 = "请问成都春熙路附近哪家火锅店的味道最正宗而且价格还比较实惠";
        host.type("edtAsk", text29);
        assertEquals(text29.length() + "/30", text("count"));
        EditText edt = (EditText) host.find("edtAsk");
        edt.setSelection(edt.length());
        // 29 plus the 2 inserted characters makes 31. The field keeps the first 30, so 呢 stays,
        // the question mark is dropped and a toast reports that the count is full.
        edt.getText().insert(edt.getSelectionStart(), "呢？"); // 在光标处再输入两个字
        host.run(100);
        assertEquals("字数已满", ShadowToast.getTextOfLatestToast());
        assertEquals(text29 + "呢", edt.getText().toString());
        assertEquals("30/30", text("count"));
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
