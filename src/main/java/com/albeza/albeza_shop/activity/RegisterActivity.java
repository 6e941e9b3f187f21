/*
 * Runs the phone-verification step shared by registration and password reset, chosen by the
 * bundle's "intent_flag". The user requests an SMS code with getCaptchaApi, and a 60-second
 * countdown keeps the request control disabled meanwhile. The next-step button then posts the
 * phone number and typed code with registerApi. On success it forwards intent_flag, the phone
 * number and the server's body string to SetPwdActivity. intentFlag also sets the title, whether
 * the agreement row is visible, and the "type" parameter of both requests. Stored user info is
 * cleared on entry.
 */
package com.albeza.albeza_shop.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.albeza_shop.model.JsonHeader;
import com.albeza.albeza_shop.model.UserData;
import com.albeza.albeza_shop.utils.ApiUtil;
import com.albeza.albeza_shop.utils.OkHttpClientManager;
import com.albeza.shop_library.log.LogUtils;
import com.albeza.shop_library.utils.ABRegUtil;
import com.albeza.shop_library.view.TitleBar;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private EditText et_phone;
    private EditText et_captcha;
    private TextView tv_getCaptcha;
    private CheckedTextView checked_agreement;
    private TextView tv_agreement;
    private Button btn_next;
    private LinearLayout ll_agreement;
    private View view_line;

    /**
     * Created in initView, started on each valid send, cancelled on request failure and in
     * onDestroy.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Set both when a code is requested and again on next step, so registerApi sends the number in
     * the field at that moment, even if it was edited after the code was sent.
     */
    private String phone;
    /**
     * Starts true, flips on each checkbox click, and must be true for registerApi to run.
     */
    private boolean isAgree = true;
    /**
     * Null when there is no bundle or key; then the title is not changed and neither request gets
     * a "type" parameter.
     */
    private String intentFlag;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        // Runs before anything else, so no earlier user info survives into this flow.
        UserData.removeUserInfo();            //注册或者重置密码，先清空原本存在的信息
        if (bundle != null) {
            intentFlag = bundle.getString("intent_flag");
        }
        titleBar = (TitleBar) getViewById(R.id.title_bar);
        et_phone = (EditText) getViewById(R.id.et_phone);
        et_captcha = (EditText) getViewById(R.id.et_captcha);
        view_line = getViewById(R.id.view_line);
        ll_agreement = (LinearLayout) getViewById(R.id.ll_xy);
        tv_agreement = (TextView) getViewById(R.id.tv_xy);
        tv_getCaptcha = (TextView) getViewById(R.id.tv_get_captcha);
        checked_agreement = (CheckedTextView) getViewById(R.id.cb_xy);
        btn_next = (Button) getViewById(R.id.btn_next_step);

        if ("reset_pwd".equals(intentFlag)) {
            titleBar.setTitleText("忘记密码");
            // In reset mode the agreement row is hidden, but isAgree is still true by default, so
            // next step is not blocked.
            ll_agreement.setVisibility(View.GONE);
            view_line.setBackgroundColor(getResources().getColor(R.color.blue));

        } else if ("register".equals(intentFlag)) {
            titleBar.setTitleText("注册");
        }
        tv_agreement.setText(getString(R.string.xy_name));


        /**
         * 发送验证码倒计时内部类
         */
        mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {     //用户获取验证码时每秒都执行这个方法
                tv_getCaptcha.setText("获取验证码(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                tv_getCaptcha.setTextColor(getResources().getColor(R.color.blue));
                tv_getCaptcha.setText("获取验证码");
                tv_getCaptcha.setEnabled(true);
            }
        };
    }


    @Override
    protected void eventOnClick() {
        titleBar.setLeftBtnOnClickListener(new TitleBar.LeftBtnOnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_getCaptcha.setOnClickListener(this);
        tv_agreement.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        checked_agreement.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_captcha:
                phone = et_phone.getText().toString().trim();
                // The countdown starts as soon as the request is sent, not when it succeeds. A
                // request that fails ends it and enables the button again.
                if (ABRegUtil.isRegiest(phone, "^[1][3-8]\\d{9}")) {
                    getCaptchaApi();                        //获取验证码Api
                    tv_getCaptcha.setTextColor(getResources().getColor(R.color.gray_text_color_3));
                    tv_getCaptcha.setEnabled(false);        //倒计时结束前，按钮变灰，不能点击
                    mCountDownTimer.start();
                } else {
                    showToast("不是正确的手机号");
                }
                break;
            case R.id.cb_xy:
                // Only the local flag and the checkbox display change; nothing is sent to the
                // server.
                isAgree = !isAgree;
                checked_agreement.setChecked(isAgree);
                break;
            case R.id.tv_xy:
                Bundle bundle = new Bundle();
                // Opens the bundled asset page rather than a remote one.
                bundle.putString("url", "file:///android_asset/xy.html");
                bundle.putString("title", "用户协议");
                goActivity(WebViewActivity.class, bundle);
                break;
            case R.id.btn_next_step:
                // Only checks that a code was typed; the agreement check follows.
                if (TextUtils.isEmpty(et_captcha.getText().toString())) {
                    showToast("请输入验证码");
                } else {
                    if (isAgree) {
                        phone = et_phone.getText().toString().trim();
                        registerApi();
                    } else {
                        showToast("请先同意服务协议");
                    }
                }
                break;
        }
    }

    /**
     * 获取验证码
     */
    public void getCaptchaApi() {
        Map<String, String> params = ApiUtil.getParams();
        // The type code depends on intentFlag, and no type is added when the flag is neither
        // value.
        if ("reset_pwd".equals(intentFlag)) {
            params.put("type", "100021");
        } if ("register".equals(intentFlag)) {
            params.put("type", "100010");
        }
        params.put("mobile", phone);
        OkHttpClientManager.postAsyn(ApiUtil.get_captcha_url, params, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                LogUtils.d("onError : ");
                showToast(getString(R.string.network_err));
                // Cancelling and then calling onFinish re-enables the request control immediately
                // instead of making the user wait out the countdown.
                mCountDownTimer.cancel();
                mCountDownTimer.onFinish();
            }

            @Override
            public void onResponse(String response) {
                LogUtils.d("getCaptcha : response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject headerJson = jsonObject.getJSONObject("header");

                    // A rejection from the server only shows a toast; the countdown keeps running.
                    if (headerJson.getBoolean("succeed")) {
                        showToast("获取验证码成功");
                    } else {
                        showToast("获取验证码失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.exception_getdata));
                    mCountDownTimer.cancel();
                    mCountDownTimer.onFinish();
                }
            }
        }, ApiUtil.get_captcha_url);
    }

    private void registerApi() {
        // The dialog is dismissed in both callbacks.
        showProgressDialog();
        Map<String, String> params = ApiUtil.getParams();
        params.put("mobile", phone);
        params.put("code", et_captcha.getText().toString());

        if ("reset_pwd".equals(intentFlag)) {
            params.put("type", "100021");
        } else if ("register".equals(intentFlag)) {
            params.put("type", "100010");
        }

        OkHttpClientManager.postAsyn(ApiUtil.exam_captcha_url, params, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                dismissProgressDialog();
                LogUtils.d("registerApi onError : ");
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                LogUtils.d("register : onResponse = " + response);
                try {
                    Gson gson = new Gson();
                    // The header is read with Gson first; the body is then read as a raw string
                    // with JSONObject.
                    JsonHeader jsonHeader = gson.fromJson(response, JsonHeader.class);
                    if (!jsonHeader.getHeader().getSucceed()) {
                        showToast(jsonHeader.getHeader().getErrMsg());
                    } else {
                        JSONObject jsonObject = new JSONObject(response);
                        // The value forwarded as "code" is this body string from the server, not
                        // the code the user typed.
                        String code = jsonObject.getString("body");
                        Bundle bundle = new Bundle();
                        bundle.putString("intent_flag", intentFlag);
                        bundle.putString("phone", phone);
                        bundle.putString("code", code);
                        goActivity(SetPwdActivity.class, bundle);
                        // Closing here means Back from SetPwdActivity skips this step.
                        finish();
                    }
                } catch (Exception e) {
                    LogUtils.d("exam_captcha  json解析出错");
                    e.printStackTrace();
                    showToast(getString(R.string.exception_getdata));
                }
            }
        }, ApiUtil.exam_captcha_url);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating views after the activity is destroyed.
        mCountDownTimer.cancel();
    }
}
