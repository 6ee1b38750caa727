/*
 * Lets the user type a recommended question of 7 to 30 characters and asks the server whether it
 * was already recommended or submitted; if not, it opens RecommendSecondActivity with the text. A
 * TextWatcher caps the input at MAX_COUNT by trimming characters before the cursor, and it keeps
 * the count label current. The Next click checks the length and sends the check request; the
 * callback either shows the server's message or moves on. The current instance is published
 * through a static field that onDestroy clears only while it still points at this instance.
 */
package com.norvinex.yimaanswer.recommend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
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

@ContentView(R.layout.layout_recommend)
public class RecommendActivity extends BaseActivity {

    @ViewInject(R.id.backinrd)
    private RelativeLayout back;

    @ViewInject(R.id.nextStepInRD)
    private Button next;

    @ViewInject(R.id.edit_rd)
    private EditText editrd;

    @ViewInject(R.id.countInRD)
    private TextView countInRD;

    private static final int MAX_COUNT = 30; // 字数限制


    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy.
     */
    public static Activity recommendActivity;

    /**
     * Reused for each move to the second screen; setClass and putExtra overwrite its previous
     * target and r1 value.
     */
    Intent intent=new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be injected before editrd or countInRD are touched, or they are still null.
        x.view().inject(this);
        recommendActivity=this;
        YA_Application.getInstance().addActivity(this);

        SpannableString ssN = new SpannableString(getResources().getString(R.string.message18));
        // 14 with true means 14dp; the span covers the whole hint, so only the hint gets this
        // size.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
        ssN.setSpan(ass, 0, ssN.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editrd.setHint(new SpannableString(ssN));
        editrd.setHintTextColor(Color.rgb(182, 182, 182));

        editrd.addTextChangedListener(textWatcher);
        // The cursor goes to the end and the counter is drawn once here, because the watcher only
        // updates it after a change; an empty field shows 0/30.
        editrd.setSelection(editrd.length());
        setRightCount();

    }

    @Event(R.id.backinrd)
    private void backInRD(View view){
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Event(R.id.nextStepInRD)
    private void nextClick(View view) {
        // Only the lower bound is checked here, since the watcher already keeps the text at 30 or
        // fewer: 6 characters are rejected, and 7 to 30 go on to the server check.
        if (TextUtils.isEmpty(editrd.getText()) || editrd.getText().length() < 7) {
            Toast.makeText(x.app(), "问题字数7-30~", Toast.LENGTH_SHORT).show();
        } else {

            RequestParams paramsRecommend = new RequestParams("https://mobile.answers.example/index.php?module=api&action=question&cmd=checkexist");
            // The library's cookie handling is off, so the session travels only in the Cookie
            // header built from CookieInsert.SESSIONID.
            paramsRecommend.setUseCookie(false); // 是否使用cookie
            paramsRecommend.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsRecommend.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsRecommend.addHeader("WH", YA_Application.getInstance().getWH());
            paramsRecommend.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            paramsRecommend.addBodyParameter("question", editrd.getText().toString());
            paramsRecommend.addBodyParameter("type", String.valueOf(0));

            x.http().post(paramsRecommend, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i(result);
                    API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                    int status = bean.getStatus();
                    String msg = bean.getMsg();
                    boolean isexist = bean.is_exist();

                    // Status 0 means is_exist decides the outcome; 1001 to 1004 only show the
                    // server's msg, and any other status does nothing.
                    switch (status) {
                        case 0:
                            if (isexist) {
                                Toast.makeText(x.app(), "您自设的推荐问题在90天内已推荐或提交过", Toast.LENGTH_LONG).show();
                            } else {
                                intent.setClass(getApplicationContext(), RecommendSecondActivity.class);
                                intent.putExtra("r1",editrd.getText().toString());
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                // Clearing the field fires the watcher, so the counter is back to
                                // 0/30 when the user returns.
                                editrd.getText().clear();
                            }
                            break;
                        case 1001:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1002:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1003:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1004:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Without a connection the generic no-network message is shown; otherwise the
                    // exception text is logged and the user is asked to retry.
                    if (!isConnected(RecommendActivity.this)) {
                        Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                    } else {
                        LogUtil.e(ex.getMessage());
                        Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogUtil.e(cex.getMessage());
                    Toast.makeText(x.app(), "Exist--->onCancle", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no selection editStart equals editEnd, both just after the last typed
            // character.
            editStart = editrd.getSelectionStart();
            editEnd = editrd.getSelectionEnd();
            // Detached while deleting, because each s.delete would otherwise call afterTextChanged
            // again.
            editrd.removeTextChangedListener(textWatcher);
            while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
                Toast.makeText(x.app(), "字数已满", Toast.LENGTH_SHORT).show();
                // Removes the character before the cursor, one per pass: 29 characters plus 3
                // pasted at the end gives 32 with the cursor at 32, so [31,32) and then [30,31)
                // are deleted and the cursor ends at 30.
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            editrd.setSelection(editStart);
            editrd.addTextChangedListener(textWatcher);
            setRightCount();
        }
    };

    /**
     * 计算输入内容的长度，每个字符算一个
     */
    private long calculateLength(CharSequence c) {
        // Each char adds 1, so the result equals c.length(); the double and the rounding do not
        // change it.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            len += 1.0;
        }
        return Math.round(len);
    }

    /**
     * 获取现在已经输入的字数
     */
    private long getInputCount() {
        return calculateLength(editrd.getText().toString());
    }

    /**
     * 改变右下角的字数显示情况
     */
    private void setRightCount() {
        countInRD.setText(String.valueOf(getInputCount()) + "/"
                + String.valueOf(MAX_COUNT));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes with the same reverse slide as the header back button, and still hands the
        // event to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handle only if it still refers to this instance, so a newer instance stays
        // reachable.
        if (recommendActivity == this) {
            recommendActivity = null;
        }
    }

}
