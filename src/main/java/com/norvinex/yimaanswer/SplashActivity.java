/*
 * Shows a fullscreen launch screen and then sends the user to WelcomActivity on first launch or to
 * StartActivity otherwise, finishing itself either way. On API 23 and above, if storage writing is
 * not yet granted, it first requests storage and phone-state access and routes only when
 * onRequestPermissionsResult reports a grant; a refusal exits the app. On each path the
 * "isFirstIn" preference is read before gotoWhere uses it.
 */
package com.norvinex.yimaanswer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.x;

public class SplashActivity extends AppCompatActivity{
    /**
     * Defaults to true when the "first" preferences hold no value; this activity reads the flag
     * but never writes it.
     */
    boolean isFirstIn = false;

    public static Activity splashActivity;
    Intent intent = new Intent();
    /**
     * Request code passed to requestPermissions and matched again in doNext.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        splashActivity = this;
        YA_Application.getInstance().addActivity(this);
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= 23) {
            // Only the storage permission decides whether to ask, but both storage and phone state
            // are requested together.
            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(x.app(), "您的系统版本需要进行权限申请", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            } else {
                isFirstIn = getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstIn", true);
                gotoWhere();
            }
        } else {
            //判断是否第一次进入

            isFirstIn = getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstIn", true);
            gotoWhere();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }


    private void doNext(int requestCode, int[] grantResults) {

        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {

            // Index 0 holds the storage result, because storage comes first in the requested
            // array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isFirstIn = getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstIn", true);
                gotoWhere();
            } else {
                // Without the grant the app exits instead of routing anywhere.
                YA_Application.getInstance().exit();
                Toast.makeText(x.app(), "权限获取失败", Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Starts the next screen and then finishes the splash, so Back cannot return to it.
     */
    private void gotoWhere() {
        if (isFirstIn) {

            intent.setClass(getApplicationContext(), WelcomActivity.class);
            startActivity(intent);
            finish();
        } else {
            intent.setClass(getApplicationContext(), StartActivity.class);
            startActivity(intent);
            finish();
        }
    }






}
