/*
 * Runs the first registration step. The commit button stays tied to a mobile-number rule, and a
 * valid number is sent to the server to request an SMS code. When the server answers "1",
 * Register2Activity opens with that number, and it asks for another code as soon as it starts. The
 * screen also offers a WeChat sign-in, which sends an auth request and closes at once.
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
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dalrara.topic.R;
import com.dalrara.topic.rule.MobileRule;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;

public class RegisterActivity extends BaseActivity {
    private EditText mobileEdit;
    private Button commitButton;
    private EditTextValidator formChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mobileEdit = (EditText) findViewById(R.id.edt_mobile);
        commitButton = (Button) findViewById(R.id.btn_reg_commit_phone);
        formChecker = new EditTextValidator(this).setButton(commitButton).add(
                new ValidationModel(mobileEdit, new MobileRule())).execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.go_back:
            // Both the back button and the login link just close this screen.
            case R.id.login:
                finish();
                break;
            case R.id.do_login_wx:
                // The API object is created and registered anew on each click.
                final IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
                api.registerApp("YOUR_WECHAT_APP_ID");
                // Without the WeChat app the click stops here, before any progress is shown.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                    break;
                }
                showProgress("正在登录到微信...");
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_login";
                // The request asks for the user-info scope with a fixed state value; this screen
                // closes right after sending and does not wait for the answer.
                api.sendReq(req);
                finish();
                break;
            case R.id.btn_reg_commit_phone:
                if (formChecker.validate()) {
                    final String mobile = mobileEdit.getText().toString();
                    // The progress shown here is dismissed in the callback's onAfter.
                    showProgress("正在验证手机号...", false);
                    sendVerifyCode(mobile);
                }
                break;
            default:
                break;
        }
    }

    private void sendVerifyCode(final String mobile) {
        // Same request as Register2Activity.requestSmsCode: the number is joined into the URL with
        // type=1.
        String url = ApiConfig.baseUrl + "127&mobile=" + mobile + "&type=1";
        HttpClient.get().tag(this).url(url).build().execute(new CommentCallback() {
            @Override
            public void onAfter() {
                dismissProgress();
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show("网络错误，请重新尝试！");
            }

            @Override
            public void onResponse(CommentBean bean) {
                // Only "1" moves on; any other code shows the server's message and keeps the user
                // on this screen.
                if ("1".equals(bean.getCode())) {
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, Register2Activity.class);
                    intent.putExtra("mobile", mobile);
                    startActivity(intent);
                } else {
                    ToastUtil.show(bean.getMsg());
                }
            }
        });
    }
}
