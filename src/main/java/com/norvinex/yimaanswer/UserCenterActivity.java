/*
 * Shows the signed-in user's profile and coin balance, and opens other screens when their rows are
 * tapped. The profile comes from userInfoService, which runs on create, on resume and on
 * pull-to-refresh. The user id is read from the YA_USERINFO preferences and the session from
 * CookieInsert.SESSIONID, which is sent as a PHPSESSID cookie header; a successful logout clears
 * both. Parsed profile values are kept in string fields so the edit screen can open prefilled. The
 * SwipeRefreshLayout spinner is the busy indicator for both network requests, and a CountDownTimer
 * keeps the cache dialog up for a fixed time.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.account.PwdUserAlterActivity;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.points.MyPointsActivity;
import com.norvinex.yimaanswer.points.PointsDetailsActivity;
import com.norvinex.yimaanswer.points.PointsRuleActivity;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;
import com.norvinex.yimaanswer.view.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_usercenter)
public class UserCenterActivity extends BaseActivity {

    @ViewInject(R.id.refreshUC)//相关资料刷新
    private SwipeRefreshLayout refreshUC;

    @ViewInject(R.id.backinuc)//点击返回
    private RelativeLayout back;

    @ViewInject(R.id.writeRelative)//编辑相关资料
    private RelativeLayout writeRelative;

    @ViewInject(R.id.writeImg)//编辑相关资料
    private ImageView write;

    @ViewInject(R.id.pointsincenter)//跳转至快问币明细
    private LinearLayout points;

    @ViewInject(R.id.rechargeTxt)//快问币充值点击跳转至快问币页面
    private TextView rechargeTxt;

    @ViewInject(R.id.pointsRule)//快问币规则点击跳转至快问币规则页面
    private TextView pointsRule;

    @ViewInject(R.id.feedbackTxt)//意见反馈点击跳转至意见反馈页面
    private TextView feedback;

    @ViewInject(R.id.aboutdageTxt)//关于大哥点击跳转至关于大哥页面
    private TextView about;

    @ViewInject(R.id.alterTxt)//修改密码点击跳转至修改密码页面
    private TextView alterPwd;

    @ViewInject(R.id.clearTxt)//清理缓存
    private TextView clear;

    @ViewInject(R.id.quiteTxt)//退出登录
    private TextView quite;

    @ViewInject(R.id.pointstxt)//用户快问币数量显示
    private TextView pointstxt;

    /**
     * Created in onCreate and shown only by clearClick; since it is made non-cancelable there,
     * TimeCountCache.onFinish is the only place that dismisses it.
     */
    private ProgressDialog dialog;

    @ViewInject(R.id.userName)//用户昵称
    private TextView userName;

    @ViewInject(R.id.userDesc)//用户职业
    private TextView userDesc;

    @ViewInject(R.id.userDesc2)//用户简介
    private TextView userDesc2;

    @ViewInject(R.id.userImg)//用户头像
    private RoundImageView userImg;

    /**
     * One-shot timer that ends the cache-cleaning dialog; its onFinish reads the outer dialog
     * field.
     */
    private TimeCountCache time;

    /**
     * Values from the last successful info response, null until one arrives, so tapping edit
     * before that passes null extras. born is filled from the response's birthday key.
     */
    String nickname;
    String jobtitle;
    String profile;
    String score;
    String avatar;
    String citycode;
    String cityname;
    String sex;
    String born;
    String education;

    /**
     * Static handle through which other code can reach the live instance; onDestroy clears it only
     * if it still points at this instance.
     */
    public static Activity userCenterActivity;
    /**
     * A single Intent reused by every navigation handler, so extras put on it by writeImgClick
     * stay attached when it later launches the points, feedback or other screens.
     */
    Intent intent=new Intent();//界面跳转用的意图
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any view field is touched, since the injected fields are null until
        // then.
        x.view().inject(this);
        userCenterActivity=this;
        YA_Application.getInstance().addActivity(this);
        dialog=new ProgressDialog(this);
        // Counts 1500 ms with 1000 ms ticks; onTick does nothing, so the only effect is onFinish
        // firing about 1.5 s after start.
        time=new TimeCountCache(1500,1000);

        refreshUC.setColorSchemeResources(R.color.titleblue);//刷新条的颜色
        // Called directly once below to trigger the first fetch; it is not registered with the
        // layout, which gets its own identical listener.
        final SwipeRefreshLayout.OnRefreshListener listener= new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A missing userid falls back to 0, so the request is sent with uid "0" when no
                // user is stored.
                userInfoService(String.valueOf(getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getLong("userid", 0)));
            }
        };
        // Posted so the spinner is switched on after the layout is attached; when offline it is
        // turned off again and the offline message is shown.
        refreshUC.post(new Runnable() {
            @Override
            public void run() {
                refreshUC.setRefreshing(true);
                if (!isConnected(UserCenterActivity.this)) {
                    refreshUC.setRefreshing(false);
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts the first profile fetch synchronously, before the posted Runnable runs; onResume
        // then requests again, so a fresh screen sends two info requests.
        listener.onRefresh();
        // Pull-to-refresh re-reads the stored user id on each swipe, so a changed id is picked up.
        refreshUC.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                userInfoService(String.valueOf(getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getLong("userid", 0)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume makes changes saved in the edit screen appear on return.
        userInfoService(String.valueOf(getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getLong("userid", 0)));
    }

    @Event(R.id.backinuc)//返回
    private void backInUC(View view)
    {
        finish();
        // Slide-left-in/right-out mirrors the slide-right-in/left-out used when opening child
        // screens.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Event(R.id.writeImg)//编辑相关资料
    private void writeImgClick(View view)
    {
        // These extras come from the fields set in userInfoService; the keys are what the edit
        // screen receives.
        intent.putExtra("nickname",nickname);
        intent.putExtra("jobtitle",jobtitle);
        intent.putExtra("profile",profile);
        intent.putExtra("avatar",avatar);
        intent.putExtra("citycode",citycode);
        intent.putExtra("cityname",cityname);
        intent.putExtra("sex",sex);
        intent.putExtra("born",born);
        intent.putExtra("education",education);
        intent.setClass(getApplicationContext(),UserEditActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.pointsincenter)//快问币明细
    private void pointsInUC(View view)
    {
        // setClass only swaps the target; earlier extras remain on the shared intent.
        intent.setClass(getApplicationContext(),PointsDetailsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.rechargeTxt)//快问币充值
    private void rechargeClick(View view)
    {
        intent.setClass(getApplicationContext(),MyPointsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.pointsRule)//快问币规则
    private void pointsRuleClick(View view)
    {
        intent.setClass(getApplicationContext(),PointsRuleActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.feedbackTxt)//意见反馈
    private void feedbackClick(View view)
    {
        intent.setClass(getApplicationContext(),FeedbackActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.aboutdageTxt)//关于我们
    private void aboutClick(View view)
    {
        intent.setClass(getApplicationContext(), AboutusActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.alterTxt)//修改密码
    private void alterClick(View view)
    {
        intent.setClass(getApplicationContext(), PwdUserAlterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Event(R.id.clearTxt)//清理缓存
    private void clearClick(View view)
    {
        // The timer is started before the dialog is shown; after about 1.5 s onFinish shows a done
        // toast and dismisses the dialog.
        time.start();
        dialog.setMessage("正在清理...");
        dialog.setIndeterminate(true);
        // Back and outside taps cannot close the dialog, so it stays until the timer finishes.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Event(R.id.quiteTxt)//退出登录
    private void quiteClick(View view)
    {
        AlertDialog.Builder ab=new AlertDialog.Builder(this);
        ab.setMessage("退出当前帐号");
        ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The spinner serves as the progress indicator for the logout request; each
                // handled outcome turns it off again.
                refreshUC.setRefreshing(true);
                RequestParams paramsQuite=new RequestParams("https://mobile.api.example/index.php?module=api&action=user&cmd=logout");
                // xUtils' own cookie store is bypassed, and the session is supplied only through
                // the explicit Cookie header below.
                paramsQuite.setUseCookie(false);
                paramsQuite.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                paramsQuite.addHeader("MSI", YA_Application.getInstance().getIMEI());
                paramsQuite.addHeader("WH",YA_Application.getInstance().getWH());
                paramsQuite.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
                x.http().get(paramsQuite, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtil.i(result);
                        // The body is mapped to API_ResultBean; only status and msg are used.
                        API_ResultBean bean= JsonUtils.jsonToBean(result, API_ResultBean.class);
                        int status = bean.getStatus();
                        String msg = bean.getMsg();
                        // Status 0 is success; 1001 to 1004 each show the server's msg. Any other
                        // status matches no case and leaves the spinner as it is.
                        switch (status)
                        {
                            case 0:
                                // Clearing the session id makes later requests from any screen
                                // send an empty PHPSESSID.
                                CookieInsert.SESSIONID="";
                                YA_Application.getInstance().setIslogin(false);
                                Intent intent = new Intent();
                                // Receivers registered for action.refreshThis are told to reload
                                // now that the user is signed out.
                                intent.setAction("action.refreshThis");
                                sendBroadcast(intent);

                                //清除保存的密码和用户ID
                                SharedPreferences sp=getSharedPreferences("YA_USERINFO",MODE_PRIVATE);
                                SharedPreferences.Editor editor =sp.edit();
                                editor.putString("password","");
                                // With userid removed, the next read of it returns the default 0.
                                editor.remove("userid");
                                editor.apply();

                                //退出
                                refreshUC.setRefreshing(false);
                                // Closes the profile screen, since it has no signed-in user left
                                // to show.
                                finish();
                                break;
                            case 1001:
                                refreshUC.setRefreshing(false);
                                Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                                break;
                            case 1002:
                                refreshUC.setRefreshing(false);
                                Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                                break;
                            case 1003:
                                refreshUC.setRefreshing(false);
                                Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                                break;
                            case 1004:
                                refreshUC.setRefreshing(false);
                                Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        refreshUC.setRefreshing(false);
                        // Connectivity is checked again to tell an offline failure, which shows
                        // the shared offline message, from any other failure, which is logged and
                        // shows a generic retry toast.
                        if(!isConnected(UserCenterActivity.this))
                        {
                            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                        }else {
                            LogUtil.i(ex.getMessage());
                            Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        LogUtil.i(cex.getMessage());
                        // Cancellation only logs and toasts; the spinner is not switched off here.
                        Toast.makeText(x.app(),"UserQuit--->onCancle",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        ab.create();
        ab.setCancelable(true);
        ab.show();
    }

    private void userInfoService(String id)//获取用户相关资料
    {
        // Offline short-circuit: stops the spinner and shows the offline message without sending a
        // request.
        if(!isConnected(this))
        {
            refreshUC.setRefreshing(false);
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
        }else {
            // Avatar requests decode to 200x200 with centre-crop, and the default avatar drawable
            // shows while loading and after a failed download.
            final ImageOptions options = new ImageOptions.Builder()
                    .setIgnoreGif(false)//是否是gif动画
                    .setSize(200,200)
                    .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setLoadingDrawableId(R.drawable.useravatar)//下载过程显示的图片
                    .setFailureDrawableId(R.drawable.useravatar)//下载失败时显示的图片
                    .build();
            RequestParams paramsInfo=new RequestParams("https://mobile.api.example/index.php?module=api&action=user&cmd=info");
            paramsInfo.setUseCookie(false);
            paramsInfo.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsInfo.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsInfo.addHeader("WH",YA_Application.getInstance().getWH());
            paramsInfo.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            // The user id goes in as the uid parameter alongside the session cookie.
            paramsInfo.addBodyParameter("uid",id);
            // CacheCallback lets xUtils offer a cached body first through onCache before the
            // network result arrives in onSuccess.
            x.http().get(paramsInfo, new Callback.CacheCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i(result);
                    JSONObject jsonObject = null;
                    try {
                        // The profile sits under a userinfo object. getString throws on any
                        // missing key, so parsing stops there: fields already read keep their new
                        // values, the views stay unchanged, and the catch below stops the spinner.
                        jsonObject = new JSONObject(result).getJSONObject("userinfo");
                        nickname=jsonObject.getString("nickname");
                        jobtitle=jsonObject.getString("jobtitle");
                        profile= jsonObject.getString("profile");
                        score=jsonObject.getString("score");
                        avatar=jsonObject.getString("avatar");
                        citycode=jsonObject.getString("citycode");
                        cityname=jsonObject.getString("cityname");
                        sex=jsonObject.getString("sex");
                        born= jsonObject.getString("birthday");
                        education=jsonObject.getString("education");

                        // The views are filled from the JSON rather than the fields, with the same
                        // values; score is only displayed, not passed on.
                        userName.setText(jsonObject.getString("nickname"));
                        userDesc.setText(jsonObject.getString("jobtitle"));
                        userDesc2.setText(jsonObject.getString("profile"));
                        pointstxt.setText(jsonObject.getString("score"));
                        // TextView.length() is the text length, so an empty job title shows the
                        // hint text instead of a blank line.
                        if(userDesc.length()<1)
                        {
                            userDesc.setHint("未填写");
                        }
                        if(userDesc2.length()<1)
                        {
                            userDesc2.setHint("未填写");
                        }
                        //头像的显示
                        x.image().bind(userImg, avatar,options, new Callback.CommonCallback<Drawable>() {
                            @Override
                            public void onSuccess(Drawable result) {
                                LogUtil.e("头像下载成功");
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                LogUtil.e("头像下载出错"+ex.getMessage());
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {
                                LogUtil.e("头像下载取消");
                            }

                            @Override
                            public void onFinished() {
                                LogUtil.e("头像下载完成");
                            }
                        });
                        // The spinner is stopped once the text is set, without waiting for the
                        // avatar download to finish.
                        refreshUC.setRefreshing(false);
                    } catch (JSONException e) {
                        // A malformed or incomplete body also ends the spinner, with only a stack
                        // trace and no toast.
                        refreshUC.setRefreshing(false);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    refreshUC.setRefreshing(false);
                    // Same split as the logout error handler: offline message when disconnected,
                    // otherwise a log entry and a fetch-failed toast.
                    if(!isConnected(UserCenterActivity.this))
                    {
                        Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                    }else {
                        LogUtil.i(ex.getMessage());
                        Toast.makeText(x.app(), "资料获取失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    refreshUC.setRefreshing(false);
                    LogUtil.i(cex.getMessage());
                    Toast.makeText(x.app(),"UserCenterInfo--->onCancle",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {

                }

                @Override
                public boolean onCache(String result) {
                    // Returning false marks the cached body as not trusted, so xUtils still goes
                    // to the network and the screen is filled from onSuccess.
                    return false;
                }
            });
        }

    }

    /**
     * Inner class rather than static so onFinish can reach the activity's dialog.
     */
    class TimeCountCache extends CountDownTimer {

        public TimeCountCache(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Runs on the main thread when the countdown ends, so the toast and dismiss need no
            // extra posting.
            Toast.makeText(x.app(), "清理完成", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down event of BACK finishes with the slide-out animation, matching the back
        // button in the layout; the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's reference from being wiped when an older one
        // is destroyed later.
        if (userCenterActivity == this) {
            userCenterActivity = null;
        }
    }
}
