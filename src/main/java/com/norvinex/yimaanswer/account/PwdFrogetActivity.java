/*
 * First step of password recovery: the user enters a phone number, requests an SMS code, then
 * submits the code for verification. The phone field is checked live by numberWatcher and again by
 * each button with the inherited isMobileNO. Requesting a code calls the inherited codeService
 * with a signature and starts a 60-second TimeCount that locks the code button. When the server
 * reports status 0 for the code, the number and code are passed as extras "pn" and "vcode" to
 * PwdFAlterActivity, which later finishes this screen through the static pwdFrogetActivity field.
 */
package com.norvinex.yimaanswer.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

@ContentView(R.layout.layout_pwdforget)
public class PwdFrogetActivity extends BaseActivity {

	/**
	 * Set in onCreate so that PwdFAlterActivity can finish this screen after the password has been
	 * changed.
	 */
	public static Activity pwdFrogetActivity;
	@ViewInject(R.id.backinfp)
	private RelativeLayout back;
	@ViewInject(R.id.btn_code)
	private Button getcode;
	@ViewInject(R.id.btn_next)
	private Button next;
	@ViewInject(R.id.phoneNumber)
	private EditText phone;
	@ViewInject(R.id.codeInFP)
	private EditText code;
	@ViewInject(R.id.imgfp)
	private ImageView imgfp;
	/**
	 * The countdown is created once in onCreate, reused for every code request and cancelled in
	 * onDestroy.
	 */
	private TimeCount time;
	/**
	 * Reused for each successful verification; putExtra overwrites the previous number and code.
	 */
	Intent intent = new Intent();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);// 注册xutils
		pwdFrogetActivity = this;
		YA_Application.getInstance().addActivity(this);
		
		// 60000 ms in total with a tick every 1000 ms, so the code button stays disabled for about
		// 60 seconds.
		time = new TimeCount(60000, 1000);

		// A phone keypad for the number and digits only for the code.
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		code.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		SpannableString ssN = new SpannableString(getResources().getString(R.string.message7)); // 定义hint的值
		AbsoluteSizeSpan assN = new AbsoluteSizeSpan(14, true); // 设置字体大小
		// true表示单位是sp
		ssN.setSpan(assN, 0, ssN.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		phone.setHint(new SpannableString(ssN));
		phone.addTextChangedListener(numberWatcher);	
		
		
	}

	 //返回按钮
	@Event(R.id.backinfp)
	private void backInFP(View v) {
		finish();
		overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_right_out);
	}

	// 手机号监听
	private TextWatcher numberWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void afterTextChanged(Editable s) {
			// The marker is hidden for an empty field; otherwise it shows the right or the warning
			// drawable according to the isMobileNO result.
			if (TextUtils.isEmpty(phone.getText())) {
				imgfp.setVisibility(View.GONE);
			} else if (isMobileNO(phone.getText().toString())) {
				imgfp.setBackgroundResource(R.drawable.right);
				imgfp.setVisibility(View.VISIBLE);
			} else {
				imgfp.setBackgroundResource(R.drawable.warning);
				imgfp.setVisibility(View.VISIBLE);
			}
		}
	};

	// 获取验证码
	@Event(R.id.btn_code)
	private void getcodeInFP(View v) {
		// An invalid number only shows the warning marker; no request is sent and the timer is not
		// started.
		if (!isMobileNO(phone.getText().toString())) {
			imgfp.setBackgroundResource(R.drawable.warning);
			imgfp.setVisibility(View.VISIBLE);
		} else {
			imgfp.setBackgroundResource(R.drawable.right);
			imgfp.setVisibility(View.VISIBLE);
			// Without a connection the timer is not started, so the user can try again at once.
			// Otherwise the signature takes substring(length-4, length) of the number, which for
			// an 11-digit number is characters 7 to 10.
			if(!isConnected(PwdFrogetActivity.this)){
				Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
			}else{
				// 签名为IMEI加手机号后四位的md5
				codeService(phone.getText().toString() ,
						md5(YA_Application.getInstance().getIMEI() +
								(phone.getText().toString().substring
										(phone.getText().toString().length()-4, phone.getText().toString().length()))));
				// The button is greyed and made unclickable by TimeCount.onTick, not here.
				time.start();
			}
		}
	}

	// 校验验证码并进入下一步
	@Event(R.id.btn_next)
	private void nextInFP(View v) {
		// The code is only checked for being non-empty here; whether it is correct is decided by
		// the server.
		if (!isMobileNO(phone.getText().toString())) {
			imgfp.setBackgroundResource(R.drawable.warning);
			imgfp.setVisibility(View.VISIBLE);
		} else if (TextUtils.isEmpty(code.getText())) {

			Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			RequestParams paramsForget = new RequestParams("https://mobile.service.example/index.php?module=api&action=user&cmd=verifycode");

			paramsForget.addHeader("User-Agent", YA_Application.getInstance()
					.getAGENT());
			paramsForget.addHeader("MSI", YA_Application.getInstance().getIMEI());
			paramsForget.addHeader("WH", YA_Application.getInstance().getWH());

			paramsForget.addBodyParameter("mobile", phone.getText().toString());// 电话号码
			paramsForget.addBodyParameter("verifycode", code.getText().toString());// 验证码

			x.http().post(paramsForget, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					LogUtil.i(result);

					API_ResultBean bean = JsonUtils.jsonToBean(result,API_ResultBean.class);
					final int status = bean.getStatus();
					final String msg = bean.getMsg();
					
					// Only status 0 moves on. The listed codes show the server's msg, and any
					// other status is ignored without feedback.
					switch (status) {
					case 0: // 验证成功
						// PwdFAlterActivity reads these extras and sends them to the server again
						// along with the new password.
						intent.putExtra("pn", phone.getText().toString());
						intent.putExtra("vcode", code.getText().toString());
						intent.setClass(getApplicationContext(), PwdFAlterActivity.class);//跳转到修改界面
						startActivity(intent);	
						overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_left_out);
						break;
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
					// Connectivity is checked again to choose between the no-network message and
					// the general retry message.
					if (!isConnected(PwdFrogetActivity.this)) {
						Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
					}else{
						LogUtil.i(ex.getMessage());
						Toast.makeText(x.app(), "请求失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {
					LogUtil.i(cex.getMessage());
					Toast.makeText(x.app(), "PwdVerifyCode--->onCancle", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinished() {
				}
			});
		}
	}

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

	//验证码计时器内部类
	class TimeCount extends CountDownTimer {
		/**
		 * Drives the code button's lockout; the countdown changes only the button's text,
		 * clickability and background.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the button's label, clickability and blue background once the countdown
			// ends.
			getcode.setText(R.string.getcodenumber);
			getcode.setClickable(true);
			getcode.setBackgroundResource(R.drawable.btn_blue);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			getcode.setBackgroundResource(R.drawable.btn_gray);
			getcode.setClickable(false);
			// Shows the seconds left by integer division, for example 59850 ms shows "59 S"; each
			// tick also applies the grey, unclickable state again.
			getcode.setText(millisUntilFinished / 1000 + " S");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps onTick and onFinish from changing the button after the activity is
		// gone.
		time.cancel();// 离开页面时停止倒计时
	}
}
