/*
 * Order creation response: the header plus an order body with amount, account name, merchant
 * number, order id and mobile. All are kept as strings from the JSON and are null when absent.
 */
package com.albeza.albeza_shop.model;

public class ShopOrderModel extends JsonHeader {
    private BodyEntity body;

    public BodyEntity getBody() {
        return body;
    }

    public static class BodyEntity {
        private String amount;
        private String accountName;
        private String merchantNo;
        private String orderId;
        private String mobile;

        public String getAmount() {
            return amount;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getMerchantNo() {
            return merchantNo;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getMobile() {
            return mobile;
        }
    }
}
