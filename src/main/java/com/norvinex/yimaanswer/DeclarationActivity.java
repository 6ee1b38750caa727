/*
 * Static page for the user agreement and disclaimer: xUtils injects the layout named in
 * @ContentView, the activity registers itself with YA_Application so exit() can finish it, and
 * both the on-screen back control and the back key close it with a slide-right animation.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 用户协议与免责声明
 */
@ContentView(R.layout.layout_declaration)
public class DeclarationActivity extends BaseActivity {
    public static Activity declarationActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        // Static handle to the current instance; each onCreate overwrites it with the newest one.
        declarationActivity = this;
        YA_Application.getInstance().addActivity(this);
    }

    @Event(R.id.backindeclaration)
    private void backClick(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
