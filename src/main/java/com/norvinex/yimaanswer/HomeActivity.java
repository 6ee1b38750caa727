/*
 * Runs the home screen, where the user types a question of 7 to 30 characters, asks the server
 * whether it already exists, and moves on to SupplementActivity when it does not. At start the
 * pull-to-refresh spinner is shown, and the "from" extra picks what happens next: a one-second
 * TimeCountHome hides the spinner, or refreshService logs in again with the account and
 * Base64-decoded password stored in YA_USERINFO. A successful login sends "action.refreshThis" to
 * this activity's own receiver and stores the PHPSESSID value in CookieInsert.SESSIONID, which
 * commit later sends as its Cookie header. The Intent field is shared by every screen change.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.UserInfoBean;
import com.norvinex.yimaanswer.questions.MyQuestionsActivity;
import com.norvinex.yimaanswer.recommend.RecommendActivity;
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

@ContentView(R.layout.layout_home)
public class HomeActivity extends BaseActivity {

    //倒计时
    private TimeCountHome timeHome;
    //刷新控件
    @ViewInject(R.id.refreshHome)
    private SwipeRefreshLayout refreshHome;

    /**
     * Input for the question; textWatcher trims it to MAX_COUNT characters and keeps the counter
     * in numberC current.
     */
    @ViewInject(R.id.edtAsk)
    private EditText edtAsk;
    @ViewInject(R.id.btnQ)
    private Button btnQ;
    @ViewInject(R.id.homeviewOne)
    private ImageView homeViewOne;
    @ViewInject(R.id.homeviewTwo)
    private ImageView homeViewTwo;
    /**
     * Overlay that holds the two first-run guide images; it is visible only until the second image
     * is tapped.
     */
    @ViewInject(R.id.frameView)
    private FrameLayout frameView;
    @ViewInject(R.id.myQuestions)
    private RelativeLayout myQuestions;
    @ViewInject(R.id.recommend)
    private RelativeLayout recommend;
    @ViewInject(R.id.userCenter)
    private RelativeLayout user;

    /**
     * A single Intent is reused for every navigation, and only its target class is reset, so an
     * extra added earlier (such as "question" in commit) is still on it when a later screen is
     * opened.
     */
    Intent intent = new Intent();

    /**
     * Static handle on the live instance, set in onCreate; onDestroy clears it only while it still
     * points at this instance, so a newer HomeActivity keeps its own reference.
     */
    public static Activity homeActivity;

    //返回键退出
    private long exitTime = 0;

    //字数和edit
    private static final int MAX_COUNT = 30;
    @ViewInject(R.id.count)
    private TextView numberC;
    /**
     * Selection bounds captured in afterTextChanged; the trim loop moves both back one step for
     * each character it removes.
     */
    private int editStart;
    private int editEnd;

    //first
    boolean isFirstHome = false;

    /**
     * Enforces MAX_COUNT by deleting characters just before the cursor, then refreshes the
     * counter.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {
            // The selection is read before any edit, because the deletions below are placed
            // relative to it.
            editStart = edtAsk.getSelectionStart();
            editEnd = edtAsk.getSelectionEnd();

            // 先去掉监听器，否则会出现栈溢出
            edtAsk.removeTextChangedListener(textWatcher);


            // calculateLength counts one per character, so each pass removes the character just
            // before the cursor until 30 or fewer remain, with one toast per removal. Example:
            // pasting to reach 32 characters with the cursor at 32 deletes ranges [31,32) and
            // [30,31), leaving 30 characters and the cursor at 30.
            while ((calculateLength(s.toString())) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
                Toast.makeText(HomeActivity.this, "字数已满", Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }

            // Puts the cursor back where the trimmed text now ends at the edit point, instead of
            // wherever the deletions left it.
            edtAsk.setSelection(editStart);

            // 恢复监听器
            edtAsk.addTextChangedListener(textWatcher);

            // Runs after the listener is restored, so the counter shows the length after trimming.
            setRightCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        homeActivity = this;

        YA_Application.getInstance().addActivity(this);
        // Total time and interval are both 1000 ms, so the timer just waits about one second and
        // then onFinish hides the spinner.
        timeHome = new TimeCountHome(1000, 1000);
        refreshHome.setColorSchemeResources(R.color.titleblue);
        //first refresh
        final SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isConnected(HomeActivity.this)) {
                    refreshHome.setRefreshing(false);
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                } else {
                    timeHome.start();
                }

            }
        };

        // Posted so that it runs after the layout is attached, which lets setRefreshing(true) show
        // the spinner; the "from" extra then chooses between the timer and a fresh login.
        refreshHome.post(new Runnable() {
            @Override
            public void run() {
                refreshHome.setRefreshing(true);
                if (!isConnected(HomeActivity.this)) {
                    refreshHome.setRefreshing(false);
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                } else if (getIntent().getStringExtra("from").equals("fromlogin")) {
                    timeHome.start();
                } else if (getIntent().getStringExtra("from").equals("fromstart")) {
                    // A launch from the start screen signs in again with the saved credentials;
                    // the password is kept Base64-encoded, and an absent key falls back to an
                    // empty string before decoding.
                    refreshService(
                            getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE).getString("account", "")
                            , new String(Base64.decode(getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE).getString("password", ""), Base64.DEFAULT))
                    );
                } else if (getIntent().getStringExtra("from").equals("frominformation")) {
                    timeHome.start();
                } else if (getIntent().getStringExtra("from").equals("frominformationhasuser")) {
                    timeHome.start();
                }

            }
        });
        // The direct call runs now, before the posted runnable above, so with a connection the
        // timer is started here as well.
        listener.onRefresh();

        // Pulling down clears the question and repeats the login, which sends the refresh
        // broadcast again when it succeeds.
        refreshHome.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                edtAsk.getText().clear();
                if (!isConnected(HomeActivity.this)) {
                    refreshHome.setRefreshing(false);
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                } else {
                    refreshService(
                            getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE).getString("account", "")
                            , new String(Base64.decode(getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE).getString("password", ""), Base64.DEFAULT))
                    );
                }

            }
        });

        //字数输入
        SpannableString ssN = new SpannableString(getResources().getString(R.string.message13));
        // 14 with dip set to true gives the hint text a 14 dp size, applied over the whole string.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
        ssN.setSpan(ass, 0, ssN.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        edtAsk.setHint(new SpannableString(ssN));
        edtAsk.addTextChangedListener(textWatcher);
        // Puts the cursor at the end and shows the starting "n/30" count before any typing.
        edtAsk.setSelection(edtAsk.length());
        setRightCount();

        //firstHome
        isFirstHome = getSharedPreferences("firstHome", Context.MODE_PRIVATE)
                .getBoolean("isFirstHome", true);
        if (isFirstHome) {
            frameView.setVisibility(View.VISIBLE);
            homeViewOne.setVisibility(View.VISIBLE);
            // The guide has two steps: tapping the first image swaps in the second, and tapping
            // the second hides the overlay and saves false so it does not appear on later
            // launches.
            homeViewOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homeViewOne.setVisibility(View.GONE);
                    homeViewTwo.setVisibility(View.VISIBLE);
                    homeViewTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            homeViewTwo.setVisibility(View.GONE);
                            frameView.setVisibility(View.GONE);
                            SharedPreferences preferences = getSharedPreferences("firstHome", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("isFirstHome", false);
                            editor.apply();
                        }
                    });

                }
            });
        }

        // Listens for the broadcast refreshService sends after a successful login; onDestroy
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.refreshThis");
        //注册
        registerReceiver(mRefreshBroadcastReceiver, intentFilter);
    }

    /**
     * Checks the typed question with the server before it is submitted. The watcher caps length at
     * 30, so only the 7-character minimum is checked here.
     */
    @Event(R.id.btnQ)
    private void commit(View view) {
        // The refresh spinner doubles as a busy indicator while the check request is running.
        refreshHome.setRefreshing(true);
        if (!TextUtils.isEmpty(edtAsk.getText())) {
            if (edtAsk.getText().length() >= 7) {
                RequestParams paramsCommit = new RequestParams("https://mobile.api.example/index.php?module=api&action=question&cmd=checkexist");
                // xUtils' own cookie handling is turned off for this request, and the session is
                // sent through the Cookie header below.
                paramsCommit.setUseCookie(false);
                paramsCommit.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                paramsCommit.addHeader("MSI", YA_Application.getInstance().getIMEI());
                paramsCommit.addHeader("WH", YA_Application.getInstance().getWH());
                // SESSIONID is the PHPSESSID value that refreshService copied from the cookie
                // store after login.
                paramsCommit.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);

                paramsCommit.addBodyParameter("question", edtAsk.getText().toString());
                paramsCommit.addBodyParameter("type", String.valueOf(0));
                x.http().post(paramsCommit, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtil.i(result);
                        API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                        int status = bean.getStatus();
                        String msg = bean.getMsg();
                        boolean isexist = bean.is_exist();
                        // Statuses 1001 to 1004 show the server's message. Status 0 means the
                        // check succeeded, and is_exist then decides between refusing the question
                        // and moving on.
                        switch (status) {
                            case 1001:
                                refreshHome.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1002:
                                refreshHome.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1003:
                                refreshHome.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1004:
                                refreshHome.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();

                                break;
                            case 0:
                                refreshHome.setRefreshing(false);
                                if (isexist) {
                                    Toast.makeText(x.app(), "您的问题在90天内已提交或推荐过", Toast.LENGTH_LONG).show();
                                } else {
                                    // The question goes to SupplementActivity as the "question"
                                    // extra on the shared intent.
                                    intent.putExtra("question", edtAsk.getText().toString());
                                    intent.setClass(getApplicationContext(), SupplementActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                    refreshHome.setRefreshing(false);
                                    // Cleared only after the text has been copied into the intent.
                                    edtAsk.getText().clear();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        refreshHome.setRefreshing(false);
                        // A failure while offline shows the offline message; any other failure is
                        // logged and a generic retry toast is shown.
                        if (!isConnected(HomeActivity.this)) {
                            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtil.e(ex.getMessage());
                            Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();

                        }
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        refreshHome.setRefreshing(false);
                        LogUtil.e(cex.getMessage());
                        Toast.makeText(x.app(), "Exist--->onCancle", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            } else {
                // Text with 1 to 6 characters is refused before any request is sent.
                Toast.makeText(HomeActivity.this, "问题字数7-30~", Toast.LENGTH_SHORT).show();
                refreshHome.setRefreshing(false);

            }
        } else {
            // Empty input gets the same length hint.
            Toast.makeText(HomeActivity.this, "问题字数7-30~", Toast.LENGTH_SHORT).show();
            refreshHome.setRefreshing(false);

        }

    }

    @Event(R.id.recommend)
    private void recommendClick(View view) {
        // Clicks on the recommend, my-questions and user-center rows each open their screen
        // through the shared intent and clear the question.
        intent.setClass(getApplicationContext(), RecommendActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        edtAsk.getText().clear();
    }

    @Event(R.id.myQuestions)
    private void myQClick(View view) {
        intent.setClass(getApplicationContext(), MyQuestionsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        edtAsk.getText().clear();
    }

    @Event(R.id.userCenter)
    private void usercenter(View view) {
        intent.setClass(getApplicationContext(), UserCenterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

        edtAsk.getText().clear();
    }

    /**
     * Only onFinish does anything; onTick is left empty because the timer serves purely as a
     * delay.
     */
    class TimeCountHome extends CountDownTimer {
        public TimeCountHome(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            refreshHome.setRefreshing(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
        }
    }

    /**
     * 计算内容的字数，每个字符计为1
     *
     * @param c
     * @return
     */
    private long calculateLength(CharSequence c) {
        // Each character adds 1.0, so the rounded result always equals the length; "abc" gives 3.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            len += 1.0;
        }
        return Math.round(len);
    }

    /**
     * 获取输入内容的字数
     *
     * @return
     */
    private long getInputCount() {
        return calculateLength(edtAsk.getText().toString());
    }

    /**
     * Shows the count against the cap, for example "12/30".
     */
    private void setRightCount() {
        numberC.setText(String.valueOf(getInputCount()) + "/" + MAX_COUNT);
    }


    /**
     * Posts the login form with the given mobile and password. Statuses 1001 to 1004 lead to
     * accountError. Status 0 broadcasts the refresh action, copies PHPSESSID into CookieInsert,
     * saves user id and credentials, and sets the login flag that the receiver checks.
     */
    private void refreshService(final String account, final String password) {
        final RequestParams paramsAutoLogin = new RequestParams("https://user.api.example/index.php?module=api&action=user&cmd=login");
        paramsAutoLogin.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsAutoLogin.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsAutoLogin.addHeader("WH", YA_Application.getInstance().getWH());
        paramsAutoLogin.addBodyParameter("mobile", account);
        paramsAutoLogin.addBodyParameter("password", password);
        x.http().post(paramsAutoLogin, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i("---来自于Home---" + result);
                API_ResultBean login = JsonUtils.jsonToBean(result, API_ResultBean.class);
                int status = login.getStatus();
                switch (status) {
                    case 1001:
                        refreshHome.setRefreshing(false);
                        accountError();
                        break;
                    case 1002:
                        refreshHome.setRefreshing(false);
                        accountError();
                        break;
                    case 1003:
                        refreshHome.setRefreshing(false);
                        accountError();
                        break;
                    case 1004:
                        refreshHome.setRefreshing(false);
                        accountError();

                        break;

                    case 0:
                        // A local Intent shadows the shared field, so the broadcast carries only
                        // the action.
                        Intent intent = new Intent();
                        intent.setAction("action.refreshThis");
                        //发送广播
                        sendBroadcast(intent);

                        // 获取cookie
                        DbCookieStore instance = DbCookieStore.INSTANCE;
                        List<HttpCookie> cookies = instance.getCookies();
                        // 获取 SESSIONID
                        for (HttpCookie cookie : cookies) {
                            // The first cookie named PHPSESSID wins; if none is found, SESSIONID
                            // keeps its previous value.
                            if ("PHPSESSID".equals(cookie.getName())) {
                                CookieInsert.SESSIONID = cookie.getValue();
                                break;
                            }
                        }
                        //存贮信息
                        UserInfoBean user = new UserInfoBean();
                        try {
                            // The id comes from the "user" object in the reply; if parsing fails,
                            // nothing is saved and the login flag is left unchanged.
                            user.setId(new JSONObject(result).getJSONObject("user").getLong("id"));
                            SharedPreferences getdata = getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = getdata.edit();
                            editor.putLong("userid", user.getId());
                            editor.putString("account", account);
                            // Written back Base64-encoded, the same form onCreate and the refresh
                            // listener decode.
                            editor.putString("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
                            editor.apply();
                            YA_Application.getInstance().setIslogin(true);
                            LogUtil.i("来自于HomeSucc————");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                refreshHome.setRefreshing(false);
                // Any transport error marks the user as logged out; when online it also sends the
                // user to the entry screen.
                YA_Application.getInstance().setIslogin(false);
                if (!isConnected(HomeActivity.this)) {
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                } else {
                    LogUtil.i(ex.getMessage());
                    accountError();
                    Toast.makeText(x.app(), "服务器连接错误", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onCancelled(CancelledException cex) {
                // A cancelled login is handled as an invalid account.
                LogUtil.i(cex.getMessage());
                accountError();
                Toast.makeText(x.app(), "服务器连接错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Uses the shared intent to open EntryActivity and finishes this screen, then shows the
     * re-login message.
     */
    private void accountError() {
        LogUtil.i("来自于HomeError————Session");
        intent.setClass(getApplicationContext(), EntryActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        Toast.makeText(x.app(), "账户失效 请重新登录", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the broadcast sent by refreshService: a set login flag just stops the spinner,
     * otherwise this screen closes and EntryActivity opens.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.refreshThis")) {
                // getIslogin is compared with equals(true), so the flag reads as true only when it
                // holds Boolean true.
                if (YA_Application.getInstance().getIslogin().equals(true)) {
                    refreshHome.setRefreshing(false);
                } else {
                    finish();
                    // The received broadcast intent is retargeted at EntryActivity; it keeps its
                    // action string.
                    intent.setClass(getApplicationContext(), EntryActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            } else {
                Toast.makeText(x.app(), "broadcastError", Toast.LENGTH_SHORT).show();
            }

        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshBroadcastReceiver);
        if (homeActivity == this) {
            homeActivity = null;
        }
    }

    /**
     * Back exits only on a second press within 2000 ms of the first. Example: a press at t shows
     * the hint; a press at t+1500 exits; a press at t+2500 shows the hint again and restarts the
     * window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // finish alone would close only this screen; exit on the application object is
                // asked to close the app as well.
                YA_Application.getInstance().exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
