/*
 * Shows one question's details, fetched by the id extra of the launching Intent, and under them a
 * list of similar questions that a second request returns. detailsService loads the detail on
 * start, on each resume and on each pull-to-refresh. Its success handler fills the text views,
 * wires the answer button, and then calls similarService with the question text it just displayed.
 * Opening an answer the user has not yet viewed first fetches the user's point score:
 * pointsService does this for the main question and similarPoints for a similar one. The fields
 * id, thisid, array and list, and the one shared intent, carry values from these network callbacks
 * to click handlers that run later.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.SimilarAdapter;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.SimilarQuestionsBean;
import com.norvinex.yimaanswer.points.MyPointsActivity;
import com.norvinex.yimaanswer.recommend.RecommendActivity;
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

@ContentView(R.layout.layout_questionsdetails)
public class QuestionsDetailsActivity extends BaseActivity {
    //返回键
    @ViewInject(R.id.backinqd)
    private RelativeLayout back;
    @ViewInject(R.id.timeTxt)
    private TextView timeTxt;
    @ViewInject(R.id.questionsTxt)
    private TextView questionsTxt;
    @ViewInject(R.id.supplementTxt)
    private TextView supplementTxt;
    @ViewInject(R.id.checkAnswer)
    private Button checkAnswer;
    @ViewInject(R.id.noAnswerTxt)
    private TextView noAnswerTxt;

    //recyclerView
    @ViewInject(R.id.recyclerViewInQD)
    private RecyclerView recyclerViewInQD;
    @ViewInject(R.id.similarTxt)
    private TextView similarTxt;

    //recyclerView数据相关
    private SimilarAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private List<SimilarQuestionsBean> list;

    /**
     * Static handle to the current instance, set in onCreate and cleared in onDestroy only while
     * it still refers to this instance.
     */
    public static Activity questionsDetailsActivity;
    /**
     * Ids of the similar questions, kept in the same order as list so that a clicked row position
     * indexes both. It is cleared and refilled on each successful similar response.
     */
    final ArrayList<String> array = new ArrayList<String>();

    /**
     * A single Intent reused for every screen this activity opens. Each use sets its target class,
     * and opening an answer overwrites the id and from extras, so extras written by an earlier use
     * remain on the object.
     */
    Intent intent = new Intent();
    /*
    *下拉刷新数据
     */
    @ViewInject(R.id.refreshInQD)
    private SwipeRefreshLayout refreshQD;
    /**
     * Id of the similar question clicked last, kept as a string taken from array. The confirm
     * button in similarPoints' dialog runs later and passes it on.
     */
    private String thisid;
    /**
     * The already_viewed flag of the main question from the latest detail response. The answer
     * button reads it at click time, not when the listener is wired, so it reflects the newest
     * load.
     */
    private boolean isviewed;
    /**
     * Numeric id of the main question from the detail response. It stays 0 until the first
     * successful load and is sent as a string extra when its answer is opened.
     */
    int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any injected view is touched below, because it sets the content view and
        // fills the @ViewInject fields.
        x.view().inject(this);
        questionsDetailsActivity = this;
        YA_Application.getInstance().addActivity(this);
        //recyclerView相关
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewInQD.setLayoutManager(mLayoutManager);
        // 使用这个，性能会更好一些。
        recyclerViewInQD.setHasFixedSize(true);

        refreshQD.setColorSchemeResources(R.color.titleblue);
        // One listener serves both the user's pull gesture and the first load below. Each call
        // re-reads the id extra from the launching Intent.
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                detailsService(getIntent().getStringExtra("id"));
            }
        };
        // setRefreshing is posted to the view's message queue so that it runs after the layout is
        // attached. Calling it directly in onCreate may not show the spinner.
        refreshQD.post(new Runnable() {
            @Override
            public void run() {
                refreshQD.setRefreshing(true);
            }
        });
        // Starts the first detail load by hand, because the listener only fires on a user pull.
        // The listener is attached on the next line.
        onRefreshListener.onRefresh();
        refreshQD.setOnRefreshListener(onRefreshListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the detail again on each resume, so coming back from the answer or points screens
        // refreshes already_viewed and the answer button.
        detailsService(getIntent().getStringExtra("id"));
    }

    @Event(R.id.backinqd)//返回
    private void backInQD(View view) {
        finish();
        // Slide animation for going back. Called right after finish() so that it replaces the
        // default exit transition.
        overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
    }
    /*
    *详细问题接口
     */

    private void detailsService(String idInQD) {
        // Checks connectivity first, using isConnected inherited from the base class. When offline
        // it stops the spinner and shows a message without sending anything.
        if (!isConnected(this)) {
            refreshQD.setRefreshing(false);
            Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
        } else {

            RequestParams paramsQDetails = new RequestParams("https://qa.example/index.php?module=api&action=question&cmd=detail");
            // xUtils' own cookie handling is switched off. The session is sent by hand in the
            // Cookie header below, along with the same User-Agent, MSI and WH headers that every
            // request in this class builds.
            paramsQDetails.setUseCookie(false);
            paramsQDetails.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsQDetails.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsQDetails.addHeader("WH", YA_Application.getInstance().getWH());
            // The session id is read from CookieInsert.SESSIONID when the request is built, so a
            // new value set elsewhere applies from the next request on.
            paramsQDetails.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            paramsQDetails.addBodyParameter("id", idInQD);

            x.http().get(paramsQDetails, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    refreshQD.setRefreshing(false);
                    LogUtil.i(result);
                    try {
                        // Every field is read from the detail object. A missing key throws
                        // JSONException, which skips the remaining updates and the similar request
                        // and shows the retry toast.
                        JSONObject jsonObject = new JSONObject(result).getJSONObject("detail");
                        id = jsonObject.getInt("id");
                        questionsTxt.setText(jsonObject.getString("question"));
                        timeTxt.setText(jsonObject.getString("pubtime"));
                        isviewed = jsonObject.getBoolean("already_viewed");
                        // An empty supplement string shows a fixed placeholder string. Otherwise
                        // the supplement text is shown after a label prefix.
                        if (jsonObject.getString("supplement").equals("")) {
                            supplementTxt.setText(R.string.nosupplement);
                        } else {
                            supplementTxt.setText("补充说明 : " + jsonObject.getString("supplement"));
                        }
                        //按钮状态
                        if (!jsonObject.getBoolean("have_answer")) {
                            // No answer yet: the hint text is shown, and the button only closes
                            // the screen with the back animation.
                            noAnswerTxt.setVisibility(View.VISIBLE);
                            checkAnswer.setText(R.string.waittinganswer);
                            checkAnswer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                    overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
                                }
                            });
                        } else {
                            // An answer exists: the hint is hidden, and the click chooses between
                            // opening the answer directly and checking points first. Each load
                            // sets a new listener that replaces the previous one.
                            noAnswerTxt.setVisibility(View.GONE);
                            checkAnswer.setText(R.string.checkanswer);
                            checkAnswer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // An answer already viewed opens at once with id and
                                    // from=others, and no score is fetched.
                                    if (isviewed) {
                                        intent.setClass(getApplicationContext(), QuestionsAnswerActivity.class);
                                        intent.putExtra("id", String.valueOf(id));
                                        intent.putExtra("from", "others");
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                                    } else {
                                        // Not viewed yet: fetch the score and let the resulting
                                        // dialog decide.
                                        pointsService();
                                    }
                                }
                            });
                        }
                        // Similar questions are searched with the question text just placed in the
                        // view and type 1. This line is reached only after the whole detail
                        // response has parsed.
                        similarService(questionsTxt.getText().toString(), 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(x.app(),"请求失败，请稍后重试。",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Failure handler: it re-checks connectivity to choose between the offline
                    // message and a generic retry toast, logging the error in the second case.
                    refreshQD.setRefreshing(false);
                    if (!isConnected(QuestionsDetailsActivity.this)) {
                        Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
                    }else {
                        LogUtil.e(ex.getMessage());
                        Toast.makeText(x.app(),"请求失败，请稍后重试。",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    refreshQD.setRefreshing(false);
                    LogUtil.e(cex.getMessage());
                    Toast.makeText(x.app(), "QuestionsDetails--->onCancle", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {
                    // xUtils calls onFinished after success, error or cancel, so the spinner is
                    // cleared whatever the outcome.
                    refreshQD.setRefreshing(false);
                }
            });
        }
    }

    //查看答案，积分状态
    private void pointsService() {
        // Sends the same user-info request as similarPoints, but for the main question: confirming
        // opens the answer for field id, not thisid. Unlike detailsService, it neither checks
        // connectivity first nor drives the spinner.
        RequestParams paramsPointsInQD = new RequestParams("https://user.qa.example/index.php?module=api&action=user&cmd=info");
        paramsPointsInQD.setUseCookie(false);
        paramsPointsInQD.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsPointsInQD.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsPointsInQD.addHeader("WH", YA_Application.getInstance().getWH());
        paramsPointsInQD.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
        // The user id comes from the YA_USERINFO preferences. When none is stored, the default 0
        // is sent as "0".
        paramsPointsInQD.addBodyParameter("uid", String.valueOf(getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getLong("userid", 0)));

        x.http().get(paramsPointsInQD, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(result);
                try {
                    JSONObject jsonObject = new JSONObject(result).getJSONObject("userinfo");
                    // score arrives as a string and is parsed to an int. For example, "0" or "-2"
                    // give the insufficient-points dialog and "3" gives the confirm dialog.
                    int score = Integer.valueOf(jsonObject.getString("score"));
                    if (score <= 0) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(QuestionsDetailsActivity.this);
                        ab.setMessage("查看答案需扣除1个积分，您当前的积分不足。");
                        // Insufficient points: the negative button opens RecommendActivity and the
                        // positive one opens MyPointsActivity, both through the shared intent. The
                        // dialog text says that viewing costs one point.
                        ab.setNegativeButton("赚取积分", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                intent.setClass(getApplicationContext(), RecommendActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                            }
                        }).setPositiveButton("充值", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                intent.setClass(getApplicationContext(), MyPointsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                            }
                        });
                        ab.create();
                        ab.setCancelable(true);
                        ab.show();
                    } else {
                        AlertDialog.Builder ab = new AlertDialog.Builder(QuestionsDetailsActivity.this);
                        ab.setMessage("查看答案需扣除1个积分");
                        // Enough points: the positive button is the cancel choice and only closes
                        // the dialog, while the confirm choice sits on the negative button. No
                        // deduction request is made in this class; confirming only opens the
                        // answer screen.
                        ab.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the main question's answer, using field id from the latest
                                // detail load.
                                intent.setClass(getApplicationContext(), QuestionsAnswerActivity.class);
                                intent.putExtra("id", String.valueOf(id));
                                intent.putExtra("from", "others");
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                            }
                        });
                        ab.create();
                        ab.setCancelable(true);
                        ab.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(x.app(),"请求失败，请稍后重试。",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isConnected(QuestionsDetailsActivity.this)) {
                    Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
                }else {
                    LogUtil.i(ex.getMessage());
                    Toast.makeText(x.app(),"请求失败，请稍后重试。",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.i(cex.getMessage());
                Toast.makeText(x.app(), "Points--->onCancle", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public boolean onCache(String result) {
                // Returning false means a cached body is not taken as the result, so the score
                // used comes from the network response.
                return false;
            }
        });
    }
    /*
    * 相似问题接口
     */
    private void similarService(final String question, final int type) {
        // Sent as a POST with the question text and a type number. The only caller here passes
        // type 1.
        RequestParams paramsSimilarInQD = new RequestParams("https://qa.example/index.php?module=api&action=question&cmd=similar");
        paramsSimilarInQD.setUseCookie(false);
        paramsSimilarInQD.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsSimilarInQD.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsSimilarInQD.addHeader("WH", YA_Application.getInstance().getWH());
        paramsSimilarInQD.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
        paramsSimilarInQD.addBodyParameter("question", question);
        paramsSimilarInQD.addBodyParameter("type", String.valueOf(type));

        x.http().post(paramsSimilarInQD, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(result);
                API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                // The status from API_ResultBean picks the branch. 0 parses the list, 1001 to 1004
                // show the server's msg in a toast, and any other status changes nothing on
                // screen.
                int status = bean.getStatus();
                String msg = bean.getMsg();
                switch (status) {
                    case 0: //接口成功调用
                        //相似问题
                        try {

                            // Reads the list array from the raw result again, because the bean
                            // supplies only status and msg.
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("list");
                            //拿到新列表才换掉list和id，失败时原来显示的条目仍可点
                            list = new ArrayList<SimilarQuestionsBean>();
                            array.clear();
                            if (jsonArray.length() < 1) {
                                similarTxt.setText("没有相似问题");
                                //清掉原来显示的条目
                                adapter = new SimilarAdapter(list);
                                // For an empty list, an adapter over the fresh empty list removes
                                // rows from an earlier load. No click listener is set in this
                                // case.
                                recyclerViewInQD.setAdapter(adapter);
                            } else {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                    array.add(jsonObject.getString("id"));
                                    // Row numbers come from left-to-right evaluation: (i + 1) is
                                    // added as an int first, so i = 0 gives "1 . " and i = 2 gives
                                    // "3 . ". Each row keeps its own already_viewed flag for the
                                    // click check.
                                    list.add(new SimilarQuestionsBean(
                                            jsonObject.getInt("q_type"),
                                            i + 1 + " . ",
                                            jsonObject.getString("question"),
                                            jsonObject.getString("supplement"),
                                            jsonObject.getString("pubtime"),
                                            jsonObject.getBoolean("already_viewed")
                                    ));
                                    adapter = new SimilarAdapter(list);
                                    recyclerViewInQD.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    similarTxt.setText(R.string.message39);
                                }
                                // The listener is set once, on the adapter left in place after the
                                // loop. It reads array and list by the clicked position.
                                adapter.setOnItemClickLitener(new SimilarAdapter.OnItemClickLitener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        // Stores the id so that the dialog in similarPoints can
                                        // still read it after that method's network call returns.
                                        thisid = array.get(position);
                                        //判断是否已查看答案
                                        if (list.get(position).isViewed()) {
                                            // A similar answer already viewed opens directly with
                                            // that row's id. Unviewed rows go through the score
                                            // check in similarPoints.
                                            intent.setClass(getApplicationContext(),QuestionsAnswerActivity.class);
                                            intent.putExtra("id",thisid);
                                            intent.putExtra("from","others");
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                                        } else {
                                            similarPoints();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Status codes 1001 to 1004 each show the message the server sent.
                    case 1001:
                        Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                        break;
                    case 1002:
                        Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                        break;
                    case 1003:
                        Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                        break;
                    case 1004:
                        Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
                        break;
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Also stops the pull-to-refresh spinner, because a refresh ends with this
                // request. The message asks the user to refresh to try again.
                refreshQD.setRefreshing(false);
                if (!isConnected(QuestionsDetailsActivity.this)) {
                    Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
                }else {
                    LogUtil.e(ex.getMessage());
                    Toast.makeText(x.app(),"相似问题获取失败，刷新以重新获取。",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                refreshQD.setRefreshing(false);
                LogUtil.e(cex.getMessage());
                Toast.makeText(x.app(), "Similar--->onCancle", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                // Clears the spinner after any outcome of the similar request, including a
                // non-zero status, which has no handler of its own.
                refreshQD.setRefreshing(false);
            }
        });
    }
    //相似问题中的积分
    private void similarPoints() {
        // Unlike in pointsService, the spinner here shows that the app is busy while the score is
        // fetched. It is stopped on success, error or cancel, or at once when offline.
        refreshQD.setRefreshing(true);
        if (!isConnected(this)) {
            refreshQD.setRefreshing(false);
            Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
        } else {
            RequestParams paramsSPInQD = new RequestParams("https://user.qa.example/index.php?module=api&action=user&cmd=info");
            paramsSPInQD.setUseCookie(false);
            paramsSPInQD.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsSPInQD.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsSPInQD.addHeader("WH", YA_Application.getInstance().getWH());
            paramsSPInQD.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            // Same user lookup as in pointsService: the stored userid, or "0" when none is saved.
            paramsSPInQD.addBodyParameter("uid", String.valueOf(getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getLong("userid", 0)));
            x.http().get(paramsSPInQD, new Callback.CacheCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    refreshQD.setRefreshing(false);
                    LogUtil.i(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result).getJSONObject("userinfo");
                        AlertDialog.Builder ab = new AlertDialog.Builder(QuestionsDetailsActivity.this);
                        // Same threshold as pointsService: a score of 0 or below shows the earn or
                        // recharge choices, and anything above 0 shows the confirm dialog.
                        if (Integer.valueOf(jsonObject.getString("score")) <= 0) {
                            ab.setMessage("查看答案需扣除1个积分，您当前的积分不足。");
                            ab.setNegativeButton("赚取积分", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intent.setClass(getApplicationContext(), RecommendActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                                }
                            }).setPositiveButton("充值", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intent.setClass(getApplicationContext(), MyPointsActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                                }
                            });
                            ab.create();
                            ab.setCancelable(true);
                            ab.show();
                        } else {
                            // Logs the score and the similar question id that the confirm button
                            // will send.
                            LogUtil.i("当前积分是" + jsonObject.getString("score") + "\n当前id是" + thisid);
                            ab.setMessage("查看答案需扣除1个积分");
                            ab.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intent.setClass(getApplicationContext(), QuestionsAnswerActivity.class);
                                    // thisid is read when the button is pressed, so it holds the
                                    // id of the similar row clicked last.
                                    intent.putExtra("id", thisid);
                                    intent.putExtra("from", "others");
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
                                }
                            });
                            ab.create();
                            ab.setCancelable(true);
                            ab.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(x.app(),"请求失败，请稍后重试。",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    refreshQD.setRefreshing(false);
                    if (!isConnected(QuestionsDetailsActivity.this)) {
                        Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
                    }else {
                        LogUtil.i(ex.getMessage());
                        Toast.makeText(x.app(),"请求失败，请稍后重试。",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    refreshQD.setRefreshing(false);
                    LogUtil.i(cex.getMessage());
                    Toast.makeText(x.app(), "Points--->onCancle", Toast.LENGTH_SHORT).show();
                }

                // The spinner is already stopped in the success, error and cancel handlers, so
                // nothing is done here.
                @Override
                public void onFinished() {

                }

                @Override
                public boolean onCache(String result) {
                    // As in pointsService, a cached body is not accepted, so the dialog always
                    // rests on a fresh score.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On press-down of the back key, closes the screen with the same slide animation as the
        // on-screen back button. The event is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while the static field still points here, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (questionsDetailsActivity == this) {
            questionsDetailsActivity = null;
        }
    }
}
