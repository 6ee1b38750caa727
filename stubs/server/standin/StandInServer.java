package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the app's server (the real one cannot be had), used by the tests and the start
 * command. It runs in the same JVM on the loopback address: a plain HTTP proxy port (the app sends
 * absolute-URI requests through it) and an HTTPS tunnel port (CONNECT, then TLS with a certificate
 * naming every HTTPS host the app uses). The JVM's proxy properties point at both, so the app's
 * host names reach it unchanged. Every reply is computed from the in-memory {@link State}.
 */
public final class StandInServer {
    /** Every HTTPS host named in src/main/java. */
    private static final String[] HTTPS_HOSTS = {"api.weixin.qq.com", "mobile.example",
            "mobile.service.example", "m.user.app.example", "m.app.example", "api.sample.example",
            "account.app.example", "api.example", "app.example", "mobile.answer-api.example",
            "mobile.answer.example", "mobile.answers.example", "mobile.api.example",
            "mobile.qa-service.example", "mobile.qa.example", "mobile.qa.user.example", "qa.example",
            "user.api.example", "user.qa-service.example", "user.qa.example"};
    static final String AVATAR_BASE = "https://mobile.answer-api.example/avatar/";
    /** Requests that came over plain HTTP, not through the HTTPS tunnel (their request lines). */
    private static final List<String> cleartext = new ArrayList<>();
    private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static boolean started;

    /** Starts both ports once and aims the JVM's proxy settings at them. */
    public static synchronized void start() {
        if (started) return;
        try {
            MWS_LOG.setLevel(Level.WARNING);
            HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("stand-in");
            for (String host : HTTPS_HOSTS) builder.addSubjectAlternativeName(host);
            HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                    .heldCertificate(builder.build()).build();

            MockWebServer proxy = new MockWebServer();
            proxy.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    synchronized (State.class) {
                        cleartext.add(request.getRequestLine());
                    }
                    return handle(request);
                }
            });
            MockWebServer tunnel = new MockWebServer();
            tunnel.useHttps(certificates.sslSocketFactory(), true);
            tunnel.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            tunnel.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return handle(request);
                }

                // MockWebServer reads the tunnel's end from peek(), not from the CONNECT reply
                @Override
                public MockResponse peek() {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
            });
            InetAddress loopback = InetAddress.getLoopbackAddress();
            proxy.start(loopback, 0);
            tunnel.start(loopback, 0);
            System.setProperty("http.proxyHost", loopback.getHostAddress());
            System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
            System.setProperty("https.proxyHost", loopback.getHostAddress());
            System.setProperty("https.proxyPort", String.valueOf(tunnel.getPort()));
            System.setProperty("http.nonProxyHosts", "");
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Forgets every user, session, code, question, answer, record and feedback. */
    public static void reset() {
        synchronized (State.class) {
            State.reset();
            cleartext.clear();
        }
    }

    /** The request lines of every request since the last reset that came over plain HTTP. */
    public static List<String> cleartextRequests() {
        synchronized (State.class) {
            return new ArrayList<>(cleartext);
        }
    }

    /** The last SMS code sent to this number, or null. */
    public static String lastCode(String mobile) {
        synchronized (State.class) {
            return State.codes.get(mobile);
        }
    }

    /** The points of the user with this number, or null when there is none. */
    public static Integer userScore(String mobile) {
        synchronized (State.class) {
            State.User u = State.userByMobile(mobile);
            return u == null ? null : u.score;
        }
    }

    /** Makes an account with these points, as a registration would; returns its id. For tests' set-up. */
    public static long addUser(String mobile, String password, String nickname, int score) {
        synchronized (State.class) {
            State.User u = new State.User();
            u.id = State.nextId++;
            u.mobile = mobile;
            u.password = password;
            u.nickname = nickname;
            u.score = score;
            State.users.add(u);
            return u.id;
        }
    }

    public static int feedbackCount() {
        synchronized (State.class) {
            return State.feedback.size();
        }
    }

    /** One request, as the endpoints see it. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final List<String> sessionIds = new ArrayList<>();
        final String msi;
        String setCookie;

        Req(RecordedRequest request, HttpUrl url) throws Exception {
            for (String name : url.queryParameterNames()) params.put(name, url.queryParameter(name));
            String type = request.getHeader("Content-Type");
            Buffer body = request.getBody();
            if (type != null && type.startsWith("multipart/")) {
                try (MultipartReader reader = new MultipartReader(body,
                        MediaType.parse(type).parameter("boundary"))) {
                    MultipartReader.Part part;
                    while ((part = reader.nextPart()) != null) {
                        Matcher m = Pattern.compile("name=\"([^\"]*)\"")
                                .matcher(part.headers().get("Content-Disposition"));
                        if (m.find()) params.put(m.group(1), part.body().readUtf8());
                    }
                }
            } else if (body.size() > 0) {
                for (String pair : body.readUtf8().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            for (String cookies : request.getHeaders().values("Cookie")) {
                for (String cookie : cookies.split(";")) {
                    if (cookie.trim().startsWith("PHPSESSID=")) sessionIds.add(cookie.trim().substring(10));
                }
            }
            msi = request.getHeader("MSI");
        }

        /** The parameter, trimmed; "" when absent. */
        String str(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** The signed-in user of this request's session, or null. */
        State.User user() {
            for (String sid : sessionIds) {
                Long uid = State.sessions.get(sid);
                if (uid != null) return State.userById(uid);
            }
            return null;
        }

        /**
         * Signs the user in on the phone that sent the request. The server is one site behind all
         * the app's host names, and a session id belongs to the phone (its MSI header) for good, so
         * the cookies the app holds for its many host names agree: every sign-in from that phone
         * reuses its id and binds it to the account signing in; signing out only unbinds it.
         */
        void signIn(State.User u) {
            String sid = State.phones.computeIfAbsent(msi, phone -> State.randomToken(26));
            State.sessions.put(sid, u.id);
            setCookie = "PHPSESSID=" + sid + "; Path=/";
        }
    }

    static JsonObject reply(int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        return o;
    }

    static JsonObject notSignedIn() {
        return reply(1004, "登录已失效，请重新登录");
    }

    private static MockResponse handle(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        synchronized (State.class) {
            try {
                String target = request.getRequestLine().split(" ")[1];
                HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "http://stand-in" + target : target);
                String path = url.encodedPath();
                if (path.startsWith("/avatar/")) return avatar(path);
                Req r = new Req(request, url);
                JsonElement body = null;
                if (path.equals("/sns/oauth2/access_token")) {
                    body = MiscApi.wxToken(r);
                } else if (path.endsWith("/index.php") && "api".equals(r.params.get("module"))) {
                    body = route(r.str("action") + "/" + r.str("cmd"), r);
                }
                if (body == null) return new MockResponse().setResponseCode(404);
                MockResponse response = new MockResponse()
                        .setHeader("Content-Type", "application/json; charset=utf-8")
                        .setBody(body.toString());
                if (r.setCookie != null) response.addHeader("Set-Cookie", r.setCookie);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                return new MockResponse().setResponseCode(500);
            }
        }
    }

    private static JsonObject route(String endpoint, Req r) {
        switch (endpoint) {
            case "user/check": return UserApi.check(r);
            case "user/sendcode": return UserApi.sendcode(r);
            case "user/regist": return UserApi.regist(r);
            case "user/login": return UserApi.login(r);
            case "user/logout": return UserApi.logout(r);
            case "user/info": return UserApi.info(r);
            case "user/edit": return UserApi.edit(r);
            case "user/verifycode": return UserApi.verifycode(r);
            case "user/forgetpsw": return UserApi.forgetpsw(r);
            case "user/updatepsw": return UserApi.updatepsw(r);
            case "user/oauth": return UserApi.oauth(r);
            case "user/supplement": return UserApi.supplement(r);
            case "question/checkexist": return QuestionApi.checkexist(r);
            case "question/ask": return QuestionApi.ask(r);
            case "question/detail": return QuestionApi.detail(r);
            case "question/similar": return QuestionApi.similar(r);
            case "question/list": return QuestionApi.list(r);
            case "question/showanswer": return QuestionApi.showanswer(r);
            case "question/solve": return QuestionApi.solve(r);
            case "question/answer": return QuestionApi.answer(r);
            case "area/list": return MiscApi.areaList(r);
            case "score/list": return MiscApi.scoreList(r);
            case "app/suggest": return MiscApi.suggest(r);
            case "wxpay/getprepay": return MiscApi.getprepay(r);
            default: return null;
        }
    }

    private static MockResponse avatar(String path) {
        String id = path.substring("/avatar/".length()).replace(".png", "");
        for (State.User u : State.users) {
            if (String.valueOf(u.id).equals(id) && u.avatarPng != null) {
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(u.avatarPng));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private StandInServer() {
    }
}
