package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server (the real one cannot be had), used by the tests and the start
 * command: the in-memory state it keeps (users, sessions, SMS codes, questions, answers, views,
 * points records, feedback) and the area list read from areas.json.
 */
final class State {
    static final long DAY = 24L * 3600 * 1000;
    static final long NINETY_DAYS = 90 * DAY;

    static final class User {
        long id;
        String mobile, password, nickname, wxoid;
        String jobtitle = "", profile = "", avatar = "", citycode = "", cityname = "";
        String sex = "0", birthday = "0", education = "0";
        int score;
        byte[] avatarPng;
    }

    static final class Question {
        long id, uid, time;
        int type; // 0 提问，1 自设问题（推荐时连同答案一起提交）
        String text, supplement;
        boolean solved;
    }

    static final class Answer {
        long id, qid, uid, time;
        String answer, alias, address, tel, desc;
    }

    static final class Record {
        long uid, time;
        int type, score;
        String reason;
    }

    static final List<User> users = new ArrayList<>();
    static final Map<String, Long> sessions = new HashMap<>(); // 会话id → 登录在它上面的用户
    static final Map<String, String> phones = new HashMap<>(); // 手机（MSI）→ 它的会话id
    static final Map<String, String> codes = new HashMap<>();
    static final List<Question> questions = new ArrayList<>();
    static final List<Answer> answers = new ArrayList<>();
    static final Set<String> views = new HashSet<>();
    static final List<Record> records = new ArrayList<>();
    static final List<String[]> feedback = new ArrayList<>();
    static final Set<String> wxCodes = new HashSet<>(); // 已换取过的微信登录code
    static long nextId = 1;
    static final SecureRandom random = new SecureRandom();
    static final JsonArray areas = loadAreas();

    static void reset() {
        users.clear();
        sessions.clear();
        phones.clear();
        codes.clear();
        questions.clear();
        answers.clear();
        views.clear();
        records.clear();
        feedback.clear();
        wxCodes.clear();
    }

    private static JsonArray loadAreas() {
        try (InputStreamReader in = new InputStreamReader(
                State.class.getResourceAsStream("areas.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonArray();
        } catch (Exception e) {
            throw new IllegalStateException("standin/areas.json is missing", e);
        }
    }

    /** "省 市" for a city's areaid, or null. */
    static String cityName(String areaid) {
        for (JsonElement p : areas) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("cities")) {
                if (c.getAsJsonObject().get("areaid").getAsString().equals(areaid)) {
                    return p.getAsJsonObject().get("name").getAsString() + " "
                            + c.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        return null;
    }

    /** Unbinds every session the user is signed in on (logout, a changed or reset password). */
    static void signOut(User u) {
        sessions.values().removeIf(uid -> uid == u.id);
    }

    static User userByMobile(String mobile) {
        for (User u : users) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    static User userById(long id) {
        for (User u : users) {
            if (u.id == id) return u;
        }
        return null;
    }

    static Question question(String id) {
        for (Question q : questions) {
            if (String.valueOf(q.id).equals(id)) return q;
        }
        return null;
    }

    static List<Answer> answersOf(long qid) {
        List<Answer> list = new ArrayList<>();
        for (Answer a : answers) {
            if (a.qid == qid) list.add(a);
        }
        return list;
    }

    /** 同一用户90天内提交或推荐过同样的问题 */
    static boolean askedRecently(long uid, String text) {
        long since = System.currentTimeMillis() - NINETY_DAYS;
        for (Question q : questions) {
            if (q.uid == uid && q.time > since && q.text.trim().equals(text.trim())) return true;
        }
        for (Answer a : answers) {
            Question q = question(String.valueOf(a.qid));
            if (a.uid == uid && a.time > since && q.text.trim().equals(text.trim())) return true;
        }
        return false;
    }

    /** 三个月内回答过该问题 */
    static boolean answeredRecently(long uid, long qid) {
        long since = System.currentTimeMillis() - NINETY_DAYS;
        for (Answer a : answers) {
            if (a.uid == uid && a.qid == qid && a.time > since) return true;
        }
        return false;
    }

    static void addPoints(User u, int type, int score, String reason) {
        u.score += score;
        Record r = new Record();
        r.uid = u.id;
        r.type = type;
        r.score = score;
        r.reason = reason;
        r.time = System.currentTimeMillis();
        records.add(r);
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private State() {
    }
}
