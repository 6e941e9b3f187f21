package com.albeza.albeza_shop.utils;

public class MoneyTools {

    /**
     * 大于0、最多两位小数的金额
     */
    public static boolean isAmount(String money) {
        // Leading zeros are not allowed: 0.5 and 12.30 pass, while 0, 0.00 and 012 fail.
        return money != null && money.matches("([1-9]\\d*|0)(\\.\\d{1,2})?") && Double.parseDouble(money) > 0;
    }
}
