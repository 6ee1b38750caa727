/*
 * Lists the questions fetched for the current session in a paged, pull-to-refresh list, and leads
 * from a tapped question to its answer. onCreate wires the list and loads page one;
 * myQuestionsService fetches a page and appends the ids to array and the numbered entries to list
 * at matching indexes. Scrolling to the bottom requests the next page while pageno is below
 * totalpage. Tapping a row calls getAnswer: an unanswered question offers a similar-questions
 * screen, a viewed one opens its answer, and any other goes through pointsService, which checks
 * the score first. The refreshMQ spinner also serves as the busy flag that stops page loads from
 * overlapping.
 */
package com.norvinex.yimaanswer.questions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.MyAdapter;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.QuestionsBean;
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

@ContentView(R.layout.layout_myquestions)
public class MyQuestionsActivity extends BaseActivity {
	@ViewInject(R.id.backinmq)
	private RelativeLayout back ;
	@ViewInject(R.id.refreshMQ)
	private SwipeRefreshLayout refreshMQ;
	@ViewInject(R.id.recyclerViewInMQ)
	private RecyclerView mRecyclerView;
	/**
	 * Display entries kept index for index with array; the adapter is built over this same list
	 * instance, so appending here and calling notifyDataSetChanged is how rows appear.
	 */
	private List<QuestionsBean> list;
	private LinearLayoutManager mLayoutManager;
	//问题id，与list中的条目一一对应
	final ArrayList<String> array = new ArrayList<>();
	private MyAdapter myAdapter;
	@ViewInject(R.id.noQTxt)
	private TextView noQTxt;
	@ViewInject(R.id.missLayout)
	private LinearLayout missLayout;
	@ViewInject(R.id.missImg)
	private ImageView missImg;
	@ViewInject(R.id.txtMessage1)
	private TextView txt1;
	/**
	 * Text of the last tapped question with its number prefix removed, passed to SimilarActivity
	 * when the question has no answer.
	 */
	private String questions;
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy only if it
	 * still points to this instance.
	 */
	public static Activity myQuestionsActivity;
	//分页的时候用
	private int pageno = 1;
	/**
	 * Sent to the server as the page size and also used to number rows across pages.
	 */
	private int pagesize = 20;
	//用于存储服务器传回的总页数，判断的时候用
	private int totalpage = 0;
	/**
	 * Id of the last tapped row, read later by the confirm button in pointsService, whose callback
	 * has no id of its own.
	 */
	private String thisid;
	/**
	 * Whether the tapped question was already viewed, copied from its list entry at tap time and
	 * read in getAnswer's success branch.
	 */
	private boolean isviewed;
	/**
	 * A single Intent shared by every navigation in this screen; each use calls setClass to
	 * retarget it before starting an activity.
	 */
	Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		myQuestionsActivity = this;
		YA_Application.getInstance().addActivity(this);
		//recyclerview
		mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
		// relayout on each notifyDataSetChanged.
		mRecyclerView.setHasFixedSize(true);
		list = new ArrayList<>();
		myAdapter = new MyAdapter(list);
		mRecyclerView.setAdapter(myAdapter);
		refreshMQ.setColorSchemeResources(R.color.titleblue);
		//	意图：初始读取刷新第一屏数据 --》 下拉刷新，回到第一页 --->上拉加载下一页
		//刷新监听
		final SwipeRefreshLayout.OnRefreshListener listener =new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//初始加载第一页数据
				myQuestionsService(pageno, pagesize);
			}
		};
		// Posting defers setRefreshing until the layout has been attached, so the spinner shows
		// for the automatic first load that follows.
		refreshMQ.post(new Runnable() {
			@Override
			public void run() {
				refreshMQ.setRefreshing(true);
			}
		});
		//初始第一次进去自动刷新一次。
		listener.onRefresh();
		// This swipe listener is the one actually registered; it clears both parallel lists and
		// resets pageno to 1 so page one replaces the old rows instead of being appended to them.
		// The first listener above is only called directly, once.
		refreshMQ.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//下拉刷新-->刷新到第一页 --> 上啦加载第二页
				list.clear();
				array.clear();
				myAdapter.notifyDataSetChanged();
				pageno = 1;
				myQuestionsService(pageno, pagesize);
			}
		});
		// Loads more only when scrolling stops with the last item visible. For example, with 20
		// rows loaded the last index is 19 and getItemCount()-1 is 19, so the check passes.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				//屏幕中最后一个可见子项的position
				int lastVisiblePosition;
				//当屏幕停止滚动，加载更多
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					//获取最后一个可见view的位置
					lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
					//当等于mLayoutManager.getItemCount()-1时滚动到了最底部。
					if (lastVisiblePosition >= (mLayoutManager.getItemCount() - 1)) {
						//直接判断当前有没有超过最后一页吧；正在加载（转圈）时不重复加载
						if (pageno < totalpage && !refreshMQ.isRefreshing()){
							// The spinner is set before the request so later idle events see
							// isRefreshing and skip. ++pageno advances the field first: with
							// totalpage 3 this requests page 2, then page 3, and then 3 < 3 fails
							// and loading stops.
							refreshMQ.setRefreshing(true);
							myQuestionsService(++pageno, pagesize);
						}
					}
				}
			}
		});
	}

	/**
	 * 绑定back
	 */
	@Event(R.id.backinmq)
	private void backInMQClick(View view){
		finish();
		// 带动画点击按钮关闭窗体
		overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_right_out);
	}

	/**
	 * 我的提问
	 */
	private void myQuestionsService(final int pageno, final int pagesize) {
		// When offline, the spinner is stopped and a toast is shown, and no request is sent.
		if (!isConnected(this)) {
			refreshMQ.setRefreshing(false);
			Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
		}else{
			String url = "https://mobile.qa-service.example/index.php?module=api&action=question&cmd=list";
			RequestParams paramsMyQ = new RequestParams(url);
			// The library's cookie store is turned off; the session is sent instead as an explicit
			// PHPSESSID Cookie header built from CookieInsert.SESSIONID.
			paramsMyQ.setUseCookie(false);
			paramsMyQ.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
			paramsMyQ.addHeader("MSI", YA_Application.getInstance().getIMEI());
			paramsMyQ.addHeader("WH", YA_Application.getInstance().getWH());
			paramsMyQ.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
			// Inside this method pageno and pagesize are the final parameters, which shadow the
			// fields, so the callbacks below see the page that was requested.
			paramsMyQ.addBodyParameter("pageno", String.valueOf(pageno));
			paramsMyQ.addBodyParameter("pagesize", String.valueOf(pagesize));
			x.http().get(paramsMyQ, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					LogUtil.i(result);

					API_ResultBean bean = JsonUtils.jsonToBean(result, API_ResultBean.class);
					int status = bean.getStatus();
					String msg = bean.getMsg();
					//保存总得页数
					totalpage = bean.getTotalpage();

					// totalpage is stored before the switch, so it updates whatever the status is.
					// Only status 0 reads the list. Statuses 1001 to 1004 stop the spinner and
					// show the server's msg, and any other value matches no case.
					switch (status) {
						case 0:
							refreshMQ.setRefreshing(false);
							try {
								JSONObject jsonObjectresult = new JSONObject(result);
								// 返回的数据中List数组
								JSONArray jsonArray = jsonObjectresult.getJSONArray("list");
								// An empty list array hides the hint text and hint layout and
								// shows the no-questions text instead.
								if(jsonArray.length()<1){
									txt1.setVisibility(View.GONE);
									missLayout.setVisibility(View.GONE);
									noQTxt.setVisibility(View.VISIBLE);
									noQTxt.setText("您还没有提交过问题");
								}else{
									noQTxt.setVisibility(View.GONE);
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = (JSONObject) jsonArray.get(i);
										//把id存起来
										array.add(jsonObject.getString("id"));
										// Each row is numbered by its absolute position. For
										// example, on page 2 with pagesize 20, item i=0 gets
										// (2-1)*20+(0+1) = 21, giving "21 . " followed by the
										// question text.
										list.add(new QuestionsBean(((pageno - 1) * pagesize) + (i + 1) + " . "
												+ jsonObject.getString("question"),
												jsonObject.getBoolean("already_viewed")));
										myAdapter.notifyDataSetChanged();

										// The hint text and the closable hint layout are shown
										// whenever at least one question arrives.
										txt1.setVisibility(View.VISIBLE);
										txt1.setText(R.string.message25);

										missLayout.setVisibility(View.VISIBLE);
										// Tapping the image hides the hint layout until a later
										// load shows it again.
										missImg.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												missLayout.setVisibility(View.GONE);
											}
										});
									}
									//点击整行弹出该问题的答案
									myAdapter.setOnItemClickLitener(new MyAdapter.OnItemClickLitener() {
										@Override
										public void onItemClick(View view, int position) {
											thisid = array.get(position);
											// The regex removes the leading number prefix, so "21
											// . text" becomes "text" before it is passed on as the
											// question title.
											questions = list.get(position).getQuestionsName().replaceFirst("^\\d+ \\. ", "");
											// 是否已查看，直接进入答案详情，否则判断积分
											isviewed = list.get(position).isViewed();
											// The same position indexes both array and list, which
											// stay aligned because they are appended together and
											// cleared together.
											getAnswer(array.get(position));
										}
									});
								}
							} catch (JSONException e) {
								// A malformed list is only logged; the spinner was already stopped
								// at the start of this case.
								e.printStackTrace();
							}
							break;
						case 1001:
							refreshMQ.setRefreshing(false);
							Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
							break;
						case 1002:
							refreshMQ.setRefreshing(false);
							Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
							break;
						case 1003:
							refreshMQ.setRefreshing(false);
							Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
							break;
						case 1004:
							refreshMQ.setRefreshing(false);
							Toast.makeText(x.app(),msg,Toast.LENGTH_SHORT).show();
							break;
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					// The spinner always stops on error; connectivity is checked again so the
					// offline message can be told apart from a general failure toast.
					refreshMQ.setRefreshing(false);
					if (!isConnected(MyQuestionsActivity.this)) {
						Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
					}else {
						LogUtil.i(ex.getMessage());
						Toast.makeText(x.app(),"请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancelled(CancelledException cex) {
					refreshMQ.setRefreshing(false);
					LogUtil.i(cex.getMessage());
					Toast.makeText(x.app(), "MyQuestions--->onCancle", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinished() {

				}
			});
		}
	}

	/**
	 * 获取当前问题的答案--->相似问题
	 * @param id 当前问题id
	 */
	private void getAnswer(final String id) {
		// The spinner is turned on before the connectivity check, so the scroll listener sees a
		// busy state and loads no page during the lookup.
		refreshMQ.setRefreshing(true);
		if (!isConnected(this)){
			refreshMQ.setRefreshing(false);
			Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
		}else{
			String url = "https://mobile.qa-service.example/index.php?module=api&action=question&cmd=detail";
			RequestParams paramsAnswerInMQ = new RequestParams(url);
			paramsAnswerInMQ.setUseCookie(false);
			paramsAnswerInMQ.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
			paramsAnswerInMQ.addHeader("MSI", YA_Application.getInstance().getIMEI());
			paramsAnswerInMQ.addHeader("WH", YA_Application.getInstance().getWH());
			paramsAnswerInMQ.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
			paramsAnswerInMQ.addBodyParameter("id",id);
			x.http().get(paramsAnswerInMQ, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					refreshMQ.setRefreshing(false);
					LogUtil.i(result);
					try {
						// The detail object's have_answer flag picks the branch: false shows a
						// dialog offering similar questions, and true goes on to the viewed or
						// points check.
						JSONObject jsonObject = new JSONObject(result).getJSONObject("detail");
						if(!jsonObject.getBoolean("have_answer")){
							//弹出相似问题提示
							AlertDialog.Builder ab = new AlertDialog.Builder(MyQuestionsActivity.this);
							ab.setMessage("当前问题暂无答案");
							ab.setPositiveButton("相似问题", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//跳转到相似问题的界面
									//要传递问题的标题哦
									intent.setClass(getApplicationContext(),SimilarActivity.class);
									// Carries the prefix-stripped title taken from the tapped row,
									// not the id.
									intent.putExtra("questions",questions);
									startActivity(intent);
									// 带动画点击按钮开启窗体
									overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
								}
							}).setNegativeButton("等待回答", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//取消
								}
							});
							ab.create();
							ab.setCancelable(true);
							ab.show();

						}else{
							//已经查看过就不重复扣分了
							if (isviewed){
								//跳转到问题答案的界面
								intent.setClass(getApplicationContext(),QuestionsAnswerActivity.class);
								// An already viewed question opens directly with its id and a
								// "from" marker. This activity then finishes, so pressing back on
								// the answer screen does not return here.
								intent.putExtra("id", id);
								intent.putExtra("from","myquestions");
								startActivity(intent);
								//答案界面与当前界面重叠，点击返回会返回到answers
								finish();
								// 带动画点击按钮开启窗体
								overridePendingTransition(R.anim.slide_right_in,
										R.anim.slide_left_out);
							}else{
								// 获取积分
								pointsService();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing detail object or missing flag ends here with a failure toast;
						// the spinner was already stopped above.
						Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					refreshMQ.setRefreshing(false);
					if (!isConnected(MyQuestionsActivity.this)) {
						Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
					} else {
						LogUtil.e(ex.getMessage());
						Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancelled(CancelledException cex) {
					refreshMQ.setRefreshing(false);
					LogUtil.e(cex.getMessage());
					Toast.makeText(x.app(), "MyQuestionsClick--->onCancle", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinished() {

				}
			});
		}
	}

	/**
	 * 积分
	 */
	private void pointsService() {
		// Reached only for answered, unviewed questions; the spinner again marks the screen busy
		// while the user info loads.
		refreshMQ.setRefreshing(true);
		if (!isConnected(this)) {
			refreshMQ.setRefreshing(false);
			Toast.makeText(x.app(),R.string.message0,Toast.LENGTH_SHORT).show();
		}else {
			String url = "https://user.qa-service.example/index.php?module=api&action=user&cmd=info";
			RequestParams paramsPInMQ = new RequestParams(url);
			paramsPInMQ.setUseCookie(false);
			paramsPInMQ.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
			paramsPInMQ.addHeader("MSI", YA_Application.getInstance().getIMEI());
			paramsPInMQ.addHeader("WH", YA_Application.getInstance().getWH());
			paramsPInMQ.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
			// The uid comes from the YA_USERINFO preferences under userid, falling back to 0 when
			// it has not been stored.
			paramsPInMQ.addBodyParameter("uid", String.valueOf(getSharedPreferences("YA_USERINFO", Context.MODE_PRIVATE).getLong("userid", 0)));
			// Uses CacheCallback rather than CommonCallback; onCache below returns false, so a
			// cached copy is not accepted as the result.
			x.http().get(paramsPInMQ, new Callback.CacheCallback<String>() {
				@Override
				public void onSuccess(String result) {
					refreshMQ.setRefreshing(false);
					LogUtil.i(result);
					try {
						JSONObject jsonObject = new JSONObject(result).getJSONObject("userinfo");
						AlertDialog.Builder ab = new AlertDialog.Builder(MyQuestionsActivity.this);

						// score arrives as a string and is parsed to an integer. Zero or below
						// offers two ways out, RecommendActivity or MyPointsActivity, and neither
						// one opens the answer.
						if (Integer.valueOf(jsonObject.getString("score")) <= 0) {
							ab.setMessage("查看答案需扣除1个积分，您当前的积分不足。");
							ab.setNegativeButton("赚取积分", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									intent.setClass(getApplicationContext(), RecommendActivity.class);
									startActivity(intent);
									//从右侧滑入动画
									overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
								}
							}).setPositiveButton("充值", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//跳转到充值积分的界面
									intent.setClass(getApplicationContext(), MyPointsActivity.class);
									startActivity(intent);
									//从右侧滑入动画
									overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
								}
							});
							ab.create();
							ab.setCancelable(true);
							ab.show();

						}else if(Integer.valueOf(jsonObject.getString("score"))>0){
							// With a positive score the user must confirm before the answer opens;
							// dismissing the dialog leaves the screen unchanged.
							ab.setMessage("查看答案需扣除1个积分");
							ab.setPositiveButton("取消",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 取消
								}
							}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//跳转到问题答案的界面
									intent.setClass(getApplicationContext(),QuestionsAnswerActivity.class);
									// thisid is the id saved when the row was tapped, so this
									// opens the same question that getAnswer looked up.
									intent.putExtra("id", thisid);
									intent.putExtra("from","myquestions");
									startActivity(intent);
									//答案界面与当前界面重叠，点击返回会返回到answers
									finish();
									// 带动画点击按钮开启窗体
									overridePendingTransition(R.anim.slide_right_in,
											R.anim.slide_left_out);
								}
							});
							ab.create();
							ab.setCancelable(true);
							ab.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					refreshMQ.setRefreshing(false);
					if (!isConnected(MyQuestionsActivity.this)) {
						Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
					} else {
						LogUtil.i(ex.getMessage());
						Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancelled(CancelledException cex) {
					refreshMQ.setRefreshing(false);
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

	/**
	 * 按返回键关闭窗体
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back key down, the activity finishes with the reverse slide animation, and
		// super.onKeyDown is still called afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			// 带动画点击按钮关闭窗体
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check keeps a newer instance's static reference from being cleared when an
		// older instance is destroyed.
		if (myQuestionsActivity == this) {
			myQuestionsActivity = null;
		}
	}
}
