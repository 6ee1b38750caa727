package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.StandInServer.Req;
import standin.State.Record;
import standin.State.User;

import static standin.StandInServer.notSignedIn;
import static standin.StandInServer.reply;

/**
 * Stand-in for the app's server (the real one cannot be had), used by the tests and the start
 * command: areas, points records, feedback, the billing stand-in (an order that is never paid)
 * and the WeChat sign-in stand-in's token URL.
 */
final class MiscApi {

    /** No areaid: the provinces; a province's areaid: its cities. */
    static JsonObject areaList(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement p : State.areas) {
            JsonObject province = p.getAsJsonObject();
            if (r.str("areaid").isEmpty()) {
                list.add(area(province));
            } else if (province.get("areaid").getAsString().equals(r.str("areaid"))) {
                for (JsonElement c : province.getAsJsonArray("cities")) list.add(area(c.getAsJsonObject()));
            }
        }
        JsonObject o = reply(0, "成功");
        o.add("list", list);
        return o;
    }

    private static JsonObject area(JsonObject a) {
        JsonObject o = new JsonObject();
        o.add("areaid", a.get("areaid"));
        o.add("name", a.get("name"));
        return o;
    }

    /** Newest first. Types: 0 view (-1), 1 answer to another's question (+5), 2 self-set (+3). */
    static JsonObject scoreList(Req r) {
        User me = r.user();
        if (me == null) return notSignedIn();
        String uid = r.str("uid").isEmpty() ? String.valueOf(me.id) : r.str("uid");
        JsonArray list = new JsonArray();
        for (int i = State.records.size() - 1; i >= 0; i--) {
            Record rec = State.records.get(i);
            if (!String.valueOf(rec.uid).equals(uid)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("type", rec.type);
            item.addProperty("score", rec.score);
            item.addProperty("reason", rec.reason);
            item.addProperty("createtime", State.time(rec.time));
            list.add(item);
        }
        JsonObject o = reply(0, "成功");
        o.add("list", list);
        return o;
    }

    static JsonObject suggest(Req r) {
        if (r.str("content").isEmpty()) return reply(1001, "反馈内容不能为空");
        User u = r.user();
        State.feedback.add(new String[]{u == null ? "0" : String.valueOf(u.id),
                r.str("content"), r.str("version"), r.str("contact")});
        return reply(0, "感谢您的反馈");
    }

    /** Billing stand-in: makes an order for the pay request; nothing is ever paid. */
    static JsonObject getprepay(Req r) {
        if (r.user() == null) return notSignedIn();
        if (!r.str("total_fee").matches("[1-9]\\d*(\\.\\d+)?")) return reply(1001, "金额不正确");
        JsonObject order = new JsonObject();
        order.addProperty("appid", "standin-appid");
        order.addProperty("partnerid", "standin-partner");
        order.addProperty("prepayid", "standin-prepay-" + State.randomToken(16));
        order.addProperty("package", "Sign=WXPay");
        order.addProperty("noncestr", State.randomToken(32));
        order.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.addProperty("sign", UserApi.md5(order.toString()).toUpperCase());
        JsonObject o = reply(0, "下单成功");
        o.add("order", order);
        return o;
    }

    /**
     * WeChat sign-in stand-in: as at WeChat, a code is good once, and each sign-in of one WeChat
     * user gives a new code but the same openid. A code names its WeChat user before its last ':'
     * ("zhang:2" and "zhang:3" are one user); a code without ':' stands for a user of its own.
     */
    static JsonObject wxToken(Req r) {
        JsonObject o = new JsonObject();
        String code = r.str("code");
        if (code.isEmpty() || !State.wxCodes.add(code)) {
            o.addProperty("errcode", 40029);
            o.addProperty("errmsg", "invalid code");
            return o;
        }
        String hash = UserApi.md5("standin-wechat:" + code);
        o.addProperty("access_token", "standin-token-" + hash.substring(0, 16));
        o.addProperty("expires_in", 7200);
        o.addProperty("openid", openid(code));
        o.addProperty("scope", "snsapi_userinfo");
        o.addProperty("unionid", "u" + hash.substring(4, 31));
        return o;
    }

    /** The WeChat user a sign-in code stands for. */
    private static String openid(String code) {
        int colon = code.lastIndexOf(':');
        String user = colon < 0 ? code + ":" : code.substring(0, colon); // 无':'的code自成一个用户
        return "o" + UserApi.md5("standin-wechat:" + user).substring(0, 27);
    }

    private MiscApi() {
    }
}
