/*
 * Shows questions similar to the one passed in the "questions" intent extra: it posts that text to
 * a question API and lists the results in a RecyclerView inside a pull-to-refresh layout.
 * SimilarService fills two parallel collections, list with the row beans and array with their ids,
 * and then sets the click handler. A click on an already-viewed row opens QuestionsAnswerActivity
 * at once. Any other row goes through pointsService, which fetches the user's score and shows a
 * dialog that offers ways to get points or confirms spending one before it opens the answer.
 * thisid carries the clicked id from the click handler to that dialog, and one shared Intent is
 * reused for every navigation.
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

/**
 * 相似问题页。
 */

@ContentView(R.layout.layout_questionsimilar)
public class SimilarActivity extends BaseActivity {
    /**
     * Static handle to the most recently created instance; it is set in onCreate and cleared in
     * onDestroy only while it still points at that same instance.
     */
    public static Activity similarActivity;
    @ViewInject(R.id.similarBack)
    private RelativeLayout back;
    @ViewInject(R.id.recyclerViewInSimilar)
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    @ViewInject(R.id.refreshSimilar)
    private SwipeRefreshLayout refreshS;
    @ViewInject(R.id.noSTxt)
    private TextView noSTxt;
    /**
     * Rows on screen, replaced by a fresh list on each successful load; entry i matches entry i of
     * array.
     */
    private List<SimilarQuestionsBean> list;
    private SimilarAdapter adapter;
    /**
     * Id of the last clicked row; the click handler writes it and the points dialog's confirm
     * button reads it later, so it must be set before pointsService runs.
     */
    private String thisid;
    /**
     * Question ids in the same order as list, used to turn a clicked adapter position into an id.
     */
    final ArrayList<String> array = new ArrayList<>();
    /**
     * One Intent reused for every screen opened from here; extras put on it earlier stay on it, so
     * a later navigation still carries the last "id" and "from" values.
     */
    Intent intent = new Intent();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injects the @ViewInject fields and binds the @Event handler; every view field below is
        // null until this has run.
        x.view().inject(this);
        similarActivity = this;

        YA_Application.getInstance().addActivity(this);
        mLayoutManager = new LinearLayoutManager(this);//LayoutManager
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        refreshS.setColorSchemeResources(R.color.titleblue);//下拉配色
        // This listener is only called directly, once, to start the first load; the layout gets
        // its own identical listener below for pull-to-refresh.
        final SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SimilarService(getIntent().getStringExtra("questions"), 1);
            }
        };
        // Queues the spinner on the view's message queue instead of setting it during onCreate;
        // onFinished or the error paths of the request turn it off again.
        refreshS.post(new Runnable() {
            @Override
            public void run() {
                refreshS.setRefreshing(true);
            }
        });
        // First load, type 1; the pull-to-refresh listener and onResume send the same request.
        listener.onRefresh();
        refreshS.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SimilarService(getIntent().getStringExtra("questions"), 1);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again whenever the activity comes back to the foreground, so the list and its
        // already_viewed flags are reloaded after returning from another screen.
        SimilarService(getIntent().getStringExtra("questions"), 1);
    }

    /**
     * Back button in the layout; it closes the screen with the reverse of the slide used when
     * opening screens from here.
     */
    @Event(R.id.similarBack)
    private void similarBack(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Posts question and type to the similar endpoint and rebuilds the rows from the reply.
     * Without a connection it only stops the spinner and shows message0, and sends no request.
     * setUseCookie(false) turns off the library's cookie handling, so the session reaches the
     * server only through the explicit PHPSESSID header built from CookieInsert.SESSIONID.
     */
    private void SimilarService(String question, int type) {
        //判断网络
        if (!BaseActivity.isConnected(this)) {
            refreshS.setRefreshing(false);
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();

        } else {
            //网络正常
            RequestParams paramsSimilar = new RequestParams("https://mobile.qa.example/index.php?module=api&action=question&cmd=similar");
            paramsSimilar.setUseCookie(false);
            paramsSimilar.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsSimilar.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsSimilar.addHeader("WH", YA_Application.getInstance().getWH());
            paramsSimilar.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            paramsSimilar.addBodyParameter("question", question);
            paramsSimilar.addBodyParameter("type", String.valueOf(type));
            x.http().post(paramsSimilar, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i(result);
                    // The bean supplies only status and msg; the same raw string is parsed again
                    // below to read "list".
                    final API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                    int status = bean.getStatus();
                    String msg = bean.getMsg();
                    switch (status) {
                        // Status 0 is the only branch that touches the list or the adapter.
                        case 0:
                            JSONArray jsonArray;
                            try {
                                jsonArray = new JSONObject(result).getJSONArray("list");
                                //拿到新列表才换掉list，失败时原来显示的条目仍可点
                                list = new ArrayList<>();
                                // Empty array: shows the notice and installs an adapter over the
                                // new empty list so older rows disappear; the break leaves the
                                // switch, so no click handler is set.
                                if(jsonArray.length()<1){
                                    noSTxt.setVisibility(View.VISIBLE);
                                    noSTxt.setText("当前问题暂时没有相似问题");
                                    //清掉原来显示的条目
                                    adapter = new SimilarAdapter(list);
                                    recyclerView.setAdapter(adapter);
                                    break;
                                }else {
                                    noSTxt.setVisibility(View.GONE);
                                    // ids must stay aligned with the positions in list
                                    array.clear();
                                    JSONObject jsonObject;
                                    // Each entry adds its id to array and a bean to list at the
                                    // same index; the label is 1-based, so entry i = 2 gets "3 .
                                    // ".
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        jsonObject = (JSONObject) jsonArray.get(i);
                                        array.add(jsonObject.getString("id"));
                                        list.add(new SimilarQuestionsBean(jsonObject.getInt("q_type"), String.valueOf((i + 1)) + " . ", jsonObject.getString("question"), jsonObject.getString("supplement"), jsonObject.getString("pubtime"), jsonObject.getBoolean("already_viewed")));
                                        adapter = new SimilarAdapter(list);
                                        recyclerView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                // The position passed in indexes both array and list, which were
                                // filled together in the loop above.
                                adapter.setOnItemClickLitener(new SimilarAdapter.OnItemClickLitener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        thisid = array.get(position);
                                        // Viewed rows open the answer directly with "from" set to
                                        // "others"; other rows go to pointsService, which reads
                                        // the thisid set just above.
                                        if (list.get(position).isViewed()) {
                                            intent.setClass(getApplicationContext(), QuestionsAnswerActivity.class);
                                            intent.putExtra("id", thisid);
                                            intent.putExtra("from", "others");
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                        } else {
                                            pointsService();
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                // A JSON error skips the click-handler setup; onFinished still
                                // clears the spinner.
                                e.printStackTrace();
                            }
                            break;
                        // Statuses 1001 to 1004 each show the server's msg in a toast; any other
                        // status does nothing.
                        case 1001:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1002:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1003:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 1004:
                            Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Checks connectivity again, so a dropped network gets message0 while other
                    // failures log the error and ask the user to refresh.
                    refreshS.setRefreshing(false);
                    if (!BaseActivity.isConnected(SimilarActivity.this)) {
                        Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                    }else{
                        LogUtil.e(ex.getMessage());
                        Toast.makeText(x.app(), "相似问题获取失败，刷新以重新获取。", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // A cancelled request also stops the spinner and reports itself in a toast.
                    refreshS.setRefreshing(false);
                    LogUtil.e(cex.getMessage());
                    Toast.makeText(x.app(), "Similar--->onCancle", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {
                    // The success path never stops the spinner itself; this callback does it for
                    // every outcome.
                    refreshS.setRefreshing(false);
                }
            });
        }
    }
    //取得积分数量
    private void pointsService() {
        refreshS.setRefreshing(true);
        if (!BaseActivity.isConnected(this)) {
            refreshS.setRefreshing(false);
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
        } else {
            //网络正常
            RequestParams paramsPointsInSimilar = new RequestParams("https://mobile.qa.user.example/index.php?module=api&action=user&cmd=info");
            paramsPointsInSimilar.setUseCookie(false);
            paramsPointsInSimilar.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            paramsPointsInSimilar.addHeader("MSI", YA_Application.getInstance().getIMEI());
            paramsPointsInSimilar.addHeader("WH", YA_Application.getInstance().getWH());
            paramsPointsInSimilar.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            // The uid comes from the YA_USERINFO preferences and falls back to 0 when no "userid"
            // is stored.
            paramsPointsInSimilar.addBodyParameter("uid", String.valueOf(getSharedPreferences("YA_USERINFO", MODE_PRIVATE).getLong("userid", 0)));
            x.http().get(paramsPointsInSimilar, new Callback.CacheCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    refreshS.setRefreshing(false);
                    LogUtil.i(result);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result).getJSONObject("userinfo");
                        AlertDialog.Builder ab = new AlertDialog.Builder(SimilarActivity.this);
                        // The score arrives as a string. "0" or below shows the earn/recharge
                        // dialog, and "5" shows the confirm dialog.
                        if (Integer.valueOf(jsonObject.getString("score")) <= 0) {
                            ab.setMessage("查看答案需扣除1个积分，您当前的积分不足。");
                            ab.setNegativeButton("赚取积分", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "赚取积分" opens RecommendActivity and "充值" opens
                                    // MyPointsActivity, both through the shared intent.
                                    intent.setClass(getApplicationContext(), RecommendActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                }
                            }).setPositiveButton("充值", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intent.setClass(getApplicationContext(), MyPointsActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                }
                            });
                            ab.create();
                            ab.setCancelable(true);
                            ab.show();
                        } else {
                            // Enough points: the positive button does nothing beyond closing the
                            // dialog, and the negative button opens the answer for thisid. No
                            // points request is sent from this activity.
                            LogUtil.i("当前积分是" + jsonObject.getString("score") + "\n当前id是" + thisid);
                            ab.setMessage("查看答案需扣除1个积分");
                            ab.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //不做任何处理
                                }
                            }).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intent.setClass(getApplicationContext(), QuestionsAnswerActivity.class);
                                    intent.putExtra("id", thisid);
                                    intent.putExtra("from", "others");
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                }
                            });
                            ab.create();
                            ab.setCancelable(true);
                            ab.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without "userinfo" or "score" ends up here and shows a generic
                        // retry toast instead of a dialog.
                        Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    refreshS.setRefreshing(false);
                    // Same split as in SimilarService: lost connectivity shows message0, anything
                    // else a retry toast.
                    if (!BaseActivity.isConnected(SimilarActivity.this)) {
                        Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                    }else{
                        LogUtil.i(ex.getMessage());
                        Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    refreshS.setRefreshing(false);
                    LogUtil.i(cex.getMessage());
                    Toast.makeText(x.app(), "Points--->onCancle", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {

                }

                @Override
                public boolean onCache(String result) {
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle only if it still points here, so a newer instance that replaced
        // it keeps its reference.
        if (similarActivity == this) {
            similarActivity = null;
        }
    }

}
