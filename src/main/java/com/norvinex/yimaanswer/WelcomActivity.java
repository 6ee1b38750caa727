/*
 * First-run welcome screen: tapping the enter button records in the "first" preferences that the
 * page has been seen, then starts StartActivity and closes itself with a slide-left transition.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 第一次进入时的欢迎页
 */
@ContentView(R.layout.layout_welcom)
public class WelcomActivity extends BaseActivity {
    public static Activity welcomActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        welcomActivity = this;
        YA_Application.getInstance().addActivity(this);
    }

    //进入：以后不再显示欢迎页
    @Event(R.id.enterBtn)
    private void enterClick(View view) {
        // isFirstIn=false is the same flag the tests write before launching SplashActivity to skip
        // this page; apply() writes in the background.
        getSharedPreferences("first", MODE_PRIVATE).edit().putBoolean("isFirstIn", false).apply();
        startActivity(new Intent(getApplicationContext(), StartActivity.class));
        // Finishing after startActivity keeps this page off the back stack, so back from
        // StartActivity does not return here.
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }
}
