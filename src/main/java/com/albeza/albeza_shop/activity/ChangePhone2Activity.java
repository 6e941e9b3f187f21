/*
 * Second step of changing the bound phone number: the user enters a new number, requests an SMS
 * code for it, and then submits the code with the encrypted password passed in from the previous
 * screen. The phone field remembers which number the code was requested for, so that changing the
 * number afterwards forces a new request. A 60-second CountDownTimer throttles resends of the code
 * button. After a successful change the new number is saved, an exit broadcast is sent and
 * LoginActivity is started in a new task.
 */
package com.albeza.albeza_shop.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.albeza_shop.model.JsonHeader;
import com.albeza.albeza_shop.model.UserData;
import com.albeza.albeza_shop.utils.ApiUtil;
import com.albeza.albeza_shop.utils.OkHttpClientManager;
import com.albeza.shop_library.log.LogUtils;
import com.albeza.shop_library.utils.ABRegUtil;
import com.albeza.shop_library.utils.PreferenceUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhone2Activity extends BaseActivity implements View.OnClickListener {
    Button btnMsgCode;
    EditText ed_code;
    /**
     * phone is the number the last code was requested for, and stays null until the code button is
     * first pressed. encPwd comes from the bundle and is sent as "pwd".
     */
    String phone, encPwd;
    EditText et_phone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_changephone2;
    }

    @Override
    protected void initView() {

        encPwd = bundle.getString("encPwd");

        et_phone = (EditText) getViewById(R.id.et_phone);
        ed_code = (EditText) getViewById(R.id.et_msgcode);
        btnMsgCode = (Button) getViewById(R.id.btn_msg);
    }

    @Override
    protected void eventOnClick() {
        btnMsgCode.setOnClickListener(this);
        getViewById(R.id.btn_next).setOnClickListener(this);
        // The timer runs for 60 s with 1 s ticks. The label shows whole seconds by integer
        // division, so 59,400 ms remaining shows "(59)". The timer is created here, so this must
        // run before onClick or onDestroy use it.
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnMsgCode.setText("获取验证码(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                btnMsgCode.setText("获取验证码");
                btnMsgCode.setEnabled(true);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The check is made on the number captured when the code was requested, not on the
                // current field. If the field was edited since, the typed code is cleared and the
                // user must request a new one.
                if (ABRegUtil.isRegiest(phone, "^[1][3-8]\\d{9}")) {

                    if (phone.equals(et_phone.getText().toString().trim())) {
                        reqUpdatePhone();
                    } else {
                        ed_code.setText("");
                        showToast("请获取验证码");
                    }
                } else {
                    showToast("不是正确的手机号");
                }
                break;
            case R.id.btn_msg:
                // The number is captured at request time, and the Next button later compares the
                // field against it.
                phone = et_phone.getText().toString().trim();
                if (ABRegUtil.isRegiest(phone, "^[1][3-8]\\d{9}")) {
                    getMsgCode();
                    // The button is disabled and the timer started as soon as the request is sent;
                    // a request that fails ends the timer and enables the button again.
                    btnMsgCode.setEnabled(false);
                    mCountDownTimer.start();
                } else {
                    showToast("不是正确的手机号");
                }

                break;
            default:
                break;
        }

    }

    /**
     * 获取验证码
     */
    private void getMsgCode() {
        Map<String, String> params = ApiUtil.getParams();
        // The "mobile" sent is the new number, not the stored current one.
        params.put("type", "100030");
        params.put("mobile", phone);
        OkHttpClientManager.postAsyn(ApiUtil.get_captcha_url, params,
                new OkHttpClientManager.ResultCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        LogUtils.d("onError : ");
                        showToast(getString(R.string.network_err));
                        // cancel() alone does not call onFinish, so it is called here to restore
                        // the label and enable the button again.
                        mCountDownTimer.cancel();
                        mCountDownTimer.onFinish();
                    }

                    @Override
                    public void onResponse(String response) {
                        LogUtils.d("getCaptcha : response = " + response);
                        JSONObject object;
                        try {
                            object = new JSONObject(response);
                            JSONObject header = object.getJSONObject("header");
                            // A header with succeed false only shows a toast, and the countdown
                            // keeps running.
                            if (header.getBoolean("succeed")) {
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

    private CountDownTimer mCountDownTimer;

    /**
     * 修改绑定手机号
     */
    private void reqUpdatePhone() {

        Map<String, String> params = ApiUtil.getParams();
        // The request carries the code, the current number from the saved user data, the new
        // number from the field, and the password passed in.
        params.put("code", ed_code.getText().toString().trim());
        params.put("merchantNo", UserData.getUserDataInSP().getMerchantNo());
        params.put("mobile", UserData.getUserDataInSP().getPhone());
        params.put("newMobile", et_phone.getText().toString().trim());
        params.put("pwd", encPwd);
        showProgressDialog();
        OkHttpClientManager.postAsyn(ApiUtil.my_update_phone_url, params, new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onResponse(String response) {
                LogUtils.d("reqUpdatePhone : onResponse = " + response);
                dismissProgressDialog();
                try {
                    Gson gson = new Gson();
                    JsonHeader header = gson.fromJson(response, JsonHeader.class);
                    if (!header.getHeader().getSucceed()){
                        showToast(header.getHeader().getErrMsg());
                    } else{
                            // The in-memory user data is updated first, and then the same number
                            // is stored under the "phone" preference.
                            UserData.getUserDataInSP().setPhone(et_phone.getText().toString().trim());
                            PreferenceUtils.saveParam("phone", UserData.getUserDataInSP().getPhone());
                            // 发送广播
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(
                                    "com.cn.albeza.exit_app"));
                            // After the exit broadcast, login is opened as a new task. This screen
                            // does not call finish itself.
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            showToast("修改手机号成功");
                        }
                } catch (Exception e) {
                    // Any exception, including a Gson parse failure, ends in a data-error toast.
                    // The progress dialog was already closed above.
                    e.printStackTrace();
                    showToast(getString(R.string.exception_getdata));
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }
        }, ApiUtil.my_update_phone_url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops ticks from updating the button after the activity is
        // destroyed.
        mCountDownTimer.cancel();
    }
}
