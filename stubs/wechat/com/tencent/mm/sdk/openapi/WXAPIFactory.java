// 微信SDK的替身（stand-in）：微信登录/支付服务无法获取，不向微信发送任何请求。
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    /**
     * The checkSignature flag is ignored here.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true; the real SDK reports whether registration succeeded.
                return true;
            }

            //设备上是否装有微信
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            //不发送任何请求
            @Override
            public boolean sendReq(BaseReq req) {
                // Always false; the real SDK returns true once WeChat accepts the request.
                return false;
            }

            //从intent的extras中读取微信的回复（替身自定的键；目前只有登录授权：wx_command 1）
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent.getExtras();
                if (extras == null || extras.getInt("wx_command") != 1) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = extras.getInt("wx_errcode");
                resp.code = extras.getString("wx_code");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
