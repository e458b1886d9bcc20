/*
 * Handles callbacks from the WeChat open SDK. onCreate reads the app id from the manifest
 * meta-data key WXAppid through SystemUtil, registers it and passes the launch intent to the SDK,
 * which calls back onReq or onResp. onNewIntent sends later intents through the same static api
 * object, so onCreate must have run first. onResp may forward a code to the Unity object
 * ThirdPlatform.
 */
package com.torredor.hall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorderel.channelcore.util.SystemUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Static, so it is shared by all instances and replaced each time onCreate runs.
     */
    public static IWXAPI api;
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String AppId = SystemUtil.getInstance().getMataValue(this,"WXAppid");
        Log.e("Unity","WXPayEntryActivity  AppId:" + AppId);
        api = WXAPIFactory.createWXAPI(this,AppId);
        api.registerApp(AppId);
        try{
        	// Exceptions here are only logged; the activity stays open unless a callback finishes
        	// it.
        	api.handleIntent(getIntent(), this);
        }catch(Exception e){
        	e.printStackTrace();
        }
   }

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent before the SDK handles it.
		setIntent(intent);
		api.handleIntent(intent, this); 
	}
    public void onReq(BaseReq req) {
        // No request type is handled, so every request is ignored.
        switch (req.getType()) {
            default:
                break;
        }
    }

    public void onResp(BaseResp resp) {
    	// errCode is logged for every response but is not checked anywhere below.
    	Log.e("Unity", "  WeixinPay:" + resp.getType() + "  errCode:" +resp.errCode+"   COMMAND_PAY_BY_WX:5");
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp instanceof SendAuth.Resp) {
        	Log.e("Unity", "WeixinPay \u5bf0\ue1bb\u4fca\u93c0\ue219\u7caf\u5bee\ufffd\u6fee\u5b2a\u6d16\u748b\ufffd");
            String code = ((SendAuth.Resp) resp).code;
            Log.e("Unity", "WeixinPay code:" + code);
            // This is reached only when the type is COMMAND_PAY_BY_WX and resp is a SendAuth.Resp;
            // other responses just close the activity.
            UnityPlayer.UnitySendMessage("ThirdPlatform", "WeChatPayCodeBack", code);
        }
        this.finish();
    }
}
