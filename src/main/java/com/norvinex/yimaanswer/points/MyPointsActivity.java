/*
 * Shows the user's point balance and a grid of four top-up packages, and starts a payment for the
 * selected one. The balance comes from the account endpoint on create, on every resume and on each
 * pull-to-refresh. The swipe layout's spinner is switched on while a request runs. Tapping a tile
 * only records pointsdesc and price. The pay button sends those two fields to the prepay endpoint
 * and, on status 0, copies the returned order into a PayReq handed to the payment SDK client
 * YA_Application.api.
 */
package com.norvinex.yimaanswer.points;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.PayAdapter;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.PayBean;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_pointsofmine)
public class MyPointsActivity extends BaseActivity {

    @ViewInject(R.id.backinmp)
    private RelativeLayout back;
    @ViewInject(R.id.pointsNumber)
    private TextView points;
    @ViewInject(R.id.pointsDetailsTxt)
    private TextView pointsDetails;
    @ViewInject(R.id.addBtn)
    private Button done;
    /**
     * One Intent reused for opening PointsDetailsActivity.
     */
    Intent intent = new Intent();

    @ViewInject(R.id.refreshMP)
    private SwipeRefreshLayout refreshMP;

    /**
     * Public static handle to the live instance, set in onCreate.
     */
    public static Activity myPointsActivity;

    @ViewInject(R.id.recyclerViewInMP)
    private RecyclerView recyclerView;
    private PayAdapter adapter;
    private List<PayBean> list;

    /**
     * Text of the selected package, sent as "body" by wechatPay.
     */
    private String pointsdesc;
    /**
     * Selected price as a float, so String.valueOf gives e.g. "5.0" for 5 in the total_fee
     * parameter.
     */
    private float price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        myPointsActivity = this;
        YA_Application.getInstance().addActivity(this);

        // Two columns, so the four package tiles form a 2×2 grid.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        list = new ArrayList<PayBean>();
        adapter = new PayAdapter(list);
        recyclerView.setAdapter(adapter);

        refreshMP.setColorSchemeResources(R.color.titleblue);

        // One listener serves both the direct call at the end of onCreate and later pull gestures.
        SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyPoints();
            }
        };
        // post runs the block after onCreate returns, so the getMyPoints call below starts first;
        // the block sets the default selection and fills the tiles.
        refreshMP.post(new Runnable() {
            @Override
            public void run() {
                refreshMP.setRefreshing(true);
                // Default selection, so paying without tapping a tile buys the first package at
                // price 5.
                pointsdesc = "充值5积分";
                price = 5;
                pay();
                // When offline, the spinner is stopped here and the no-network message shown; the
                // tiles are added either way.
                if(!isConnected(MyPointsActivity.this)){
                    refreshMP.setRefreshing(false);
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Calling the listener directly loads the balance at once; onResume then calls getMyPoints
        // again on a first launch.
        mOnRefreshListener.onRefresh();
        refreshMP.setOnRefreshListener(mOnRefreshListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the balance each time the screen returns to the foreground, e.g. back from
        // PointsDetailsActivity.
        getMyPoints();
    }

    @Event(R.id.backinmp)
    private void backInMP(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Event(R.id.pointsDetailsTxt)
    private void pointsDetails(View view) {
        intent.setClass(getApplicationContext(), PointsDetailsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    private void getMyPoints() {
        // The spinner is set before the connectivity check so that either branch can turn it off.
        refreshMP.setRefreshing(true);
        if(!isConnected(this)){
            refreshMP.setRefreshing(false);
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
        }else {
            RequestParams params = new RequestParams("https://account.app.example/index.php?module=api&action=user&cmd=info");
            params.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
            params.addHeader("MSI", YA_Application.getInstance().getIMEI());
            params.addHeader("WH", YA_Application.getInstance().getWH());
            // The session id is sent by hand as a PHPSESSID cookie.
            params.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
            SharedPreferences preferencesGetUID = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);
            // A missing userid falls back to 0, sent as uid "0".
            long userid = preferencesGetUID.getLong("userid", 0);
            params.addBodyParameter("uid", String.valueOf(userid));
            x.http().get(params, new Callback.CacheCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.i(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Expects {"userinfo":{"score":…}}; getString also accepts a numeric score
                        // and returns its text, so 120 shows as "120".
                        JSONObject jsonObject_user = jsonObject.getJSONObject("userinfo");
                        points.setText(jsonObject_user.getString("score"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(x.app(), "积分获取失败...", Toast.LENGTH_SHORT).show();
                    }
                    // Reached after success or a parse failure, so the spinner stops in both
                    // cases.
                    refreshMP.setRefreshing(false);
                }

                @Override
                public boolean onCache(String result) {
                    // Returning false means a cached response is not accepted as the result.
                    return false;
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // The spinner stops before the error is classified as offline or other.
                    refreshMP.setRefreshing(false);
                    if (!isConnected(MyPointsActivity.this)) {
                        Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                    } else {
                        LogUtil.i(ex.getMessage());
                        Toast.makeText(x.app(), "积分获取失败...", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    refreshMP.setRefreshing(false);
                    LogUtil.i(cex.getMessage());
                    Toast.makeText(x.app(), "Mypoints--->onCancle", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    @Event(R.id.btnWechatpay)
    private void wechatPay(View view) {
        // The spinner shows while the prepay request runs; each early exit below turns it off.
        refreshMP.setRefreshing(true);

        if(!isConnected(this)){
            refreshMP.setRefreshing(false);
            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
        }else {
            // Without the payment app installed, no order is requested.
            if(!YA_Application.api.isWXAppInstalled()){
                refreshMP.setRefreshing(false);
                Toast.makeText(x.app(), "没有安装微信", Toast.LENGTH_SHORT).show();
            }else {
                RequestParams paramsPay = new RequestParams("https://app.example/index.php?module=api&action=wxpay&cmd=getprepay");
                paramsPay.setUseCookie(false);
                paramsPay.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
                paramsPay.addHeader("MSI", YA_Application.getInstance().getIMEI());
                paramsPay.addHeader("WH", YA_Application.getInstance().getWH());
                paramsPay.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
                // pointsdesc and price come from the last tapped tile or from the defaults;
                // tapping the fourth tile sends total_fee "80.0".
                paramsPay.addBodyParameter("body", pointsdesc);
                paramsPay.addBodyParameter("total_fee", String.valueOf(price));
                x.http().post(paramsPay, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtil.i(result);
                        PayReq req = new PayReq();
                        // Status and msg are read through API_ResultBean; the raw JSON is parsed
                        // again below for the order.
                        API_ResultBean api_resultBean = JsonUtils.jsonToBean(result, API_ResultBean.class);
                        int status = api_resultBean.getStatus();
                        String msg = api_resultBean.getMsg();
                        // Status 0 carries an order; 1001 to 1004 stop the spinner and show the
                        // server's msg as is; any other status reaches default and changes nothing
                        // on screen.
                        switch (status) {
                            case 0:
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONObject order = jsonObject.getJSONObject("order");
                                    // Each PayReq field is copied from the same-named key of
                                    // "order", with package going into packageValue; a missing key
                                    // throws before sendReq is reached.
                                    req.appId = order.getString("appid");
                                    req.partnerId = order.getString("partnerid");
                                    req.prepayId = order.getString("prepayid");
                                    req.packageValue = order.getString("package");
                                    req.nonceStr = order.getString("noncestr");
                                    req.timeStamp = order.getString("timestamp");
                                    req.sign = order.getString("sign");
                                    // Hands the filled request to the SDK client.
                                    YA_Application.api.sendReq(req);
                                } catch (JSONException e) {
                                    // A JSON error is only printed, and no request is sent.
                                    e.printStackTrace();
                                }
                                break;
                            case 1001:
                                refreshMP.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1002:
                                refreshMP.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1003:
                                refreshMP.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            case 1004:
                                refreshMP.setRefreshing(false);
                                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        refreshMP.setRefreshing(false);
                        if (!isConnected(MyPointsActivity.this)) {
                            Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtil.i(ex.getMessage());
                            Toast.makeText(x.app(), "请求失败，请稍后重试。",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        refreshMP.setRefreshing(false);
                        LogUtil.i(cex.getMessage());
                        Toast.makeText(x.app(), "Mypoints--->onCancle", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }
    }

    private void pay() {
        // Labels are display text only; the price actually sent comes from the click listener
        // below.
        list.add(new PayBean("5积分","售价 : 5.00元"));
        list.add(new PayBean("10积分","售价: 9.00元"));
        list.add(new PayBean("50积分","售价 : 45.00元"));
        list.add(new PayBean("100积分","售价 : 80.00元"));
        // Redraws the grid with the four tiles just appended.
        adapter.notifyDataSetChanged();

        // Maps a tile position to a selection: 0 gives price 5, 1 gives 9, 2 gives 45 and 3 gives
        // 80; any other position keeps the previous selection.
        adapter.setOnItemClickLitener(new PayAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                if(position == 0) {
                    pointsdesc = "充值5积分";
                    price = 5;
                }else if(position == 1) {
                    pointsdesc = "充值10积分";
                    price = 9;
                }else if(position == 2) {
                    pointsdesc = "充值50积分";
                    price = 45;
                }else if(position == 3) {
                    pointsdesc = "充值100积分";
                    price = 80;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉返回键动作
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back closes with the reverse slide; the event still reaches super.
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
