/*
 * Implements the channel pay interface for WeChat Pay. onUiCreate reads the WXAppid metadata value
 * and registers it with a new IWXAPI. Pay then fills a PayReq from the parsed JSON bean and sends
 * it through that API. onUiCreate must therefore run before Pay, since api stays null until then.
 */
package com.torredor.hall.thirdpay;

import android.app.Activity;
import android.util.Log;

import com.dorderel.channelcore.framework.ChannelPayPCI;
import com.dorderel.channelcore.util.JsonUtil;
import com.dorderel.channelcore.util.LogUtil;
import com.dorderel.channelcore.util.SystemUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatPayChannel implements ChannelPayPCI {

    private IWXAPI api;

    //支付
    @Override
    public void Pay(Activity act, String JsonData) {
        LogUtil.out("\u5bee\ufffd\u6fee\u5b2a\u4e95\u6dc7\u2103\u656e\u6d60\ufffd" + JsonData);
        WeChatInfo bean = JsonUtil.jsonToSignBean(JsonData, WeChatInfo.class);
        PayReq req = new PayReq();
        req.appId = bean.getAppid();
        req.partnerId = bean.getPartnerid();
        req.prepayId = bean.getPrepayid();
        req.nonceStr = bean.getNoncestr();
        req.timeStamp = bean.getTimestamp();
        // Fixed value that the WeChat app-pay request expects, not read from the bean.
        req.packageValue = "Sign=WXPay";
        req.sign = bean.getSign();
        // The order number travels in extData, so it comes back with the pay response.
        req.extData = bean.getOrder_no();
        api.sendReq(req);
    }


    //初始化AppId到微信
    @Override
    public void onUiCreate(Activity activity) {
        String AppId = SystemUtil.getInstance().getMataValue(activity, "WXAppid");
        Log.e("Unity", " WeChatPay  AppId:" + AppId);
        api = WXAPIFactory.createWXAPI(activity, null);
        api.registerApp(AppId);
    }

    @Override
    public String preOrderGetData(String jsonData) {
        return null;
    }
}
