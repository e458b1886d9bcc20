package com.torredor.hall.thirdpay;

/**
 * The order JSON that Unity passes to AliPayUtil.Pay: {"data": "...|payInfo|..."}.
 */
public class AliPayBeanInfo {
    private String data;

    public String getData() {
        return data;
    }
}
