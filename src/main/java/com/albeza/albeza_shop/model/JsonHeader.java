/*
 * Common response header filled by Gson: succeed says whether the call worked, and errMsg carries
 * the server's message.
 */
package com.albeza.albeza_shop.model;

public class JsonHeader {
    private HeaderEntity header;

    public HeaderEntity getHeader() {
        return header;
    }

    public static class HeaderEntity {
        private boolean succeed;
        private String errMsg;

        public boolean getSucceed() {
            return succeed;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }
}
