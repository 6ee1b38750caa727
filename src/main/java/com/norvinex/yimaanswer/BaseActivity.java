/*
 * Static helpers for the screens that extend this activity: a connectivity check, regex checks for
 * a mobile number and a password, lowercase hex MD5 of UTF-8 text, and a POST that asks the server
 * to send an SMS code. The POST reads its User-Agent, MSI and WH headers from the YA_Application
 * singleton, so those setters must have run before codeService is called. The reply arrives later
 * on the xUtils callback, which only logs and may show a toast; nothing is returned to the caller.
 */
package com.norvinex.yimaanswer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 所有界面（启动页除外）的父类：网络判断、手机号和密码校验、md5、获取验证码
 */
public class BaseActivity extends AppCompatActivity {

    //网络是否连接
    public static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check reports
        // that case as not connected.
        return info != null && info.isConnected();
    }

    //手机号：11位，1开头，第二位3-9
    public static boolean isMobileNO(String mobile) {
        // String.matches must match the whole string, so no anchors are needed; e.g. a 1, then a
        // 3, then nine digits (11 characters) passes, while a leading 2 or a 12-digit string
        // fails. A null argument throws.
        return mobile.matches("1[3-9]\\d{9}");
    }

    //密码：6-16位字母或数字
    public static boolean isPWD(String pwd) {
        // Whole-string match of 6 to 16 ASCII letters or digits; a 5- or 17-character value, or
        // any symbol or space, fails.
        return pwd.matches("[A-Za-z0-9]{6,16}");
    }

    //md5（小写十六进制）
    public static String md5(String string) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits through %02x, giving 32
            // characters; the formatter treats a negative byte as unsigned, so -1 prints as ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this unchecked wrap is not expected to
            // fire.
            throw new RuntimeException(e);
        }
    }

    //获取短信验证码，sign为MSI加手机号后四位的md5
    public static void codeService(String mobile, String sign) {
        RequestParams paramsCode = new RequestParams("https://mobile.answer-api.example/index.php?module=api&action=user&cmd=sendcode");
        paramsCode.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsCode.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsCode.addHeader("WH", YA_Application.getInstance().getWH());
        paramsCode.addBodyParameter("mobile", mobile);
        paramsCode.addBodyParameter("sign", sign);
        // The post is asynchronous: codeService returns at once and the callbacks below run once
        // the request completes.
        x.http().post(paramsCode, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(result);
                API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                // Only statuses 1001 to 1004 show the server's msg as a toast; any other status is
                // logged above and otherwise ignored.
                switch (bean.getStatus()) {
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        Toast.makeText(x.app(), bean.getMsg(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(ex.getMessage());
                // On failure a fixed retry message is shown; the exception detail goes only to the
                // log.
                Toast.makeText(x.app(), "验证码获取失败，请稍后重试。", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
