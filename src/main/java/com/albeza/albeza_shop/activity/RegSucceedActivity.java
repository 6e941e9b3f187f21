/*
 * Handles the two buttons shown after registration. btn_go logs in with the phone number and
 * password held in stored user data, saves the returned user fields, then calls
 * isShowCustomerApi(true), which opens HomeActivity. btn_perfect calls isShowCustomerApi(false)
 * directly, which opens IntoRegActivity. isShowCustomerApi posts the merchant number, stores the
 * server's header succeed flag under the preference key "customerkey", then closes this screen. A
 * progress dialog is shown before each request and dismissed in both its error and response
 * callbacks.
 */
package com.albeza.albeza_shop.activity;

import android.view.View;
import android.widget.Button;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.albeza_shop.model.LoginModel;
import com.albeza.albeza_shop.model.UserData;
import com.albeza.albeza_shop.utils.ApiUtil;
import com.albeza.albeza_shop.utils.OkHttpClientManager;
import com.albeza.shop_library.log.LogUtils;
import com.albeza.shop_library.utils.PreferenceUtils;
import com.albeza.shop_library.utils.ScreenSwitch;
import com.albeza.shop_library.view.TitleBar;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * 注册成功
 */
public class RegSucceedActivity extends BaseActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private Button btn_go;
    private Button btn_perfect;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_succeed;
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getViewById(R.id.title_bar);
        btn_go = (Button) getViewById(R.id.btn_go);
        btn_perfect = (Button) getViewById(R.id.btn_perfect);
    }

    @Override
    protected void eventOnClick() {
        titleBar.setLeftBtnOnClickListener(new TitleBar.LeftBtnOnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenSwitch.finish(mContext);
            }
        });

        btn_go.setOnClickListener(this);
        btn_perfect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_go:
                loginApi();
                break;
            case R.id.btn_perfect:
                isShowCustomerApi(false);
                break;
        }
    }

    private void loginApi() {
        Map<String, String> params = ApiUtil.getParams();
        // The credentials come from the stored user data, not from any input on this screen.
        params.put("mobile", UserData.getUserDataInSP().getPhone());
        params.put("password", UserData.getUserDataInSP().getPwd());
        showProgressDialog();
        OkHttpClientManager.postAsyn(ApiUtil.login_url, params, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                dismissProgressDialog();
                LogUtils.d("login  onError : ");
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onResponse(String response) {
                LogUtils.d("login : onResponse = " + response);
                dismissProgressDialog();
                Gson gson = new Gson();
                // When the header reports failure, the server's error message is shown and the
                // user stays here to try again.
                LoginModel loginModel = gson.fromJson(response, LoginModel.class);
                if (!loginModel.getHeader().getSucceed()) {
                    showToast(loginModel.getHeader().getErrMsg());
                } else {
                    LoginModel.BodyEntity body = loginModel.getBody();
                    UserData userData = UserData.getInstance();
                    userData.setUserId(body.getUser_id());
                    userData.setUserName(body.getUser_name());
                    userData.setPhone(body.getMobilephone());
                    userData.setMerStatus(body.getMerStatus());
                    userData.setMerchantNo(body.getEntity_id());
                    // Besides saveUserInfo, the phone and merchant number are also written under
                    // their own preference keys.
                    userData.saveUserInfo();
                    PreferenceUtils.saveParam("customerphonekey", userData.getPhone());
                    PreferenceUtils.saveParam("merchantnokey", userData.getMerchantNo());

                    // Called only after setMerchantNo, because isShowCustomerApi reads the
                    // merchant number from this same UserData instance.
                    isShowCustomerApi(true);
                }

            }
        }, ApiUtil.login_url);
    }


    /**
     * 判断要不要显示客服
     */
    private void isShowCustomerApi(final boolean iscomeing) {
        Map<String, String> params = ApiUtil.getParams();
        // On the btn_perfect path no login runs first, so this sends whatever merchant number the
        // instance already holds.
        params.put("merchantNo", UserData.getInstance().getMerchantNo());
        showProgressDialog();
        OkHttpClientManager.postAsyn(ApiUtil.show_customer_url, params, new OkHttpClientManager.ResultCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        dismissProgressDialog();
                        showToast(getString(R.string.network_err));
                    }

                    @Override
                    public void onResponse(String response) {
                        dismissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject headerjson = jsonObject.getJSONObject("header");
                            // The header's succeed flag itself serves as the show decision. A
                            // missing header or field throws JSONException and lands in the catch
                            // below.
                            boolean isShow = headerjson.getBoolean("succeed");
                            // For this one package name the flag is forced to false whatever the
                            // server replied.
                            if ("com.albeza.albeza_shop_zhb".equals(getPackageName())) {
                                isShow = false;
                            }
                            //是否需要显示
                            if (isShow) {
                                // The key is written in both branches, so any earlier value is
                                // always overwritten.
                                PreferenceUtils.saveParam("customerkey", true);
                            } else {
                                PreferenceUtils.saveParam("customerkey", false);
                            }
                            if (iscomeing) {
                                goActivity(HomeActivity.class);
                            } else {
                                goActivity(IntoRegActivity.class);
                            }
                            // Closing after navigating means Back from the next screen does not
                            // return here.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(getString(R.string.exception_getdata));
                        }


                    }
                }, ApiUtil.show_customer_url
        );
    }

}
