/*
 * Lets a user complete an account by entering a phone number, an SMS verification code, a password
 * and a nickname. It posts these to the supplement endpoint together with oid, token and
 * expires_in taken from the launching intent. Three text watchers update the check/warning icons
 * and error layouts while the user types, and doneInformation repeats the same checks before
 * sending. The get-code button calls codeService and starts a 60-second TimeCount that locks the
 * button. On a status 0 reply it stores the session cookie, user id, account and Base64 password,
 * marks the app logged in, opens HomeActivity and finishes both this screen and EntryActivity.
 */
package com.norvinex.yimaanswer.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * 类描述用户的详细信息
 * -----------------
 * 负责返回当前页面
 */
@ContentView(R.layout.layout_userinformation)
public class InformationActivity extends BaseActivity {

    @ViewInject(R.id.backinInformation)
    private RelativeLayout back; // 点击返回当前页面的布局

    /**
     * Phone number; it is checked by isMobileNO in numberWatcher, getcodeInformation and
     * doneInformation, and its last four characters feed the code-request hash.
     */
    @ViewInject(R.id.phoneInformation)
    private EditText phone; // 手机号码显示框

    /**
     * Shows the right drawable when the number passes isMobileNO and the warning drawable when it
     * fails; it is hidden while the field is empty.
     */
    @ViewInject(R.id.phoneImgInformation)
    private ImageView phoneImg; // 手机号码文字后面跟着的图片

    @ViewInject(R.id.codeInformation)
    private EditText code; // 验证码显示框

    /**
     * TimeCount greys out, disables and relabels this button while the countdown runs.
     */
    @ViewInject(R.id.btn_code_information)
    private Button getcode; // 获取验证码按钮

    @ViewInject(R.id.pwdInformation)
    private EditText pwd; // 密码显示框

    /**
     * Shown by pwdWatcher when a non-empty password fails isPWD, and by doneInformation on submit.
     */
    @ViewInject(R.id.pwdErrorInformation)
    private LinearLayout pwdError; // 密码错误时候的布局

    @ViewInject(R.id.ImgpwdInformation)
    private ImageView pwdImg; // 密码文字后面跟着的图片

    @ViewInject(R.id.nameInformation)
    private EditText name; // 昵称显示框

    /**
     * Shown when the nickname length falls outside 2 to 10 characters.
     */
    @ViewInject(R.id.nameErrorInformation)
    private LinearLayout nameError; // 昵称错误时的布局

    @ViewInject(R.id.ImgnameInformation)
    private ImageView nameImg; // 昵称后面跟着的图片

    @ViewInject(R.id.doneInformation)
    private Button done; // 完成操作按钮

    /**
     * Serves only as a busy indicator here: turned on when the supplement request is sent and
     * turned off by failure replies, errors and cancellation; no refresh listener is set.
     */
    @ViewInject(R.id.refreshInformation)
    private SwipeRefreshLayout refreshInformation; // 下拉刷新界面

    /**
     * Built in onCreate and started after each code request; calling start again restarts the full
     * 60 seconds.
     */
    private TimeCount time;

    /**
     * Holds the most recently created instance so other classes can reach it; set in onCreate and
     * not reset in this class.
     */
    public  static Activity informationActivity;

    Intent intent = new Intent(); // 界面跳转传参

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields; it must run before any of them is touched below, or they
        // are still null.
        x.view().inject(this);
        informationActivity= this;
        YA_Application.getInstance().addActivity(this);
        refreshInformation.setColorSchemeResources(R.color.titleblue);
        // 60000 ms in total with a tick every 1000 ms, so the button counts down roughly once per
        // second.
        time = new TimeCount(60000, 1000);
        //设置电话号码输入类型
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        //设置只显示数字
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        //设置密码类型
        pwd.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Each hint is wrapped in a 14 dip AbsoluteSizeSpan that covers the whole string, so the
        // hint renders at 14dp whatever the field's own text size; the true argument selects dip
        // units.
        SpannableString ssN1 = new SpannableString(getResources().getString(R.string.message7));
        AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(14, true);
        ssN1.setSpan(ass1, 0, ssN1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        phone.setHint(new SpannableString(ssN1));

        SpannableString ssN2 = new SpannableString(getResources().getString(R.string.message8));
        AbsoluteSizeSpan ass2 = new AbsoluteSizeSpan(14, true);
        ssN2.setSpan(ass2, 0, ssN2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pwd.setHint(new SpannableString(ssN2));

        SpannableString ssN3 = new SpannableString(getResources().getString(R.string.message9));
        AbsoluteSizeSpan ass3 = new AbsoluteSizeSpan(14, true);
        ssN3.setSpan(ass3, 0, ssN3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setHint(new SpannableString(ssN3));

        // Watchers are attached last, after the input types and hints are in place.
        phone.addTextChangedListener(numberWatcher);
        pwd.addTextChangedListener(pwdWatcher);
        name.addTextChangedListener(nameWatcher);
    }

    @Event(R.id.backinInformation)
    private void backInformation(View v) {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

    }

    @Event(R.id.btn_code_information)
    private void getcodeInformation(View v) {
        // The number check comes first; on failure only the warning icon appears and no request is
        // made.
        if (!isMobileNO(phone.getText().toString())) {
            phoneImg.setBackgroundResource(R.drawable.warning);
            phoneImg.setVisibility(View.VISIBLE);
        } else {
            phoneImg.setBackgroundResource(R.drawable.right);
            phoneImg.setVisibility(View.VISIBLE);
            // Connectivity is checked only once the number is valid; offline shows message0 and
            // the countdown does not start.
            if (!isConnected(this)) {
                Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
            } else {
                // The second argument is md5 of the IMEI followed by the last four characters of
                // the number; for "13800001234" (length 11), substring(7, 11) gives "1234".
                codeService(phone.getText().toString(), md5(YA_Application.getInstance().getIMEI() + phone.getText().toString().substring((phone.getText().toString().length()) - 4, phone.getText().toString().length())));
                // The countdown starts as soon as the request is issued, without waiting for any
                // reply from codeService.
                time.start();
            }
        }
    }

    @Event(R.id.doneInformation)
    private void doneInformation(View v) {
        // Checks run in the order phone, code, password, nickname, and only the first failure is
        // reported.
        if (!isMobileNO(phone.getText().toString())) {
            phoneImg.setVisibility(View.VISIBLE);
            phoneImg.setBackgroundResource(R.drawable.warning);
        } else {
            // The client checks only that the code is not empty; its content is left to the
            // server.
            if (TextUtils.isEmpty(code.getText())) {
                Toast.makeText(x.app(), "验证码未填写", Toast.LENGTH_SHORT).show();
            } else if (!isPWD(pwd.getText().toString())) {
                pwdError.setVisibility(View.VISIBLE);
            } else {
                // Inclusive bounds on character count: 2 and 10 pass, 1 and 11 fail, the same rule
                // nameWatcher applies.
                if ((name.length() >= 2) && (name.length() <= 10)) {
                    // The spinner goes on before the post; failure branches turn it off, and on
                    // success the screen finishes instead.
                    refreshInformation.setRefreshing(true);

                    RequestParams paramsInformation = new RequestParams("https://mobile.answer-api.example/index.php?module=api&action=user&cmd=supplement");
                    // The same three headers as the login request, all read from YA_Application.
                    paramsInformation.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                    paramsInformation.addHeader("MSI", YA_Application.getInstance().getIMEI());
                    paramsInformation.addHeader("WH", YA_Application.getInstance().getWH());

                    paramsInformation.addBodyParameter("mobile", phone.getText().toString());
                    paramsInformation.addBodyParameter("verifycode", code.getText().toString());
                    paramsInformation.addBodyParameter("password", pwd.getText().toString());
                    paramsInformation.addBodyParameter("nickname", name.getText().toString());
                    paramsInformation.addBodyParameter("otype", String.valueOf(1));
                    // These three values are forwarded from the launching intent's extras;
                    // getStringExtra returns null when an extra was not supplied.
                    paramsInformation.addBodyParameter("oid", getIntent().getStringExtra("oid"));
                    paramsInformation.addBodyParameter("token", getIntent().getStringExtra("token"));
                    paramsInformation.addBodyParameter("expires_in", getIntent().getStringExtra("expires_in"));

                    org.xutils.x.http().post(paramsInformation, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtil.i("---来自于Information---" + result);
                            // The reply's status selects the branch below, and msg is the text
                            // shown for failure codes.
                            API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                            int status = bean.getStatus();
                            String msg = bean.getMsg();
                            // Only 0 and 1001 to 1004 have branches; any other status leaves the
                            // spinner showing with no message.
                            switch (status) {
                                case 0:
                                    Intent intent = new Intent();
                                    // The "action.refreshThis" broadcast goes out before anything
                                    // is saved, so receivers get it even if the JSON parse below
                                    // fails.
                                    intent.setAction("action.refreshThis");
                                    sendBroadcast(intent);

                                    // Copies the PHPSESSID value from xUtils' cookie store into
                                    // CookieInsert.SESSIONID; the loop stops at the first match,
                                    // and if there is none the previous value stays.
                                    DbCookieStore instance = DbCookieStore.INSTANCE;
                                    List<HttpCookie> cookies = instance.getCookies();
                                    for (HttpCookie cookie : cookies) {
                                        if ("PHPSESSID".equals(cookie.getName())) {
                                            CookieInsert.SESSIONID = cookie.getValue();
                                            break;
                                        }
                                    }
                                    UserInfoBean infoBean = new UserInfoBean();
                                    try {
                                        // The user id comes from the "user" object of the raw
                                        // reply; a missing "user" or "id" throws JSONException,
                                        // which skips saving and navigation and leaves the spinner
                                        // running.
                                        infoBean.setId(new JSONObject(result).getJSONObject("user").getLong("id"));
                                        final SharedPreferences USERDATA = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = USERDATA.edit();
                                        editor.putLong("userid", infoBean.getId());
                                        editor.putString("account", phone.getText().toString());
                                        // The password is stored as Base64 of its
                                        // platform-default-charset bytes; Base64.DEFAULT also
                                        // appends line breaks, so readers must decode with Base64
                                        // rather than compare strings.
                                        editor.putString("password", Base64.encodeToString(pwd.getText().toString().getBytes(), Base64.DEFAULT));
                                        // apply writes to disk asynchronously, while the in-memory
                                        // preferences update at once.
                                        editor.apply();
                                        YA_Application.getInstance().setIslogin(true);
                                        LogUtil.i("来自于InformationSucc————");
                                        // Reuses the broadcast intent, so the intent that starts
                                        // HomeActivity also carries the "action.refreshThis"
                                        // action.
                                        intent.setClass(getApplicationContext(), HomeActivity.class);
                                        // LoginActivity sends "fromlogin" under the same "from"
                                        // key, so HomeActivity can tell the two entry paths apart.
                                        intent.putExtra("from", "frominformation");
                                        startActivity(intent);
                                        finish();
                                        // Finishing the static entry screen as well takes it off
                                        // the back stack, so Home is left on top.
                                        EntryActivity.entryActivity.finish();
                                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                // Codes 1001 to 1004 are handled the same way: stop the spinner
                                // and show the server's msg.
                                case 1001:
                                    refreshInformation.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 1002:
                                    refreshInformation.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 1003:
                                    refreshInformation.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 1004:
                                    refreshInformation.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // Any transport error clears both the spinner and the logged-in flag.
                            refreshInformation.setRefreshing(false);
                            YA_Application.getInstance().setIslogin(false);
                            // Re-checks connectivity when the error arrives to choose between the
                            // offline message and a generic failure toast.
                            if (!isConnected(InformationActivity.this)) {
                                Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                            } else {
                                LogUtil.i(ex.getMessage());
                                Toast.makeText(x.app(), "登录失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            // Cancellation is handled like an error, but with a debug-style toast.
                            refreshInformation.setRefreshing(false);
                            YA_Application.getInstance().setIslogin(false);
                            LogUtil.i(cex.getMessage());
                            Toast.makeText(x.app(), "Information--->onCancle", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                } else {
                    nameError.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Inner, not static, so it can reach the getcode button of the enclosing activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Each tick greys out and disables the button and shows the whole seconds left, truncated:
         * 45300 ms remaining shows "45 S".
         */
        @Override
        public void onTick(long millisUntilFinished) {
            getcode.setBackgroundResource(R.drawable.btn_gray);
            getcode.setClickable(false);
            getcode.setText(millisUntilFinished / 1000 + " S");
        }

        /**
         * Once the 60 seconds pass, the label, clickability and blue background are restored.
         */
        @Override
        public void onFinish() {
            getcode.setText(R.string.getcodenumber);
            getcode.setClickable(true);
            getcode.setBackgroundResource(R.drawable.btn_blue);
        }
    }

    /**
     * Only afterTextChanged does any work; it re-checks the whole field after every edit rather
     * than the changed range.
     */
    private TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(phone.getText())) {
                phoneImg.setVisibility(View.GONE);
            } else {
                if (isMobileNO(phone.getText().toString())) {
                    phoneImg.setBackgroundResource(R.drawable.right);
                    phoneImg.setVisibility(View.VISIBLE);
                } else {
                    phoneImg.setBackgroundResource(R.drawable.warning);
                    phoneImg.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * The icon and the error layout are never shown together; an empty field hides both.
     */
    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(pwd.getText())) {
                pwdImg.setVisibility(View.GONE);
                pwdError.setVisibility(View.GONE);
            } else {
                if (isPWD(pwd.getText().toString())) {
                    pwdImg.setVisibility(View.VISIBLE);
                    pwdError.setVisibility(View.GONE);
                } else {
                    pwdImg.setVisibility(View.GONE);
                    pwdError.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * Applies the same 2-to-10 character rule as doneInformation; an empty field hides both the
     * icon and the error.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(name.getText())) {
                nameImg.setVisibility(View.GONE);
                nameError.setVisibility(View.GONE);
            } else {
                if ((name.length() >= 2) && (name.length() <= 10)) {
                    nameImg.setVisibility(View.VISIBLE);
                    nameError.setVisibility(View.GONE);
                } else {
                    nameImg.setVisibility(View.GONE);
                    nameError.setVisibility(View.VISIBLE);
                }
            }


        }
    };

    /**
     * A back-key press finishes with the reverse slide, and the event is still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyevent.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, keyevent);
    }

}
