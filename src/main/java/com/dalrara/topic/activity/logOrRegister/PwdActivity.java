/*
 * First step of password recovery: checks the entered mobile number against MobileRule and passes
 * it to Pwd2Activity under the "mobile" extra.
 */
package com.dalrara.topic.activity.logOrRegister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.dalrara.topic.R;
import com.dalrara.topic.rule.MobileRule;
import com.dalrara.topic.activity.BaseActivity;

/**
 * 找回密码的第一步
 * 
 */
public class PwdActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd);
		mobileEdit = (EditText) findViewById(R.id.mobile);
		nextButton = (Button) findViewById(R.id.btn_next_step);

		formValidator = new EditTextValidator(this)
				.setButton(nextButton)
				.add(new ValidationModel(mobileEdit, new MobileRule()))
				.execute();
	}

	private Button nextButton;
	private EditTextValidator formValidator;
	
	EditText mobileEdit;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_back:
				finish();
				break;
			case R.id.btn_next_step:
				// An invalid number starts nothing. This screen stays open beneath the second
				// step, so back returns here.
				if(formValidator.validate()){
					String mobile = mobileEdit.getText().toString();
					Intent intent = new Intent();
					intent.setClass(this, Pwd2Activity.class);
					// The key must match the one Pwd2Activity reads in onCreate.
					intent.putExtra("mobile", mobile);
					startActivity(intent);
				}
				break;
		}
	}

}
