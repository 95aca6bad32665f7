/*
 * Collects a withdrawal amount and submits it to the server. onCreate ties a MoneyNumberValidation
 * to the amount field and to the withdraw button. withdraw validates the input, covers the screen
 * with a Zhezhao overlay and sends a GET request carrying the amount; ReqOk or ReqErr removes that
 * overlay. A response code of 1 marks FragmentMoney for refresh and closes the screen, 0 only
 * shows the message, and 10 opens WXEntryActivity with the amount. showRule fetches a title and
 * text with a separate request and shows them in a dialog.
 */
package com.dalrara.topic.mycenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.avalidations.MoneyNumberValidation;
import com.dalrara.topic.fragment.listIm.FragmentMoney;
import com.dalrara.topic.view.Zhezhao;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	零钱提现
 */
public class MoneyOutActivity extends BaseActivity {
	EditText et_money;
	/**
	 * Built in onCreate around the tv_tixian button and the amount field; withdraw calls validate
	 * on it again before doing anything.
	 */
	private EditTextValidator editTextValidator;
	InputMethodManager imm;
	ViewGroup root;
	private Zhezhao zhezhao;
	String host=TomoUtil.host_api;

	public static void start(Context context) {
		context.startActivity(new Intent(context, MoneyOutActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is kept because withdraw attaches the Zhezhao overlay to it.
		root = (ViewGroup)View.inflate(this, R.layout.activity_money_out, null);
		setContentView(root);
		et_money=(EditText)findViewById(R.id.et_money);
		editTextValidator = new EditTextValidator(this)
				.setButton(findViewById(R.id.tv_tixian))
				.add(new ValidationModel(et_money, new MoneyNumberValidation()))
				.execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		et_money.requestFocus();
		Timer timer=new Timer();
		// The keyboard is shown 300 ms later from a Timer task, not at once, and imm is assigned
		// only when that task runs.
		timer.schedule(new TimerTask() {
			public void run() {
				imm= (InputMethodManager)getSystemService
			    (Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_money, InputMethodManager.SHOW_FORCED);
			}
		}, 300);
	}
	
	public void withdraw(View view){
		if (editTextValidator.validate()) {
			// An empty amount is never sent; the hint turns red instead.
			if (TomoUtil.isBlank(et_money.getText().toString())) {
				et_money.setHint("请输入金额");
				et_money.setHintTextColor(Color.RED);
			} else {
				// The overlay goes up before the network check. The offline branch removes it
				// right away, otherwise the response callbacks do, so zhezhao is set whenever
				// ReqOk or ReqErr runs.
				zhezhao=new Zhezhao(context, root, "正在处理中...");
				zhezhao.addZhezhao();
				if (TomoUtil.isConnNet(this)) { // 判断是否联网
					RequestQueue requestQueue = TomoUtil.queue(getApplicationContext());
					// The amount is the raw field text, and action_type is always 2.
					String url = TomoUtil.host_api + "302&appid=" + TomoUtil.getAppid() + "&userid=" + 
											TomoUtil.getUserid(getApplicationContext()) + "&money=" + et_money.getText().toString()+"&action_type=2";
					StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new ReqOk(), new ReqErr());
					requestQueue.add(stringRequest);
				}else{
					Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
					zhezhao.removeZhezhao();
				}
			}
		}
	}
	
	@Override
	public void goback(View view) {
		// the keyboard manager is only set once the delayed task in onResume has run
		if (imm != null) {
			imm.hideSoftInputFromWindow(et_money.getWindowToken(), 0);
		}
		super.goback(view);
	}
	
	public void showRule(View view){
		HttpUtils httpUtils = new HttpUtils();
		// This request uses xUtils HttpUtils instead of the Volley queue; onFailure is empty, so a
		// failed request shows nothing.
		httpUtils.send(HttpRequest.HttpMethod.GET,host+"999&type=2",
		    new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// Expects "title" and "msg" keys; if either is missing, a
							// JSONException is printed and no dialog appears.
							showRule(jsonObject.getString("title"), jsonObject.getString("msg"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}
	
	private void showRule(String tit,String rule){
		// The span covers both characters (0 to 2) of "OK", so the button label is drawn at 18dp
		// converted to pixels.
		SpannableStringBuilder ssb = new SpannableStringBuilder("OK");  
        ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2,  
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		View cnt_view=LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
		TextView cnt=(TextView)cnt_view.findViewById(R.id.alert_cnt);
		TextView title=(TextView)cnt_view.findViewById(R.id.alert_title);
		title.setVisibility(View.VISIBLE);
		// "@" in the rule text marks line breaks, for example "a@b" is shown as two lines.
		cnt.setText(rule.replaceAll("@", "\n"));
		title.setText(tit);
		// A positive button with a null listener simply dismisses the dialog.
		new AlertDialog.Builder(this).setPositiveButton(ssb, null).setView(cnt_view).show();  
	}
	
	 private class ReqErr implements Response.ErrorListener {
	        public void onErrorResponse(VolleyError error) {
	            Log.d("ReqErr", "err");
	            zhezhao.removeZhezhao();
	        }
	    }
	    
	    private class ReqOk implements Response.Listener<String> {
	        public void onResponse(String response) {
	            Log.d("money in",response);
	            zhezhao.removeZhezhao();
	            try {
					JSONObject json=new JSONObject(response);
					// Only codes 1, 0 and 10 are handled; for any other code the overlay is
					// removed and nothing else happens.
					if(1==json.getInt("code")){
						Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_SHORT).show();
						// FragmentMoney is flagged before finish so it reloads its data.
						FragmentMoney.markNeedRefresh();
						finish();
					}else if(json.getInt("code")==0){
						Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_SHORT).show();
					}else if(10==json.getInt("code")){
						Intent it=new Intent(context,WXEntryActivity.class);
						it.putExtra("action_flag", "loginbyweixin");
						// The entered amount travels with action_flag "loginbyweixin" to
						// WXEntryActivity.
						it.putExtra("money", et_money.getText().toString());
						startActivity(it);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    }
}
