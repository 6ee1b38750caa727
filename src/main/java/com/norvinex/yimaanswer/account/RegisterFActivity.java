/*
 * First step of registration: it collects a phone number, a password and a name. Three
 * TextWatchers show live tick/error feedback for each field. The next-step button checks all three
 * again, plus the agreement checkbox. When online, it asks the server whether the phone number is
 * already registered; on status 0 with is_exist false it opens RegisterSActivity with the values
 * as "phone", "pwd" and "name" extras. The agreement link and the next step share one Intent
 * field.
 */
package com.norvinex.yimaanswer.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.DeclarationActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

//注册：填写手机号、密码和姓名
@ContentView(R.layout.layout_registerfirst)
public class RegisterFActivity extends BaseActivity {

    @ViewInject(R.id.backinref)
    private RelativeLayout back;
    @ViewInject(R.id.reNumber)
    private EditText reNumber;
    @ViewInject(R.id.rePwd)
    private EditText rePwd;
    @ViewInject(R.id.reName)
    private EditText reName;
    @ViewInject(R.id.reImgacc)
    private ImageView imgAcc;
    @ViewInject(R.id.reImgpwd)
    private ImageView imgPwd;
    @ViewInject(R.id.reImgname)
    private ImageView imgName;
    @ViewInject(R.id.numberErrorLin)
    private LinearLayout eNumber;
    @ViewInject(R.id.pwdErrorLin)
    private LinearLayout ePwd;
    @ViewInject(R.id.nameErrorLin)
    private LinearLayout eName;
    @ViewInject(R.id.renextstep)
    private Button nextStep;
    @ViewInject(R.id.checkBox)
    private CheckBox checkBox;
    @ViewInject(R.id.yhxyTxt)
    private TextView yhxyTxt;

    /**
     * Shared by yhxy and the success path of nextStep. setClass replaces the target each time, but
     * extras put for RegisterSActivity stay on the object, so a later agreement tap carries them
     * too.
     */
    Intent intent = new Intent();
    /**
     * Set in onCreate so code outside this class can reach the running instance.
     */
    public static Activity registerFActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede any use of the injected fields, which stay null until inject runs.
        x.view().inject(this);
        registerFActivity = this;
        YA_Application.getInstance().addActivity(this);     //将当前Activity登记到Application

        // Phone-class input shows a numeric dial-style keyboard; the field content is still plain
        // text for the checks.
        reNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        rePwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);

        //改变手机号、密码和姓名的提示字体大小
        SpannableString ssn = new SpannableString(getResources().getString(R.string.message7));
        // 14 with dip true means 14dp; the span covers the whole hint text only.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);
        ssn.setSpan(ass, 0, ssn.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        reNumber.setHint(new SpannableString(ssn));

        SpannableString ss = new SpannableString(getResources().getString(R.string.message8));
        AbsoluteSizeSpan as = new AbsoluteSizeSpan(14,true);
        ss.setSpan(as, 0, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rePwd.setHint(new SpannableString(ss));

        SpannableString sss = new SpannableString(getResources().getString(R.string.message9));
        AbsoluteSizeSpan ass3 = new AbsoluteSizeSpan(14,true);
        sss.setSpan(ass3, 0, sss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        reName.setHint(new SpannableString(sss));

        // The watcher fields are initialised at construction, before onCreate runs, so they are
        // non-null when attached.
        reNumber.addTextChangedListener(numberWatcher);
        rePwd.addTextChangedListener(pwdWatcher);
        reName.addTextChangedListener(nameWatcher);
    }
    //监听手机号框中发生的改变
    private TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field hides both tick and error, so an untouched or cleared field shows no
            // feedback.
            if (TextUtils.isEmpty(reNumber.getText())) {
                imgAcc.setVisibility(View.GONE);
                eNumber.setVisibility(View.GONE);
            } else {
                // The phone rule sits in isMobileNO from BaseActivity; here its result only
                // toggles the indicators.
                if (isMobileNO(reNumber.getText().toString())){
                    imgAcc.setVisibility(View.VISIBLE);
                    eNumber.setVisibility(View.GONE);
                }else {
                    imgAcc.setVisibility(View.GONE);
                    eNumber.setVisibility(View.VISIBLE);
                }
            }

        }
    };
    //监听密码框中发生的改变
    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(rePwd.getText())) {
                imgPwd.setVisibility(View.GONE);
                ePwd.setVisibility(View.GONE);
            } else {
                // Same pattern as the phone field, with isPWD from BaseActivity deciding tick or
                // error.
                if (isPWD(rePwd.getText().toString())){
                    imgPwd.setVisibility(View.VISIBLE);
                    ePwd.setVisibility(View.GONE);
                }else {
                    imgPwd.setVisibility(View.GONE);
                    ePwd.setVisibility(View.VISIBLE);
                }
            }

        }
    };
    //监听姓名框中发生的改变
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(reName.getText())) {
                imgName.setVisibility(View.GONE);
                eName.setVisibility(View.GONE);
            } else {
                // Length is counted in chars, inclusive at both ends: 1 char shows the error, 2 to
                // 10 show the tick, 11 shows the error again. nextStep uses the exact opposite
                // test.
                if (reName.length() >= 2 && reName.length() <= 10){
                    imgName.setVisibility(View.VISIBLE);
                    eName.setVisibility(View.GONE);
                }else {
                    imgName.setVisibility(View.GONE);
                    eName.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    @Event(R.id.backinref)
    private void backInREF(View view){
        finish();
        overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
    }
    /**
     * Opens the user agreement screen; this does not tick the checkbox, which the user must set
     * themselves.
     */
    @Event(R.id.yhxyTxt)
    private void yhxy(View view){
        intent.setClass(getApplicationContext(),DeclarationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
    }
    @Event(R.id.renextstep)
    private void nextStep(View view){
        // The checks run in order and stop at the first failure. For example, a valid phone with a
        // bad password shows only the password error row, and the name and checkbox are not looked
        // at.
        if (!isMobileNO(reNumber.getText().toString())){
            eNumber.setVisibility(View.VISIBLE);
        }else if (!isPWD(rePwd.getText().toString())){
            ePwd.setVisibility(View.VISIBLE);
        }else if (reName.length() < 2 || reName.length() > 10){
            eName.setVisibility(View.VISIBLE);
        }else if (!checkBox.isChecked()){
            // The agreement is checked last, so a toast about it appears only when all three
            // fields are valid.
            Toast.makeText(x.app(),"用户协议尚未通过",Toast.LENGTH_SHORT).show();
        }else {
            if (!isConnected(RegisterFActivity.this)){
                Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
            }else {
                // The values are taken when the button is tapped, so edits made while the request
                // is in flight do not reach RegisterSActivity unvalidated.
                final String phone = reNumber.getText().toString();
                final String pwd = rePwd.getText().toString();
                final String name = reName.getText().toString();
                RequestParams paramsRF = new RequestParams("https://mobile.example/index.php?module=api&action=user&cmd=check");
                paramsRF.setUseCookie(false);
                // The same device headers as the other account requests are sent, but no session
                // cookie, since the user is not yet logged in.
                paramsRF.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                paramsRF.addHeader("MSI", YA_Application.getInstance().getIMEI());
                paramsRF.addHeader("WH", YA_Application.getInstance().getWH());         //获取屏幕宽和高
                // Only the phone number goes to this availability check; the password and name
                // stay on the device until the next screen.
                paramsRF.addBodyParameter("mobile",phone);
                x.http().get(paramsRF, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        //解析json过程
                        API_ResultBean bean = JsonUtils.jsonToBean(result,API_ResultBean.class);
                        int status = bean.getStatus();
                        String msg = bean.getMsg();
                        // Read for every response but only consulted under status 0.
                        boolean is_exist = bean.is_exist();
                        // This switch has no default branch, so a status outside 0 and 1001 to
                        // 1004 gives the user no message at all.
                        switch (status){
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
                            case 0:
                                // Status 0 means the request succeeded; is_exist then decides
                                // whether the number is already registered.
                                if (is_exist){
                                    Toast.makeText(x.app(),"已注册的手机号", Toast.LENGTH_SHORT).show();
                                }else {
                                    // The extras are the values checked when the button was tapped.
                                    intent.putExtra("phone",phone);
                                    intent.putExtra("pwd",pwd);
                                    intent.putExtra("name",name);
                                    // getApplicationContext() only supplies the package for
                                    // setClass; startActivity is still called on this activity, so
                                    // the new screen joins its task.
                                    intent.setClass(getApplicationContext(),RegisterSActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                                }
                                break;
                        }
                    }
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Rechecks connectivity to choose between the offline message and a
                        // generic retry message, logging the exception text only in the second
                        // case.
                        if (!isConnected(RegisterFActivity.this)){
                            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                        }else {
                            LogUtil.i(ex.getMessage());
                            Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        LogUtil.i(cex.getMessage());
                        // The toast text names this screen, so a cancelled check can be told apart
                        // from the one in the password change screen.
                        Toast.makeText(x.app(),"RegisterF--->onCancle",Toast.LENGTH_SHORT).show();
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

        // The back key closes with the same slide as the header button, and the event is still
        // passed to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
