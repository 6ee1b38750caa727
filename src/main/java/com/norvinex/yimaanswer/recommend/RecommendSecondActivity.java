/*
 * Shows the question received as the r1 extra and loads questions the server returns as similar
 * into a RecyclerView; pull-to-refresh repeats the same request. Each successful load rebuilds the
 * bean list and a parallel list of ids. A click on a row sends that row's id and text to
 * RecommendThirdActivity unless the row reports isViewed(). The reply button sends the header
 * question with an empty id instead. The refresh spinner is turned on at start and turned off by
 * the request callbacks, and onFinished also stops it.
 */
package com.norvinex.yimaanswer.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.SimilarAdapter;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.SimilarQuestionsBean;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import java.util.ArrayList;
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

@ContentView(R.layout.layout_recommendsecond)
public class RecommendSecondActivity extends BaseActivity {
    @ViewInject(R.id.backinrd2)
    private RelativeLayout back;

    @ViewInject(R.id.questionsTxtInRD2)
    private TextView questions;

    @ViewInject(R.id.similarTxtInRD2)
    private TextView txtRD2;

    @ViewInject(R.id.toReply)
    private Button toReply;

    @ViewInject(R.id.recyclerViewInRD2)
    private RecyclerView recyclerViewRD2;

    @ViewInject(R.id.refreshInRD2)
    private SwipeRefreshLayout refreshRD2;

    private LinearLayoutManager mLayoutManager; // 定义RecyclerView的布局

    private SimilarAdapter adapter;

    /**
     * Rows shown by the adapter; index i here and index i in array describe the same question.
     */
    private List<SimilarQuestionsBean> list;

    /**
     * Server ids of the similar questions in list order, read by position in the row click
     * handler.
     */
    final ArrayList<String> array = new ArrayList<>();

    /**
     * Reused for both the reply button and row clicks; each use overwrites its target and extras.
     */
    Intent intent = new Intent();

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy.
     */
    public static Activity recommendSecondActivity;

    private String question; // 点击的问题

    private String thisid; // 点击的问题id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);
        recommendSecondActivity = this;
        YA_Application.getInstance().addActivity(this);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewRD2.setLayoutManager(mLayoutManager);
        // setHasFixedSize tells RecyclerView that item changes do not resize the view itself.
        recyclerViewRD2.setHasFixedSize(true);

        refreshRD2.setColorSchemeResources(R.color.titleblue);
        // One listener serves both the first load and later swipes: it resets the header to the r1
        // text and requests similar questions with type 0.
        SwipeRefreshLayout.OnRefreshListener listener=new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                questions.setText(getIntent().getStringExtra("r1"));
                similarRD2(getIntent().getStringExtra("r1"), 0);
            }
        };
        // Posted to the view's queue, so the spinner is switched on once the view runs the
        // message.
        refreshRD2.post(new Runnable() {
            @Override
            public void run() {
                refreshRD2.setRefreshing(true);
            }
        });
        // Called directly for the first load, because SwipeRefreshLayout calls the listener only
        // on a user swipe; registering it afterwards does not trigger it.
        listener.onRefresh();
        refreshRD2.setOnRefreshListener(listener);

    }

    @Event(R.id.backinrd2)
    private void backClick(View view){
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Event(R.id.toReply)
    private void toReplyClick(View view){
        intent.setClass(getApplicationContext(), RecommendThirdActivity.class);
        // No similar question was chosen, so otherid is empty; r2 is the header text, which was
        // set from r1.
        intent.putExtra("otherid", "");
        intent.putExtra("r2", questions.getText().toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    // 查看相似问题
    private void similarRD2(String questionText, int type) {
        // Uses the same headers and session cookie as the existence check on the first screen, and
        // sends the question text and type in the body.
        RequestParams paramsSimilarInR = new RequestParams("https://mobile.answers.example/index.php?module=api&action=question&cmd=similar");
        paramsSimilarInR.setUseCookie(false); // 是否使用cookie
        paramsSimilarInR.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsSimilarInR.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsSimilarInR.addHeader("WH", YA_Application.getInstance().getWH());
        paramsSimilarInR.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
        paramsSimilarInR.addBodyParameter("question", questionText);
        paramsSimilarInR.addBodyParameter("type", String.valueOf(type));

        x.http().post(paramsSimilarInR, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(result);
                API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                int status = bean.getStatus();
                String msg = bean.getMsg();

                // Status 0 parses the raw result again with org.json to read the list array; 1001
                // to 1004 stop the spinner and show msg.
                switch (status) {
                    case 0:
                        JSONObject jsonObject;
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONObject(result).getJSONArray("list");
                            // 拿到新列表才换掉list和id，失败时仍显示的旧列表照常可点
                            list = new ArrayList<SimilarQuestionsBean>();
                            array.clear();
                            // An empty list removes the adapter, so rows from an earlier load no
                            // longer show.
                            if (jsonArray.length() < 1) {
                                txtRD2.setText("没有相似问题");
                                recyclerViewRD2.setAdapter(null);
                            } else {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = (JSONObject) jsonArray.get(i);
                                    // The id goes into array in the same order as the bean goes
                                    // into list, so both can be read by adapter position.
                                    array.add(jsonObject.getString("id"));
                                    // The number label is 1-based: the first item gets "1 . ".
                                    list.add(new SimilarQuestionsBean(jsonObject.getInt("q_type"), (i + 1) + " . ",
                                            jsonObject.getString("question"), jsonObject .getString("supplement"),
                                            jsonObject.getString("pubtime"),
                                            jsonObject.getBoolean("already_answered")));
                                    // The adapter is rebuilt and set on each pass, so after the
                                    // last pass it holds the full list; the spinner is also
                                    // stopped here.
                                    adapter = new SimilarAdapter(list);
                                    recyclerViewRD2.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    txtRD2.setText(R.string.message40);
                                    refreshRD2.setRefreshing(false);
                                }
                                // RecyclerView的子项点击监听
                                adapter.setOnItemClickLitener(new SimilarAdapter.OnItemClickLitener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        thisid = array.get(position);
                                        question = list.get(position).getQuestions();
                                        // A row whose bean reports isViewed() gets a toast instead
                                        // of opening the reply screen.
                                        if (list.get(position).isViewed()) {
                                            Toast.makeText(x.app(), "相同问题三个月内不能重复回答", Toast.LENGTH_SHORT).show();
                                        } else {
                                            intent.setClass(getApplicationContext(), RecommendThirdActivity.class);
                                            intent.putExtra("otherid", thisid);
                                            intent.putExtra("r2", question);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // A missing key or wrong type stops parsing at that item; only the
                            // stack trace is printed, and onFinished still stops the spinner.
                            e.printStackTrace();
                        }
                        break;
                    case 1001:
                        refreshRD2.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 1002:
                        refreshRD2.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 1003:
                        refreshRD2.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 1004:
                        refreshRD2.setRefreshing(false);
                        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The spinner stops on every error; offline gets the no-network message, otherwise
                // the error is logged and the user is told to refresh.
                refreshRD2.setRefreshing(false);
                if (!isConnected(RecommendSecondActivity.this)) {
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    LogUtil.e(ex.getMessage());
                    Toast.makeText(x.app(), "相似问题获取失败，刷新以重新获取。", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                refreshRD2.setRefreshing(false);
                LogUtil.e(cex.getMessage());
                Toast.makeText(x.app(), "Similar--->onCancle", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the spinner is switched off even when
                // parsing threw or the status matched no case.
                refreshRD2.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes with the same reverse slide as the header back button, and still hands the
        // event to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handle only if it still refers to this instance, so a newer instance stays
        // reachable.
        if (recommendSecondActivity == this) {
            recommendSecondActivity = null;
        }
    }

}
