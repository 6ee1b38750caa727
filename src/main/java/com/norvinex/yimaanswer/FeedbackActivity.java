/*
 * Feedback form with a body capped at MAX_COUNT characters and a live "n/140" counter, plus a
 * contact field. The TextWatcher trims input past the cap and refreshes the counter after each
 * change. commitFb checks connectivity, then posts the body, a fixed version and the contact with
 * the PHPSESSID saved at login. Status 0 closes the screen, and codes 1001 to 1004 toast the
 * server message. The refresh spinner marks a submission in progress, and pulling to refresh only
 * reports a missing connection.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description:反馈页
 */
@ContentView(R.layout.layout_feedback)
public class FeedbackActivity extends BaseActivity {
    @ViewInject(R.id.backinfb)
    private RelativeLayout back;
    @ViewInject(R.id.edtFb)
    private EditText edtFb;
    @ViewInject(R.id.edtPE)
    private EditText edtPE;
    @ViewInject(R.id.countInFB)
    private TextView countInFB;
    @ViewInject(R.id.fbdone)
    private Button btnFb;

    @ViewInject(R.id.refreshFb)
    private SwipeRefreshLayout refreshFb;

    public static Activity feedbackActivity;
    /**
     * Upper limit for the feedback body, used by both the trimming watcher and the counter label.
     */
    private static final int MAX_COUNT = 140;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        feedbackActivity = this;

        YA_Application.getInstance().addActivity(this);

        refreshFb.setColorSchemeResources(R.color.titleblue);
        //设置Hint显示字的大小
        SpannableString ssN = new SpannableString(getResources().getString(R.string.message19));//定义hint的值
        // The span covers the whole hint, so only the hint is drawn at 14sp; typed text keeps the
        // EditText's own size.
        AbsoluteSizeSpan assN = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
        ssN.setSpan(assN, 0, ssN.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        edtFb.setHint(new SpannableString(ssN));

        SpannableString ssF = new SpannableString(getResources().getString(R.string.message20));//定义hint的值
        AbsoluteSizeSpan assF = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
        ssF.setSpan(assF, 0, ssF.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        edtPE.setHint(new SpannableString(ssF));

        edtFb.addTextChangedListener(textWatcher);
        // Puts the cursor at the end of any existing text.
        edtFb.setSelection(edtFb.length());

        // Sets the counter before any typing, e.g. "0/140" for an empty field.
        setRightCount();
        refreshFb.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Nothing is reloaded; the pull only shows message0 when there is no connection,
                // then stops the spinner.
                if (!isConnected(FeedbackActivity.this)) {
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                }
                refreshFb.setRefreshing(false);
            }
        });
    }


    @Event(R.id.backinfb)
    private void backInFBClick(View view) {
        finish();
        //页面切换动画
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Event(R.id.fbdone)
    private void commitFb(View view) {
        // The spinner is stopped by the offline branch or by the request callbacks.
        refreshFb.setRefreshing(true);
        //发送反馈进行保存
        if (!isConnected(this)) {
            refreshFb.setRefreshing(false);
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
        } else {
            final RequestParams paramsFeedback = new RequestParams("https://api.example/index.php?module=api&action=app&cmd=suggest");
            // Stored cookies are turned off, and the session is sent by hand through the Cookie
            // header built from CookieInsert.SESSIONID.
            paramsFeedback.setUseCookie(false);
            paramsFeedback.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsFeedback.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsFeedback.addHeader("WH", YA_Application.getInstance().getWH());
            paramsFeedback.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            paramsFeedback.addBodyParameter("content", edtFb.getText().toString());
            // The version is sent as the literal "1.0.0" and is not read from resources.
            paramsFeedback.addBodyParameter("version", "1.0.0");
            paramsFeedback.addBodyParameter("contact", edtPE.getText().toString());
            x.http().post(paramsFeedback, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i(result);
                    API_ResultBean mInfo = JsonUtils.jsonToBean(result, API_ResultBean.class);
                    int status = mInfo.getStatus();
                    String msg = mInfo.getMsg();
                    // Status 0 stops the spinner, shows msg and closes the screen; 1001 to 1004
                    // only show msg; any other status matches no case.
                    switch (status) {
                        case 0: //保存成功，关闭反馈页
                            refreshFb.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            finish();
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                            break;
                        case 1001:
                            refreshFb.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1002:
                            refreshFb.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1003:
                            refreshFb.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1004:
                            refreshFb.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    refreshFb.setRefreshing(false);
                    // The connectivity check separates an offline failure (message0) from other
                    // request errors, which get a generic retry toast.
                    if (!isConnected(FeedbackActivity.this)) {
                        Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                    } else {
                        LogUtil.i(ex.getMessage());
                        Toast.makeText(x.app(), "提交反馈失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    refreshFb.setRefreshing(false);
                    LogUtil.i(cex.getMessage());
                    Toast.makeText(x.app(), "Feedback--->onCancle", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    /**
     * Counts one per UTF-16 char, so Chinese and English characters each count as 1; e.g. "ab中"
     * gives 3.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            len++;
        }
        return Math.round(len);
    }

    private long getInputCount() {
        return calculateLength(edtFb.getText().toString());
    }

    //字数改变监听
    private TextWatcher textWatcher = new TextWatcher() {
        // Selection bounds are captured at the start of each afterTextChanged call and moved back
        // as characters are cut.
        private int editStart;
        private int editEnd;

        public void afterTextChanged(Editable s) {
            editStart = edtFb.getSelectionStart();
            editEnd = edtFb.getSelectionEnd();
            // The watcher is detached because s.delete changes the text and would call
            // afterTextChanged again; it is re-added once trimming is done. Example: with 140
            // characters, pasting 3 at the end leaves the cursor at 143; the loop cuts one
            // character before the cursor three times, down to 140, and shows the toast each time.
            edtFb.removeTextChangedListener(textWatcher);
            // 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
            // 因为是中英文混合，单个字符而言，calculateLength函数都会返回1
            while (calculateLength(s.toString()) > MAX_COUNT) {
                Toast.makeText(FeedbackActivity.this, "字数已满", Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Puts the cursor back where the trimming stopped, so it stays at the cut point.
            edtFb.setSelection(editStart);
            edtFb.addTextChangedListener(textWatcher);

            setRightCount();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private void setRightCount() {
        // The label shows the current length over the cap, e.g. "37/140".
        countInFB.setText(String.valueOf(getInputCount()) + "/" + MAX_COUNT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the slide animation, and the event still goes on to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
            //页面切换动画
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
