/*
 * Login response: the header plus a body of user details. Gson fills these strings from JSON
 * fields of the same names, and any field missing from the reply stays null.
 */
package com.albeza.albeza_shop.model;

public class LoginModel extends JsonHeader {
    private BodyEntity body;

    public BodyEntity getBody() {
        return body;
    }

    public static class BodyEntity {
        private String user_id;
        private String user_name;
        private String mobilephone;
        private String merStatus;
        private String entity_id;

        public String getUser_id() {
            return user_id;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getMobilephone() {
            return mobilephone;
        }

        public String getMerStatus() {
            return merStatus;
        }

        public String getEntity_id() {
            return entity_id;
        }
    }
}
