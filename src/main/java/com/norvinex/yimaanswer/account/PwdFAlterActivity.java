/*
 * Sets a new password after a phone verification code has been accepted: the phone number and code
 * arrive as the launching Intent's extras "pn" and "vcode", and the two password fields are
 * checked live by text watchers and again on submit. Submitting posts the number, code, password
 * and repassword through xUtils. The SwipeRefreshLayout serves only as a busy indicator: it is
 * turned on at submit and off on every outcome. A status of 0 logs the user out, broadcasts
 * "action.refreshThis", blanks the stored password and user id, and closes both this screen and
 * the PwdFrogetActivity instance held in that class's static field.
 */
package com.norvinex.yimaanswer.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_pwdfrogetalter)
public class PwdFAlterActivity extends BaseActivity {

	/**
	 * Points at the live instance so other screens can reach it; it is set in onCreate and reset
	 * in onDestroy.
	 */
	public static Activity pwdFAlterActivity;
	@ViewInject(R.id.backinap)
	private RelativeLayout back;
	@ViewInject(R.id.commitInAp)
	private Button commit;
	@ViewInject(R.id.refreshAP)
	private SwipeRefreshLayout refreshAP;
	@ViewInject(R.id.pwdone)
	private EditText pwd1;
	@ViewInject(R.id.pwdtwo)
	private EditText pwd2;
	@ViewInject(R.id.imgap1)
	private ImageView ok1;
	@ViewInject(R.id.imgap2)
	private ImageView ok2;
	@ViewInject(R.id.errorPwdInAlter1)
	private LinearLayout error1;
	@ViewInject(R.id.errorPwdInAlter2)
	private LinearLayout error2;
	/**
	 * Reused only to carry the "action.refreshThis" broadcast after a successful change.
	 */
	Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before any @ViewInject field is used below, or those fields are still
		// null.
		x.view().inject(this);// 注册xutils
		pwdFAlterActivity = this;
		YA_Application.getInstance().addActivity(this);

		refreshAP.setColorSchemeResources(R.color.titleblue);
		// Both fields mask their characters as password input.
		pwd1.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwd2.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		SpannableString ssN = new SpannableString(getResources().getString(
				R.string.message10)); // 定义hint的值
		// The span covers the whole hint, so all of it is drawn at 14sp whatever the field's own
		// text size is.
		AbsoluteSizeSpan assN = new AbsoluteSizeSpan(14, true); // 设置字体大小
																// true表示单位是sp
		ssN.setSpan(assN, 0, ssN.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pwd1.setHint(new SpannableString(ssN));

		SpannableString ssF = new SpannableString(getResources().getString(
				R.string.message11)); // 定义hint的值
		AbsoluteSizeSpan assF = new AbsoluteSizeSpan(14, true); // 设置字体大小
																// true表示单位是sp
		ssF.setSpan(assF, 0, ssF.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pwd2.setHint(new SpannableString(ssF));

		pwd1.addTextChangedListener(pwdWatcher1);
		pwd2.addTextChangedListener(pwdWatcher2);
		
		refreshAP.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh has nothing to reload here, so the spinner is stopped at once;
				// it is shown only while a submit is pending.
				refreshAP.setRefreshing(false);
			}
		});

	}

	//  返回按钮
	@Event(R.id.backinap)
	private void backInAP(View v) {
		finish();
		overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_right_out);
	}

	// 提交数据请求修改密码
	@Event(R.id.commitInAp)
	private void commitAP(View v) {
		
		// The spinner is turned on before validation, so each failing branch below has to turn it
		// off again.
		refreshAP.setRefreshing(true);
		
		if (!isPWD(pwd1.getText().toString())) {
			ok1.setVisibility(View.GONE);
			error1.setVisibility(View.VISIBLE);
			refreshAP.setRefreshing(false);
		}else if (!isPWD(pwd2.getText().toString())) {
			ok2.setVisibility(View.GONE);
			error2.setVisibility(View.VISIBLE);
			refreshAP.setRefreshing(false);
		}else if (!isConnected(PwdFAlterActivity.this)) {
			refreshAP.setRefreshing(false);
			Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
		}else{
			RequestParams paramsFAlter = new RequestParams("https://mobile.service.example/index.php?module=api&action=user&cmd=forgetpsw");

			paramsFAlter.addHeader("User-Agent", YA_Application.getInstance()
					.getAGENT());
			paramsFAlter.addHeader("MSI", YA_Application.getInstance().getIMEI());
			paramsFAlter.addHeader("WH", YA_Application.getInstance().getWH());

			// These values come from the extras that PwdFrogetActivity puts after the code was
			// verified; getStringExtra gives null if a key is absent.
			paramsFAlter.addBodyParameter("mobile", getIntent().getStringExtra("pn"));// 电话号码
			paramsFAlter.addBodyParameter("verifycode", getIntent().getStringExtra("vcode"));// 验证码
			paramsFAlter.addBodyParameter("password", pwd1.getText().toString());
			paramsFAlter.addBodyParameter("repassword", pwd2.getText().toString());

			x.http().post(paramsFAlter, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					LogUtil.i(result);
					API_ResultBean bean = JsonUtils.jsonToBean(result,API_ResultBean.class);
					final int status = bean.getStatus();
					final String msg = bean.getMsg();
					
					// Status 0 is the only success; every other value, listed or not, stops the
					// spinner and shows the server's msg.
					switch (status) {
					case 0: //成功修改密码
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
						// Clears the login flag, then broadcasts "action.refreshThis" so receivers
						// registered for that action can react to the logout.
						YA_Application.getInstance().setIslogin(false);
						intent.setAction("action.refreshThis");
						sendBroadcast(intent);
						
						// 清除已保存的密码和用户id
						SharedPreferences sp = getSharedPreferences("YA_USERINFO", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("password", "");
						editor.remove("userid");
						// commit writes synchronously, so the blanked password and removed userid are
						// stored before the screens close.
						editor.commit();
						finish();
						// 结束找回密码页面
						PwdFrogetActivity.pwdFrogetActivity.finish();
						refreshAP.setRefreshing(false);
						break;
					case 1001:
						refreshAP.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
						break;
					case 1002:
						refreshAP.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
						break;
					case 1003:
						refreshAP.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
						break;
					case 1004:
						refreshAP.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
						break;

					default:
						refreshAP.setRefreshing(false);
						Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
						break;
					}
				}
				
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					refreshAP.setRefreshing(false);
					// Connectivity is checked again to decide whether the failure is reported as
					// no network or as a general retry message.
					if (!isConnected(PwdFAlterActivity.this)) {
						Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
					}else{
						LogUtil.i(ex.getMessage());
						Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {
					refreshAP.setRefreshing(false);
					LogUtil.i(cex.getMessage());
					Toast.makeText(x.app(), "AlterPwd--->onCancle", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinished() {
				}
			});
		}
	}

	// 密码监听
	private TextWatcher pwdWatcher1 = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void afterTextChanged(Editable s) {
			// An empty field hides both markers; otherwise exactly one of the ok or error markers
			// is shown, chosen by the inherited isPWD check.
			if (TextUtils.isEmpty(pwd1.getText())) {
				ok1.setVisibility(View.GONE);
				error1.setVisibility(View.GONE);
			} else if (isPWD(pwd1.getText().toString())) {
				ok1.setVisibility(View.VISIBLE);
				error1.setVisibility(View.GONE);
			} else {
				ok1.setVisibility(View.GONE);
				error1.setVisibility(View.VISIBLE);
			}
		}
	};

	private TextWatcher pwdWatcher2 = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(pwd2.getText())) {
				ok2.setVisibility(View.GONE);
				error2.setVisibility(View.GONE);
			} else if (pwd2.getText().toString().equals(pwd1.getText().toString())) {
				ok2.setVisibility(View.VISIBLE);
				error2.setVisibility(View.GONE);
			} else {
				ok2.setVisibility(View.GONE);
				error2.setVisibility(View.VISIBLE);
			}
		}
	};

	// 按键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press finishes with the reverse slide animation, and the event is still passed on
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static reference is cleared only if it still points here, so a newer instance that
		// has already replaced it stays reachable.
		if (pwdFAlterActivity == this) {
			pwdFAlterActivity = null;
		}
	}
}
