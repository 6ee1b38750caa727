package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Req;
import standin.State.Answer;
import standin.State.Question;
import standin.State.User;

import static standin.StandInServer.notSignedIn;
import static standin.StandInServer.reply;

/**
 * Stand-in for the app's server (the real one cannot be had), used by the tests and the start
 * command: the question endpoints (action=question). Viewing a question's answers costs 1 point
 * the first time; answering another's question earns 5, a self-set question with its answer 3.
 */
final class QuestionApi {

    static JsonObject checkexist(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        JsonObject o = reply(0, "成功");
        o.addProperty("is_exist", State.askedRecently(u.id, r.str("question")));
        return o;
    }

    static JsonObject ask(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        JsonObject refused = refuseText(u, r.str("question"));
        if (refused != null) return refused;
        Question q = newQuestion(u, 0, r.str("question"), r.str("supplement"));
        JsonObject o = reply(0, "提问成功");
        o.addProperty("id", q.id);
        return o;
    }

    static JsonObject detail(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        Question q = State.question(r.str("id"));
        if (q == null) return reply(1002, "问题不存在");
        JsonObject d = new JsonObject();
        d.addProperty("id", q.id);
        d.addProperty("question", q.text);
        d.addProperty("pubtime", State.time(q.time));
        d.addProperty("supplement", q.supplement);
        d.addProperty("already_viewed", State.views.contains(u.id + ":" + q.id));
        d.addProperty("have_answer", !State.answersOf(q.id).isEmpty());
        JsonObject o = reply(0, "成功");
        o.add("detail", d);
        return o;
    }

    /**
     * Others' questions sharing wording with the text (at least two shared two-character runs),
     * most alike first. type 1 (to read answers): only questions that have answers; type 0 (to
     * recommend an answer): only unsolved ones.
     */
    static JsonObject similar(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        boolean toRead = "1".equals(r.str("type"));
        Set<String> wanted = bigrams(r.str("question"));
        List<Question> found = new ArrayList<>();
        Map<Question, Integer> shared = new LinkedHashMap<>();
        for (Question q : State.questions) {
            if (q.uid == u.id || (toRead ? State.answersOf(q.id).isEmpty() : q.solved)) continue;
            Set<String> common = bigrams(q.text);
            common.retainAll(wanted);
            if (common.size() >= 2) {
                found.add(q);
                shared.put(q, common.size());
            }
        }
        found.sort((a, b) -> shared.get(a).equals(shared.get(b))
                ? Long.compare(b.time, a.time) : shared.get(b) - shared.get(a));
        JsonArray list = new JsonArray();
        for (Question q : found.subList(0, Math.min(20, found.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", q.id);
            item.addProperty("q_type", q.type);
            item.addProperty("question", q.text);
            item.addProperty("supplement", q.supplement);
            item.addProperty("pubtime", State.time(q.time));
            item.addProperty("already_viewed", State.views.contains(u.id + ":" + q.id));
            item.addProperty("already_answered", State.answeredRecently(u.id, q.id));
            list.add(item);
        }
        JsonObject o = reply(0, "成功");
        o.add("list", list);
        return o;
    }

    /** The user's own asked questions, newest first, page by page. */
    static JsonObject list(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        int pageno = Math.max(1, parseInt(r.str("pageno"), 1));
        int pagesize = Math.max(1, parseInt(r.str("pagesize"), 10));
        List<Question> mine = new ArrayList<>();
        for (int i = State.questions.size() - 1; i >= 0; i--) {
            Question q = State.questions.get(i);
            if (q.uid == u.id && q.type == 0) mine.add(q);
        }
        JsonArray list = new JsonArray();
        for (int i = (pageno - 1) * pagesize; i < Math.min(pageno * pagesize, mine.size()); i++) {
            Question q = mine.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("id", q.id);
            item.addProperty("question", q.text);
            item.addProperty("already_viewed", State.views.contains(u.id + ":" + q.id));
            list.add(item);
        }
        JsonObject o = reply(0, "成功");
        o.addProperty("totalpage", (mine.size() + pagesize - 1) / pagesize);
        o.add("list", list);
        return o;
    }

    /** Answers grouped by the same answer text, most given first; the first view costs 1 point. */
    static JsonObject showanswer(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        Question q = State.question(r.str("id"));
        if (q == null) return reply(1002, "问题不存在");
        if (!State.views.contains(u.id + ":" + q.id)) {
            if (u.score < 1) return reply(1003, "积分不足，查看答案需扣除1个积分");
            State.addPoints(u, 0, -1, "查看答案");
            State.views.add(u.id + ":" + q.id);
        }
        Map<String, List<Answer>> groups = new LinkedHashMap<>();
        for (Answer a : State.answersOf(q.id)) {
            groups.computeIfAbsent(a.answer, k -> new ArrayList<>()).add(a);
        }
        List<List<Answer>> sorted = new ArrayList<>(groups.values());
        sorted.sort((a, b) -> b.size() - a.size());
        JsonArray answers = new JsonArray();
        for (List<Answer> group : sorted) {
            JsonObject item = new JsonObject();
            item.addProperty("a_real_id", group.get(0).id);
            item.addProperty("no", answers.size() + 1);
            item.addProperty("answer", group.get(0).answer);
            item.addProperty("cnt", group.size());
            JsonArray answerers = new JsonArray();
            for (Answer a : group) {
                JsonObject who = new JsonObject();
                who.addProperty("nickname", State.userById(a.uid).nickname);
                who.addProperty("answertime", State.time(a.time));
                who.addProperty("address", a.address);
                who.addProperty("tel", a.tel);
                who.addProperty("desc", a.desc);
                answerers.add(who);
            }
            item.add("answerers", answerers);
            answers.add(item);
        }
        JsonObject d = new JsonObject();
        d.addProperty("pubtime", State.time(q.time));
        d.addProperty("question", q.text);
        d.addProperty("supplement", q.supplement);
        d.add("answers", answers);
        JsonObject o = reply(0, "成功");
        o.add("detail", d);
        return o;
    }

    static JsonObject solve(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        Question q = State.question(r.str("id"));
        if (q == null) return reply(1002, "问题不存在");
        if (q.uid != u.id) return reply(1003, "只能标记自己的问题");
        q.solved = true;
        return reply(0, "问题已解决");
    }

    /** With oldid: an answer to that question (+5). Without: a self-set question and its answer (+3). */
    static JsonObject answer(Req r) {
        User u = r.user();
        if (u == null) return notSignedIn();
        if (r.str("answer").isEmpty()) return reply(1001, "推荐内容不能为空");
        Question q;
        if (!r.str("oldid").isEmpty()) {
            q = State.question(r.str("oldid"));
            if (q == null) return reply(1002, "问题不存在");
            if (q.uid == u.id) return reply(1003, "不能回答自己的问题");
            if (State.answeredRecently(u.id, q.id)) return reply(1003, "相同问题三个月内不能重复回答");
            State.addPoints(u, 1, 5, "回答网民的问题");
        } else {
            JsonObject refused = refuseText(u, r.str("question"));
            if (refused != null) return refused;
            q = newQuestion(u, 1, r.str("question"), "");
            State.addPoints(u, 2, 3, "推荐自设问题");
        }
        Answer a = new Answer();
        a.id = State.nextId++;
        a.qid = q.id;
        a.uid = u.id;
        a.time = System.currentTimeMillis();
        a.answer = r.str("answer");
        a.alias = r.str("alias");
        a.address = r.str("address");
        a.tel = r.str("tel");
        a.desc = r.str("desc");
        State.answers.add(a);
        JsonObject o = reply(0, "推荐成功");
        o.addProperty("id", q.id);
        return o;
    }

    private static JsonObject refuseText(User u, String text) {
        if (text.length() < 7 || text.length() > 30) return reply(1001, "问题字数7-30");
        if (State.askedRecently(u.id, text)) return reply(1003, "您的问题在90天内已提交或推荐过");
        return null;
    }

    private static Question newQuestion(User u, int type, String text, String supplement) {
        Question q = new Question();
        q.id = State.nextId++;
        q.uid = u.id;
        q.type = type;
        q.text = text;
        q.supplement = supplement;
        q.time = System.currentTimeMillis();
        State.questions.add(q);
        return q;
    }

    /** Two-character runs of the letters and digits, case folded. */
    private static Set<String> bigrams(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toLowerCase().toCharArray()) {
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        Set<String> set = new HashSet<>();
        for (int i = 0; i + 2 <= sb.length(); i++) set.add(sb.substring(i, i + 2));
        return set;
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private QuestionApi() {
    }
}
