/*
 * Second step of password recovery: it asks the server to send an SMS code to the mobile number
 * passed in by FindPwdActivity, runs a 60-second resend countdown on the SMS button, and posts the
 * code, the new password and the mobile to the reset endpoint. The countdown is shared state: a
 * java.util.Timer thread decrements secondsLeft and posts to handler, which redraws btn_sms on the
 * main thread and shows 重发 at zero. The SMS button only requests a new code once secondsLeft
 * reaches 0, and a successful code reply resets secondsLeft and restarts the timer. After a
 * successful reset it opens LoginActivity and finishes.
 */
package com.dalrara.topic.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.avalidations.PasswordValidation;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwd2Activity extends BaseActivity {
    String tag = "[FindPwd2Activity]";
    Button btn_find_pwd_commit;
    EditText edt_sms_check, edt_pwd;
    Button btn_sms;
    String param_mobile;
    /**
     * Shared by the main thread and the Timer thread. MyTimerTask or handler sets it to null when
     * it stops the countdown, and a successful code reply replaces it.
     */
    Timer timer;
    int total_sec = 60;// 60s 不可以再次发送
    int secondsLeft = total_sec;// 循环执行次数（每1秒执行一次）
    EditTextValidator editTextValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd2);
        // FindPwdActivity sets this extra from its validated mobile field. It is used both in the
        // code request URL and in the reset form body.
        param_mobile = getIntent().getStringExtra("mobile");

        // Requests the first code as soon as the screen opens. The countdown below starts whether
        // or not this request succeeds.
        getCheckCode();

        // The countdown starts at once and ticks every 1000 ms from secondsLeft = total_sec.
        // MyTimerTask posts each tick to handler, so the button text is changed on the main thread.
        // It is set up here on the main thread, before the code's reply can restart it, so only one
        // timer runs.
        timer = new Timer();
        MyTimerTask task = new MyTimerTask();
        timer.schedule(task, 0, 1000);

        btn_sms = (Button) findViewById(R.id.btn_sms);
        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        edt_sms_check = (EditText) findViewById(R.id.edt_sms_check);
        btn_find_pwd_commit = (Button) findViewById(R.id.btn_find_pwd_commit);
        // Only the password field is registered with the validator, so the SMS code is sent
        // exactly as typed, even when it is empty.
        editTextValidator = new EditTextValidator(this)
                .setButton(btn_find_pwd_commit)
                .add(new ValidationModel(edt_pwd, new PasswordValidation()))
                .execute();
        btn_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(tag, "click btn_sms");
                Log.d(tag, secondsLeft + "S");
                // Clicks while the countdown runs (secondsLeft above 0) are ignored without
                // feedback. An offline click at 0 only shows a toast.
                if (secondsLeft == 0) {
                    if (TomoUtil.isConnNet(context)) {
                        getCheckCode();
                    } else {
                        Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void doFindpwd(View view) {
        // Nothing is sent unless the password passes PasswordValidation.
        if (editTextValidator.validate()) {
            if (!TomoUtil.isConnNet(context)) {
                showAlert("网络错误，请检查网络");
            } else {
                String mobile = param_mobile;
                String newpwd = edt_pwd.getText().toString();
                String checkcode = edt_sms_check.getText().toString();
                Log.d(tag, "mobile:" + mobile);
                // The user-supplied values go in the form body, so the new password stays out of
                // the URL (and out of the logs that record it).
                String url = TomoUtil.host_api + "119&appid=" + TomoUtil.getAppid();
                RequestParams params = new RequestParams();
                params.addBodyParameter("checkcode", checkcode);
                params.addBodyParameter("passwd", newpwd);
                params.addBodyParameter("mobile", mobile);
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject json;
                        try {
                            json = new JSONObject(responseInfo.result);
                            Log.d(tag, "json:" + responseInfo.result);
                            String code = json.getString("code");
                            // Code "1" means the reset succeeded. Any other code shows the
                            // server's msg in an OK dialog.
                            if ("1".equals(code)) {
                                View cnt_view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
                                ((TextView) cnt_view.findViewById(R.id.alert_cnt)).setText("密码重置成功，请登录");
                                new AlertDialog.Builder(context).setView(cnt_view).show();
                                // The success dialog has no button and stays up for 1000 ms. Then
                                // LoginActivity opens and this screen finishes, so back does not
                                // return here.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        Intent lin_intent = new Intent(FindPwd2Activity.this, LoginActivity.class);
                                        startActivity(lin_intent);
                                        FindPwd2Activity.this.finish();
                                    }
                                }, 1000);
                            } else {
                                showAlert(json.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Transport failures are ignored, so no dialog appears when the request itself
                    // fails.
                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }
                });
            }
        }
    }

    /**
     * This handler is created as a field during construction, so handleMessage runs on the main
     * thread and may touch btn_sms. It shows the remaining seconds while secondsLeft >= 1; at 0 it
     * stops any timer and offers resend.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (secondsLeft >= 1)
                btn_sms.setText(secondsLeft + " 秒");
            else {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                btn_sms.setText("重发");
            }
        }
    };

    /**
     * Runs once per second on the Timer thread. It cancels its own timer on the tick that takes
     * secondsLeft from 1 to 0. Example: starting at 60, the button shows 59 秒 down to 1 秒, then 重发
     * after 60 ticks.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            if (secondsLeft <= 1) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            secondsLeft--;
            handler.sendEmptyMessage(0);
        }
    }

    void showAlert(String msg) {
        // Both spans cover indices 0 to 2, the whole "OK" label. They set its color and its size
        // to 18 dp converted to pixels.
        SpannableStringBuilder ssb = new SpannableStringBuilder("OK");
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e60044")), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View cnt_view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        final TextView cnt = (TextView) cnt_view.findViewById(R.id.alert_cnt);
        cnt.setText(msg);
        // With a null listener on the positive button, clicking OK just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setPositiveButton(ssb, null)
                .setView(cnt_view)
                .show();
    }

    private void getCheckCode() {
        if (!TomoUtil.isConnNet(context)) {
            showAlert("网络错误，请检查网络");
        } else {
            // Uri.encode keeps characters such as + or spaces in the mobile from breaking the
            // query string. type=2 is passed as a fixed value.
            String url = TomoUtil.host_api + "127" + "&mobile=" + Uri.encode(param_mobile) + "&type=2";
            Log.e("dev", param_mobile);
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    Log.e("sms responseInfo", responseInfo.result);
                    try {
                        JSONObject info = new JSONObject(responseInfo.result);
                        // The server's msg is toasted for every reply that parses, whether it
                        // reports success or not.
                        Toast.makeText(context, info.getString("msg"), Toast.LENGTH_SHORT).show();
                        if("1".equals(info.getString("code"))){
                            // On code "1" the countdown restarts from 60. A reply with any other
                            // code leaves the current countdown as it is.
                            secondsLeft = total_sec;
                            // stop the countdown already running so only one timer decrements
                            // secondsLeft
                            if (timer != null) {
                                timer.cancel();
                            }
                            // The new timer's first tick fires at once, so the button shows 59 秒
                            // immediately after a successful resend.
                            timer = new Timer();
                            MyTimerTask task = new MyTimerTask();
                            timer.schedule(task, 0, 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(HttpException error, String msg) {

                }
            });
        }
    }
}
