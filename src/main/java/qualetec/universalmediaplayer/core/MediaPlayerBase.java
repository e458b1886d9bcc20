/*
 * Declares a media player that draws into a Surface. Its operations cover choosing a source,
 * playback control, seeking by time or by position, volume, audio and subtitle tracks, playback
 * rate and video size. State changes reach the listener given to setOnEventListener as a
 * PlayerStates value plus an untyped argument. Two hooks let the render loop pass a surface
 * texture and per-frame updates.
 */
package qualetec.universalmediaplayer.core;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

/**
 * The media player behind Unity's video texture.
 */
public interface MediaPlayerBase {

    /**
     * Opening through EncounteredError name player conditions, while TimeChanged and
     * PositionChanged report playback progress.
     */
    enum PlayerStates {
        Opening,
        Buffering,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged
    }

    interface OnEventListener {
        /**
         * The argument is typed Object, so a listener must cast it itself.
         */
        void onEventListener(PlayerStates state, Object arg);
    }

    /**
     * Returns the underlying player object untyped.
     */
    Object getPlayer();

    void setOptions(String[] options);

    void setVideoSurface(Surface surface);

    void setDataSource(Uri path);

    boolean play();

    void pause();

    void stop();

    void release();

    long duration();

    void setVolume(int value);

    int getVolume();

    int getAudioTracksLength();

    int getAudioTrackId(int index);

    String getAudioTrackName(int index);

    int getAudioTrack();

    void setAudioTrack(int value);

    int getSpuTracksLength();

    int getSpuTrackId(int index);

    String getSpuTrackName(int index);

    int getSpuTrack();

    void setSpuTrack(int value);

    boolean setSubtitleFile(String filepath);

    void setTime(long value);

    long getTime();

    void setPosition(float value);

    float getPosition();

    boolean isPlaying();

    boolean isReady();

    boolean isSeekable();

    boolean isReleased();

    void setPlaybackRate(float value);

    float getPlaybackRate();

    int getVideoWidth();

    int getVideoHeight();

    void setOnEventListener(OnEventListener listener);

    /**
     * Unity's render loop calls this when a video frame reaches its texture.
     */
    void onInitFrame(SurfaceTexture surfaceTexture);

    /**
     * Unity's render loop calls this every frame.
     */
    void onUpdate();
}
