/*
 * Shows one question and its answers, loaded from the server by the intent's "id" extra, and lets
 * the asker mark it solved. The "from" extra ("myquestions" or "others") picks the header text,
 * whether the answer controls are shown, and where back leads. showAnswer runs once in onCreate
 * and again on each swipe refresh; a status 0 reply fills the question fields and builds three
 * parallel structures from the "answers" array: list for the adapter, array of a_real_id by
 * position, and map from id to that answer's answerers. A row tap joins them to send those
 * answerers to QuestionsAnswersActivity, and the solve button posts a request that returns to
 * MyQuestionsActivity on success.
 */
package com.norvinex.yimaanswer.questions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.AnswerAdapter;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.AnswerBean;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_questionsanswer)
public class QuestionsAnswerActivity extends BaseActivity {
    /**
     * Holds the most recently created instance so other code can reach it; it is set in onCreate.
     */
    public static Activity questionsAnswerActivity;
    @ViewInject(R.id.backinqa)
    private RelativeLayout back;
    @ViewInject(R.id.refreshInQA)
    private SwipeRefreshLayout refreshQA;
    @ViewInject(R.id.recyclerViewInQA)
    private RecyclerView recyclerView;
    @ViewInject(R.id.timeTxtInQA)
    private TextView time;
    @ViewInject(R.id.sloveInQA)
    private Button sloveInQA;
    @ViewInject(R.id.waittinganswerInQA)
    private Button waittinganswerInQA;
    @ViewInject(R.id.questionsTxtInQA)
    private TextView questions;
    @ViewInject(R.id.supplementTxtInQA)
    private TextView supplement;
    @ViewInject(R.id.answerLin)
    private LinearLayout answerLin;
    @ViewInject(R.id.qanswerTxt)
    private TextView qanswerTxt;
    @ViewInject(R.id.QATxt)
    private TextView txt;
    /**
     * Replaced with a new adapter for each answer parsed in showAnswer, so after a load it is the
     * adapter built for the last answer.
     */
    private AnswerAdapter adapter;
    /**
     * Reassigned to a fresh list on every successful response, whatever its status, before the
     * switch runs.
     */
    private List<AnswerBean> list;
    /**
     * Answer ids in the same order as list, so index p here is the id of adapter position p; it is
     * cleared before each rebuild.
     */
    final ArrayList<String> array = new ArrayList<>();
    private LinearLayoutManager mLayoutManager;
    /**
     * Maps an answer id to its "answerers" JSON array; entries are only added or replaced, never
     * removed, so a repeated id keeps the last array put for it.
     */
    HashMap<String, JSONArray> map = new HashMap<>();
    /**
     * One Intent reused for every launch from this screen, so an extra put on it, such as "data"
     * from a row tap, stays on it for later launches.
     */
    Intent intent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        questionsAnswerActivity = this;
        YA_Application.getInstance().addActivity(this);

        // Only the two "from" values shown change the header text and answerLin; any other value
        // leaves the layout defaults.
        if (getIntent().getStringExtra("from").equals("myquestions")) {
            qanswerTxt.setText(R.string.message25);
            answerLin.setVisibility(View.VISIBLE);
        } else if (getIntent().getStringExtra("from").equals("others")) {
            qanswerTxt.setText(R.string.message26);
            answerLin.setVisibility(View.GONE);
        }

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        refreshQA.setColorSchemeResources(R.color.titleblue);
        // This listener is never registered; it exists only to be called directly below for the
        // first load, while a separate listener handles later swipe gestures.
        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showAnswer(getIntent().getStringExtra("id"));
            }
        };
        // Posted so the spinner is turned on once the layout is ready, whereas the request started
        // by the direct call below is already under way by then.
        refreshQA.post(new Runnable() {
            @Override
            public void run() {
                refreshQA.setRefreshing(true);
            }
        });
        listener.onRefresh();
        refreshQA.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showAnswer(getIntent().getStringExtra("id"));
            }
        });
    }

    /**
     * Fetches the question detail for id and fills the header and answer list; with no connection
     * it only shows a toast and sends nothing.
     */
    private void showAnswer(String id) {
        if (!isConnected(QuestionsAnswerActivity.this)) {
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
        } else {
            // Cookie handling is turned off for this request and the session is sent by hand as a
            // PHPSESSID Cookie header, together with device headers from YA_Application.
            RequestParams paramsShowAnswer = new RequestParams("https://mobile.api.example/index.php?module=api&action=question&cmd=showanswer");
            paramsShowAnswer.setUseCookie(false);
            paramsShowAnswer.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsShowAnswer.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsShowAnswer.addHeader("WH", YA_Application.getInstance().getWH());
            paramsShowAnswer.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            paramsShowAnswer.addBodyParameter("id", id);
            x.http().get(paramsShowAnswer, new Callback.CommonCallback<String>() {
                private API_ResultBean bean;

                @Override
                public void onSuccess(String result) {
                    LogUtil.i(result);
                    // The body is parsed twice: into API_ResultBean for status and msg, and again
                    // below as a JSONObject to read "detail".
                    bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                    int status = bean.getStatus();
                    String msg = bean.getMsg();
                    list = new ArrayList<AnswerBean>();
                    // Status 0 is success and 1001 to 1004 show the server's msg; any other status
                    // neither stops the spinner nor shows anything.
                    switch (status) {
                        case 0:
                            refreshQA.setRefreshing(false);
                            try {
                                JSONObject jsonObject = new JSONObject(result).getJSONObject("detail");
                                time.setText(jsonObject.getString("pubtime"));
                                questions.setText(jsonObject.getString("question"));
                                // An empty "supplement" string shows the nosupplement text instead
                                // of a blank field.
                                if (jsonObject.getString("supplement").length() < 1) {
                                    supplement.setText(R.string.nosupplement);
                                } else {
                                    supplement.setText(jsonObject.getString("supplement"));
                                }
                                JSONArray jsonArray = jsonObject.getJSONArray("answers");
                                txt.setText(R.string.message41);
                                // ids must line up with the positions of the freshly built list
                                array.clear();
                                // For each answer, its id goes into array, its no, answer and cnt
                                // into list, and its answerers into map, all at the same index;
                                // the adapter and its click listener are rebuilt each pass, and
                                // with an empty "answers" array no adapter is set, so the view
                                // keeps the one it had.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject2 = (JSONObject) jsonArray.get(i);

                                    array.add(jsonObject2.getString("a_real_id"));
                                    list.add(new AnswerBean(jsonObject2.getInt("no"), jsonObject2.getString("answer"), jsonObject2.getInt("cnt")));
                                    adapter = new AnswerAdapter(list);
                                    recyclerView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    map.put(jsonObject2.getString("a_real_id"), jsonObject2.getJSONArray("answerers"));

                                    adapter.setOnItemClickLitener(new AnswerAdapter.OnItemClickLitener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            // Example: answers with ids "a" then "b" give array
                                            // [a, b]; tapping position 1 looks up map.get("b") and
                                            // sends that answerers array as a JSON string in the
                                            // "data" extra.
                                            JSONArray jsonArrayFromMap = map.get(array.get(position));
                                            String data = jsonArrayFromMap.toString();
                                            intent.putExtra("data", data);
                                            intent.setClass(getApplicationContext(), QuestionsAnswersActivity.class);
                                            startActivity(intent);
                                        }

                                    });
                                }
                            } catch (JSONException e) {
                                // A missing key or wrong type stops the loop at that answer; rows
                                // already added stay shown, and the spinner was already stopped
                                // above.
                                e.printStackTrace();
                            }
                            break;
                        case 1001:
                            refreshQA.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1002:
                            refreshQA.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1003:
                            refreshQA.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1004:
                            refreshQA.setRefreshing(false);
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Connectivity is checked again here so that a dropped connection gets the
                    // offline message and any other failure the generic retry message.
                    refreshQA.setRefreshing(false);
                    if (!isConnected(QuestionsAnswerActivity.this)) {
                        Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                    } else {
                        LogUtil.e(ex.getMessage());
                        Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // Cancellation also stops the spinner so the view does not stay in the
                    // refreshing state.
                    refreshQA.setRefreshing(false);
                    LogUtil.e(cex.getMessage());
                    Toast.makeText(x.app(), "ShowAnswer--->onCancle", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }


    /**
     * Does the same as the back key in onKeyDown: from "myquestions" it opens MyQuestionsActivity
     * before finishing, from "others" it just finishes.
     */
    @Event(R.id.backinqa)
    private void backInQAClick(View v) {
        if (getIntent().getStringExtra("from").equals("myquestions")) {
            intent.setClass(getApplicationContext(), MyQuestionsActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        } else if (getIntent().getStringExtra("from").equals("others")) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    /**
     * Goes to MyQuestionsActivity and closes this screen, with the same slide animation as back.
     */
    @Event(R.id.waittinganswerInQA)
    private void waittingQA(View v) {
        intent.setClass(getApplicationContext(), MyQuestionsActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Asks for confirmation before marking the question solved; the positive button's handler is
     * empty so it only closes the dialog, and the negative button sends the solve request.
     */
    @Event(R.id.sloveInQA)
    private void sloveInQAClick(View v) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage("当前问题已得到解决？");
        ab.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setNegativeButton("已解决", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isConnected(QuestionsAnswerActivity.this)) {
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                } else {
                    // Built like the showAnswer request, with the same headers, but sent as a POST
                    // with the question id taken from the intent.
                    RequestParams paramsSlove = new RequestParams("https://mobile.api.example/index.php?module=api&action=question&cmd=solve");
                    paramsSlove.setUseCookie(false);
                    paramsSlove.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                    paramsSlove.addHeader("MSI", YA_Application.getInstance().getIMEI());
                    paramsSlove.addHeader("WH", YA_Application.getInstance().getWH());
                    paramsSlove.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
                    paramsSlove.addBodyParameter("id", getIntent().getStringExtra("id"));
                    x.http().post(paramsSlove, new Callback.CommonCallback<String>() {
                        private API_ResultBean bean;

                        @Override
                        public void onSuccess(String result) {
                            LogUtil.i(result);
                            bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                            int status = bean.getStatus();
                            String msg = bean.getMsg();
                            switch (status) {
                                case 0:

                                    // On success the screen returns to MyQuestionsActivity and
                                    // finishes, so the spinner does not need stopping here.
                                    intent.setClass(getApplicationContext(), MyQuestionsActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

                                    break;
                                case 1001:
                                    // The error statuses stop the spinner even though this request
                                    // never turned it on, then show the server's msg.
                                    refreshQA.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 1002:
                                    refreshQA.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 1003:
                                    refreshQA.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 1004:
                                    refreshQA.setRefreshing(false);
                                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // The connectivity check chooses between the offline message and the
                            // generic retry message, as in showAnswer.
                            refreshQA.setRefreshing(false);
                            if (!isConnected(QuestionsAnswerActivity.this)) {
                                Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                            } else {
                                LogUtil.e(ex.getMessage());
                                Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            refreshQA.setRefreshing(false);
                            LogUtil.e(cex.getMessage());
                            Toast.makeText(x.app(), "Slove--->onCancle", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                }
            }
        });
        ab.create();
        ab.setCancelable(true);
        // show() builds the dialog from the builder and displays it, and setCancelable(true) above
        // lets a back press or outside tap dismiss it.
        ab.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down back event triggers navigation, so the key-up of the same press does
        // not repeat it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getIntent().getStringExtra("from").equals("myquestions")) {
                intent.setClass(getApplicationContext(), MyQuestionsActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            } else if (getIntent().getStringExtra("from").equals("others")) {
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }
        // The super result is returned after this handling, so the default key processing still
        // runs.
        return super.onKeyDown(keyCode, event);
    }
}
