/*
 * Stand-in for libvlc-android 3.1.12's MediaPlayer (see LibVLC.java). It decodes nothing: play()
 * reads the media file through, reporting Opening, Buffering by the share read and Playing on the
 * main looper, as libvlc does; time runs on the system clock at the set rate up to the length that
 * Media read, then EndReached. While it plays, TimeChanged and PositionChanged follow the clock
 * every TICK_MS. Tracks are the ones Media found, and added subtitle files. Not
 * packaged in the library jar.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the clock as the stored time plus the uptime since startedAt multiplied by rate. pause and
 * setRate fold the elapsed part into time, setTime overwrites it, and scheduleEnd reposts the end
 * for the remaining length divided by rate. Every event goes through dispatch, which posts it to
 * the main looper, so the listener receives events there in the order they were posted.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;

        public final int type;
        private final double value;

        Event(int type, double value) {
            this.type = type;
            this.value = value;
        }

        public float getBuffering() {
            return (float) value;
        }

        public long getTimeChanged() {
            return (long) value;
        }

        public float getPositionChanged() {
            return (float) value;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final long TICK_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                dispatch(Event.TimeChanged, getTime());
                dispatch(Event.PositionChanged, getPosition());
                handler.postDelayed(this, TICK_MS);
            }
        }
    };
    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            time = media.length;
            halt();
            dispatch(Event.EndReached, 0);
        }
    };
    private final List<String> subtitles = new ArrayList<>();
    private EventListener listener;
    private IVLCVout.OnNewVideoLayoutListener layoutListener;
    private Media media;
    private volatile boolean released;
    private boolean buffered;
    private boolean playing;
    private boolean videoTrackEnabled;
    private long startedAt;
    private long time;
    private float rate = 1f;
    private int audioTrack = 1;
    private int spuTrack = -1;

    /**
     * The LibVLC argument is ignored here, whereas libvlc builds the native player from that
     * instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void dispatch(final int type, final double value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(type, value));
                }
            }
        });
    }

    public IVLCVout getVLCVout() {
        return new IVLCVout() {
            // The surface is ignored in this stub, so nothing is drawn, unlike libvlc, which
            // renders the video into the given surface.
            @Override
            public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            }

            @Override
            public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
                layoutListener = onNewVideoLayoutListener;
            }

            @Override
            public void detachViews() {
                layoutListener = null;
            }
        };
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setVideoTrackEnabled(boolean enabled) {
        videoTrackEnabled = enabled;
    }

    public void play() {
        if (released || playing || media == null) {
            return;
        }
        if (buffered) {
            // After the end, playing starts over.
            if (time >= getLength()) {
                time = 0;
            }
            startPlaying();
            return;
        }
        dispatch(Event.Opening, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                buffer();
            }
        }).start();
    }

    /**
     * Reads the file through on a worker thread, reporting each tenth read as Buffering.
     */
    private void buffer() {
        long size = media.file.length();
        long read = 0;
        int reported = -1;
        long started = SystemClock.uptimeMillis();
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(media.file)) {
            int n;
            while (!released && (n = in.read(buf)) != -1) {
                read += n;
                int percent = (int) (read * 100 / Math.max(size, 1));
                if (percent / 10 != reported / 10) {
                    reported = percent;
                    dispatch(Event.Buffering, percent);
                }
            }
        } catch (IOException e) {
            read = -1;
        }
        final boolean failed = read < 0 || !media.parsed;
        final long bytes = read;
        final long took = Math.max(SystemClock.uptimeMillis() - started, 1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    dispatch(Event.EncounteredError, 0);
                    return;
                }
                media.stats.readBytes = (int) bytes;
                media.stats.demuxReadBytes = (int) bytes;
                media.stats.inputBitrate = bytes / (float) took;
                buffered = true;
                startPlaying();
                Media.VideoTrack video = getCurrentVideoTrack();
                if (video != null && layoutListener != null) {
                    layoutListener.onNewVideoLayout(null, video.width, video.height, video.width, video.height, 1, 1);
                }
            }
        });
    }

    private void startPlaying() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        dispatch(Event.Playing, 0);
        scheduleEnd();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endReached);
        if (playing && media.length > 0) {
            handler.postDelayed(endReached, (long) ((media.length - time) / rate));
        }
    }

    public void pause() {
        if (playing) {
            time = getTime();
            halt();
            dispatch(Event.Paused, 0);
        }
    }

    public void stop() {
        halt();
        buffered = false;
        time = 0;
        dispatch(Event.Stopped, 0);
    }

    public void release() {
        released = true;
        halt();
    }

    /**
     * Stops the clock: no more ticks, and no end to come.
     */
    private void halt() {
        playing = false;
        handler.removeCallbacks(endReached);
        handler.removeCallbacks(tick);
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return getLength() > 0;
    }

    public long getLength() {
        return media == null ? 0 : media.length;
    }

    public long getTime() {
        if (!playing) {
            return time;
        }
        return Math.min(getLength(), time + (long) ((SystemClock.uptimeMillis() - startedAt) * rate));
    }

    public void setTime(long value) {
        time = Math.max(0, Math.min(getLength(), value));
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public float getPosition() {
        return getLength() > 0 ? getTime() / (float) getLength() : 0f;
    }

    public void setPosition(float value) {
        setTime((long) (value * getLength()));
    }

    public void setRate(float value) {
        if (value > 0) {
            time = getTime();
            startedAt = SystemClock.uptimeMillis();
            rate = value;
            scheduleEnd();
        }
    }

    /**
     * The volume is ignored and 0 is always returned, whereas libvlc applies the volume to its
     * audio output.
     */
    public int setVolume(int volume) {
        return 0;
    }

    public int getAudioTracksCount() {
        return media == null ? 0 : media.audioTracks;
    }

    public int getVideoTracksCount() {
        return media != null && media.videoTrack != null ? 1 : 0;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return videoTrackEnabled && media != null ? media.videoTrack : null;
    }

    public TrackDescription[] getAudioTracks() {
        int count = getAudioTracksCount();
        if (count == 0) {
            return null;
        }
        TrackDescription[] tracks = new TrackDescription[count];
        for (int i = 0; i < count; i++) {
            tracks[i] = new TrackDescription(i + 1, "Track " + (i + 1));
        }
        return tracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        if (index < 1 || index > getAudioTracksCount()) {
            return false;
        }
        audioTrack = index;
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        if (subtitles.isEmpty()) {
            return null;
        }
        TrackDescription[] tracks = new TrackDescription[subtitles.size()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new TrackDescription(i + 1, subtitles.get(i));
        }
        return tracks;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        if (index != -1 && (index < 1 || index > subtitles.size())) {
            return false;
        }
        spuTrack = index;
        return true;
    }

    /**
     * Only subtitle files that exist are taken.
     */
    public boolean addSlave(int type, Uri uri, boolean select) {
        File file = new File(uri.getPath());
        if (type != Media.Slave.Type.Subtitle || !file.isFile()) {
            return false;
        }
        subtitles.add(file.getName());
        if (select) {
            spuTrack = subtitles.size();
        }
        return true;
    }
}
