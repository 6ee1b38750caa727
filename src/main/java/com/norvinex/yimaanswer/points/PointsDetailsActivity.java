/*
 * Shows the signed-in user's points history in a pull-to-refresh list and, when there is history,
 * the point total above it. Creation starts a load at once, and each later swipe starts another.
 * Both read the user id from the YA_USERINFO preferences and pass it to getDetails. getDetails
 * checks connectivity, sends a GET with device headers and the session cookie, and on status 0
 * fills the list from the response's list array before asking getToalPoints for the total. The
 * static pointsDetailsActivity field exposes the live instance to other code until onDestroy
 * clears it.
 */
package com.norvinex.yimaanswer.points;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.PDAdapter;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.PointsDetailsBean;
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

@ContentView(R.layout.layout_pointsdetails)
public class PointsDetailsActivity extends BaseActivity {
	@ViewInject(R.id.backinpd)
	private RelativeLayout back;
	@ViewInject(R.id.totalPoints)
	private TextView total;
	@ViewInject(R.id.refreshPointsDetails)
	private SwipeRefreshLayout refreshPD;
	@ViewInject(R.id.recyclerViewInPD)
	private RecyclerView recyclerViewInPD;
	@ViewInject(R.id.noPointsTxt)
	private TextView noPointsTxt;
	private LinearLayoutManager mLayoutManager;
	private PDAdapter adapter;
	/**
	 * Replaced by a new list on each successful response, so a refresh replaces the shown records
	 * instead of appending to them.
	 */
	private List<PointsDetailsBean> list;
	/**
	 * Holds the most recently created instance of this screen until it is destroyed.
	 */
	public static Activity pointsDetailsActivity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		// Published right after injection so other code holding pointsDetailsActivity can reach
		// this screen; onDestroy undoes it.
		pointsDetailsActivity = this;
		YA_Application.getInstance().addActivity(this);
		// 创建布局管理器
		mLayoutManager = new LinearLayoutManager(this);
		// 设置LinearLayoutManager中的排列方式，默认纵向
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// RecyclerView设置布局管理器
		recyclerViewInPD.setLayoutManager(mLayoutManager);
		// 如果可以确定每个item的高度是固定的，设置这个选项可以提高性能
		recyclerViewInPD.setHasFixedSize(true);
		// 刷新控件
		refreshPD.setColorSchemeResources(R.color.titleblue);
		// This listener is never registered with refreshPD; it is only invoked once below to run
		// the first load.
		final SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// A missing userid falls back to 0, so the request is sent with uid "0"; a stored
				// 42 becomes "42".
				String uid = String.valueOf(getSharedPreferences("YA_USERINFO",
						Activity.MODE_PRIVATE).getLong("userid", 0));
				getDetails(uid);

			}
		};
		// Posted so setRefreshing runs after onCreate returns and the layout can draw the spinner;
		// by then the first load has already been issued.
		refreshPD.post(new Runnable() {

			@Override
			public void run() {
				refreshPD.setRefreshing(true);
				// Without a connection the spinner is turned off again at once and the offline
				// message is shown.
				if (!isConnected(PointsDetailsActivity.this)) {
					refreshPD.setRefreshing(false);
					Toast.makeText(x.app(), R.string.message0,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		listener.onRefresh();
		// Swipe-driven reloads repeat the same preference read and request as the first load.
		refreshPD.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				String uid = String.valueOf(getSharedPreferences("YA_USERINFO",
						Activity.MODE_PRIVATE).getLong("userid", 0));
				getDetails(uid);
			}
		});

	}

	@Event(R.id.backinpd)
	private void backInPD(View v) {
		// Closes with the same slide animation that onKeyDown uses for the hardware back key.
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	/**
	 * 获取总积分
	 */
	private void getToalPoints() {
		// Fetches the user info and writes its score into the total text; only getDetails calls
		// this, and only when the history is not empty.
		String point_url = "https://m.user.app.example"
				+ "/index.php?module=api&action=user&cmd=info";
		RequestParams paramsTP = new RequestParams(point_url);
		// With the cookie store off, the session reaches the server only through the hand-built
		// PHPSESSID header below.
		paramsTP.setUseCookie(false);
		paramsTP.addHeader("User-Agent", YA_Application.getInstance()
				.getAGENT());
		paramsTP.addHeader("MSI", YA_Application.getInstance().getIMEI());
		paramsTP.addHeader("WH", YA_Application.getInstance().getWH());
		paramsTP.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
		// The uid is read from preferences again here rather than passed in from getDetails.
		paramsTP.addBodyParameter("uid", String.valueOf(getSharedPreferences(
				"YA_USERINFO", Activity.MODE_PRIVATE).getLong("userid", 0)));

		x.http().get(paramsTP, new Callback.CacheCallback<String>() {

			@Override
			public void onSuccess(String result) {
				LogUtil.i(result);
				try {
					JSONObject jsonObject = new JSONObject(result)
							.getJSONObject("userinfo");
					// This expects a "userinfo" object with a "score" field. Otherwise the
					// JSONException is logged and a failure toast is shown; the total text keeps its
					// previous value.
					total.setText("我的总积分 : " + jsonObject.getString("score"));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(x.app(), "积分获取失败，请稍后重试。",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// The connectivity check separates an offline failure from a server failure;
				// neither branch touches the spinner, which getDetails manages.
				if (!isConnected(PointsDetailsActivity.this)) {//网络状态检测
					Toast.makeText(x.app(), R.string.message0,
							Toast.LENGTH_SHORT).show();
				} else {
					LogUtil.i(ex.getMessage());
					Toast.makeText(x.app(), "积分获取失败，请稍后重试。",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				LogUtil.i(cex.getMessage());
				Toast.makeText(x.app(), "Mypoints--->onCancle",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean onCache(String result) {
				return false;
			}

		});

	}

	/**
	 * xUtils通过get方式获取积分明细
	 * 
	 * @param uid
	 *            用户id
	 */
	private void getDetails(String uid) {
		// When offline no request is made, so the spinner is stopped here because no callback will
		// arrive to stop it.
		if (!isConnected(PointsDetailsActivity.this)) {
			refreshPD.setRefreshing(false);
			Toast.makeText(x.app(), R.string.message0,
					Toast.LENGTH_SHORT).show();
		} else {
			String detailsURL = "https://m.app.example/index.php?module=api&action=score&cmd=list";
			RequestParams paramsPD = new RequestParams(detailsURL);
			paramsPD.setUseCookie(false);
			paramsPD.addHeader("User-Agent", YA_Application.getInstance()
					.getAGENT());
			paramsPD.addHeader("MSI", YA_Application.getInstance().getIMEI());
			paramsPD.addHeader("WH", YA_Application.getInstance().getWH());
			paramsPD.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
			paramsPD.addBodyParameter("uid", uid);

			x.http().get(paramsPD, new Callback.CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					LogUtil.i(result);

					// The reply is first read only for its status and msg; in case 0 the records
					// are parsed again from the raw string.
					API_ResultBean bean = JsonUtils
							.jsonToBean(result, API_ResultBean.class);
					int status = bean.getStatus();
					String msg = bean.getMsg();
					list = new ArrayList<>();
					// Every status stops the spinner. Statuses other than 0 show the server's own
					// message.
					switch (status) {
					case 0:
						refreshPD.setRefreshing(false);
						JSONObject jsonObject;
						try {
							JSONArray jsonArray = new JSONObject(result)
									.getJSONArray("list");
							// An empty list hides the RecyclerView and shows the no-record text;
							// the total is not fetched then, so it keeps whatever it showed
							// before.
							if (jsonArray.length() < 1) {//如果没有积分记录
								recyclerViewInPD.setVisibility(View.GONE);
								noPointsTxt.setVisibility(View.VISIBLE);
								noPointsTxt.setText("您还没有积分纪录");
							} else {
								noPointsTxt.setVisibility(View.GONE);
								recyclerViewInPD.setVisibility(View.VISIBLE);
								getToalPoints();
								// Each element must carry type, score, reason and createtime. A
								// missing or mistyped field throws JSONException and ends the
								// loop. Because the adapter is set after every add, a bad third
								// element leaves the first two records on screen.
								for (int i = 0; i < jsonArray.length(); i++) {
									jsonObject = (JSONObject) jsonArray.get(i);
									list.add(new PointsDetailsBean(jsonObject
											.getInt("type"), jsonObject
											.getInt("score"), jsonObject
											.getString("reason"), jsonObject
											.getString("createtime")));
									adapter = new PDAdapter(list);
									recyclerViewInPD.setAdapter(adapter);
									// 通知Recycler更新UI
									adapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 1001:
						refreshPD.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT)
								.show();
						break;
					case 1002:
						refreshPD.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT)
								.show();
						break;
					case 1003:
						refreshPD.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT)
								.show();
						break;
					case 1004:
						refreshPD.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT)
								.show();
						break;
					default:
						refreshPD.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT)
								.show();
						break;
					}

				}

				@Override
				public void onFinished() {
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					// The spinner is stopped before the message is chosen, so it does not stay on
					// after a failed request.
					refreshPD.setRefreshing(false);
					if (!isConnected(PointsDetailsActivity.this)) {//网络状态检测
						Toast.makeText(x.app(), R.string.message0,
								Toast.LENGTH_SHORT).show();
					} else {
						LogUtil.i(ex.getMessage());
						Toast.makeText(x.app(), "请求失败，请稍后重试。",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {
					// A cancelled request also turns the spinner off before logging and showing
					// the cancel toast.
					refreshPD.setRefreshing(false);
					LogUtil.i(cex.getMessage());
					Toast.makeText(x.app(), "PointsDetails--->onCancle",
							Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down half of the back key finishes the screen here, with the slide animation;
		// the event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if the field still points at this instance, so destroying an older screen
		// does not wipe a newer one's reference.
		if (pointsDetailsActivity == this) {
			pointsDetailsActivity = null;
		}
	}

}
