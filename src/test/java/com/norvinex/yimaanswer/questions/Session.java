/*
 * Sends requests straight to StandInServer as a logged-in user, apart from the app, so tests can
 * prepare questions, answers and views before the app reads them. The constructor logs in at once.
 * After that, every call carries the cookie kept from the last reply that set one, plus an MSI
 * header built from the mobile. ask and answer wrap call with the form fields the question
 * endpoints read.
 */
package com.norvinex.yimaanswer.questions;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** 另一部手机上已登录的会话（只用于准备数据）：经替身服务器自己的接口提问、推荐答案 */
class Session {
    /**
     * Empty until the login reply sets a cookie. Only the name=value part before the first ';' is
     * kept and sent back.
     */
    private String cookie = "";
    private final String phone; // MSI：会话属于手机

    /** 替身服务器上新建账号（密码 abc123）并登录 */
    static Session newUser(String mobile, String nickname) {
        // The account has to exist before the constructor logs in, so it is added first.
        StandInServer.addUser(mobile, "abc123", nickname, 0);
        return new Session(mobile);
    }

    /** 以已有账号（密码 abc123）登录 */
    Session(String mobile) {
        phone = "session-" + mobile;
        call("user", "login", "mobile", mobile, "password", "abc123");
    }

    /** 发请求（经 JVM 的代理设置到替身服务器），返回应答的 JSON 文本 */
    String call(String action, String cmd, String... params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://other.example/index.php?module=api&action="
                    + action + "&cmd=" + cmd).openConnection();
            // setDoOutput makes this a POST carrying the form body built below.
            c.setDoOutput(true);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("MSI", phone);
            StringBuilder body = new StringBuilder();
            // params are name, value pairs: values are URL-encoded as UTF-8 and names are sent as
            // given. An odd count fails on the missing value.
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The headers are read only after the body has been written, so they belong to this
            // request's reply.
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) {
                cookie = set.split(";")[0];
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure becomes an unchecked exception and fails the test. This includes an HTTP
            // error status, which makes getInputStream throw.
            throw new RuntimeException(e);
        }
    }

    /** 提问，返回问题 id */
    String ask(String question) {
        // If the reply has no id, for example when the question is refused for its length or as a
        // repeat, get("id") is null and this throws.
        return JsonParser.parseString(call("question", "ask", "question", question, "supplement", ""))
                .getAsJsonObject().get("id").getAsString();
    }

    /** oldid 为空：自设问题连同答案 */
    String answer(String question, String answer, String oldid) {
        // With oldid set, the server answers that question and does not read the question text.
        // The address, phone and description are the same for every answer.
        return call("question", "answer", "question", question, "answer", answer, "alias", "", "address", "春熙路1号",
                "tel", "028-1234567", "desc", "味道不错", "oldid", oldid);
    }
}
