/*
 * Second registration screen: shows the phone number passed in the "phone" extra, lets the user
 * request a verification code and type it in, then posts the registration with the phone, code,
 * "pwd" and "name" extras. When the server answers status 0, the screen at once posts a login with
 * the same phone and password. On login status 0 it stores the session cookie value, user id and
 * account, marks the app as logged in, opens HomeActivity and finishes the entry screen and both
 * registration screens. The SwipeRefreshLayout serves as a busy indicator around these requests,
 * and a 60 second TimeCount locks the get-code button after each code request.
 */
package com.norvinex.yimaanswer.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * 注册-- 第二步
 */
@ContentView(R.layout.layout_registersecond)
public class RegisterSActivity extends BaseActivity {
    @ViewInject(R.id.backinres)
    private RelativeLayout back;
    @ViewInject(R.id.yourNumber)
    private TextView yourNumber;
    @ViewInject(R.id.codeNumber)
    private EditText codeNumber;
    @ViewInject(R.id.btn_getCode)
    private Button getCode;
    @ViewInject(R.id.redone)
    private Button reDone;
    @ViewInject(R.id.refreshRegist)
    private SwipeRefreshLayout refresh;


    /**
     * Created in onCreate, started in getcodeInRES and cancelled in onDestroy, so the button
     * countdown never outlives the screen.
     */
    private TimeCount time;//计时器


    /**
     * Static handle so other screens can finish this one; onDestroy clears it only if it still
     * points at this instance.
     */
    public static Activity registerSActivity;
    /**
     * One shared Intent used first for the refresh broadcast and then, with a class set, to open
     * HomeActivity, so it still carries the broadcast action when started.
     */
    Intent intent = new Intent();//意图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any @ViewInject field is touched; every view field below is
        // null until this call.
        x.view().inject(this);

        registerSActivity = this;
        YA_Application.getInstance().addActivity(this);

        refresh.setColorSchemeResources(R.color.titleblue);

        // 60000 ms total with a tick every 1000 ms gives a one-minute lock with a label update
        // each second.
        time = new TimeCount(60000, 1000);//构造CountDownTimer对象
        yourNumber.setText(getIntent().getStringExtra("phone"));
        codeNumber.setInputType(InputType.TYPE_CLASS_NUMBER);//只显示数字键盘

        /**
         *  SwipeRefreshLayout的刷新回调
         */
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A manual pull is cancelled at once, so the spinner only shows while registerDone
            // turns it on.
            @Override
            public void onRefresh() {
                //显示或隐藏刷新进度条
                refresh.setRefreshing(false);
            }
        });
    }


    /**
     * 返回--操作
     *
     * @param view
     */
    @Event(R.id.backinres)
    private void backInRES(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * 获取-- 验证码
     *
     * @param view
     */
    @Event(R.id.btn_getCode)
    private void getcodeInRES(View view) {
        // Without a connection only a toast is shown; no code is requested and the timer does not
        // start.
        if (!isConnected(RegisterSActivity.this)) {
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
        } else {
            // The key is the IMEI followed by the last four digits of the shown number, e.g.
            // number 13800001234 gives IMEI + "1234", passed through md5. The number must have at
            // least four characters or substring throws.
            codeService(yourNumber.getText().toString(), md5(YA_Application.getInstance().getIMEI() + yourNumber.getText().toString().substring(yourNumber.getText().toString().length() - 4, yourNumber.getText().toString().length())));
            // The countdown starts as soon as the request is sent, whatever the server later
            // answers.
            time.start();
        }
    }

    /**
     * 完成--注册
     *
     * @param view
     */
    @Event(R.id.redone)
    private void registerDone(View view) {
        // Spinner stays on until one of the callbacks below turns it off.
        refresh.setRefreshing(true);

        RequestParams paramsRS = new RequestParams("https://mobile.api.example/index.php?module=api&action=user&cmd=regist");

        // The same three device headers are sent on both the registration and the login request.
        paramsRS.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsRS.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsRS.addHeader("WH", YA_Application.getInstance().getWH());

        // Phone, password and nickname come from the extras set by the first registration step;
        // only the code comes from this screen.
        paramsRS.addBodyParameter("mobile", getIntent().getStringExtra("phone"));
        paramsRS.addBodyParameter("verifycode", codeNumber.getText().toString());
        paramsRS.addBodyParameter("password", getIntent().getStringExtra("pwd"));
        paramsRS.addBodyParameter("nickname", getIntent().getStringExtra("name"));
        x.http().post(paramsRS, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                int status = bean.getStatus();
                String msg = bean.getMsg();
                // Status 0 chains into the login; 1001 to 1004 show the server message; any other
                // status gets no branch and leaves the spinner on.
                switch (status) {
                    case 0:
                        //开始自动登录
                        RequestParams params = new RequestParams("https://mobile.api.example/index.php?module=api&action=user&cmd=login");

                        params.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                        params.addHeader("MSI", YA_Application.getInstance().getIMEI());
                        params.addHeader("WH", YA_Application.getInstance().getWH());

                        // Login reuses the phone and password extras, so the user is not asked to
                        // type them again.
                        params.addBodyParameter("mobile", getIntent().getStringExtra("phone"));
                        params.addBodyParameter("password", getIntent().getStringExtra("pwd"));

                        x.http().post(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                LogUtil.i("---来自于Register---" + result);
                                API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                                int status = bean.getStatus();
                                String msg = bean.getMsg();

                                switch (status) {
                                    case 0:
                                        /**
                                         * 发送广播 调用函数 刷新界面
                                         */
                                        intent.setAction("action.refreshThis");
                                        // Broadcast goes out before the user id is parsed, so
                                        // receivers are told even if parsing later fails.
                                        sendBroadcast(intent);

                                        //拿到sessionid--- 存储sessionid
                                        DbCookieStore instance = DbCookieStore.INSTANCE;

                                        // xUtils keeps cookies from earlier responses in
                                        // DbCookieStore, which is where the login session cookie
                                        // is read.
                                        List<HttpCookie> cookies = instance.getCookies();

                                        // Only the first cookie named PHPSESSID is taken; if none
                                        // exists, CookieInsert.SESSIONID keeps its old value.
                                        for (HttpCookie c : cookies) {
                                            if ("PHPSESSID".equals(c.getName())) {
                                                CookieInsert.SESSIONID = c.getValue();//使用 HttpCookie 拿到 值
                                                break;
                                            }
                                        }

                                        //返回信息-- USERID
                                        UserInfoBean userinfo = new UserInfoBean();
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            // The reply must hold a "user" object with a numeric
                                            // "id"; otherwise JSONException skips saving, the
                                            // login flag and opening HomeActivity.
                                            userinfo.setId(jsonObject.getJSONObject("user").getLong("id"));

                                            //存储账户信息
                                            SharedPreferences getdata = getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE);
                                            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = getdata.edit();
                                            editor.putLong("userid", userinfo.getId());
                                            editor.putString("account", getIntent().getStringExtra("phone"));
                                            // Password is stored Base64-encoded with the DEFAULT
                                            // flag, which adds a line break, e.g. "abc" is saved
                                            // as "YWJj" plus a newline.
                                            editor.putString("password", Base64.encodeToString(getIntent().getStringExtra("pwd").getBytes(), Base64.DEFAULT));
                                            // apply() writes in the background; the values are
                                            // readable in memory at once.
                                            editor.apply();

                                            /**
                                             * 设置 此时 已经登录
                                             */
                                            YA_Application.getInstance().setIslogin(true);
                                            LogUtil.i("来自于Register————");

                                            // The "from" extra tells HomeActivity it was opened
                                            // right after registering.
                                            intent.setClass(getApplicationContext(), HomeActivity.class);
                                            intent.putExtra("from", "fromregister");
                                            startActivity(intent);

                                            //销毁三个界面 登录 注册一 注册二
                                            EntryActivity.entryActivity.finish();
                                            // The entry and first registration screens must still
                                            // be alive here, since their static handles are
                                            // dereferenced without checks.
                                            RegisterFActivity.registerFActivity.finish();
                                            RegisterSActivity.this.finish();
                                            // Called after finish() so the closing transition uses
                                            // these slide animations.
                                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // Login statuses 1001 to 1004 all hide the spinner and show
                                    // the server message.
                                    case 1001:
                                        refresh.setRefreshing(false);
                                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1002:
                                        refresh.setRefreshing(false);
                                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1003:
                                        refresh.setRefreshing(false);
                                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1004:
                                        refresh.setRefreshing(false);
                                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                        break;
                                }

                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                /**
                                 * 登录失败
                                 */
                                refresh.setRefreshing(false);
                                // Registration already succeeded on the server by now; only the
                                // login state is reset.
                                YA_Application.getInstance().setIslogin(false);

                                // Offline errors show the shared no-network message; other errors
                                // log the exception and show a generic login failure.
                                if (!isConnected(RegisterSActivity.this)) {
                                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                                } else {
                                    LogUtil.i(ex.getMessage());
                                    Toast.makeText(x.app(), "登录失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {
                                refresh.setRefreshing(false);
                                YA_Application.getInstance().setIslogin(false);
                                LogUtil.i(cex.getMessage());
                                Toast.makeText(x.app(), "Login--->onCancle", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                        break;
                    // Registration statuses 1001 to 1004 stop the spinner and show the server
                    // message without trying to log in.
                    case 1001:
                        refresh.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 1002:
                        refresh.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 1003:
                        refresh.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 1004:
                        refresh.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Request failed before any status was read, so nothing about login is changed.
                refresh.setRefreshing(false);
                if (!isConnected(RegisterSActivity.this)) {
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                } else {
                    LogUtil.i(ex.getMessage());
                    Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                refresh.setRefreshing(false);
                LogUtil.i(cex.getMessage());
                Toast.makeText(x.app(), "RegisterS--->onCancle", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * 倒计时
     */
    class TimeCount extends CountDownTimer {
        /**
         * Holds the get-code button grey and unclickable while counting down, then restores it.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCode.setBackgroundResource(R.drawable.btn_gray);
            getCode.setClickable(false);
            // Whole seconds left, e.g. 42500 ms shows "42 S".
            getCode.setText(millisUntilFinished / 1000 + " S");
        }

        @Override
        public void onFinish() {
            // When the countdown ends the button gets its original label, colour and clickability
            // back.
            getCode.setText(R.string.getcodenumber);
            getCode.setClickable(true);
            getCode.setBackgroundResource(R.drawable.btn_blue);
        }
    }


    /**
     * 监听返回-- 和Activity的返回 一样
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back press closes the screen with the same slide animation as the back button in the
        // title bar.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        // The key is still passed on to the superclass after finishing.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick from updating the button of a destroyed screen.
        time.cancel();//离开页面时停止倒计时
        // A newer instance may already have replaced the handle, so it is cleared only when it is
        // this one.
        if (registerSActivity == this) {
            registerSActivity = null;
        }
    }
}
