/*
 * Lets a logged-in user change their login password. Two TextWatchers give live tick/error
 * feedback on the new password and its confirmation. The done button checks both fields again and
 * posts the old and new passwords to the server. The request also carries the phone number and
 * verify code from the launching intent's "pn" and "vcode" extras. The SwipeRefreshLayout serves
 * only as a busy spinner, switched on at the click and off again in the validation, offline,
 * response, error and cancel branches.
 */
package com.norvinex.yimaanswer.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.UserCenterActivity;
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

//修改登录密码activity
@ContentView(R.layout.layout_pwduseralter)
public class PwdUserAlterActivity extends BaseActivity {

    @ViewInject(R.id.backinAlter)
    private RelativeLayout back;
    /**
     * Used only as a progress indicator; a user pull is cancelled straight away in onCreate, and
     * doneAlterClick drives it instead.
     */
    @ViewInject(R.id.refreshAlter)
    private SwipeRefreshLayout refreshAlter;
    @ViewInject(R.id.doneAlter)
    private Button doneAlter;//完成

    @ViewInject(R.id.oldpwd)
    private EditText oldpwd;//原密码
    @ViewInject(R.id.newone)
    private EditText newone;//密码
    @ViewInject(R.id.newtwo)
    private EditText newtwo;//再次输入密码
    /**
     * Error rows pair with the tick images below: the watchers and doneAlterClick set one VISIBLE
     * and the other GONE, or hide both when the field is empty.
     */
    @ViewInject(R.id.newoneerrorLin)
    private LinearLayout newoneerror;//密码输入错误
    @ViewInject(R.id.newtwoerrorLin)
    private LinearLayout newtwoerror;//密码输入错误

    @ViewInject(R.id.newoneimg)
    private ImageView newoneimg;//密码输入正确
    @ViewInject(R.id.newtwoimg)
    private ImageView newtwoimg;//密码输入正确

    /**
     * Kept as a field and reused; in this class it only carries the "action.refreshThis" broadcast
     * after a successful change.
     */
    Intent intent = new Intent();
    /**
     * Assigned in onCreate so code outside this class can reach the running instance.
     */
    public static Activity pwdUserAlterActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any injected field is touched, since the fields stay null until xUtils
        // fills them from the layout.
        x.view().inject(this);
        pwdUserAlterActivity = this;
        YA_Application.getInstance().addActivity(this);     //将当前Activity登记到Application
        refreshAlter.setColorSchemeResources(R.color.titleblue);
        // TYPE_CLASS_TEXT combined with the password variation makes the field mask what is typed.
        oldpwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);
        newone.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);
        newtwo.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);
        //改变原密码的提示字体大小
        SpannableString sso = new SpannableString("请输入原密码");
        // The second argument true gives the size in dp, so the hint is 14dp whatever the screen
        // density. The span covers the whole hint, from 0 to its length, and leaves typed text
        // unaffected.
        AbsoluteSizeSpan asso = new AbsoluteSizeSpan(14,true);
        sso.setSpan(asso, 0, sso.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        oldpwd.setHint(new SpannableString(sso));

        //改变密码的提示字体大小
        SpannableString ssn = new SpannableString(getResources().getString(R.string.message10));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);
        ssn.setSpan(ass, 0, ssn.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        newone.setHint(new SpannableString(ssn));

        //改变再次密码的提示字体大小
        SpannableString ssf = new SpannableString(getResources().getString(R.string.message11));
        AbsoluteSizeSpan asf = new AbsoluteSizeSpan(14,true);
        ssf.setSpan(asf, 0, ssf.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        newtwo.setHint(new SpannableString(ssf));

        // The watcher fields are assigned by field initialisers at construction, so they are
        // already non-null when onCreate attaches them here.
        newone.addTextChangedListener(pwdWatcher1);
        newtwo.addTextChangedListener(pwdWatcher2);

        //下拉刷新时立即停止刷新动画
        refreshAlter.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAlter.setRefreshing(false);
            }
        });
    }
    //监听密码框中发生的改变
    private TextWatcher pwdWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field hides both the tick and the error, so clearing the box removes any
            // feedback instead of flagging it.
            if (TextUtils.isEmpty(newone.getText())) {
                newoneimg.setVisibility(View.GONE);
                newoneerror.setVisibility(View.GONE);
            } else {
                // The rule itself lives in isPWD, inherited from BaseActivity; this method only
                // maps its true/false result to tick or error.
                if (isPWD(newone.getText().toString())){
                    newoneimg.setVisibility(View.VISIBLE);
                    newoneerror.setVisibility(View.GONE);
                }else {
                    newoneimg.setVisibility(View.GONE);
                    newoneerror.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    //监听密码框2中发生的改变
    private TextWatcher pwdWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(newtwo.getText())) {
                newtwoimg.setVisibility(View.GONE);
                newtwoerror.setVisibility(View.GONE);
            } else {
                // Exact, case-sensitive string comparison: for example "abc123" against "abc1234"
                // or "ABC123" shows the error row.
                if (newtwo.getText().toString().equals(newone.getText().toString())){
                    newtwoimg.setVisibility(View.VISIBLE);
                    newtwoerror.setVisibility(View.GONE);
                }else {
                    newtwoimg.setVisibility(View.GONE);
                    newtwoerror.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Event(R.id.backinAlter)
    private void backAlter(View view){
        finish();
        overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
    }

    @Event(R.id.doneAlter)
    private void doneAlterClick(View view){
        // The spinner starts before validation, so each failing branch below has to switch it off
        // again itself.
        refreshAlter.setRefreshing(true);
        // Only the new password and its confirmation are checked locally; the old password is sent
        // exactly as typed.
        if (!isPWD(newone.getText().toString())){
            newoneimg.setVisibility(View.GONE);
            newoneerror.setVisibility(View.VISIBLE);
            refreshAlter.setRefreshing(false);
        }else if (!newtwo.getText().toString().equals(newone.getText().toString())){
            newtwoimg.setVisibility(View.GONE);
            newtwoerror.setVisibility(View.VISIBLE);
            refreshAlter.setRefreshing(false);
        }else {//修改登录密码
            if (!isConnected(this)){
                refreshAlter.setRefreshing(false);
                Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
            }else {
                RequestParams paramsUA = new RequestParams("https://mobile.example/index.php?module=api&action=user&cmd=updatepsw");
                // Turns off xUtils' own cookie handling; the session goes out only through the
                // explicit Cookie header built from CookieInsert.SESSIONID.
                paramsUA.setUseCookie(false);
                paramsUA.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                paramsUA.addHeader("MSI", YA_Application.getInstance().getIMEI());
                paramsUA.addHeader("WH", YA_Application.getInstance().getWH());         //获取屏幕宽和高
                paramsUA.addHeader("Cookie","PHPSESSID="+CookieInsert.SESSIONID);
                // Both values come from whatever screen started this one. getStringExtra returns
                // null when an extra is absent.
                paramsUA.addBodyParameter("mobile",getIntent().getStringExtra("pn"));
                paramsUA.addBodyParameter("verifycode",getIntent().getStringExtra("vcode"));
                paramsUA.addBodyParameter("oldpwd",oldpwd.getText().toString());
                paramsUA.addBodyParameter("password",newone.getText().toString());
                paramsUA.addBodyParameter("repassword", newtwo.getText().toString());
                x.http().post(paramsUA, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtil.i(result);      //解析json过程
                        // The whole outcome is read from the parsed bean's status and msg; the
                        // server's msg text is shown to the user as-is.
                        API_ResultBean bean = JsonUtils.jsonToBean(result,API_ResultBean.class);
                        int status = bean.getStatus();
                        String msg = bean.getMsg();
                        // Statuses 1001 to 1004 and the default branch behave the same: stop the
                        // spinner and toast msg. Only 0 takes a different path.
                        switch (status){
                            case 1001:
                                refreshAlter.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1002:
                                refreshAlter.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1003:
                                refreshAlter.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1004:
                                refreshAlter.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            // Success logs the user out. The login flag is cleared, receivers of
                            // "action.refreshThis" are notified, the stored password is overwritten
                            // with an empty string and the userid is removed.
                            case 0: //成功后清除登录信息并关闭页面
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                YA_Application.getInstance().setIslogin(false);
                                intent.setAction("action.refreshThis");
                                sendBroadcast(intent);
                                SharedPreferences sp = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("password","");
                                editor.remove("userid");
                                // commit writes synchronously, so the cleared password and removed
                                // userid are stored before the screens close.
                                editor.commit();
                                finish();
                                // This closes the user centre through its static handle and relies
                                // on that screen having set userCenterActivity.
                                UserCenterActivity.userCenterActivity.finish();
                                // finish() only schedules teardown, so the view is still usable
                                // here to stop the spinner.
                                refreshAlter.setRefreshing(false);
                                break;
                            default:    //其他状态同样停止刷新并提示
                                refreshAlter.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        refreshAlter.setRefreshing(false);
                        if (!isConnected(PwdUserAlterActivity.this)){
                            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                        }else {
                            LogUtil.i(ex.getMessage());
                            Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        refreshAlter.setRefreshing(false);
                        LogUtil.i(cex.getMessage());
                        Toast.makeText(x.app(),"AlterPwd--->onCancle",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key closes with the same slide animation as the header's back button, and the
        // event is still passed to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
