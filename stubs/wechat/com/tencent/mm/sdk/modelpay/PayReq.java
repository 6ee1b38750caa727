// 微信SDK的替身（stand-in）：微信支付服务无法获取，此处只保留本应用调用到的成员。
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The SDK's PayReq also has extData and checkArgs; this stub checks nothing.
 */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
