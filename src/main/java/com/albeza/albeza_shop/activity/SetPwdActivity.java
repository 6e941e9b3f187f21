/*
 * Last step of registration or password reset. The entered password is posted with the phone and
 * code carried in the intent extras. On success, UserData stores the phone and password, and the
 * screen moves on and finishes: to RegSucceedActivity after registration, or to LoginActivity
 * otherwise.
 */
package com.albeza.albeza_shop.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.albeza_shop.model.JsonHeader;
import com.albeza.albeza_shop.model.UserData;
import com.albeza.albeza_shop.utils.ApiUtil;
import com.albeza.albeza_shop.utils.OkHttpClientManager;
import com.albeza.shop_library.view.TitleBar;
import com.squareup.okhttp.Request;

import java.util.Map;

/**
 * 设置密码：注册后进入注册成功页，重置密码后回到登录
 */
public class SetPwdActivity extends BaseActivity {
    private EditText et_pwd;
    private String intentFlag;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_pwd;
    }

    @Override
    protected void initView() {
        // bundle comes from BaseActivity.onCreate and must not be null here; it must hold
        // intent_flag, phone and code.
        intentFlag = bundle.getString("intent_flag");
        et_pwd = (EditText) getViewById(R.id.et_pwd);
        if ("reset_pwd".equals(intentFlag)) {
            ((TitleBar) getViewById(R.id.title_bar)).setTitleText("重置密码");
        }
    }

    @Override
    protected void eventOnClick() {
        getViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a fully empty field is rejected; a password made only of spaces passes this
                // TextUtils check.
                if (TextUtils.isEmpty(et_pwd.getText().toString())) {
                    showToast("请输入密码");
                } else {
                    setPwdApi(et_pwd.getText().toString());
                }
            }
        });
    }

    private void setPwdApi(final String pwd) {
        // The dialog is dismissed on both callback paths before any toast or navigation.
        showProgressDialog();
        final String phone = bundle.getString("phone");
        Map<String, String> params = ApiUtil.getParams();
        params.put("mobile", phone);
        params.put("code", bundle.getString("code"));
        params.put("password", pwd);
        // The URL is also passed as the request tag. Both callbacks arrive on the main thread
        // through OkHttpClientManager.
        OkHttpClientManager.postAsyn(ApiUtil.set_pwd_url, params, new OkHttpClientManager.ResultCallback<JsonHeader>() {
            @Override
            public void onError(Request request, Exception e) {
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onResponse(JsonHeader response) {
                dismissProgressDialog();
                // A reply that parses but has succeed false shows the server's message and stays
                // on this screen.
                if (!response.getHeader().getSucceed()) {
                    showToast(response.getHeader().getErrMsg());
                    return;
                }
                // Only phone and pwd change here, but saveUserInfo rewrites all six stored keys,
                // the others with their current in-memory values.
                UserData userData = UserData.getInstance();
                userData.setPhone(phone);
                userData.setPwd(pwd);
                userData.saveUserInfo();
                // Any flag other than "register", including null, leads to LoginActivity.
                goActivity("register".equals(intentFlag) ? RegSucceedActivity.class : LoginActivity.class);
                finish();
            }
        }, ApiUtil.set_pwd_url);
    }
}
