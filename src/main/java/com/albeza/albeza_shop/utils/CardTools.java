package com.albeza.albeza_shop.utils;

public class CardTools {

    /**
     * 卡号只显示前6位和后4位
     */
    public static String hideCardNumWithStar(String cardNum) {
        // Each digit with at least six digits before it and four after is replaced with a star, so
        // 1234567890123456 becomes 123456******3456.
        return cardNum == null ? null : cardNum.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*");
    }
}
