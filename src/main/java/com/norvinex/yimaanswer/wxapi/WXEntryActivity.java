/*
 * Receives WeChat SDK callbacks: onCreate hands the launching intent to the shared api, which
 * dispatches it to onResp, then finishes at once. A successful auth response leaves its code in
 * the YA_USERINFO preferences for another screen to exchange.
 */
package com.norvinex.yimaanswer.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.norvinex.yimaanswer.utils.YA_Application;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 接收微信的回复：登录授权成功后保存code，由EntryActivity.onResume换取access_token
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YA_Application.api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        //errCode为0表示用户同意授权
        if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
            // Only the code is stored; any earlier code under the same key is overwritten.
            getSharedPreferences("YA_USERINFO", MODE_PRIVATE).edit()
                    .putString("code", ((SendAuth.Resp) resp).code).apply();
        }
    }
}
