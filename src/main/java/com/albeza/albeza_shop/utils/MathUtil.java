package com.albeza.albeza_shop.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

    /**
     * 保留两位小数
     */
    public static String twoNumber(String number) {
        // Rounds half up, so 2.345 gives 2.35. Non-numeric text throws NumberFormatException.
        return new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
