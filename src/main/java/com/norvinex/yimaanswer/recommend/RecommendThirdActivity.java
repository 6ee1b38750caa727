/*
 * Collects a recommendation made of five length-limited text fields under a question passed in by
 * the previous screen, and posts it to a remote answer endpoint. Each field has its own
 * TextWatcher that trims input past that field's limit and refreshes an "n/max" counter through
 * that field's counting and display helpers. The commit button checks connectivity, then sends one
 * of two nearly identical POST requests: one with an "oldid" taken from the "otherid" extra, and
 * one without it. A status-0 reply shows a dialog that cannot be cancelled, whose buttons close
 * this screen and earlier recommend screens through their static activity fields; any other status
 * toasts the server's message.
 */
package com.norvinex.yimaanswer.recommend;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Sits above RecommendActivity and RecommendSecondActivity, which it reaches through their static
 * fields and finishes from the success dialog.
 */
@ContentView(R.layout.layout_recommendthird)
public class RecommendThirdActivity extends BaseActivity {

	//返回
    @ViewInject(R.id.backinrd3)
    private RelativeLayout back;
    //刷新控件
    @ViewInject(R.id.refreshRD3)
    private SwipeRefreshLayout refreshRD3;
    //问题显示
    @ViewInject(R.id.questionsTxtInRD3)
    private TextView questions;
    //第1个编辑框
    @ViewInject(R.id.edtRD3for1)
    private EditText edt1;
    //第1个编辑框计数
    @ViewInject(R.id.countInRD3for1)
    private TextView count1;
    //第2个编辑框
    @ViewInject(R.id.edtRD3for2)
    private EditText edt2;
    //第2个编辑框计数
    @ViewInject(R.id.countInRD3for2)
    private TextView count2;
    //第3个编辑框
    @ViewInject(R.id.edtRD3for3)
    private EditText edt3;
    //第3个编辑框计数
    @ViewInject(R.id.countInRD3for3)
    private TextView count3;
    //第4个编辑框
    @ViewInject(R.id.edtRD3for4)
    private EditText edt4;
    //第4个编辑框计数
    @ViewInject(R.id.countInRD3for4)
    private TextView count4;
    //第5个编辑框
    @ViewInject(R.id.edtRD3for5)
    private EditText edt5;
    //第5个编辑框计数
    @ViewInject(R.id.countInRD3for5)
    private TextView count5;
    //确认推荐
    @ViewInject(R.id.RD3done)
    private Button commitRD3;

    //最大输入字符数
    private static final int MAX_COUNT1=7;
    /**
     * Each limit belongs to the field with the same number, named here by the body parameter it is
     * posted as: answer 7, alias 7, address 30, tel 13, desc 80. The calculateLength methods count
     * one per char against these.
     */
    private static final int MAX_COUNT2=7;
    private static final int MAX_COUNT3=30;
    private static final int MAX_COUNT4=13;
    private static final int MAX_COUNT5=80;
	
	//页面Activity
	public static  Activity recommendThirdActivity;
	
	Intent intent=new Intent();
	

	/**
	 * Setup order matters: views are injected first, then each watcher is attached before that
	 * field's first counter update.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills every @ViewInject field and binds the @Event click methods; using back, edt1 to
		// edt5 or the counters before this line would hit null.
		x.view().inject(this);
		
		//初始化ACTIVITY
		recommendThirdActivity = this;
		//ACTIVITY销毁管理
		YA_Application.getInstance().addActivity(this);
		
		//刷新页面
		refreshRD3.setColorSchemeResources(R.color.titleblue);
		
		//数据初始化
		edt1.addTextChangedListener(textWatcher1);
		// Places the caret after any text the layout already holds; for an empty field this is
		// position 0, and setRightCount1 then shows "0/7".
		edt1.setSelection(edt1.length());
		setRightCount1();
		
		edt2.addTextChangedListener(textWatcher2);
		edt2.setSelection(edt2.length());
		setRightCount2();
		
		edt3.addTextChangedListener(textWatcher3);
		edt3.setSelection(edt3.length());
		setRightCount3();
		
		edt4.addTextChangedListener(textWatcher4);
		edt4.setSelection(edt4.length());
		setRightCount4();
		
		edt5.addTextChangedListener(textWatcher5);
		edt5.setSelection(edt5.length());
		setRightCount5();
		
		// The question arrives in the "r2" extra and is read back from this TextView as the
		// "question" body parameter when posting.
		questions.setText(this.getIntent().getStringExtra("r2"));
		
		//刷新事件
		refreshRD3.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads nothing: it only warns when offline and then stops the
				// spinner at once, whatever the connection state.
				if (!isConnected(RecommendThirdActivity.this)) {
					Toast.makeText(x.app(),R.string.message0, Toast.LENGTH_SHORT).show();
				}
				refreshRD3.setRefreshing(false);
			}
		});
		
	}
	
	/*-------------------------------------------------------------------*/
	//当用户点击返回事件
    @Event(R.id.backinrd3)
    private void backClick(View view){
    	finish();
    	// Called right after finish so that this screen's exit uses these slide animations instead
    	// of the default transition.
    	overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
	
    //推荐
    @Event(R.id.RD3done)
    private void doneClick(View view){
    	// The spinner serves as a busy indicator for the upload; the offline path and every
    	// callback outcome below turn it back off.
    	refreshRD3.setRefreshing(true);
    	//判断是否联网
    	if (!isConnected(this)) {
			refreshRD3.setRefreshing(false);
			Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
		}else{
			//判断是否是推荐他人，若是则获取他人的ID
			if(!getIntent().getStringExtra("otherid").isEmpty()){
				// A non-empty "otherid" extra selects this request, which also sends it as
				// "oldid"; an empty one selects the self branch. Both post to the same endpoint
				// with the same headers and the same five text fields.
				RequestParams paramsRTOther= new RequestParams("https://api.sample.example/index.php?module=api&action=question&cmd=answer");
				// Cookie handling by xUtils is turned off and the session is sent by hand as
				// PHPSESSID, so the request carries whatever value CookieInsert.SESSIONID holds at
				// this moment.
				paramsRTOther.setUseCookie(false);
				paramsRTOther.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
				paramsRTOther.addHeader("MSI", YA_Application.getInstance().getIMEI());
				paramsRTOther.addHeader("WH", YA_Application.getInstance().getWH());
				paramsRTOther.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
				// edt1 to edt5 are sent as answer, alias, address, tel and desc, as raw text; a
				// blank field is sent as an empty string.
				paramsRTOther.addBodyParameter("question", questions.getText().toString());
				paramsRTOther.addBodyParameter("answer", edt1.getText().toString());
				paramsRTOther.addBodyParameter("alias", edt2.getText().toString());
				paramsRTOther.addBodyParameter("address", edt3.getText().toString());
				paramsRTOther.addBodyParameter("tel", edt4.getText().toString());
				paramsRTOther.addBodyParameter("desc", edt5.getText().toString());
				paramsRTOther.addBodyParameter("oldid", getIntent().getStringExtra("otherid"));
				// onFinished is left empty, so each of onSuccess, onError and onCancelled clears
				// the spinner itself.
				x.http().post(paramsRTOther, new Callback.CommonCallback<String>() {

					@Override
					public void onCancelled(Callback.CancelledException cex) {
						refreshRD3.setRefreshing(false);
						LogUtil.i(cex.getMessage());
						// Cancellation only logs and shows a fixed text; no retry is made.
						Toast.makeText(x.app(), "RD3--->onCancle", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						refreshRD3.setRefreshing(false);
						// Connectivity is checked again after the failure, so an offline device
						// gets the same message0 toast as the pre-check, while any other failure
						// logs the exception message and shows a generic retry toast.
						if(!isConnected(RecommendThirdActivity.this)){
							Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
						}else{
							LogUtil.i(ex.getMessage());
							Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinished() {

					}

					@Override
					public void onSuccess(String response) {
						LogUtil.i(response);
						// Status 0 is success; any other status (1001 to 1004 and the rest) shows the
						// server's own msg text.
						API_ResultBean result=JsonUtils.jsonToBean(response, API_ResultBean.class);
						int status=result.getStatus();
						String msg=result.getMsg();
						switch(status){
						case 0:
							refreshRD3.setRefreshing(false);
							//页面已关闭（应答前按了返回）则不再弹出对话框
							if(isFinishing()){
								break;
							}
							// The dialog is built on this activity, which is why the isFinishing
							// check above has to come first.
							AlertDialog.Builder ab=new AlertDialog.Builder(RecommendThirdActivity.this);
							// Apart from the self branch's dialog, only the text differs: this one
							// reports 5 points for answering another user's question, the self
							// branch reports 3.
							ab.setMessage("您回答网民的问题推荐成功，已获得5个积分。");
							ab.setPositiveButton("继续推荐", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Continue closes this screen and RecommendSecondActivity,
									// leaving RecommendActivity as the visible screen.
									RecommendSecondActivity.recommendSecondActivity.finish();
									RecommendThirdActivity.this.finish();
									overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
								}
							}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Back closes all three recommend screens through their static
									// fields.
									RecommendActivity.recommendActivity.finish();
									RecommendSecondActivity.recommendSecondActivity.finish();
									RecommendThirdActivity.this.finish();
									overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
								}
							});
							ab.create();
							// Not cancelable, so the back key or an outside tap cannot dismiss it;
							// one of the two buttons must be chosen, and both finish this
							// activity.
							ab.setCancelable(false);
							ab.show();
							break;
						case 1001:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						case 1002:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						case 1003:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						case 1004:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						default:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						}
					}
					
				});
			}else{
				//推荐自己
				RequestParams paramsRTSelf= new RequestParams("https://api.sample.example/index.php?module=api&action=question&cmd=answer");
				// Self branch: same endpoint, headers and five fields as the other-user request,
				// but without an "oldid" parameter.
				paramsRTSelf.setUseCookie(false);
				paramsRTSelf.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
				paramsRTSelf.addHeader("MSI", YA_Application.getInstance().getIMEI());
				paramsRTSelf.addHeader("WH", YA_Application.getInstance().getWH());
				paramsRTSelf.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
				paramsRTSelf.addBodyParameter("question", questions.getText().toString());
				paramsRTSelf.addBodyParameter("answer", edt1.getText().toString());
				paramsRTSelf.addBodyParameter("alias", edt2.getText().toString());
				paramsRTSelf.addBodyParameter("address", edt3.getText().toString());
				paramsRTSelf.addBodyParameter("tel", edt4.getText().toString());
				paramsRTSelf.addBodyParameter("desc", edt5.getText().toString());
				x.http().post(paramsRTSelf, new Callback.CommonCallback<String>() {

					@Override
					public void onCancelled(Callback.CancelledException cex) {
						refreshRD3.setRefreshing(false);
						LogUtil.i(cex.getMessage());
						Toast.makeText(x.app(), "RD3--->onCancle", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						refreshRD3.setRefreshing(false);
						if(!isConnected(RecommendThirdActivity.this)){
							Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
						}else{
							LogUtil.i(ex.getMessage());
							Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinished() {
					}

					@Override
					public void onSuccess(String response) {
						LogUtil.i(response);
						API_ResultBean result=JsonUtils.jsonToBean(response, API_ResultBean.class);
						int status=result.getStatus();
						String msg=result.getMsg();
						switch(status){
						case 0:
							refreshRD3.setRefreshing(false);
							//页面已关闭（应答前按了返回）则不再弹出对话框
							if(isFinishing()){
								break;
							}
							AlertDialog.Builder ab=new AlertDialog.Builder(RecommendThirdActivity.this);
							// Same success flow as the other branch, with the message for a
							// self-set question.
							ab.setMessage("您的自设问题推荐成功，已获得3个积分。");
							ab.setPositiveButton("继续推荐", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									RecommendSecondActivity.recommendSecondActivity.finish();
									RecommendThirdActivity.this.finish();
									overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
								}
							}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									RecommendActivity.recommendActivity.finish();
									RecommendSecondActivity.recommendSecondActivity.finish();
									RecommendThirdActivity.this.finish();
									overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
								}
							});
							ab.create();
							ab.setCancelable(false);
							ab.show();
							break;
						case 1001:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						case 1002:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						case 1003:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						case 1004:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						default:
							refreshRD3.setRefreshing(false);
							Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
							break;
						}
					}
					
				});
			}
		}
    }
    
    //1.输入框变化监听
    private int editStart ; 
    /**
     * Caret bounds are captured at the start of each afterTextChanged for edt1, and the trimming
     * loop moves both back by one for each removed char.
     */
    private int editEnd ;
    private TextWatcher textWatcher1 = new TextWatcher() {  

        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {  
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Worked example with limit 7: "abcdefg" with the caret at 7; typing h gives length 8
			// and caret 8, and one pass deletes [7,8), leaving "abcdefg" with the caret at 7.
			// Pasting "xyz" after six chars gives length 9 with the caret at 9, and two passes
			// remove z and y. With the caret mid-text, the chars just before it are removed, so a
			// char typed in the middle is dropped rather than the tail.
			editStart = edt1.getSelectionStart() ;  
            editEnd = edt1.getSelectionEnd() ;
            // Detaching the watcher keeps s.delete from re-entering afterTextChanged on each
            // removal; it is re-added once the text fits the limit.
            edt1.removeTextChangedListener(textWatcher1);
            while (calculateLength1(s.toString()) > MAX_COUNT1){ //当输入字数超过限制的大小时，进行截断操作  
                s.delete(editStart-1, editEnd);  
                editStart--;  
                editEnd--;
            }  
            // The caret returns to where the last deletion ended, which is the caret it had before
            // if nothing was trimmed.
            edt1.setSelection(editStart);  
            edt1.addTextChangedListener(textWatcher1);
            // The counter is refreshed after every change, trimmed or not.
            setRightCount1(); 
		}  
    };
    
    //统计字符长度
    private long calculateLength1(CharSequence c){  
    // Both branches add 1, so every UTF-16 char counts as one and the rounded result equals
    // c.length(): "你好a" gives 3, and a character outside the Basic Multilingual Plane gives 2.
    double len = 0;  
    for (int i = 0; i < c.length(); i++) {  
                 int tmp = (int) c.charAt(i);  
                 if (tmp > 0 && tmp < 127) {  
                         len += 1;  
                } else {  
                         len += 1;  
                }  
         }  
        return Math.round(len);  
    }
    
    //获取当前字符数
    private long getInputCount1(){  
        // Reads the live text on each call, so the value reflects any trimming already done.
        return calculateLength1(edt1.getText().toString());
    }

    //改变字符长度显示
    private void setRightCount1() {
    	// Shows, for example, "3/7" for three chars in edt1; called from onCreate and after each
    	// edit.
    	count1.setText(getInputCount1()+"/"+MAX_COUNT1);
    }
    
    //2.输入框变化监听
    private int editStart2 ; 
    private int editEnd2 ;
    /**
     * Same trimming as textWatcher1, applied to edt2 with MAX_COUNT2; it uses its own caret
     * fields, editStart2 and editEnd2, so no two watchers share state.
     */
    private TextWatcher textWatcher2 = new TextWatcher() {  

        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart2 = edt2.getSelectionStart() ;  
            editEnd2 = edt2.getSelectionEnd() ;
            edt2.removeTextChangedListener(textWatcher2);
            while (calculateLength2(s.toString()) > MAX_COUNT2){ //当输入字数超过限制的大小时，进行截断操作  
                s.delete(editStart2-1, editEnd2);  
                editStart2--;  
                editEnd2--;
            }  
            edt2.setSelection(editStart2);  
            edt2.addTextChangedListener(textWatcher2);
            setRightCount2(); 
		}  
    };
    
    //统计字符长度
    private long calculateLength2(CharSequence c){  
    // Same count as calculateLength1: one per char.
    double len = 0;  
    for (int i = 0; i < c.length(); i++) {  
                 int tmp = (int) c.charAt(i);  
                 if (tmp > 0 && tmp < 127) {  
                         len += 1;  
                } else {  
                         len += 1;  
                }  
         }  
        return Math.round(len);  
    }
    
    //获取当前字符数
    private long getInputCount2(){  
        return calculateLength2(edt2.getText().toString());
    }

    //改变字符长度显示
    private void setRightCount2() {
    	// Shows, for example, "7/7" when edt2 is full.
    	count2.setText(getInputCount2()+"/"+MAX_COUNT2);
    }
    
    //3.输入框变化监听
    private int editStart3 ; 
    private int editEnd3 ;
    /**
     * Trims edt3 to MAX_COUNT3 using editStart3 and editEnd3.
     */
    private TextWatcher textWatcher3 = new TextWatcher() {  

        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count){  
        }  

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart3 = edt3.getSelectionStart() ;  
            editEnd3 = edt3.getSelectionEnd() ;
            edt3.removeTextChangedListener(textWatcher3);
            // Limit 30: pasting 35 chars into an empty address field leaves the caret at 35, so
            // the loop runs five times and keeps the first 30.
            while (calculateLength3(s.toString()) > MAX_COUNT3){ //当输入字数超过限制的大小时，进行截断操作
                s.delete(editStart3-1, editEnd3);  
                editStart3--;  
                editEnd3--;
            }  
            edt3.setSelection(editStart3);  
            edt3.addTextChangedListener(textWatcher3);
            setRightCount3(); 
		}  
    };
    
    //统计字符长度
    private long calculateLength3(CharSequence c){  
    double len = 0;  
    for (int i = 0; i < c.length(); i++) {  
                 int tmp = (int) c.charAt(i);  
                 if (tmp > 0 && tmp < 127) {  
                         len += 1;  
                } else {  
                         len += 1;  
                }  
         }  
        return Math.round(len);  
    }
    
    //获取当前字符数
    private long getInputCount3(){  
        return calculateLength3(edt3.getText().toString());
    }

    //改变字符长度显示
    private void setRightCount3() {
    	// Shows, for example, "12/30" for a twelve-char address.
    	count3.setText(getInputCount3()+"/"+MAX_COUNT3);
    }
    
    //4.输入框变化监听
    private int editStart4 ; 
    private int editEnd4 ;
    /**
     * Trims edt4 to MAX_COUNT4 using editStart4 and editEnd4.
     */
    private TextWatcher textWatcher4 = new TextWatcher() {  

        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {  
        }  

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart4 = edt4.getSelectionStart() ;  
            editEnd4 = edt4.getSelectionEnd() ;
            edt4.removeTextChangedListener(textWatcher4);
            // Limit 13: a 13th char is kept and a 14th is removed at once, so the tel field never
            // holds more than 13 chars.
            while (calculateLength4(s.toString()) > MAX_COUNT4){ //当输入字数超过限制的大小时，进行截断操作  
                s.delete(editStart4-1, editEnd4);  
                editStart4--;  
                editEnd4--;
            }  
            edt4.setSelection(editStart4);  
            edt4.addTextChangedListener(textWatcher4);
            setRightCount4(); 
		}  
    };
    
    //统计字符长度
    private long calculateLength4(CharSequence c) { 
    double len = 0;  
    for (int i = 0; i < c.length(); i++) {  
                 int tmp = (int) c.charAt(i);  
                 if (tmp > 0 && tmp < 127) {  
                         len += 1;  
                } else {  
                         len += 1;  
                }  
         }  
        return Math.round(len);  
    }
    
    //获取当前字符数
    private long getInputCount4(){  
        return calculateLength4(edt4.getText().toString());
    }

    //改变字符长度显示
    private void setRightCount4() {
    	// Shows, for example, "13/13" once the tel field is full.
    	count4.setText(getInputCount4()+"/"+MAX_COUNT4);
    }
    
    //5.输入框变化监听
    private int editStart5 ; 
    private int editEnd5 ;
    /**
     * Trims edt5 to MAX_COUNT5 using editStart5 and editEnd5.
     */
    private TextWatcher textWatcher5 = new TextWatcher() {  

        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {  
        }  

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart5 = edt5.getSelectionStart() ;  
            editEnd5 = edt5.getSelectionEnd() ;
            edt5.removeTextChangedListener(textWatcher5);
            // Limit 80, the largest here: an 85-char paste at the end of an empty field runs the
            // loop five times.
            while (calculateLength5(s.toString()) > MAX_COUNT5){ //当输入字数超过限制的大小时，进行截断操作  
                s.delete(editStart5-1, editEnd5);  
                editStart5--;  
                editEnd5--;
            }  
            edt5.setSelection(editStart5);  
            edt5.addTextChangedListener(textWatcher5);
            setRightCount5(); 
		}  
    };
    
    //统计字符长度
    private long calculateLength5(CharSequence c) {  
    double len = 0;  
    for (int i = 0; i < c.length(); i++) {  
                 int tmp = (int) c.charAt(i);  
                 if (tmp > 0 && tmp < 127) {  
                         len += 1;  
                } else {  
                         len += 1;  
                }  
         }  
        return Math.round(len);  
    }
    
    //获取当前字符数
    private long getInputCount5(){  
        return calculateLength5(edt5.getText().toString());
    }

    //改变字符长度显示
    private void setRightCount5() {
    	// Shows, for example, "80/80" when the description is at its limit.
    	count5.setText(getInputCount5()+"/"+MAX_COUNT5);
    }
    
 // 响应点击返回键事件
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		// Back is handled on key-down: it finishes with the same slide animation as the back
 		// button, then still passes the event to the superclass.
 		if (keyCode == KeyEvent.KEYCODE_BACK
 				&& event.getAction() == KeyEvent.ACTION_DOWN) {
 			finish();
 			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
 		}
 		return super.onKeyDown(keyCode, event);
 	}    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static field only while it still points here, so a newer instance that has
		// already replaced it in its own onCreate keeps its entry.
		if (recommendThirdActivity == this) {
			recommendThirdActivity = null;
		}
	}
}
