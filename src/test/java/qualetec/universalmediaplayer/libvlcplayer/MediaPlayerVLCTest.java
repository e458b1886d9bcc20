/*
 * Checks MediaPlayerVLC in Robolectric on media files written by MediaFiles: an MP4 of a given
 * size and length, or a WAV of a given length. The player helper sets options, a file data source
 * and an event listener, starts playback and waits until it plays. Events are kept in order as
 * "State" or "State arg" strings. Playback time advances with the main looper, so tests move it
 * with idleFor. Reflection reads the player's private mMediaPlayer and mLibVLC to check the
 * options LibVLC and Media were given.
 */
package qualetec.universalmediaplayer.libvlcplayer;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import example.Host;
import example.MediaFiles;
import qualetec.universalmediaplayer.core.MediaPlayerBase.PlayerStates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPlayerVLCTest {
    private Activity activity;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * play() must report success, and Host.await then polls isPlaying, so every test starts from a
     * playing player.
     */
    private MediaPlayerVLC player(File media, String... options) throws Exception {
        MediaPlayerVLC player = new MediaPlayerVLC();
        player.setOnEventListener((state, arg) -> events.add(state + (arg == null ? "" : " " + arg)));
        player.setOptions(options);
        player.setDataSource(Uri.fromFile(media));
        assertTrue(player.play());
        Host.await("playing", player::isPlaying);
        return player;
    }

    /**
     * Looks the field up on the object's own class only, so it finds only fields that class
     * declares itself.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Media media(MediaPlayerVLC player) throws Exception {
        return ((MediaPlayer) field(player, "mMediaPlayer")).getMedia();
    }

    @Test
    public void aVideoPlaysForUnitysTexture() throws Exception {
        File movie = MediaFiles.mp4(new File(activity.getCacheDir(), "intro.mp4"), 640, 360, 3000);
        MediaPlayerVLC player = player(movie, ":hw-state=-1");
        assertEquals(Arrays.asList("Opening", "Buffering 100.0"), events);
        // Before the first video frame the duration reads 0; onInitFrame makes the player ready
        // and fills in size, length and tracks.
        assertEquals(0, player.duration());
        player.onInitFrame(new SurfaceTexture(0));
        assertTrue(player.isReady());
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
        assertEquals(3000, player.duration());
        assertEquals(1, player.getAudioTracksLength());
        assertEquals("Track 1", player.getAudioTrackName(0));

        player.setPlaybackRate(1.5f);
        // At rate 1.5, one second of main-looper time plays 1500 ms, and the position is 1500 /
        // 3000 = 0.5.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(1500, player.getTime());
        assertEquals(0.5f, player.getPosition(), 0.001f);
        // Updates come every 250 ms of looper time, each adding 375 ms at rate 1.5: 375 ms is
        // 0.125 of the 3000 ms clip, and so on up to 1500 and 0.5.
        assertEquals(Arrays.asList("TimeChanged 375", "PositionChanged 0.125", "TimeChanged 750", "PositionChanged 0.25",
                "TimeChanged 1125", "PositionChanged 0.375", "TimeChanged 1500", "PositionChanged 0.5"), events.subList(2, 10));
        player.setTime(2700);
        // From 2700 ms, another second at 1.5 would pass 3000 ms, so the end is reached.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(events.contains("EndReached"));

        File subtitles = new File(activity.getCacheDir(), "intro.srt");
        Files.write(subtitles.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nhi\n".getBytes("UTF-8"));
        // The subtitle file becomes the one spu track, named after the file.
        assertTrue(player.setSubtitleFile(subtitles.getPath()));
        assertEquals(1, player.getSpuTracksLength());
        assertEquals("intro.srt", player.getSpuTrackName(0));
        // The stats text starts with the file's byte length followed by "@".
        assertTrue(player.expandedGetMediaStats().startsWith(movie.length() + "@"));

        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        player.pause();
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, no event arrives during another second, and the player already counts as
        // released before release() is called.
        assertTrue(events.containsAll(Arrays.asList("Paused", "Stopped")));
        int heard = events.size();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(heard, events.size());
        assertFalse(player.isReady());
        assertTrue(player.isReleased());
        player.release();
    }

    @Test
    public void optionsSplitBetweenTheLibraryAndTheMedia() throws Exception {
        File clip = MediaFiles.wav(new File(activity.getCacheDir(), "beep.wav"), 500);
        MediaPlayerVLC player = player(clip, "--android-display-chroma=RV32", "--android-display-chroma", "--no-audio-time-stretch", ":network-caching=300");
        assertEquals(Arrays.asList("--aout=opensles", "--android-display-chroma", "RV32", "--no-audio-time-stretch"),
                ((LibVLC) field(player, "mLibVLC")).options);
        Media media = media(player);
        assertEquals(Arrays.asList("--android-display-chroma=RV32", "--android-display-chroma", "--no-audio-time-stretch", ":network-caching=300"), media.options);
        assertTrue(media.hwDecoderEnabled);
        assertFalse(media.hwDecoderForced);

        // ":hw-state" is consumed, not passed on. 0 disables hardware decoding; 1 enables and
        // forces it and adds ":no-omxil-dr". -1, like leaving it out, enables it without forcing.
        Media disabled = media(player(clip, ":hw-state=0"));
        assertFalse(disabled.hwDecoderEnabled);
        assertTrue(disabled.options.isEmpty());
        Media decoding = media(player(clip, ":hw-state=1"));
        assertTrue(decoding.hwDecoderEnabled && decoding.hwDecoderForced);
        assertEquals(Arrays.asList(":no-omxil-dr"), decoding.options);
        Media automatic = media(player(clip, ":hw-state=-1"));
        assertTrue(automatic.hwDecoderEnabled && !automatic.hwDecoderForced && automatic.options.isEmpty());
    }

    @Test
    public void audioIsReadyOnUpdateOnceBufferedButVideoWaitsForAFrame() throws Exception {
        // Audio is not ready right after play but becomes ready on the first onUpdate, with its
        // 2000 ms length known.
        MediaPlayerVLC audio = player(MediaFiles.wav(new File(activity.getCacheDir(), "beep.wav"), 2000), ":hw-state=-1");
        assertFalse(audio.isReady());
        audio.onUpdate();
        assertTrue(audio.isReady());
        assertEquals(2000, audio.duration());

        MediaPlayerVLC video = player(MediaFiles.mp4(new File(activity.getCacheDir(), "intro.mp4"), 320, 240, 1000), ":hw-state=-1");
        // For video onUpdate is not enough: the last event stays Buffering 100.0 until onInitFrame
        // supplies a frame surface.
        video.onUpdate();
        assertFalse(video.isReady());
        assertEquals(PlayerStates.Buffering + " 100.0", events.get(events.size() - 1));
        video.onInitFrame(new SurfaceTexture(0));
        assertTrue(video.isReady());
    }
}
