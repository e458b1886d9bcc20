/*
 * Implements the channel pay interface for Alipay. Pay parses the JSON into a bean, splits its
 * data on "|" and passes the second part as the order string to the Alipay SDK's payV2 on a new
 * thread. The SDK's result map comes back as a message to a Handler, which reports the outcome to
 * ThirdPlatform.ReceiveThirdPayBack in Unity. The UI-creation and pre-order hooks do nothing, and
 * preOrderGetData returns null.
 */
package com.torredor.hall.thirdpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.dorderel.channelcore.framework.ChannelPayPCI;
import com.dorderel.channelcore.util.JsonUtil;
import com.dorderel.channelcore.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AliPayUtil implements ChannelPayPCI {
    /**
     * Message code that marks pay results, so the handler can tell them apart from any other
     * message.
     */
    private static final int SDK_PAY_FLAG = 1;
    @Override
    public void onUiCreate(Activity activity) {

    }


    @Override
    public void Pay(Activity act, String JsonData) {
        LogUtil.out("\u5bee\ufffd\u6fee\u5b2b\u656e\u6d60\u6a3a\u7582\u93c0\ue219\u7cafjsonData = " + JsonData);
        AliPayBeanInfo bean = JsonUtil.jsonToSignBean(JsonData, AliPayBeanInfo.class);
        LogUtil.err("\u93c0\ue219\u7caf\u93c1\u7248\u5d41" + bean.getData());
        // The bar is escaped because split takes a regular expression; an unescaped "|" is an
        // empty alternation that would split "a|b" into "a", "|" and "b".
        final String[] fields = bean.getData().split("\\|");
        String PayInfo = fields[1];
        for (int i = 0;i < fields.length;i++){
            LogUtil.err("\u9352\u55d7\u58ca\u93c1\u7248\u5d41" + fields[i]);
        }
        if(fields.length >= 2){
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // payV2 blocks until the payment ends, so it runs off the calling thread.
                    Map<String, String> result = new PayTask(act).payV2(PayInfo, true);
                    // The result map travels as the message object, and the handler casts it back
                    // to a Map.
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }


    /**
     * Built with the no-argument constructor, it binds to the looper of the thread that creates
     * this object, so results are handled there rather than on the pay thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SDK_PAY_FLAG:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    String SendScene ="";
                    // Any status other than "9000" sends "0|0|-1" to Unity, and success sends
                    // "0|0|0".
                    if (TextUtils.equals(resultInfo, "9000")) {
                        LogUtil.out("\u93c0\ue219\u7caf\u93b4\u612c\u59db");
                         SendScene= "0|0|0";
                    } else {
                        LogUtil.out("\u93c0\ue219\u7caf\u6fb6\u8fab\u89e6");
                         SendScene= "0|0|-1";
                    }
                    UnityPlayer.UnitySendMessage("ThirdPlatform","ReceiveThirdPayBack", SendScene);
                    break;

                    default:
                        break;
            }
        }
    };

    @Override
    public String preOrderGetData(String jsonData) {
        return null;
    }

}
