/*
 * Checks the WeChat and Alipay payment paths in Robolectric with neither payment app installed.
 * Results for the game go through UnityPlayer.UnitySendMessage into its static messages list,
 * which is cleared before each test. The WeChat SDK's refusals are read back from the log lines
 * ShadowLog captures. The WeChat tests build the intent the WeChat app would send to
 * WXPayEntryActivity. The Alipay tests drive AliPayUtil's private handler directly to cover both
 * outcomes.
 */
package com.torredor.hall.thirdpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torredor.hall.wxapi.WXPayEntryActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentChannelsTest {
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set for code under test that reaches the current activity through UnityPlayer.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * True when any line logged under the tag equals the message exactly.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void weChatPayTakesTheManifestAppIdAndSendsThePayRequest() {
        WeChatPayChannel channel = new WeChatPayChannel();
        // The app id comes from the manifest; registration then fails the SDK's signature check
        // because no WeChat app is present.
        channel.onUiCreate(activity);
        assertTrue(logged("Unity", " WeChatPay  AppId:YOUR_WECHAT_APP_ID"));
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "register app failed for wechat app signature check failed"));
        channel.Pay(activity, "{\"appid\":\"YOUR_WECHAT_APP_ID\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx2014\",\"noncestr\":\"5K8264\","
                + "\"timestamp\":\"1412000000\",\"sign\":\"C380BE\",\"order_no\":\"G1001\"}");
        // Without WeChat on the device the SDK refuses the request: nothing is paid.
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "sendReq failed for wechat app signature check failed"));
    }

    @Test
    public void theWeChatEntryHandlesWeChatsResultAndCloses() throws Exception {
        PayResp resp = new PayResp();
        resp.errCode = 0;
        resp.prepayId = "wx2014";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // Built as WeChat would return a pay result: the PayResp fields in the extras, command
        // type 5 for pay, and the message content, SDK version and sending package.
        Intent result = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_wxapi_command_type", 5)
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
                // WeChat signs its intents with the SDK's own checksum.
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
        // The entry activity handles the result while it is created and finishes at once, logging
        // error code 0 and command type 5.
        assertTrue(entry.isFinishing());
        assertTrue(logged("Unity", "  WeixinPay:5  errCode:0   COMMAND_PAY_BY_WX:5"));
    }

    @Test
    public void alipayAnswersUnpaidWithoutThePaymentApp() throws Exception {
        // The answer comes back asynchronously, so the test waits for the first message; without
        // the Alipay app its last field is -1.
        new AliPayUtil().Pay(activity, "{\"data\":\"G1002|app_id=2021000000000000&biz_content=%7B%7D&sign=x|30m\"}");
        Host.await("the pay result", () -> !UnityPlayer.messages.isEmpty());
        assertEquals(Collections.singletonList("ThirdPlatform.ReceiveThirdPayBack(0|0|-1)"), UnityPlayer.messages);
    }

    @Test
    public void alipayStatus9000IsPaidAndAnyOtherIsNot() throws Exception {
        AliPayUtil alipay = new AliPayUtil();
        // The private mHandler is taken by reflection to post what=1 results with resultStatus
        // 9000 and 6001. Idling the main looper delivers both in the order sent: 9000 maps to 0
        // and the other to -1.
        Field field = AliPayUtil.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(alipay);
        for (String status : new String[]{"9000", "6001"}) {
            handler.sendMessage(Message.obtain(handler, 1, Collections.singletonMap("resultStatus", status)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("ThirdPlatform.ReceiveThirdPayBack(0|0|0)", "ThirdPlatform.ReceiveThirdPayBack(0|0|-1)"), UnityPlayer.messages);
    }
}
