/*
 * Signs in with a mobile number and password, or hands off to the WeChat client. The form
 * validator holds the login button and checks the mobile and password rules before doLogin posts
 * them. LoginCallback parses the reply as a raw JSON object. On code "1" the returned fields are
 * copied into the current app user and saved. Only if saving succeeds are the profile and list
 * screens flagged for reload, the push alias and IM login bound to the user id, and the main
 * screen opened.
 */
package com.dalrara.topic.activity.logOrRegister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.lidroid.xutils.util.LogUtils;
import com.igexin.sdk.PushManager;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dalrara.topic.R;
import com.dalrara.topic.rule.MobileRule;
import com.dalrara.topic.rule.PasswordRule;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.activity.MainActivity;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.User;
import com.dalrara.topic.fragment.FragmentWD;
import com.dalrara.topic.fragment.gridIm.FragmentWDPhoto;
import com.dalrara.topic.fragment.listIm.FragmentWDTaskList;
import com.dalrara.topic.utils.AlertUtils;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.JsonCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userNameEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.passwd);
		loginButton = (Button) findViewById(R.id.do_login);
		// The validator holds the button and both fields; doLogin still calls validate() before
		// any request.
		formValidator = new EditTextValidator(this)
				.setButton(loginButton)
				.add(new ValidationModel(userNameEdit, new MobileRule()))
				.add(new ValidationModel(passwordEdit, new PasswordRule()))
				.execute();
	}

	private EditText userNameEdit, passwordEdit;
	private Button loginButton;
	private EditTextValidator formValidator;

	/** 跳转到首页 */
	private void goToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.go_back:
				finish();
				break;
			case R.id.go_register:
				intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.go_pwd:
				intent = new Intent(this, PwdActivity.class);
				startActivity(intent);
				break;
			case R.id.do_login:
				doLogin();
				break;
			case R.id.do_login_wx:
				loginWithWeChat();
				break;
		}
	}

	/** 第三方登录 */
	private void loginWithWeChat() {
		
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		IWXAPI api = WXAPIFactory.createWXAPI(this.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);

		// 将appid注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");

		// Without the client installed, only a toast is shown and the screen stays open. Otherwise
		// an auth request with scope snsapi_userinfo and state wechat_login is sent, and this
		// screen finishes at once. Its reply is not handled in this class.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(LoginActivity.this, "您还未安装微信客户端",
					Toast.LENGTH_SHORT).show();
		} else {
			showProgress("正在登录到微信...");
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_login";
			api.sendReq(req);
			this.finish();
		}
	} 

	/** 登录 */
	private void doLogin() {
		LogUtils.e("doLogin");
		// Nothing happens when validation fails; an offline device gets an alert instead of a
		// request.
		if (formValidator.validate()) {
			if (!CommonUtils.isNetworkConnected(this)) {
				AlertUtils.show(this, "没有联网哦");
			} else {
				showProgress("正在登陆...");
				String url = ApiConfig.BASE_URL
						+ "100";
				// The credentials travel as POST form parameters, not in the URL.
				HttpClient.post()
						.url(url)
						.tag(this)
						.addParams("mobile", userNameEdit.getText().toString())
						.addParams("passwd", passwordEdit.getText().toString()).build()
						.execute(new LoginCallback());
			}
		}
	}

	class LoginCallback extends JsonCallback<JSONObject> {

		@Override
		public void onError(Request request, Exception e) {
			dismissProgress();
			ToastUtil.show("登陆失败");
		}

		@Override
		public void onResponse(JSONObject response) {
			dismissProgress();
			try {
				// Any code other than "1" shows the server's msg text. A missing field throws
				// JSONException, which is only printed: the progress is already dismissed and no
				// toast appears.
				if ("1".equals(response.getString("code"))) {
					JSONObject msg = response.getJSONObject("msg");
					User user = TomoApp.getCurrentUser();
					LogUtils.e((user == null) + "");
					user.setNick(msg.getString("real_name"));
					user.setSex(msg.getString("sex"));
					// HOST is prefixed to the returned headimgurl before it is stored.
					user.setHeadimg(ApiConfig.HOST
							+ msg.getString("headimgurl"));
					user.setId(msg.getString("user_id"));
					user.setMobile(msg.getString("phone_num"));

					// The reload flags, push alias, IM login and navigation all run only when
					// saveUser returns true.
					if (CommonUtils.saveUser(LoginActivity.this, user)) {
						FragmentWD.markNeedReload();
						FragmentWDPhoto.markNeedReload();
						FragmentWDTaskList.setNeedRefreshFans();
						FragmentWDTaskList.setNeedRefreshFollow();
						PushManager.getInstance().bindAlias(getApplicationContext(), msg.getString("user_id"));
						CommonUtils.loginIm(msg.getString("user_id"));
						goToMain();
					} else {
						ToastUtil.show("信息错误");
					}
				} else {
					ToastUtil.show(response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public JSONObject parseNetworkResponse(Response response)
				throws IOException, JSONException {
			// The whole body is read as one string and parsed as a single JSON object; malformed
			// text throws JSONException from here.
			return new JSONObject(response.body().string());
		}
	}
}
