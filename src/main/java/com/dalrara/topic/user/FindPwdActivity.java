/*
 * First step of password recovery: the mobile field is checked with UserNameValidation, and
 * next_step passes the entered text to FindPwd2Activity as the "mobile" extra. That screen uses it
 * to request an SMS code and to reset the password. This screen stays on the back stack underneath
 * it.
 */
package com.dalrara.topic.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.avalidations.UserNameValidation;

public class FindPwdActivity extends BaseActivity {
    private EditTextValidator editTextValidator;
    EditText edt_mobile;
    private Button next_step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        edt_mobile = (EditText) findViewById(R.id.mobile);
        next_step = (Button) findViewById(R.id.btn_next_step);
        editTextValidator = new EditTextValidator(this)
                .setButton(next_step)
                .add(new ValidationModel(edt_mobile, new UserNameValidation()))
                .execute();
    }

    /**
     * Does nothing if validation fails. Otherwise the text is passed exactly as typed, without
     * trimming.
     */
    public void next_step(View view) {
        if (editTextValidator.validate()) {
            String mobile = edt_mobile.getText().toString();
            Intent intent = new Intent();
            intent.setClass(this, FindPwd2Activity.class);
            intent.putExtra("mobile", mobile);
            startActivity(intent);
        }
    }
}
