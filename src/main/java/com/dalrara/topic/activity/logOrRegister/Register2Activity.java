/*
 * Runs the second registration step for the mobile number passed in the "mobile" extra. On
 * creation it disables the SMS button, starts the once-a-second countdown in timerHandler and asks
 * the server to send a code. The commit button is tied to formChecker's password rule. On commit,
 * the server checks the typed code, and on code "1" the mobile and password go on to
 * Register3Activity. Pressing the SMS button after the countdown ends restarts both the countdown
 * and the code request.
 */
package com.dalrara.topic.activity.logOrRegister;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;

public class Register2Activity extends BaseActivity {
    String mobile;
    Button smsButton;
    EditText pwdEdit;
    EditTextValidator formChecker;
    /**
     * Seconds left before the code can be sent again; set back to 60 on each resend.
     */
    int countdown = 60;
    private EditText smsCodeEdit;
    // Ticks the resend countdown once per second on the SMS button
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Each tick lowers the count and schedules the next one. From 60 the button reads
                // 59s down to 0s, and the tick after 0s re-enables it, about 61 seconds in all.
                // The button stays disabled for the whole chain, so a click can't start a second
                // chain.
                if(countdown > 0){
                    countdown--;
                    timerHandler.sendEmptyMessageDelayed(1,1000);
                    smsButton.setText(countdown + "s");
                }else{
                    smsButton.setEnabled(true);
                    smsButton.setText("重发");
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        mobile = getIntent().getStringExtra("mobile");
        smsButton = (Button) findViewById(R.id.btn_sms);
        smsCodeEdit = (EditText) findViewById(R.id.edt_sms_check);
        pwdEdit = (EditText) findViewById(R.id.edt_pwd);
        // The commit button is tied to the password rule here; onClick calls validate() again
        // before any request goes out.
        formChecker = new EditTextValidator(this).setButton(findViewById(R.id.btn_reg_pwd_commit)).add(new ValidationModel(pwdEdit, new PasswordRule())).execute();
        smsButton.setEnabled(false);
        timerHandler.sendEmptyMessage(1);
        requestSmsCode();
    }

    private void verifySmsCode(){
        String url = ApiConfig.baseUrl + "128&mobile=" + mobile + "&checkcode=" + smsCodeEdit.getText().toString();
        HttpClient.get().url(url).tag(this).build().execute(new CommentCallback() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show("网络错误，请检查网络");
            }

            @Override
            public void onResponse(CommentBean bean) {
                // Only code "1" counts as a match; any other reply shows the server's message and
                // keeps the user on this screen.
                if ("1".equals(bean.getCode())) {
                    Intent intent = new Intent();
                    intent.setClass(Register2Activity.this, Register3Activity.class);
                    intent.putExtra("mobile", mobile);
                    // The password is not sent in this request; it travels as the "pwd" extra, and
                    // Register3Activity posts it with the rest of the form.
                    intent.putExtra("pwd", pwdEdit.getText().toString());
                    startActivity(intent);
                } else {
                    ToastUtil.show(bean.getMsg());
                }
            }
        });
    }

    private void requestSmsCode(){
        String url = ApiConfig.baseUrl + "127&mobile=" + mobile + "&type=1";
        HttpClient.get().url(url).tag(this).build().execute(new CommentCallback() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show("网络错误，请检查网络");
            }

            @Override
            public void onResponse(CommentBean bean) {
                // A successful send is silent; only a refusal shows the server's message.
                if (!"1".equals(bean.getCode())) {
                    ToastUtil.show(bean.getMsg());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.go_back:
                finish();
                break;
            case R.id.btn_sms:
                countdown = 60;
                smsButton.setEnabled(false);
                timerHandler.sendEmptyMessage(1);
                requestSmsCode();
                break;
            case R.id.btn_reg_pwd_commit:
                if(formChecker.validate()){
                    verifySmsCode();
                }
                break;
            default:
                break;
        }
    }
}
