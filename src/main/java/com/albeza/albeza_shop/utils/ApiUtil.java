/*
 * Holds the server endpoints as constants built from one base address, and gives out a fresh
 * mutable map for request parameters.
 */
package com.albeza.albeza_shop.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口地址；服务器地址取系统属性 albeza.shop.server，默认本机
 */
public class ApiUtil {
    /**
     * Read once when the class loads. The base must end with a slash, because each path is
     * appended to it directly.
     */
    public static final String SERVER = System.getProperty("albeza.shop.server", "http://127.0.0.1:8090/");

    public static final String get_captcha_url = SERVER + "captcha/get";
    public static final String exam_captcha_url = SERVER + "captcha/check";
    public static final String set_pwd_url = SERVER + "user/setPwd";
    public static final String login_url = SERVER + "user/login";
    public static final String show_customer_url = SERVER + "merchant/customer";
    public static final String my_update_phone_url = SERVER + "user/updatePhone";
    public static final String my_update_pwd_url = SERVER + "user/updatePwd";
    public static final String get_merchant_type_url = SERVER + "merchant/types";
    public static final String shop_order_url = SERVER + "order/create";
    public static final String bill_no_url = SERVER + "order/billNo";

    public static Map<String, String> getParams() {
        // A new HashMap on each call, so callers can add parameters without affecting other
        // requests.
        return new HashMap<>();
    }
}
