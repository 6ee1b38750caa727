// 微信SDK的替身（stand-in）：微信登录服务无法获取，此处只保留本应用调用到的成员。
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /**
     * The SDK's Resp also gives back state, which this stub lacks.
     */
    public static class Resp extends BaseResp {
        public String code;
    }
}
