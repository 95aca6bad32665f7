/*
 * Collects a mobile number and checks it with the validator bound to the commit button. On
 * next_step it sends a GET request with code 127 for that number while a dialog is shown. A reply
 * whose code is "1" opens Reg2Activity with the number as the "mobile" extra, and any other code
 * shows the server's msg. onCreate also sizes the two divider views so each takes half of the
 * screen width left beside an 80 dp space, and login goes straight to LoginActivity.
 */
package com.dalrara.topic.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.avalidations.UserNameValidation;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册1 手机号注册
 */
public class RegActivity extends BaseActivity {
    String tag = "[RegActivity]";
    EditText edt_mobile;//手机号
    private Button btn_reg_commit_phone;
    /**
     * Built in onCreate and read by next_step through validate(), so next_step relies on onCreate
     * having run.
     */
    private EditTextValidator editTextValidator;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_reg );

        edt_mobile = (EditText) findViewById( R.id.edt_mobile );
        btn_reg_commit_phone = (Button) findViewById( R.id.btn_reg_commit_phone );


        //动态设置line1|line2的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( dm );

        int densityDpi = dm.densityDpi;
        Log.d( "aaa", "densityDpi:" + densityDpi );

        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        Log.d( "aaa", "width:" + width );

        int txtw_px = DensityUtil.dip2px( 80 );
        int lineh_px = DensityUtil.dip2px( 0.5f );

        Log.d( "aaa", "lineh_px:" + lineh_px );
        // Splits what is left after the 80 dp space evenly between the two lines: with a 1080 px
        // screen and dip2px(80) returning 240, each line is (1080 - 240) / 2 = 420 px, and integer
        // division drops an odd pixel.
        int lineWidth = (width - txtw_px) / 2;
        Log.d( "aaa", "" + lineWidth );

        line1 = findViewById( R.id.line1 );
        line2 = findViewById( R.id.line2 );
        // These LinearLayout params replace the width, height and any margins the layout gave
        // line1 and line2, and they assume each line's parent is a LinearLayout.
        line1.setLayoutParams( new LinearLayout.LayoutParams( lineWidth, lineh_px ) );
        line2.setLayoutParams( new LinearLayout.LayoutParams( lineWidth, lineh_px ) );


        //初始化内容验证
        editTextValidator = new EditTextValidator( this )
                .setButton( btn_reg_commit_phone )
                .add( new ValidationModel( edt_mobile, new UserNameValidation() ) )
                .execute();
    }


    public void next_step (View view) {
        //验证用户名 在UserNameValidation中
        final String mobile = edt_mobile.getText().toString();
        // Validation comes before the connectivity check, so nothing below runs, and no dialog
        // opens, for a number the validator rejects.
        if (editTextValidator.validate()) {
            if (TomoUtil.isConnNet( this )) {
                //对话框按钮 设置文字颜色

                SpannableStringBuilder ssb = new SpannableStringBuilder( "OK" );
                // Span 0 to 2 covers both letters of "OK", so the whole button label is drawn in
                // rgb(253, 209, 0) at 18 dp.
                ssb.setSpan( new ForegroundColorSpan( Color.rgb( 253, 209, 0 ) ), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE );// 设置字体前景色
                ssb.setSpan( new AbsoluteSizeSpan( DensityUtil.dip2px( 18 ) ), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE );

                AlertDialog.Builder alert = new AlertDialog.Builder( this );

                View cnt_view = LayoutInflater.from( this ).inflate( R.layout.alert_dialog, null );
                TextView txt_cnt = (TextView) cnt_view.findViewById( R.id.alert_cnt );
                txt_cnt.setText( "正在验证手机号..." );
                // The listener is empty, so tapping OK only closes the dialog through
                // AlertDialog's default dismissal; the request keeps running and its callbacks
                // still act.
                alert.setPositiveButton( ssb, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int i) {

                    }
                } );
                alert.setView( cnt_view );
                // 使用show()而不是create()
                final Dialog dialog = alert.show();

                // The number is the final local read before validation, so the callbacks use the
                // text as it was at the tap even if the field changes later.
                String url = TomoUtil.host_api + "127&mobile=" + mobile + "&type=1";//手机验证码
                Log.e( "reg1 url", url );
                HttpUtils http = new HttpUtils();
                http.send( HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess (ResponseInfo<String> responseInfo) {
                        // Dismissed before parsing so the dialog closes on any reply; a body that
                        // is not JSON only prints a stack trace and the user sees nothing more.
                        dialog.dismiss();
                        try {
                            JSONObject info = new JSONObject( responseInfo.result );
                            if ("1".equals( info.getString( "code" ) )) {
                                //下一步
                                Intent intent = new Intent();
                                intent.setClass( RegActivity.this, Reg2Activity.class );
                                // Reg2Activity reads this "mobile" extra for its own requests.
                                intent.putExtra( "mobile", mobile );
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
                        Log.e( tag, msg );
                        // Dismissing here as well as in onSuccess means the dialog closes however
                        // the request ends.
                        dialog.dismiss();
                        Toast.makeText( context, "网络错误", Toast.LENGTH_SHORT ).show();
                    }
                } );

            } else {
                Toast.makeText( this, "网络异常，请检查网络", Toast.LENGTH_SHORT ).show();
            }
        }
    }

    /**
     * Assigned in onCreate and used only there, for sizing.
     */
    View line1, line2;

    //已经拥有，进入登录界面
    public void login (View v) {
        Intent intent = new Intent();
        intent.setClass( RegActivity.this, LoginActivity.class );
        startActivity( intent );
    }
}
