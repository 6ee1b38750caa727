/*
 * Lets the user add a supplement of at most 80 characters to a question passed in the "question"
 * extra, and posts both to the ask endpoint. The swipe-refresh spinner doubles as a busy
 * indicator: it is turned on for the request and off in each handled reply. Status 0 opens
 * QuestionsDetailsActivity with the returned id and closes this screen, while statuses 1001 to
 * 1004 only show the server message. A TextWatcher trims input past the limit and keeps the
 * "count/80" label current. The static supplementActivity field lets other code reach the live
 * instance.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.norvinex.yimaanswer.questions.QuestionsDetailsActivity;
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

@ContentView(R.layout.layout_supplement)
public class SupplementActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, but only when no newer instance has replaced it.
     */
    public static Activity supplementActivity;

    Intent intent = new Intent();
    @ViewInject(R.id.backinsup)
    private RelativeLayout back;
    @ViewInject(R.id.supTxt)
    private TextView supTxt;
    @ViewInject(R.id.edtSup)
    private EditText edtSup;
    @ViewInject(R.id.supCommit)
    private Button supCommit;
    @ViewInject(R.id.refreshSup)
    private SwipeRefreshLayout refreshSup;
    @ViewInject(R.id.countsup)
    private TextView countsup;

    /**
     * Maximum number of characters in the supplement, also shown as the denominator of the
     * counter.
     */
    private static final int MAX_COUNT = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        supplementActivity = this;
        // Also registers this screen with the application singleton's activity list.
        YA_Application.getInstance().addActivity(this);

        refreshSup.setColorSchemeResources(R.color.titleblue);
        // Pull-to-refresh reloads nothing; it only warns when offline and stops the spinner at
        // once.
        refreshSup.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!isConnected(SupplementActivity.this)){
                    Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
                }
                refreshSup.setRefreshing(false);
            }
        });
        supTxt.setText(R.string.supplement2);

        SpannableString ssN = new SpannableString(getResources().getString(R.string.message14));
        // A size of 14 with dip set to true gives the hint a 14 dp text size, independent of the
        // field's own text size.
        AbsoluteSizeSpan ass =new AbsoluteSizeSpan(14, true);
        ssN.setSpan(ass, 0, ssN.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        edtSup.setHint(new SpannableString(ssN));

        edtSup.addTextChangedListener(textWatcher);
        // Places the cursor at the end of any existing text.
        edtSup.setSelection(edtSup.length());

        // Initialises the counter, for example "0/80" for an empty field.
        setRightCount();
    }

    @Event(R.id.backinsup)
    private void backInSUP(View view){
        finish();
        // Uses the reverse of the slide animations used when moving forward.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Event(R.id.supCommit)
    private void supCommitClick(View view){
        // The question comes from the launching intent; the supplement may be empty.
        String question = getIntent().getStringExtra("question");
        String supplement = edtSup.getText().toString();

        ask(question,supplement);
    }


    private void ask(String question, String supplement) {
        // The spinner is shown first; it is turned off in the offline branch and in the callbacks.
        refreshSup.setRefreshing(true);
        if (!isConnected(this)){
            refreshSup.setRefreshing(false);
            Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
        }else {
            RequestParams paramsASK = new RequestParams("https://mobile.answer.example/index.php?module=api&action=question&cmd=ask");
            // The library does not manage cookies here; the session is sent by hand in the Cookie
            // header, built from CookieInsert.SESSIONID.
            paramsASK.setUseCookie(false);
            // These header values are the ones StartActivity stored in the application singleton.
            paramsASK.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsASK.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsASK.addHeader("WH",YA_Application.getInstance().getWH());
            paramsASK.addHeader("Cookie", "PHPSESSID="+ CookieInsert.SESSIONID);

            paramsASK.addBodyParameter("question",question);
            paramsASK.addBodyParameter("supplement",supplement);

            x.http().post(paramsASK, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i(result);
                    // The JSON reply is mapped to API_ResultBean: status picks the branch, msg is
                    // shown to the user and id names the created question.
                    API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                    int status = bean.getStatus();
                    String msg = bean.getMsg();
                    int id = bean.getId();
                    // Codes 1001 to 1004 are all handled the same way: stop the spinner and show
                    // the server's msg.
                    switch (status){
                        case 1001:
                            refreshSup.setRefreshing(false);
                            Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                            break;
                        case 1002:
                            refreshSup.setRefreshing(false);
                            Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                            break;
                        case 1003:
                            refreshSup.setRefreshing(false);
                            Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                            break;
                        case 1004:
                            refreshSup.setRefreshing(false);
                            Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                            break;
                        case 0:
                            refreshSup.setRefreshing(false);

                            // The id is sent as a string extra, so id 57 becomes "57".
                            intent.putExtra("id", String.valueOf(id));
                            intent.setClass(getApplicationContext(), QuestionsDetailsActivity.class);
                            startActivity(intent);
                            // Finishing removes this form from the back stack, so Back from the
                            // details screen skips it.
                            finish();

                            overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                            break;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    refreshSup.setRefreshing(false);
                    // Connectivity is checked again so a lost connection gets the offline message
                    // rather than the generic failure toast.
                    if (!isConnected(SupplementActivity.this)){
                        Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
                    }else {
                        LogUtil.e(ex.getMessage());
                        Toast.makeText(x.app(),"请求失败，请稍后重试。",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    refreshSup.setRefreshing(false);
                    LogUtil.e(cex.getMessage());
                    Toast.makeText(x.app(),"Supplement--->onCancle",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

/*
    限制字数
 */
    private TextWatcher textWatcher = new TextWatcher() {
        // Cursor positions captured after each edit, used to delete text just before the cursor.
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = edtSup.getSelectionStart();
            editEnd = edtSup.getSelectionEnd();

            // The listener is detached while trimming, because s.delete would otherwise re-enter
            // afterTextChanged.
            edtSup.removeTextChangedListener(textWatcher);

            // Each pass deletes the character before the cursor and moves the cursor back one,
            // until the length is at most 80. For example, pasting 3 characters at the end of 79
            // leaves the cursor at 82, and two passes remove the last two pasted characters.
            while (calculateLength(s.toString()) > MAX_COUNT) {
                Toast.makeText(SupplementActivity.this, "字数已满", Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Puts the cursor where the last deletion left it, then re-attaches the watcher and
            // refreshes the counter.
            edtSup.setSelection(editStart);
            edtSup.addTextChangedListener(textWatcher);
            setRightCount();
        }

    };

    /**
     * Counts one per char, so the result equals c.length(); the double and Math.round do not
     * change it.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            len++;
        }
        return Math.round(len);
    }

    private long getInputCount() {
        return calculateLength(edtSup.getText().toString());
    }

    private void setRightCount() {
        countsup.setText(String.valueOf(getInputCount())+"/"+MAX_COUNT);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back closes with the same reverse slide as the on-screen back control, and the event is
        // still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This check keeps a newer instance's reference if that instance was created before this
        // one is destroyed.
        if (supplementActivity == this) {
            supplementActivity = null;
        }
    }
}
