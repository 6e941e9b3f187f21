/*
 * Lazily creates one process-wide holder and, on first request, one PayManger built with the
 * application instance. Both getters are synchronized, so concurrent first calls share a single
 * instance.
 */
package com.albeza.box.alipay;

import com.albeza.albeza_shop.app.MyApplication;

public class PayMangerUtil {
    private static PayMangerUtil instance;
    private PayManger payManger;

    public static synchronized PayMangerUtil getInstance() {
        if (instance == null) {
            instance = new PayMangerUtil();
        }
        return instance;
    }

    public synchronized PayManger getPayManger() {
        if (payManger == null) {
            payManger = new PayManger(MyApplication.getInstance());
        }
        return payManger;
    }
}
