/*
 * Calls the Unity-facing classes under Robolectric with native graphics, as the game would, and
 * prints what comes back along with each message sent to Unity. The steps run in order: WeChat and
 * Alipay payments, a location fix, the SystemUtil helpers, then a VLC-based player on a generated
 * MP4. UnityPlayer.currentActivity is set first, and the printed index into UnityPlayer.messages
 * is shared by every call to unity(). Robolectric records started activities and broadcasts
 * without running them, so the test reads those records instead. The main looper is idled wherever
 * a step posts work.
 */
package example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.dorderel.channelcore.util.SystemUtil;
import com.torredor.hall.maplocation.LocationChannel;
import com.torredor.hall.thirdpay.AliPayUtil;
import com.torredor.hall.thirdpay.WeChatPayChannel;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import qualetec.universalmediaplayer.libvlcplayer.MediaPlayerVLC;

import static org.robolectric.Shadows.shadowOf;

/**
 * Unity's part: `mvn -q test -Dtest=UnityExample`. It calls the Unity-facing classes as the game
 * does and prints what comes back, with every message sent to the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    /**
     * Index of the next Unity message to print; it only moves forward.
     */
    private int printed;

    /** Prints the messages sent to Unity since the last call. */
    private void unity() {
        while (printed < UnityPlayer.messages.size()) {
            System.out.println("  Unity <- " + UnityPlayer.messages.get(printed++));
        }
    }

    @Test
    public void unityGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any channel is created, since the game's player would already hold it.
        UnityPlayer.currentActivity = activity;

        System.out.println("WeChat pay: onUiCreate, then Pay with an order");
        WeChatPayChannel weChat = new WeChatPayChannel();
        // onUiCreate comes before Pay, as the printed line says.
        weChat.onUiCreate(activity);
        weChat.Pay(activity, "{\"appid\":\"YOUR_WECHAT_APP_ID\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx201410272009395522657a690389285100\","
                + "\"noncestr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\",\"order_no\":\"G1001\"}");

        System.out.println("Alipay: Pay with an order");
        new AliPayUtil().Pay(activity, "{\"data\":\"G1002|app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%22G1002%22%7D&sign=x|30m\"}");
        // Waits on the main looper until a message containing ReceiveThirdPayBack has reached
        // Unity.
        Host.await("the Alipay result", () -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("ReceiveThirdPayBack")));
        unity();

        System.out.println("Location: a fix at 31.2304, 121.4737");
        // Grants in the shadow the permission that the result below reports as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated after the GPS provider is enabled.
        shadowOf(locations).simulateLocation(fix);
        LocationChannel location = new LocationChannel();
        location.InitData(activity);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        location.onRequestPermissionsResult(61, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        // Runs work posted to the main looper so that its messages to Unity exist before unity()
        // prints.
        shadowOf(Looper.getMainLooper()).idle();
        unity();

        SystemUtil system = SystemUtil.getInstance();
        System.out.println("SystemUtil.getDataByAssets(channel.txt): " + SystemUtil.getDataByAssets(activity, "channel.txt", "="));
        System.out.println("WeChat installed: " + SystemUtil.isWXAppInstalledAndSupported(activity)
                + ", Alipay installed: " + SystemUtil.isAlPayInstalledAndSupported(activity));
        System.out.println("meta-data WXAppid: " + system.getMataValue(activity, "WXAppid"));
        System.out.println("app name: " + system.getAppName(activity));
        system.clipDataToClipboard(activity, "邀请码 8866");
        // Idles before reading, in case the copy was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        // The second call shows what the helper returns for a package that is not installed.
        System.out.println("version of this app: " + system.getVersionInfo(activity, activity.getPackageName())
                + ", of com.example.absent: " + system.getVersionInfo(activity, "com.example.absent"));
        system.startApk(activity, "com.example.other", "com.example.other.MainActivity");
        // The activity is only recorded, so its component is read from the recorded intent.
        System.out.println("startApk: " + shadowOf(activity).getNextStartedActivity().getComponent().flattenToShortString());
        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        // Two bytes are enough for the file to exist; it is not a real package.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        system.installApk(activity, activity.getPackageName(), apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        System.out.println("installApk: " + install.getData() + " " + install.getType());
        File photo = MediaFiles.png(new File(activity.getCacheDir(), "shot.png"));
        system.savePhoto(activity, photo.getPath());
        // Reads the first broadcast the application recorded.
        System.out.println("savePhoto: broadcast " + shadowOf(app).getBroadcastIntents().get(0).getData());

        System.out.println("MediaPlayerVLC: a 640x360, 3 s MP4");
        // The MP4 has headers only, so the size and duration come from its boxes and no frames can
        // decode.
        File movie = MediaFiles.mp4(new File(activity.getCacheDir(), "intro.mp4"), 640, 360, 3000);
        MediaPlayerVLC player = new MediaPlayerVLC();
        player.setOnEventListener((state, arg) -> System.out.println("  event " + state + (arg == null ? "" : " " + arg)));
        player.setOptions(new String[]{"--android-display-chroma=RV32", "--no-audio-time-stretch", ":network-caching=300", ":hw-state=1"});
        player.setDataSource(Uri.fromFile(movie));
        System.out.println("play: " + player.play());
        // Calls onUpdate on every round until the player reports playing, or fails after
        // Host.await's 10 s.
        Host.await("buffering", () -> {
            player.onUpdate();
            return player.isPlaying();
        });
        System.out.println("ready after onUpdate: " + player.isReady());
        player.onInitFrame(new SurfaceTexture(0));
        System.out.println("ready after the first frame: " + player.isReady() + ", size " + player.getVideoWidth() + "x" + player.getVideoHeight()
                + ", duration " + player.duration() + " ms, audio tracks " + player.getAudioTracksLength() + " (" + player.getAudioTrackName(0) + ")");
        player.setVolume(80);
        player.setPlaybackRate(1.5f);
        // Advances the main looper's clock by one second so time-based updates run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        System.out.println("after 1 s at 1.5x: time " + player.getTime() + " ms, position " + player.getPosition());
        File subtitles = new File(activity.getCacheDir(), "intro.srt");
        // One SRT cue shown from 0 to 2 s.
        Files.write(subtitles.toPath(), "1\n00:00:00,000 --> 00:00:02,000\n你好\n".getBytes("UTF-8"));
        System.out.println("subtitle file: " + player.setSubtitleFile(subtitles.getPath()) + ", subtitle tracks " + player.getSpuTracksLength()
                + " (" + player.getSpuTrackName(0) + ")");
        System.out.println("media stats: " + player.expandedGetMediaStats());
        player.pause();
        // Idles after pause and after stop so posted state changes run before the next call and
        // before the final checks.
        shadowOf(Looper.getMainLooper()).idle();
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after stop: released " + player.isReleased() + ", ready " + player.isReady());
        // Releases the player last, after stop.
        player.release();
    }
}
