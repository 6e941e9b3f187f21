/*
 * Whole-string regex match that returns false for null text instead of throwing.
 */
package com.albeza.shop_library.utils;

import java.util.regex.Pattern;

public class ABRegUtil {
    public static boolean isRegiest(String text, String regex) {
        return text != null && Pattern.matches(regex, text);
    }
}
