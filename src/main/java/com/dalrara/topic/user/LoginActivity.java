/*
 * Login screen. onCreate starts a background version check. When the check finishes, it shows an
 * update dialog if the server's version differs from the installed versionName; otherwise a user
 * already stored locally goes straight to MainActivity. A manual login validates the mobile and
 * password and posts them with Volley. If the reply has a user id, the profile fields are saved to
 * the preferences named by TomoUtil.shared_key and the city to "find_city", and MainActivity
 * opens. The json and updataInfo fields carry the update reply from getUpData to showMyDialog and
 * the UpData service. Other buttons lead to registration, password recovery and WeChat login.
 */
package com.dalrara.topic.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.avalidations.PasswordValidation;
import com.dalrara.topic.avalidations.UserNameValidation;
import com.dalrara.topic.bean.User;
import com.dalrara.topic.publish.MainActivity;
import com.dalrara.topic.service.UpData;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    String tag = "[LoginActivity]";
    EditText edt_uname, edt_pwd;
    private ProgressDialog mProgressDialog;
    View line1, line2;
    private Button btn_login;
    private EditTextValidator editTextValidator;
    /**
     * The data string of the update reply, passed unchanged to the UpData service when the user
     * chooses to download.
     */
    private String updataInfo;
    /**
     * The parsed update reply. getUpData writes it on the AsyncTask's background thread, and
     * showMyDialog later reads its content key.
     */
    private JSONObject json;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs asynchronously, so its result, and any jump to MainActivity, arrives
        // after the layout below has been set.
        checkUpData();
        setContentView(R.layout.activity_login);
        edt_uname = (EditText) findViewById(R.id.username);
        edt_pwd = (EditText) findViewById(R.id.passwd);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int densityDpi = dm.densityDpi;
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int txtw_px = DensityUtil.dip2px(80);
        // Half a dp converted to pixels gives both divider lines a hairline height.
        int lineh_px = DensityUtil.dip2px(0.5f);
        // The two divider lines share the width left over after an 80 dp gap. For example, on a
        // 1080 px screen where dip2px(80) returns 240, each line is (1080 - 240) / 2 = 420 px.
        int lineWidth = (width - txtw_px) / 2;
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line1.setLayoutParams(new LinearLayout.LayoutParams(lineWidth, lineh_px));
        line2.setLayoutParams(new LinearLayout.LayoutParams(lineWidth, lineh_px));
        initEditLim();
    }

    private void initEditLim() {
        btn_login = (Button) findViewById(R.id.btn_login);
        // Both fields are registered with the validator along with the login button, and dologin
        // calls validate again before sending.
        editTextValidator = new EditTextValidator(this)
                .setButton(btn_login)
                .add(new ValidationModel(edt_uname, new UserNameValidation()))
                .add(new ValidationModel(edt_pwd, new PasswordValidation()))
                .execute();
        edt_uname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Log.e("TAg", "beforeTextChanged() CharSequence:" + charSequence + "start:" + start + "count:" + count + "after:" + after);
                // charSequence is the text before the edit, so the toast fires only when there are
                // already 12 or more characters and more are being added. Typing the 12th
                // character gives no toast; typing the 13th does. This watcher only warns and does
                // not limit the length.
                if (charSequence.length() > 11 && after > 0) {
                    Toast.makeText(getApplicationContext(), "最大长度为11位", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.e("TAg", "onTextChanged() CharSequence:" + charSequence + "start:" + start + "count:" + count);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.e("TAg", "afterTextChanged() Editable:" + editable);
            }
        });

    }

    /**
     * A user counts as logged in whenever TomoUtil.getLocalUserinfo returns a non-null User.
     */
    private boolean isLogin() {
        boolean flag = false;
        User u = TomoUtil.getLocalUserinfo(context);
        if (u != null) {
            flag = true;
        }
        return flag;
    }

    /** The login layout shared with the newer login screen calls onClick; its buttons lead here. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_register:
                goreg(v);
                break;
            case R.id.go_pwd:
                gofindpwd(v);
                break;
            case R.id.do_login:
                dologin(v);
                break;
            case R.id.do_login_wx:
                goWXLogin(v);
                break;
            default:
                // Ids not listed fall through to BaseActivity's handling.
                super.onClick(v);
        }
    }

    /**
     * Posts mobile, passwd and appid as form parameters to the 100 endpoint, through the process's
     * one Volley queue, and both listeners dismiss the progress dialog.
     */
    public void dologin(View v) {
        // If validation fails, nothing is sent and no progress dialog is shown.
        if (editTextValidator.validate()) {
            final String uname = edt_uname.getText().toString();
            final String upwd = edt_pwd.getText().toString();
            Log.d(tag, "name:" + uname);

            if (!TomoUtil.isConnNet(context)) {
                showError("没有联网哦");
            } else {
                // Kept in a field so both Volley listeners can dismiss it. goWXLogin reuses the
                // same field.
                mProgressDialog = ProgressDialog.show(this, null, "正在登录...");
                RequestQueue requestQueue = TomoUtil.queue(this);
                final String url = TomoUtil.host_api + "100";

                final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        // obj starts as an empty object. If the body is not JSON, the profile
                        // reads below throw before setId is called.
                        JSONObject obj = new JSONObject();
                        try {
                            obj = new JSONObject(response);
                            // Code "0" is a failed login: the server's msg is shown and nothing is
                            // stored. Any other code replaces obj with the nested msg object that
                            // carries the profile fields.
                            if ("0".equals(obj.getString("code"))) {
                                showError(obj.getString("msg"));
                                return;
                            } else {
                                obj = obj.getJSONObject("msg");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        User user = new User();
                        try {
                            // The reads run in order, so the first missing key skips all later
                            // ones. Because headimgurl is read before user_id, a reply without
                            // headimgurl leaves the id unset, and the branch below then toasts the
                            // raw response instead of saving.
                            user.setHeadimg(obj.getString("headimgurl"));
                            user.setId(obj.getString("user_id"));
                            user.setMobile(obj.getString("phone_num"));
                            // Sex "1" maps to 男. Any other value, including an empty one, maps to
                            // 女.
                            user.setSex("1".equals(obj.getString("sex")) ? "男" : "女");
                            user.setNick(obj.getString("real_name"));

                            // The city goes to its own preferences file, and only when every
                            // profile key read before it was present.
                            SharedPreferences cityPreferences = getSharedPreferences("find_city",
                                    Activity.MODE_PRIVATE);
                            SharedPreferences.Editor cityEditor = cityPreferences.edit();
                            cityEditor.putString("city", obj.getString("city"));
                            cityEditor.commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The profile is saved and MainActivity opened only when a non-blank user
                        // id was read. This screen then finishes, so back does not return to it.
                        if (!TomoUtil.isBlank(user.getId())) {
                            SharedPreferences sharedPreferences = getSharedPreferences(TomoUtil.shared_key,
                                    Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("user_id", user.getId());
                            editor.putString("headimg", user.getHeadimg());
                            editor.putString("mobile", user.getMobile());
                            editor.putString("sex", user.getSex());
                            editor.putString("nick", user.getNick());
                            editor.commit();
                            Intent intent = new Intent(context, MainActivity.class);
                            startActivity(intent);
                            LoginActivity.this.finish();
                        } else {
                            // Otherwise the raw response body is shown in a long toast.
                            Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network or server errors only close the progress dialog; no message is
                        // shown.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("mobile", uname);
                        map.put("passwd", upwd);
                        map.put("appid", TomoUtil.getAppid());
                        return map;
                    }
                };
                requestQueue.add(stringRequest);
            }
        }
    }

    public void goreg(View v) {
        Log.d(tag, "goreg");
        Intent intent = new Intent();
        intent.setClass(this, RegActivity.class);
        startActivity(intent);
    }

    public void gofindpwd(View v) {
        Intent intent = new Intent();
        intent.setClass(this, FindPwdActivity.class);
        startActivity(intent);
    }

    /**
     * The activity finishes right after starting WXEntryActivity with action_flag loginbyweixin,
     * so back does not return to this screen.
     */
    public void goWXLogin(View v) {
        mProgressDialog = ProgressDialog.show(this, null, "正在登录到微信..");
        Intent it = new Intent(context, WXEntryActivity.class);
        it.putExtra("action_flag", "loginbyweixin");
        this.startActivity(it);
        finish();
    }

    void checkUpData() {
        // getUpData blocks on a network call, so it runs in doInBackground. onPostExecute runs on
        // the main thread, where it can show dialogs or start activities.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return getUpData();
            }

            @Override
            protected void onPostExecute(Boolean hasUpdate) {
                super.onPostExecute(hasUpdate);
                if (hasUpdate) {
                    showMyDialog();
                } else {
                    if (isLogin()) {
                        go2Main();
                    }
                }
            }
        }.execute();
    }

    public boolean getUpData() {
        boolean hasUpdate = false;
        try {
            // If retcode is "200", json is replaced by the parsed data object and the data string
            // is kept in updataInfo. Otherwise the version is read from the outer reply.
            json = new JSONObject(TomoUtil.req_get(TomoUtil.host_api + "1000"));
            if ("200".equals(json.getString("retcode"))) {
                updataInfo = json.getString("data");
                Log.e("TAG", updataInfo);
                json = new JSONObject(updataInfo);
            }
            String vname = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Any difference from the installed versionName counts as an update, whether the
            // server's version is newer or older. For example, 1.2 installed and 1.3 served gives
            // true, and so does 1.3 installed and 1.2 served.
            if (!vname.equals(json.getString("version"))) {
                hasUpdate = true;
            }
        } catch (Exception e) {
            // Any failure, such as no network, a reply that is not JSON or a missing version key,
            // lands here, and the method reports no update.
            e.printStackTrace();
        }
        return hasUpdate;
    }

    private void go2Main() {
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen, so back from MainActivity does not return to it.
        LoginActivity.this.finish();
    }

    public void showError(String msg) {
        SpannableStringBuilder ssb = new SpannableStringBuilder("OK");
        // Both spans cover the two characters of "OK", giving the button label this dark color and
        // a size of 18 dp converted to pixels.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#434a54")), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View cnt_view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        final TextView cnt = (TextView) cnt_view.findViewById(R.id.alert_cnt);
        cnt.setText(msg);
        new AlertDialog.Builder(this)
                .setPositiveButton(ssb, null)
                .setView(cnt_view)
                .show();
    }

    /**
     * The dialog has no buttons, so it closes only when it is cancelled.
     */
    private void showLoading(String msg) {
        View cnt_view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        final TextView cnt = (TextView) cnt_view.findViewById(R.id.alert_cnt);
        cnt.setText(msg);
        new AlertDialog.Builder(this)
                .setView(cnt_view)
                .show();
    }

    private void showMyDialog() {
        try {
            // Each @ in the server's content text becomes a line break in the dialog message.
            new AlertDialog.Builder(LoginActivity.this).setTitle("有新的版本").setMessage(json.getString("content").replaceAll("@", "\n"))
                    .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            {
                                // The UpData service receives the data string. A logged-in user
                                // then continues to MainActivity while the service runs.
                                Intent updateIntent = new Intent(LoginActivity.this, UpData.class);
                                updateIntent.putExtra("updataInfo", updataInfo);
                                startService(updateIntent);
                                if (isLogin()) {
                                    go2Main();
                                }
                            }
                        }
                    }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                // Skipping the update still forwards a logged-in user. Without a stored user, the
                // login form stays on screen.
                public void onClick(DialogInterface dialog, int which) {
                    if (isLogin()) {
                        go2Main();
                    }
                }
            }).show();
        } catch (JSONException e) {
            // If the reply has no content key, no dialog is shown and no navigation happens, so
            // the login form stays on screen.
            e.printStackTrace();
        }
    }
}
