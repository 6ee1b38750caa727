/*
 * Covers the user centre and its screens: profile editing with its area, date and photo pickers,
 * nickname length, points and WeChat recharge, and feedback. userCentre signs in with a given
 * score, opens the centre and lets it load. text reads a TextView by id. Results from outside the
 * app, such as the gallery, the cropper and an installed WeChat, are supplied through Robolectric
 * shadows.
 */
package com.norvinex.yimaanswer.points;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.yimaanswer.AppTest;
import com.norvinex.yimaanswer.FeedbackActivity;
import com.norvinex.yimaanswer.UserCenterActivity;
import com.norvinex.yimaanswer.UserEditActivity;
import com.norvinex.yimaanswer.area.CityActivity;
import com.norvinex.yimaanswer.area.ProvinceActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** 任务 10、11、12、14：个人中心、编辑资料、我的积分与充值、意见反馈 */
public class PointsTest extends AppTest {

    private UserCenterActivity userCentre(String mobile, int score) {
        signIn(mobile, score);
        host.tap("个人中心");
        UserCenterActivity centre = host.waitFor(UserCenterActivity.class);
        // The extra second lets the centre load the profile before callers read its views.
        host.run(1000);
        return centre;
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void profileEditShowsOnReturnToUserCentre() {
        userCentre("13800000003", 0);
        host.tap("清理缓存");
        host.waitForToast("清理完成");
        host.tap("writeImg");
        UserEditActivity edit = host.waitFor(UserEditActivity.class);
        host.type("usereditName", "小王");
        host.type("usereditDesc1", "厨师");
        host.type("usereditDesc2", "爱吃火锅");
        host.tap("usereditCity");
        host.waitFor(ProvinceActivity.class);
        host.run(1000);
        host.tap("浙江省");
        host.waitFor(CityActivity.class);
        host.run(1000);
        host.tap("杭州市");
        host.waitFor(UserEditActivity.class);
        host.tap("usereditSex");
        host.tap("男");
        host.tap("usereditBorn");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 1);
        // The OK button is found by the platform's own string, which depends on the locale.
        host.tap(RuntimeEnvironment.getApplication().getString(android.R.string.ok));
        host.tap("usereditEdu");
        host.tap("本科");
        // 头像：相册和裁剪在应用外，像系统那样把选中的图片和裁剪结果交回
        host.tap("usereditImg");
        host.tap("选择本地图片");
        // Code 1 brings back the picked image's URI, and code 2 the cropped 200×200 bitmap in the
        // "data" extra, in that order.
        shadowOf(edit).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        shadowOf(edit).callOnActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        getInstrumentation().callActivityOnResume(edit); // 裁剪界面关闭，回到本界面：仍显示裁剪的头像
        host.run(1000);
        assertEquals(200, ((ImageView) host.find("usereditImg")).getDrawable().getIntrinsicWidth());
        host.tap("保存");
        host.waitForToast("资料修改成功");
        host.waitFor(UserCenterActivity.class);
        host.run(2000);
        assertEquals("小王", text("userName"));
        assertEquals("厨师", text("userDesc"));
        assertEquals("爱吃火锅", text("userDesc2"));
        // 头像是上传的 200×200 图片，不是 48×48 的默认头像
        assertEquals(200, ((ImageView) host.find("userImg")).getDrawable().getIntrinsicWidth());

        host.tap("writeImg");
        host.waitFor(UserEditActivity.class);
        // Province and city are joined by a space; sex and education keep the chosen labels.
        assertEquals("浙江省 杭州市", text("usereditCity"));
        assertEquals("男", text("usereditSex"));
        assertEquals("1990-05", text("usereditBorn"));
        assertEquals("本科", text("usereditEdu"));
    }

    @Test
    public void nicknameMustHave2To10Characters() {
        userCentre("13800000004", 0);
        host.tap("writeImg");
        host.waitFor(UserEditActivity.class);
        // One and eleven characters must both fail; ShadowToast.reset clears the first toast so
        // the second wait can't match it. Ten characters then saves.
        for (String name : new String[]{"王", "一二三四五六七八九十一"}) {
            host.type("usereditName", name);
            host.tap("保存");
            host.waitForToast("昵称2-10个字符");
            ShadowToast.reset();
            host.waitFor(UserEditActivity.class);
        }
        host.type("usereditName", "一二三四五六七八九十");
        host.tap("保存");
        host.waitForToast("资料修改成功");
        host.waitFor(UserCenterActivity.class);
        host.run(1000);
        assertEquals("一二三四五六七八九十", text("userName"));
    }

    @Test
    public void rechargeNeedsWeChatAndNeverPays() {
        userCentre("13800000005", 7);
        assertEquals("7", text("pointstxt"));
        host.tap("快问币充值");
        host.waitFor(MyPointsActivity.class);
        host.run(1000);
        assertEquals("7", text("pointsNumber"));
        for (String pack : new String[]{"5积分", "10积分", "50积分", "100积分"}) host.find(pack);
        host.tap("微信支付");
        host.waitForToast("没有安装微信");

        // 装了微信：下单给替身微信，什么都不会支付
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // The toast count must not change while the order runs, and the score must stay 7, so
        // ordering adds no points.
        int toasts = ShadowToast.shownToastCount();
        host.tap("50积分");
        host.tap("微信支付");
        host.run(2000);
        assertEquals("下单没有出错提示", toasts, ShadowToast.shownToastCount());
        assertEquals(Integer.valueOf(7), StandInServer.userScore("13800000005"));

        host.tap("积分明细 >");
        host.waitFor(PointsDetailsActivity.class);
        host.run(1000);
        host.find("您还没有积分纪录");
        // The first back returns to MyPointsActivity and the second to the centre.
        host.back();
        host.back();
        host.waitFor(UserCenterActivity.class);
        host.tap("快问币规则");
        host.waitFor(PointsRuleActivity.class);
    }

    @Test
    public void feedbackIsStored() {
        userCentre("13800000006", 0);
        host.tap("意见反馈");
        host.waitFor(FeedbackActivity.class);
        host.tap("提交");
        host.waitForToast("反馈内容不能为空");
        // An empty submission must not reach the server; the count becomes 1 only after the filled
        // form.
        assertEquals(0, StandInServer.feedbackCount());
        host.type("edtFb", "希望增加夜间模式");
        host.type("edtPE", "13800000006");
        host.tap("提交");
        host.waitForToast("感谢您的反馈");
        host.waitFor(UserCenterActivity.class);
        assertEquals(1, StandInServer.feedbackCount());
    }
}
