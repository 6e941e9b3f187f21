/*
 * Login screen that fills the phone field from the stored user. It sends both the register link
 * and the forgot-password link to RegisterActivity, telling them apart with an intent_flag extra.
 */
package com.albeza.albeza_shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.albeza_shop.model.UserData;

/**
 * 登录（启动页）：显示保存的手机号，进入注册和忘记密码
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        ((EditText) getViewById(R.id.et_phone)).setText(UserData.getUserDataInSP().getPhone());
    }

    @Override
    protected void eventOnClick() {
        getViewById(R.id.tv_register).setOnClickListener(this);
        getViewById(R.id.tv_forget_pwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        // Only the two links get this listener, so any id other than tv_register means
        // forgot-password. The values match those SetPwdActivity compares against.
        bundle.putString("intent_flag", v.getId() == R.id.tv_register ? "register" : "reset_pwd");
        goActivity(RegisterActivity.class, bundle);
    }
}
