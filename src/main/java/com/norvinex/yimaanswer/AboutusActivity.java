package com.norvinex.yimaanswer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinex.yimaanswer.utils.YA_Application;
import com.norvinex.yimaanswer.view.RoundImageView;

import java.util.Calendar;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description:启动页的关于我们
 */
@ContentView(R.layout.layout_aboutus)
public class AboutusActivity extends BaseActivity {
    @ViewInject(R.id.backinabout)
    private RelativeLayout back;
    @ViewInject(R.id.refreshAbout)
    private SwipeRefreshLayout refreshAbout;
    @ViewInject(R.id.logoinabout)
    private RoundImageView logo;
    @ViewInject(R.id.versionCode)
    private TextView versionCode;
    @ViewInject(R.id.yearsTxt)
    private TextView yearsTxt;
    @ViewInject(R.id.introduceRe)
    private RelativeLayout introduceRe;
    @ViewInject(R.id.declarationRe)
    private RelativeLayout declarationRe;

    Calendar calendar = Calendar.getInstance();

    /**
     * Static handle set in onCreate so other classes can reach the live instance; it still points
     * here after finish until onCreate runs again.
     */
    public static Activity aboutusActivity;

    /**
     * One Intent shared by both navigation clicks; each click sets a new target class before
     * startActivity.
     */
    Intent intent = new Intent();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and @Event methods; it must run before any of those fields
        // is used, or they are still null.
        x.view().inject(this);
        aboutusActivity = this;

        YA_Application.getInstance().addActivity(this);

        refreshAbout.setColorSchemeColors(getResources().getColor(R.color.titleblue));
        logo.setImageResource(R.drawable.logo_blue);

        versionCode.setText(R.string.version);
        yearsTxt.setText("Copyright©2000-" + calendar.get(Calendar.YEAR));
        refreshAbout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // There is nothing to reload, so the spinner is stopped as soon as the pull starts
                // it.
                refreshAbout.setRefreshing(false);
            }
        });
    }

    @Event(R.id.backinabout)
    private void backInAbout(View view) {
        // The transition is overridden right after finish, so the screen slides back to the left.
        finish();
        //页面切换动画
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    //产品简介
    @Event(R.id.introduceRe)
    private void introduceClick(View view) {
        intent.setClass(getApplicationContext(), IntroduceActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    //免责声明
    @Event(R.id.declarationRe)
    private void declarationClick(View view) {
        intent.setClass(getApplicationContext(), DeclarationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the ACTION_DOWN of Back closes the screen; the event is still passed to super
        // afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
