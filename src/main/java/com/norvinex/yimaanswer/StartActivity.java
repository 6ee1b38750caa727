/*
 * Shows a full-screen splash for two seconds and then chooses the next screen. Before the delay
 * starts, it stores three values in the application singleton for later request headers: the
 * device ID, an "Android <release>" agent string and the "width,height" pixel size. When the timer
 * ends, it reads the saved account and password from the "YA_USERINFO" preferences. Values that
 * pass a length check open HomeActivity; otherwise the app marks itself logged out and opens
 * EntryActivity. In both cases this activity finishes, so Back does not return to the splash.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 程序启动页
 */
@ContentView(R.layout.layout_start)
public class StartActivity extends BaseActivity {


    /**
     * One Intent is reused for whichever screen the timer picks; resultError only sets its target
     * class on it.
     */
    Intent intent = new Intent();

    @ViewInject(R.id.loadingImg)
    private ImageView loadingImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // xUtils injection must run before loadingImg is touched, or the field stays null.
        x.view().inject(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs before the timer starts, so the singleton already holds the header values before
        // the next screen can send a request.
        setPhoneParams();

        // Alpha goes from 1 to 1, so nothing visibly changes; the animation only serves as a 2000
        // ms timer whose end callback does the routing.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);
        alphaAnimation.setDuration(2000);
        loadingImg.setAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Missing keys read as "", so a first launch always fails this check. For example,
                // a 10-character account or a 3-character password also goes to EntryActivity,
                // while an account of 11 or more and a password of 4 or more characters go home.
                if(getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getString("account","").length()<11
                        || getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getString("password","").length()<=3){
                    resultError();
                }else {
                    intent.setClass(getApplicationContext(),HomeActivity.class);
                    // Tells HomeActivity it was opened from the splash.
                    intent.putExtra("from","fromstart");
                    startActivity(intent);
                    finish();

                    // Called right after startActivity and finish, so the slide replaces the
                    // default transition.
                    overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Toast.makeText(x.app(),"Repeat",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void resultError() {
        // Clears the app-wide login flag so later screens treat the user as signed out.
        YA_Application.getInstance().setIslogin(false);
        intent.setClass(getApplicationContext(), EntryActivity.class);
        startActivity(intent);
        finish();

        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }


    /**
     * 获取手机参数，用于接口请求头
     */
    private void setPhoneParams() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = telephonyManager.getDeviceId();
        String Agent = "Android "+Build.VERSION.RELEASE;
        // For example, a 1080 by 1920 pixel screen gives "1080,1920".
        String WH = getWidth(this)+","+getHeight(this);

        YA_Application.getInstance().setAGENT(Agent);
        YA_Application.getInstance().setIMEI(IMEI);
        YA_Application.getInstance().setWH(WH);
    }

    /**
     * Pixel size comes from the metrics of the given activity's default display; getHeight works
     * the same way for the height.
     */
    public static int getWidth(Activity mcontext) {
        DisplayMetrics dm=new DisplayMetrics();
        mcontext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getHeight(Activity mcontext) {
        DisplayMetrics dm=new DisplayMetrics();
        mcontext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
