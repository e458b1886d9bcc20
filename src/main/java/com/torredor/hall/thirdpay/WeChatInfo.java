/*
 * Read-only holder for payment order fields, each kept as a string and exposed by a getter.
 */
package com.torredor.hall.thirdpay;

/**
 * The order JSON that Unity passes to WeChatPayChannel.Pay.
 */
public class WeChatInfo {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    /**
     * The timestamp is held as text, not as a number.
     */
    private String timestamp;
    private String sign;
    private String order_no;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }

    public String getOrder_no() {
        return order_no;
    }
}
