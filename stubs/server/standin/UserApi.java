package standin;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import standin.StandInServer.Req;
import standin.State.User;

import static standin.StandInServer.notSignedIn;
import static standin.StandInServer.reply;

/**
 * Stand-in for the app's server (the real one cannot be had), used by the tests and the start
 * command: the user endpoints (action=user) and the SMS gateway stand-in, which only logs the
 * code it would send.
 */
final class UserApi {

    static JsonObject check(Req r) {
        if (!r.str("mobile").matches("1[3-9]\\d{9}")) return reply(1001, "手机号格式不正确");
        JsonObject o = reply(0, "成功");
        o.addProperty("is_exist", State.userByMobile(r.str("mobile")) != null);
        return o;
    }

    static JsonObject sendcode(Req r) {
        String mobile = r.str("mobile");
        if (!mobile.matches("1[3-9]\\d{9}")) return reply(1001, "手机号格式不正确");
        if (!md5(r.msi + mobile.substring(mobile.length() - 4)).equalsIgnoreCase(r.str("sign"))) {
            return reply(1004, "签名错误，请稍后重试");
        }
        String code = String.format("%06d", State.random.nextInt(1000000));
        State.codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return reply(0, "验证码已发送");
    }

    static JsonObject regist(Req r) {
        if (!codeMatches(r)) return reply(1001, "验证码错误");
        if (State.userByMobile(r.str("mobile")) != null) return reply(1002, "该手机号已注册");
        if (r.str("password").isEmpty()) return reply(1003, "密码不能为空");
        User u = newUser(r);
        State.codes.remove(u.mobile);
        r.signIn(u);
        return withUserId(reply(0, "注册成功"), u);
    }

    static JsonObject login(Req r) {
        User u = State.userByMobile(r.str("mobile"));
        if (u == null) return reply(1002, "该手机号尚未注册");
        if (!u.password.equals(r.str("password"))) return reply(1003, "密码错误");
        r.signIn(u);
        return withUserId(reply(0, "登录成功"), u);
    }

    static JsonObject logout(Req r) {
        User u = r.user();
        if (u != null) State.signOut(u);
        return reply(0, "已退出登录");
    }

    static JsonObject info(Req r) {
        User me = r.user();
        if (me == null) return notSignedIn();
        User u = State.userById(parseLong(r.str("uid")));
        if (u == null) u = me;
        JsonObject info = new JsonObject();
        info.addProperty("nickname", u.nickname);
        info.addProperty("jobtitle", u.jobtitle);
        info.addProperty("profile", u.profile);
        info.addProperty("score", u.score);
        info.addProperty("avatar", u.avatar);
        info.addProperty("citycode", u.citycode);
        info.addProperty("cityname", u.cityname);
        info.addProperty("sex", u.sex);
        info.addProperty("birthday", u.birthday);
        info.addProperty("education", u.education);
        JsonObject o = reply(0, "成功");
        o.add("userinfo", info);
        return o;
    }

    /** Only the fields sent are changed; img is a Base64 PNG, served back at the avatar URL. */
    static JsonObject edit(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        String citycode = r.str("citycode");
        String cityname = citycode.isEmpty() ? u.cityname : State.cityName(citycode);
        if (cityname == null) return reply(1001, "所选城市不存在");
        byte[] png = null;
        if (!r.str("img").isEmpty()) {
            try {
                png = Base64.getMimeDecoder().decode(r.str("img"));
            } catch (IllegalArgumentException e) {
                return reply(1001, "头像格式不正确");
            }
        }
        if (!r.str("nickname").isEmpty()) u.nickname = r.str("nickname");
        if (r.params.containsKey("jobtitle")) u.jobtitle = r.str("jobtitle");
        if (r.params.containsKey("profile")) u.profile = r.str("profile");
        if (png != null) {
            u.avatarPng = png;
            u.avatar = StandInServer.AVATAR_BASE + u.id + ".png?v=" + System.currentTimeMillis();
        }
        if (!citycode.isEmpty()) u.citycode = citycode;
        u.cityname = cityname;
        if (!r.str("sex").isEmpty()) u.sex = r.str("sex");
        if (!r.str("birthday").isEmpty()) u.birthday = r.str("birthday");
        if (!r.str("education").isEmpty()) u.education = r.str("education");
        return reply(0, "资料修改成功");
    }

    /** Checks the code without using it up: forgetpsw sends it again. */
    static JsonObject verifycode(Req r) {
        if (State.userByMobile(r.str("mobile")) == null) return reply(1002, "该手机号尚未注册");
        if (!codeMatches(r)) return reply(1001, "验证码错误");
        return reply(0, "验证成功");
    }

    static JsonObject forgetpsw(Req r) {
        User u = State.userByMobile(r.str("mobile"));
        if (u == null) return reply(1002, "该手机号尚未注册");
        if (!codeMatches(r)) return reply(1001, "验证码错误");
        if (r.str("password").isEmpty() || !r.str("password").equals(r.str("repassword"))) {
            return reply(1003, "两次输入的密码不一致");
        }
        u.password = r.str("password");
        State.codes.remove(u.mobile);
        State.signOut(u);
        return reply(0, "密码修改成功，请重新登录");
    }

    static JsonObject updatepsw(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        if (!u.password.equals(r.str("oldpwd"))) return reply(1003, "原密码错误");
        if (r.str("password").isEmpty() || !r.str("password").equals(r.str("repassword"))) {
            return reply(1003, "两次输入的新密码不一致");
        }
        u.password = r.str("password");
        State.signOut(u);
        return reply(0, "密码修改成功，请重新登录");
    }

    /** A known WeChat user gets user{id, mobile, secret}; an unknown one gets user null. */
    static JsonObject oauth(Req r) {
        String oid = r.str("oid");
        if (oid.isEmpty()) return reply(1001, "微信授权失败");
        for (User u : State.users) {
            if (oid.equals(u.wxoid)) {
                r.signIn(u);
                JsonObject user = new JsonObject();
                user.addProperty("id", u.id);
                user.addProperty("mobile", u.mobile);
                // EntryActivity reads the password back as the part between oid and id
                user.addProperty("secret", Base64.getEncoder().encodeToString(
                        (oid + u.password + u.id).getBytes(StandardCharsets.UTF_8)));
                JsonObject o = reply(0, "登录成功");
                o.add("user", user);
                return o;
            }
        }
        JsonObject o = reply(0, "请补充资料");
        o.add("user", JsonNull.INSTANCE);
        return o;
    }

    /** A WeChat user completes sign-in with a mobile number: a new account, or binds a known one. */
    static JsonObject supplement(Req r) {
        if (r.str("oid").isEmpty()) return reply(1001, "微信授权失败");
        if (!codeMatches(r)) return reply(1001, "验证码错误");
        User u = State.userByMobile(r.str("mobile"));
        if (u != null && !u.password.equals(r.str("password"))) return reply(1003, "该手机号已注册，密码错误");
        if (u == null) {
            if (r.str("password").isEmpty()) return reply(1003, "密码不能为空");
            u = newUser(r);
        }
        u.wxoid = r.str("oid");
        State.codes.remove(u.mobile);
        r.signIn(u);
        return withUserId(reply(0, "登录成功"), u);
    }

    private static User newUser(Req r) {
        User u = new User();
        u.id = State.nextId++;
        u.mobile = r.str("mobile");
        u.password = r.str("password");
        u.nickname = r.str("nickname");
        State.users.add(u);
        return u;
    }

    private static boolean codeMatches(Req r) {
        String code = State.codes.get(r.str("mobile"));
        return code != null && code.equals(r.str("verifycode"));
    }

    private static JsonObject withUserId(JsonObject o, User u) {
        JsonObject user = new JsonObject();
        user.addProperty("id", u.id);
        o.add("user", user);
        return o;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private UserApi() {
    }
}
