/*
 * Entry screen offering login, registration and WeChat sign-in, with the swipe-refresh spinner
 * serving as the busy indicator for the WeChat chain. Tapping the WeChat icon sends an
 * authorization request through the SDK. Each onResume reads "code" from the "YA_USERINFO"
 * preferences and, if it is non-empty, exchanges it at the WeChat OAuth endpoint for a token and
 * openid. oauth() then posts these to the app server. A reply without "user" opens
 * InformationActivity with the values, and status 0 with a user saves the session cookie and
 * account, marks login and moves on to HomeActivity. Back exits the whole app.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.norvinex.yimaanswer.account.InformationActivity;
import com.norvinex.yimaanswer.account.LoginActivity;
import com.norvinex.yimaanswer.account.RegisterFActivity;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.WXBean;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import java.net.HttpCookie;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Description:加载登录、注册页面
 */
@ContentView(R.layout.layout_entry)
public class EntryActivity extends BaseActivity {
    /**
     * Static handle to the current instance, set in onCreate for use by other classes.
     */
    public static Activity entryActivity;
    @ViewInject(R.id.loginBtn)
    private Button login;

    @ViewInject(R.id.regBtn)
    private Button register;

    @ViewInject(R.id.wechat)
    private ImageView wechat;

    @ViewInject(R.id.refreshEntry)
    private SwipeRefreshLayout refreshEntry;

    /**
     * Shared by every navigation here; setClass only changes the target, so extras and the action
     * set earlier in oauth stay on this Intent for later starts.
     */
    Intent intent = new Intent();
    /**
     * Filled from the regex match in oauth; when nothing matches it keeps its earlier value, which
     * may be null.
     */
    private String pwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        entryActivity = this;

        YA_Application.getInstance().addActivity(this);

        refreshEntry.setColorSchemeResources(R.color.titleblue);
        // 透明状态栏和导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Both flags let the layout draw behind the status and navigation bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Override
    protected void onResume() {
        // The spinner is switched on before the check; the empty-code branch stops it at once, and
        // otherwise the request callbacks stop it.
        refreshEntry.setRefreshing(true);
        super.onResume();
        SharedPreferences sp = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);
        // The "" default means a missing key takes the same path as an empty code.
        String code = sp.getString("code", "");
        if (code.isEmpty()) {
            refreshEntry.setRefreshing(false);
        } else {
            //微信授权
            final String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + code + "&grant_type=authorization_code";
            // The stored code is appended as a query parameter, with grant_type
            // authorization_code, for the token exchange.
            RequestParams params = new RequestParams(path);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    refreshEntry.setRefreshing(false);
                    // The body is mapped onto WXBean whether it is a token reply or an error
                    // reply; the expires_in check below tells them apart.
                    WXBean mInfo = JsonUtils.jsonToBean(result, WXBean.class);
                    String access_token = mInfo.getAccess_token();
                    String expires_in = mInfo.getExpires_in();
                    String openid = mInfo.getOpenid();
                    String scope = mInfo.getScope();
                    String unionid = mInfo.getUnionid();
                    if (expires_in == null) {   //授权码已失效或已用过：返回的是错误信息
                        return;
                    }
                    LogUtil.i("WX_------" + expires_in + "\n" + openid + "\n" + scope + "\n" + unionid);
                    // Integer.valueOf throws NumberFormatException if expires_in is not numeric;
                    // otype is passed as 1 with the openid and access token.
                    oauth(1, openid, access_token, Integer.valueOf(expires_in));
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    refreshEntry.setRefreshing(false);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    refreshEntry.setRefreshing(false);
                }

                @Override
                public void onFinished() {
                    // xUtils calls onFinished after success, error or cancel, so the spinner is
                    // stopped here whatever the outcome.
                    refreshEntry.setRefreshing(false);
                }
            });
        }
    }

    @Event(R.id.loginBtn)
    private void loginClick(View view) {
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.regBtn)
    private void regBtnClick(View view) {
        intent.setClass(getApplicationContext(), RegisterFActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.wechat)
    private void wechatClick(View view) {
        refreshEntry.setRefreshing(true);
        // Without the WeChat app, a toast is shown and the spinner is stopped; otherwise the
        // spinner stays on after the request is sent.
        if (!YA_Application.api.isWXAppInstalled()) {
            Toast.makeText(x.app(), "没有安装微信", Toast.LENGTH_SHORT).show();
            refreshEntry.setRefreshing(false);
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for user-info permission; WeChat sends the state string back
            // with its answer.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            YA_Application.api.sendReq(req);
        }
    }

    /**
     * Posts otype, oid, token and expires_in as body fields with three device headers from
     * YA_Application; the reply decides which screen comes next.
     */
    private void oauth(int otype, final String oid, final String token, final int expires_in) {
        final RequestParams paramsOauth = new RequestParams("https://user.api.example/index.php?module=api&action=user&cmd=oauth");
        paramsOauth.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsOauth.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsOauth.addHeader("WH", YA_Application.getInstance().getWH());
        paramsOauth.addBodyParameter("otype", String.valueOf(otype));
        paramsOauth.addBodyParameter("oid", oid);
        paramsOauth.addBodyParameter("token", token);
        paramsOauth.addBodyParameter("expires_in", String.valueOf(expires_in));
        x.http().post(paramsOauth, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i("要不要补充资料------");
                // Status and msg come from the bean mapping, while the same text is parsed again
                // as a JSONObject to look at "user".
                API_ResultBean mInfo = JsonUtils.jsonToBean(result, API_ResultBean.class);
                int status = mInfo.getStatus();
                String msg = mInfo.getMsg();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // isNull is true both when "user" is absent and when it is JSON null.
                    if (jsonObject.isNull("user")) {    //没有用户信息
                        intent.setClass(getApplicationContext(), InformationActivity.class);
                        // The OAuth values go along as extras so the information screen receives
                        // them; expires_in travels as a String.
                        intent.putExtra("oid", oid);
                        intent.putExtra("token", token);
                        intent.putExtra("expires_in", String.valueOf(expires_in));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    } else {                            //用户信息存在
                        switch (status) {
                            case 0:     //成功--：直接跳转
                                // The action stays on the shared Intent, so the HomeActivity start
                                // further down carries it as well.
                                intent.setAction("action.refreshThis");
                                sendBroadcast(intent);
                                //获取PHPSESSID
                                DbCookieStore instance = DbCookieStore.INSTANCE;
                                // Scans the xUtils cookie store and copies the first PHPSESSID
                                // value into CookieInsert.SESSIONID, which FeedbackActivity later
                                // sends as its Cookie header.
                                List<HttpCookie> cookies = instance.getCookies();
                                for (HttpCookie cookie : cookies) {
                                    if ("PHPSESSID".equals(cookie.getName())) {
                                        CookieInsert.SESSIONID = cookie.getValue();
                                        break;
                                    }
                                }
                                // 获取用户信息并且存储SharedPreferences
                                try {
                                    final JSONObject userJson = jsonObject.getJSONObject("user");
                                    // 从secret中还原密码：oid与用户id之间的部分
                                    Pattern pattern = Pattern.compile(oid + "(.*)" + userJson.getString("id"));
                                    // Example: oid "abc", user id 42, decoded secret "abcxyz42"
                                    // gives group(1) "xyz"; oid is placed into the pattern as
                                    // regex text, and the loop keeps the last match.
                                    Matcher matcher = pattern.matcher(new String(Base64.decode(userJson.getString("secret"), Base64.DEFAULT)));
                                    while (matcher.find()) {
                                        pwd = matcher.group(1);
                                    }

                                    SharedPreferences getdata = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = getdata.edit();
                                    editor.putLong("userid", userJson.getLong("id"));
                                    editor.putString("account", userJson.getString("mobile"));
                                    // Base64.DEFAULT output ends in a newline, so the stored value
                                    // carries one.
                                    editor.putString("password", Base64.encodeToString(pwd.getBytes(), Base64.DEFAULT));
                                    editor.apply();
                                    YA_Application.getInstance().setIslogin(true);
                                    intent.setClass(getApplicationContext(), HomeActivity.class);
                                    // Marks this launch of HomeActivity with the "from" value
                                    // "frominformationhasuser".
                                    intent.putExtra("from", "frominformationhasuser");
                                    startActivity(intent);
                                    // finish() removes the entry screen, so Back from HomeActivity
                                    // does not return to it.
                                    finish();
                                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Codes 1001 to 1004 are handled alike: stop the spinner and toast the
                            // server's msg. Any other status matches no case.
                            case 1001:
                                refreshEntry.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1002:
                                refreshEntry.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1003:
                                refreshEntry.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1004:
                                refreshEntry.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                refreshEntry.setRefreshing(false);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                refreshEntry.setRefreshing(false);
            }

            @Override
            public void onFinished() {
                refreshEntry.setRefreshing(false);
            }
        });
    }

    //点击返回退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls YA_Application.exit() and returns true, so super never receives the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            YA_Application.getInstance().exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
