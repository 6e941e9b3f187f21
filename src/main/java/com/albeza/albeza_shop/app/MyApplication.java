/*
 * Application subclass that keeps a static reference to itself once created. It sets up
 * PreferenceUtils before any activity runs and gives access to the PayMangerUtil singleton.
 */
package com.albeza.albeza_shop.app;

import android.app.Application;

import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.shop_library.utils.PreferenceUtils;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        PreferenceUtils.init(this);
    }

    public PayMangerUtil getPayMangerUtil() {
        return PayMangerUtil.getInstance();
    }
}
