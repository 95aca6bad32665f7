package com.dalrara.topic.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.avalidations.PasswordValidation;
import com.dalrara.util.TomoUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册2 的activity
 */
public class Reg2Activity extends BaseActivity {
    String tag = "[Reg2Activity]";
    EditText edt_sms, edt_pwd;
    Button btn_sms, btn_reg_commit_pwd;
    String param_mobile;

    //定时器
    Timer timer;
    /**
     * Length of the resend countdown in seconds. secondsLeft counts down from here, and btn_sms only
     * acts once secondsLeft reaches 0.
     */
    int total_sec = 60;//总共秒数
    int secondsLeft = total_sec;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_reg2 );

        //开始计时
        new Thread( new Runnable() {
            @Override
            public void run () {
                timer = new Timer();
                MyTimerTask task = new MyTimerTask();
                // The first tick runs at once (delay 0), then one every 1000 ms. With secondsLeft at
                // 60 the button shows "59 秒" right away and reaches 0 on the 60th tick, about 59 s
                // later.
                timer.schedule( task, 0, 1000 );
            }
        } ).start();


        btn_sms = (Button) findViewById( R.id.btn_sms );
        edt_sms = (EditText) findViewById( R.id.edt_sms );
        btn_reg_commit_pwd = (Button) findViewById( R.id.btn_reg_commit_pwd );

        btn_sms.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Log.d( tag, "click btn_sms" );
                Log.d( tag, secondsLeft + "S" );
                // Clicks during the countdown are ignored. A new code can only be requested after
                // the countdown has run out.
                if (secondsLeft == 0) {
                    if (TomoUtil.isConnNet( Reg2Activity.this )) {
                        //重发验证码
                        sendSMS();
                    }else{
                        Toast.makeText( context, "请检查网络", Toast.LENGTH_SHORT ).show();
                    }
                }
            }
        } );


        edt_pwd = (EditText) findViewById( R.id.edt_pwd );
        //获取手机号
        Intent intent = getIntent();
        // Mobile number passed from RegActivity. It goes into both the resend request and the
        // verify request.
        param_mobile = intent.getStringExtra( "mobile" );
        Log.d( tag, "mobile:" + param_mobile );

        //初始化验证
        editTextValidator = new EditTextValidator( this )
                .setButton( btn_reg_commit_pwd )
                .add( new ValidationModel( edt_pwd, new PasswordValidation() ) )
                .execute();

    }


    /**
     * Asks the server to send a new code to param_mobile. The server's msg is shown whatever the
     * result, and the countdown restarts only when code is "1".
     */
    private void sendSMS () {

        String url = TomoUtil.host_api + "127&mobile=" + param_mobile + "&type=1";
        HttpUtils http = new HttpUtils();
        http.send( HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onLoading (long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess (ResponseInfo<String> responseInfo) {
                Log.e( "sms responseInfo", responseInfo.result );
                try {
                    JSONObject info = new JSONObject( responseInfo.result );
                    Toast.makeText( context, info.getString( "msg" ), Toast.LENGTH_SHORT ).show();
                    if ("1".equals( info.getString( "code" ) )) {
                        //开始计时
                        secondsLeft = total_sec;
                        // A fresh Timer is needed because the previous one was cancelled at zero,
                        // and a cancelled Timer cannot schedule further tasks. One still running
                        // (a second tap's earlier reply started it) is cancelled first.
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new Timer();
                        MyTimerTask task = new MyTimerTask();
                        timer.schedule( task, 0, 1000 );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure (HttpException e, String msg) {

            }
        } );
    }


    //计时任务
    class MyTimerTask extends TimerTask {
        @Override
        public void run () {

            // On the last tick the timer is cancelled before the decrement, so secondsLeft ends at
            // exactly 0 and no further tick runs.
            if (secondsLeft <= 1) {
                timer.cancel();
                timer.purge();//清除已取消的任务
                timer = null;
            }
            secondsLeft--;
            // This runs on the Timer thread, so the button text is updated through the Handler on
            // the main thread.
            handler.sendEmptyMessage( 0 );
        }
    }

    /**
     * Created with the activity, so it handles messages on the main thread. It shows the seconds
     * left, or the resend label once secondsLeft is 0, and it also cancels any timer still set.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            if (secondsLeft >= 1) {
                btn_sms.setText( secondsLeft + " 秒" );
            } else {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                btn_sms.setText( "重发" );
            }
        }
    };
    private EditTextValidator editTextValidator;

    /**
     * The password must pass PasswordValidation first. The server then checks the SMS code, and on
     * code "1" the mobile and password are passed on to Reg3Activity.
     */
    public void next_step (View view) {
        if (editTextValidator.validate()) {
            //验证短信
            String url = TomoUtil.host_api + "128&mobile=" + param_mobile + "&checkcode=" + edt_sms.getText().toString();
            HttpUtils http = new HttpUtils();
            http.send( HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onLoading (long total, long current, boolean isUploading) {

                }

                @Override
                public void onSuccess (ResponseInfo<String> responseInfo) {
                    Log.e( "sms responseInfo", responseInfo.result );
                    try {
                        JSONObject info = new JSONObject( responseInfo.result );
                        if ("1".equals( info.getString( "code" ) )) {
                            Intent intent = new Intent();
                            intent.setClass( Reg2Activity.this, Reg3Activity.class );
                            intent.putExtra( "mobile", param_mobile );
                            intent.putExtra( "pwd", edt_pwd.getText().toString() );
                            startActivity( intent );
                        } else {
                            Toast.makeText( context, info.getString( "msg" ), Toast.LENGTH_SHORT ).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure (HttpException e, String msg) {

                }
            } );
        }
    }


    @Override
    protected void onDestroy () {
        // Drops pending countdown messages so the Handler does not update btn_sms after the
        // activity is gone.
        handler.removeCallbacksAndMessages( null );
        super.onDestroy();
    }


}
