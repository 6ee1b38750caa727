/*
 * Signs a user in with a phone number and password by posting both to the login endpoint. On
 * status 0 it stores the user id, the account and the Base64 password in the YA_USERINFO
 * preferences, marks the app logged in, opens HomeActivity and finishes this screen and
 * EntryActivity. The account field is prefilled from those same preferences, so a number saved by
 * an earlier sign-in comes back. The SwipeRefreshLayout acts as the busy indicator during the
 * request and, when pulled, clears both fields.
 */
package com.norvinex.yimaanswer.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.EntryActivity;
import com.norvinex.yimaanswer.HomeActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.UserInfoBean;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import java.net.HttpCookie;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * -----------------
 * ---类描述用户登录---
 * -----------------
 * ---负责返回当前页面
 */
@ContentView(R.layout.layout_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.backinlogin)
    private RelativeLayout back; // 点击返回当前页面的布局

    @ViewInject(R.id.edtAcc)
    private EditText acc; // 用户手机号

    @ViewInject(R.id.edtPwd)
    private EditText pwd; // 用户密码

    @ViewInject(R.id.forget)
    private RelativeLayout forget; // 跳转到忘记密码界面

    @ViewInject(R.id.login)
    private Button login; // 登录操作按钮

    @ViewInject(R.id.imgacc)
    private ImageView imgacc;

    @ViewInject(R.id.imgpwd)
    private ImageView imgpwd;

    @ViewInject(R.id.errorNumberInLogin)
    private TextView errorA;

    @ViewInject(R.id.errorPwdInLogin)
    private TextView errorP;

    /**
     * Shows the busy state during the login request; pulling it down clears both fields instead.
     */
    @ViewInject(R.id.refreshLogin)
    private SwipeRefreshLayout refreshLogin;

    /**
     * Shared by forgetClick, which sets a new target class on it each time.
     */
    Intent intent = new Intent(); // 界面传值

    /**
     * Points at the live instance for other classes; onDestroy resets it.
     */
    public static Activity loginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any @ViewInject field is used below.
        x.view().inject(this);
        loginActivity = this;
        YA_Application.getInstance().addActivity(this);
        refreshLogin.setColorSchemeResources(R.color.titleblue);
        //设置电话号码输入类型
        acc.setInputType(InputType.TYPE_CLASS_PHONE);
        //设置密码类型
        pwd.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        SpannableString ssN = new SpannableString(getResources().getString(R.string.message7));
        AbsoluteSizeSpan assN = new AbsoluteSizeSpan(14, true);
        ssN.setSpan(assN, 0, ssN.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        acc.setHint(new SpannableString(ssN));

        SpannableString ssF = new SpannableString(getResources().getString(R.string.message8));
        AbsoluteSizeSpan assF = new AbsoluteSizeSpan(14, true);
        ssF.setSpan(assF, 0, ssF.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pwd.setHint(new SpannableString(ssF));

        // The same preferences file the success branch writes; "account" falls back to "" before
        // any successful login.
        SharedPreferences USERDATA = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);

        acc.setText(USERDATA.getString("account", ""));
        // Puts the cursor after the prefilled number so typing continues at its end.
        acc.setSelection(acc.length());
        // Pulling down clears both fields, drops focus from the password, then stops the indicator
        // at once.
        refreshLogin.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                acc.getText().clear();
                pwd.getText().clear();
                pwd.clearFocus();
                refreshLogin.setRefreshing(false);
            }
        });
    }

    @Event(R.id.backinlogin)
    private void backInLoginClick(View v) {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Event(R.id.login)
    private void loginCommit(View v) {
        // Only emptiness is checked here; no number or password format is validated, unlike
        // InformationActivity.
        if (TextUtils.isEmpty(acc.getText()) || TextUtils.isEmpty(pwd.getText())) {
            Toast.makeText(x.app(), "请填写完整", Toast.LENGTH_SHORT).show();
        } else {
            // The spinner goes on before the connectivity check, so the offline branch must turn
            // it off again.
            refreshLogin.setRefreshing(true);
            if (!isConnected(this)) {
                refreshLogin.setRefreshing(false);
                Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
            } else {
                RequestParams paramsLogin = new RequestParams("https://mobile.answer-api.example/index.php?module=api&action=user&cmd=login");
                paramsLogin.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                paramsLogin.addHeader("MSI", YA_Application.getInstance().getIMEI());
                paramsLogin.addHeader("WH", YA_Application.getInstance().getWH());
                paramsLogin.addBodyParameter("mobile", acc.getText().toString());
                paramsLogin.addBodyParameter("password", pwd.getText().toString());
                org.xutils.x.http().post(paramsLogin, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtil.i("---来自于Login---" + result);
                        // The cookie is copied before the status is read, so SESSIONID is updated
                        // even when the reply reports a failure.
                        DbCookieStore instance = DbCookieStore.INSTANCE;
                        List<HttpCookie> cookies = instance.getCookies();
                        for (HttpCookie cookie : cookies) {
                            if ("PHPSESSID".equals(cookie.getName())) {
                                CookieInsert.SESSIONID = cookie.getValue();
                                break;
                            }
                        }
                        API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                        int status = bean.getStatus();
                        String msg = bean.getMsg();
                        // Every non-zero status, listed or not, stops the spinner and shows the
                        // server's msg.
                        switch (status) {
                            case 0:
                                Intent intent = new Intent();
                                intent.setAction("action.refreshThis");
                                sendBroadcast(intent);
                                UserInfoBean infoBean = new UserInfoBean();
                                try {
                                    // A missing "user" or "id" throws JSONException, which skips
                                    // saving and navigation and leaves the spinner running.
                                    infoBean.setId(new JSONObject(result).getJSONObject("user").getLong("id"));
                                    final SharedPreferences USERDATA = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = USERDATA.edit();
                                    editor.putLong("userid", infoBean.getId());
                                    editor.putString("account", acc.getText().toString());
                                    // Stored with the same encoding as InformationActivity, so
                                    // values saved by either screen read back the same way.
                                    editor.putString("password", Base64.encodeToString(pwd.getText().toString().getBytes(), Base64.DEFAULT));
                                    editor.apply();
                                    YA_Application.getInstance().setIslogin(true);
                                    // Reuses the broadcast intent, so it still carries the
                                    // "action.refreshThis" action.
                                    intent.setClass(getApplicationContext(), HomeActivity.class);
                                    intent.putExtra("from", "fromlogin");
                                    startActivity(intent);
                                    finish();
                                    // Also finishes the entry screen through its static reference.
                                    EntryActivity.entryActivity.finish();
                                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1001:
                                refreshLogin.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1002:
                                refreshLogin.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1003:
                                refreshLogin.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1004:
                                refreshLogin.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                refreshLogin.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        refreshLogin.setRefreshing(false);
                        YA_Application.getInstance().setIslogin(false);
                        // Connectivity is checked again when the error arrives to pick the
                        // message.
                        if (!isConnected(LoginActivity.this)) {
                            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtil.i(ex.getMessage());
                            Toast.makeText(x.app(), "登录失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        // Cancellation clears the spinner and the logged-in flag, like an error.
                        refreshLogin.setRefreshing(false);
                        YA_Application.getInstance().setIslogin(false);
                        LogUtil.i(cex.getMessage());
                        Toast.makeText(x.app(), "Login--->onCancle", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }
    }


    @Event(R.id.forget)
    private void forgetClick(View v) {
        // setClass replaces any earlier target on the shared intent; no extras are added.
        intent.setClass(getApplicationContext(), PwdFrogetActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // A back-key press finishes with the reverse slide and is still handed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyevent.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, keyevent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only while it still points at this instance, so a newer
        // LoginActivity that replaced it keeps its reference.
        if (loginActivity == this) {
            loginActivity = null;
        }
    }
}
