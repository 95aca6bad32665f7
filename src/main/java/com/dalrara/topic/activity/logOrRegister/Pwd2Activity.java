/*
 * Second step of password recovery. It receives the mobile from the first step, sends an SMS code
 * on entry, and allows a resend after a 60-second countdown. The Handler drives both the countdown
 * (what 1, re-posted each second) and the return to login after a successful reset (what 2).
 * resetPassword and sendSmsCode build GET URLs whose values go through encodeParam.
 */
package com.dalrara.topic.activity.logOrRegister;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.squareup.okhttp.Request;
import com.dalrara.topic.R;
import com.dalrara.topic.rule.PasswordRule;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.utils.AlertUtils;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 找回密码的第二步
 * 
 */
public class Pwd2Activity extends BaseActivity {

	private EditText smsCodeEdit, pwdEdit;

	Button smsButton;

	/**
	 * Seconds left before a resend; reset to 60 on every send.
	 */
	int countdown = 60;
	
	// 第一个页面传过来
	String mobile;

	/**
	 * Each what-1 message decrements the count and re-posts itself one second later. Starting from
	 * 60, the button shows 59s down to 0s, and the next tick enables it with the resend label. The
	 * button stays disabled during the countdown, so only one chain runs at a time.
	 */
	Handler timerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {// 倒计时
				if (countdown <= 0) {
					smsButton.setEnabled(true);
					smsButton.setText("重发");
				} else {
					countdown--;
					timerHandler.sendEmptyMessageDelayed(1, 1000);
					smsButton.setText(countdown + "s");
				}
				return;
			}
			// Posted one second after a successful reset; it opens login and closes this screen.
			if (msg.what == 2) { // 重置密码
				startActivity(new Intent(Pwd2Activity.this, LoginActivity.class));
				finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_back:// 回退
				finish();
				break;
			case R.id.btn_sms:// 发送验证码 60秒后再能点击
				countdown = 60;
				smsButton.setEnabled(false);
				timerHandler.sendEmptyMessage(1);// 开启倒计时
				sendSmsCode();// 发送验证码
				break;
			case R.id.btn_find_pwd_commit:
				// Only the password has a rule; the SMS code field is sent as typed, even if
				// empty.
				if (formValidator.validate()) resetPassword();// 重新设置密码
				break;
		}
	}

	EditTextValidator formValidator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd2);
		
		// Set by PwdActivity under the "mobile" key; both requests use it.
		mobile = getIntent().getStringExtra("mobile");
		smsButton = (Button) findViewById(R.id.btn_sms);
		smsCodeEdit = (EditText) findViewById(R.id.edt_sms_check);
		pwdEdit = (EditText) findViewById(R.id.edt_pwd);

		formValidator = new EditTextValidator(this)
				.setButton(findViewById(R.id.btn_find_pwd_commit))
				.add(new ValidationModel(pwdEdit, new PasswordRule())).execute();
		// The countdown and the first SMS start at once, so the first code is sent without a tap.
		smsButton.setEnabled(false);
		timerHandler.sendEmptyMessage(1);// 开启倒计时
		sendSmsCode();// 发送验证码
	}

	private void resetPassword() {
		String pwd = pwdEdit.getText().toString();
		String code = smsCodeEdit.getText().toString();
		String url = ApiConfig.BASE_URL
				+ "119" + "&appid=" + encodeParam(CommonUtils.getAppId())
				+ "&checkcode=" + encodeParam(code) + "&passwd=" + encodeParam(pwd) + "&mobile="
				+ encodeParam(mobile);
		HttpClient.get().url(url).tag(this).build().execute(new CommentCallback() {

			@Override
			public void onResponse(CommentBean response) {
				AlertUtils.show(Pwd2Activity.this, response.getMsg());
				// Only code "1" schedules the return to login; the server message is shown in an
				// alert either way.
				if ("1".equals(response.getCode())) {
					timerHandler.sendEmptyMessageDelayed(2, 1000);
				}
			}

			@Override
			public void onError(Request request, Exception e) {
				AlertUtils.show(Pwd2Activity.this, "密码找回失败，请稍后再试");
			}
		});
	}

	/** 发送短信验证码 */
	private void sendSmsCode() {
		String url = ApiConfig.BASE_URL
				+ "127" + "&mobile=" + encodeParam(mobile)
				+ "&type=" + "2";
		HttpClient.get().url(url).tag(this).build().execute(new CommentCallback() {

			@Override
			public void onResponse(CommentBean response) {
				// A successful send stays silent; any other code shows the server message.
				if (!"1".equals(response.getCode())) ToastUtil.show(response.getMsg());
			}

			@Override
			public void onError(Request request, Exception e) {
				AlertUtils.show(Pwd2Activity.this, "验证码发送失败,请稍后重试");
			}
		});
	}

	/**
	 * String.valueOf turns null into the text "null" instead of throwing. For example, "a+b@c"
	 * becomes "a%2Bb%40c". Java always supports UTF-8, so the catch cannot run.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
