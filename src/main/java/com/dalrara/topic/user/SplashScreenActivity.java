/*
 * Shows the splash layout and, when a connection is reported, asks the server with request code
 * 998 whether the app is available. Only a JSON reply whose code is "on" leads on: after 2900 ms
 * it opens LeadScreenActivity if the "leaded" flag in the "tomo_leaded" preferences is not true,
 * or else MainActivity, and then finishes. Every other outcome shows a toast and stays on the
 * splash screen.
 */
package com.dalrara.topic.user;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.publish.MainActivity;
import com.dalrara.util.TomoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {

    private ImageView icon;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Format and dither flag are set before super.onCreate and setContentView so the window is
        // drawn as 32-bit RGBA with dithering.
        getWindow().setFormat( PixelFormat.RGBA_8888 );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DITHER );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_splash_screen );

        Log.d( "appid", "test appid:" + getAppid() );
        //check
        if (TomoUtil.isConnNet( context )) {
            check();
        } else {
            // Without a connection no request is sent and nothing navigates away.
            Toast.makeText( context, "网络错误", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * 检查是否可用
     */
    private void check () {
        HttpUtils http = new HttpUtils();
        http.send( HttpRequest.HttpMethod.GET, TomoUtil.host_api + "998", new RequestCallBack<String>() {
            /**
             * 成功
             *
             * @param responseInfo
             */
            @Override
            public void onSuccess (ResponseInfo<String> responseInfo) {
                String res = responseInfo.result;
                //系统提示
                try {
                    JSONObject obj = new JSONObject( res );
                    // Any code other than "on", a missing "code" key or a non-JSON body all end in
                    // the same maintenance toast.
                    if ("on".equals( obj.getString( "code" ) )) {
                        // The Handler binds to the looper of the thread running onSuccess; the
                        // delay keeps the splash visible before moving on.
                        new Handler().postDelayed( new Runnable() {
                            @Override
                            public void run () {
                                //是否引导
                                boolean leaded = getSharedPreferences( "tomo_leaded", MODE_PRIVATE ).getBoolean( "leaded", false );
                                // The flag defaults to false, so a fresh install goes to
                                // LeadScreenActivity; nothing here sets it.
                                if (!leaded) {
                                    Intent leadIntent = new Intent( SplashScreenActivity.this, LeadScreenActivity.class );
                                    SplashScreenActivity.this.startActivity( leadIntent );
                                    // finish() removes the splash from the back stack so Back from
                                    // the next screen does not return here.
                                    SplashScreenActivity.this.finish();
                                } else {
                                    //进入浏览界面
                                    Intent it = new Intent( context, MainActivity.class );
                                    startActivity( it );
                                    finish();
                                }
                            }
                        }, 2900 );
                    } else {
                        Toast.makeText( context, "系统维护中", Toast.LENGTH_SHORT ).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText( context, "系统维护中", Toast.LENGTH_SHORT ).show();

                }
            }

            /**
             * 失败
             *
             * @param e
             * @param msg
             */
            @Override
            public void onFailure (HttpException e, String msg) {
                Toast.makeText( context, "网络错误", Toast.LENGTH_SHORT ).show();
            }
        } );
    }


}
