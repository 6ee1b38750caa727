// 微信SDK的替身（stand-in）：微信登录/支付服务无法获取，此处只保留本应用调用到的成员。
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The SDK's handler also declares onReq(BaseReq); this stub has only onResp.
 */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
