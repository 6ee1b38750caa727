/*
 * Process-wide Application that initialises xUtils and registers with the WeChat SDK in onCreate,
 * and holds state that other classes reach through getInstance: the registered activities, the
 * request-header values and the login flag. Because instance is assigned in onCreate, getInstance
 * returns null until the application has been created.
 */
package com.norvinex.yimaanswer.utils;

import android.app.Activity;
import android.app.Application;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的Application：登记所有Activity，保存请求头参数和登录状态
 */
public class YA_Application extends Application {
    private static final String APP_ID = "YOUR_WX_APP_ID";

    private static YA_Application instance;

    //微信接口
    public static IWXAPI api;

    /**
     * Filled by addActivity from each registered screen's onCreate; only exit() empties it.
     */
    private List<Activity> activityList = new ArrayList<>();

    //请求头：User-Agent、MSI（设备号）、WH（屏幕宽高），由StartActivity设置
    private String AGENT;
    private String IMEI;
    private String WH;

    /**
     * Boxed flag that starts false; the tests poll getIslogin to tell when auto-login has
     * finished.
     */
    private Boolean islogin = false;

    public static YA_Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The x.http() and x.view() calls elsewhere depend on this initialisation having run.
        x.Ext.init(this);

        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);

    }

    //登记Activity
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    //结束所有登记过的Activity
    public void exit() {
        // finish() is requested on each activity in registration order, then the list is cleared,
        // so a second exit() finds nothing to finish.
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    public String getAGENT() {
        return AGENT;
    }

    public void setAGENT(String AGENT) {
        this.AGENT = AGENT;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public String getWH() {
        return WH;
    }

    public void setWH(String WH) {
        this.WH = WH;
    }

    public Boolean getIslogin() {
        return islogin;
    }

    public void setIslogin(Boolean islogin) {
        this.islogin = islogin;
    }
}
