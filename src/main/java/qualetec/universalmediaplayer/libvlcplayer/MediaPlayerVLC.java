/*
 * Wraps a LibVLC media player behind the MediaPlayerBase interface and renders video into a
 * Surface supplied by the caller. Callers first store options, a surface and a data path through
 * the setters. play() then builds the LibVLC instance, the player and the Media lazily and starts
 * playback. stop() tears the player down, and release() also frees LibVLC. LibVLC playback events
 * pass through onEvent to the registered listener and record the buffering percentage, which
 * onInitFrame and onUpdate use to decide when the player becomes ready. Until then the track,
 * time, position and duration getters return defaults, the volume and rate setters only cache
 * their values, and seeks and track changes are ignored.
 */
package qualetec.universalmediaplayer.libvlcplayer;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import qualetec.universalmediaplayer.core.MediaPlayerBase;

/**
 * Implements the player event listener and the video layout listener itself, so play() can
 * register this same object with the LibVLC player and with its video output.
 */
public class MediaPlayerVLC implements MediaPlayerBase, MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {

    //LibVLC library options used keys and meanings
    private static final String VIDEO_CHROMA_KEY = "android-display-chroma";

    //activity reference
    private Activity mActivity;

    //player instances
    private LibVLC mLibVLC;
    /**
     * Created by play() and set back to null by stop(); a null check on this field is how methods
     * tell whether a playback session exists.
     */
    private MediaPlayer mMediaPlayer;

    //data path
    private Uri mDataPath;

    //video surface
    private Surface mSurface;

    //surface holder
    private SurfaceHolder mSurfaceHolder = new SurfaceHolder() {
        // Each method of this holder does nothing or returns false or null; it is only passed to
        // the video output in play(), together with mSurface.
        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int i) {

        }

        @Override
        public void setFixedSize(int i, int i1) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setFormat(int i) {

        }

        @Override
        public void setKeepScreenOn(boolean b) {

        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect rect) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    };

    //options
    private String[] mOptions;

    //player events
    private MediaPlayerBase.OnEventListener mOnEventListener;

    //buffered percentage
    private float mBuffering;

    //flag indicates if player is ready to be operated
    private boolean mIsReady;

    public MediaPlayerVLC() {
        // This call has no effect, because the holder's setKeepScreenOn is empty.
        mSurfaceHolder.setKeepScreenOn(true);
        // The Unity activity becomes the Android context handed to LibVLC in initLibVLC.
        mActivity = UnityPlayer.currentActivity;
    }

    /**
     * Description:
     * Init the new instance of LibVLC class with specified options
     *
     * @param options list of initialization options
     * @return the new instance of 'LibVLC' class
     */
    private final String [] DEFINED_LIB_OPTIONS = {"--aout=opensles"};
    /**
     * Builds the LibVLC argument list: the fixed audio output option first, then each caller
     * option that contains "--"; options without "--" are skipped here, since initMedia receives
     * the full array. A chroma option is split at "=" into two separate entries, so
     * "--android-display-chroma=X" becomes "--android-display-chroma" followed by "X", and a
     * chroma option without "=" is dropped. Any exception is logged and null is returned.
     */
    private LibVLC initLibVLC(String[] options) {
        LibVLC result = null;
        try {
            //initialize the new instance of LibVLC and setup it properties
            ArrayList<String> lOptions = new ArrayList<>();
            lOptions.addAll(Arrays.asList(DEFINED_LIB_OPTIONS));
            for(String option : options) {
                if(option.contains("--")){
                    if(option.contains(VIDEO_CHROMA_KEY)) {
                        String [] chromaValue = option.split("=");
                        if(chromaValue.length > 1){
                            lOptions.add(chromaValue[0]);
                            lOptions.add(chromaValue[1]);
                        }
                    }
                    else {
                        lOptions.add(option);
                    }
                }
            }
            result = new LibVLC(mActivity, lOptions);
            lOptions.clear();
            Log.d("Unity", "LibVLC Version: " + result.version());
        }
        catch (Exception e) {
            Log.e("Unity", getClass().toString() + "Can't initialize the new instance of 'LibVLC' class: " + e.toString());
        }
        return result;
    }

    /***
     * Description:
     * Init the new instance of 'Media' class
     *
     * @param path media data path
     * @param options player options
     * @return the new instance of Media class
     */
    private static final String HW_ACCELERATION_STATE_KEY = "hw-state";
    /**
     * These values are matched as substrings of a "hw-state" option; initMedia checks "-1" before
     * it checks for "1", so the automatic value never falls into the decoding branch.
     */
    private static final String HW_ACCELERATION_DECODING = "1";
    private static final String HW_ACCELERATION_DISABLED = "0";
    private static final String HW_ACCELERATION_AUTOMATIC = "-1";
    /**
     * Creates the Media for the path and walks the same option array that initLibVLC received. A
     * "hw-state" option is consumed here. If it contains "0", hardware decoding is disabled. If it
     * contains "-1", no hardware call is made. Any other value enables hardware decoding with
     * forcing, and if it also contains "1", ":no-omxil-dr" is added. For example, "hw-state=1"
     * enables decoding and adds that option. Every other option, including "--" ones, is added to
     * the Media unchanged.
     */
    private Media initMedia(Uri path, String[] options) {
            //initialize the new instance of media and setup it properties
            Media result = new Media(mLibVLC, path);
            for (String option : options) {
                if(option.contains(HW_ACCELERATION_STATE_KEY)) {
                    if(option.contains(HW_ACCELERATION_DISABLED)) {
                        result.setHWDecoderEnabled(false, false);
                    }
                    else if(!option.contains(HW_ACCELERATION_AUTOMATIC)) {
                        result.setHWDecoderEnabled(true, true);
                        if(option.contains(HW_ACCELERATION_DECODING)) {
                            result.addOption(":no-omxil-dr");
                        }
                    }
                }
                else {
                    result.addOption(option);
                }
            }
        return result;
    }

    /*****************************************************/
    /*************  Initialization methods  **************/
    /*****************************************************/

    @Override
    public Object getPlayer() {
        // Returns the wrapper itself, not the underlying LibVLC player.
        return this;
    }

    @Override
    public void setOptions(String[] options) {
        // Only stored. It is read when play() first builds LibVLC and again for every new Media,
        // so changes made after LibVLC exists reach only the Media options until release().
        mOptions = options;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        // Read only when play() builds a new player, so a surface set during a running session
        // takes effect after stop() and the next play().
        mSurface = surface;
    }

    @Override
    public void setDataSource(Uri path) {
        // Like the surface, the path is read only when play() creates a player, so a new source
        // needs stop() before play().
        mDataPath = path;
    }

    /*****************************************************/
    /**************  Media control methods  **************/
    /*****************************************************/

    @Override
    public boolean play() {
        // A player is built only when none exists; otherwise play() just resumes the current one.
        // mLibVLC survives stop() and is reused across sessions until release().
        if(mMediaPlayer == null) {
            try {
                //media player initialization
                if(mLibVLC == null) {
                    mLibVLC = initLibVLC(mOptions);
                }
                mMediaPlayer = new MediaPlayer(mLibVLC);
                //setup MediaPlayer instance events listener
                mMediaPlayer.setEventListener(this);
                final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                // The video output gets the caller's surface plus the no-op holder;
                // attachViews(this) registers onNewVideoLayout for size updates.
                vlcVout.setVideoSurface(mSurface, mSurfaceHolder);
                vlcVout.attachViews(this);
                //initialize surface, media data source
                Media media = initMedia(mDataPath, mOptions);
                mMediaPlayer.setMedia(media);
                // Nothing here uses the Media after setMedia, so the local reference is released
                // at once.
                media.release();
                mMediaPlayer.setVideoTrackEnabled(true);
            }
            catch (Exception e) {
                Log.e("Unity", getClass().toString() + "Can't initialize the new instance of 'MediaPlayer' class: " + e.toString());
                // A half-built player is dropped, so that the next play() sets it up again.
                if (mMediaPlayer != null) {
                    mMediaPlayer.getVLCVout().detachViews();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                // Returns false without starting playback, so the caller can call play() again.
                return false;
            }
        }
        // Reached after a fresh build and also when a player already exists, for example after
        // pause().
        mMediaPlayer.play();
        return true;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // Views are detached before the player is released, the reverse of the attach done in
            // play().
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        //reset current state
        mVideoWidth  = 0;
        mVideoHeight = 0;
        mBuffering = 0f;
        // With mIsReady cleared, the gated getters return defaults until the next session is ready
        // again, and the cleared video size lets onInitFrame take it anew. Volume and rate are
        // kept, so the next session gets them reapplied.
        mIsReady = false;
    }

    @Override
    public void release() {
        // stop() ends the session first; then the holder and the shared LibVLC instance are
        // dropped, so a later play() would build a new LibVLC.
        stop();
        mSurfaceHolder = null;
        if (mLibVLC != null) {
            mLibVLC.release();
            mLibVLC = null;
        }
    }

    /*****************************************************/
    /**********  Media player info variables  ************/
    /*****************************************************/

    @Override
    public long duration() {
        // The length comes from the player only once ready; before that the result is 0.
        return  mIsReady ? mMediaPlayer.getLength() : 0;
    }

    /*****************************************************/
    /************  Media player parameters  **************/
    /*****************************************************/

    @Override
    public void setVolume(int value) {
        // Cached even before readiness; onInitFrame and onUpdate push the cached volume to the
        // player.
        mVolume = value;
        if(mIsReady) {
            mMediaPlayer.setVolume(mVolume);
        }
    }

    @Override
    public int getVolume() {
        return mVolume;
    }

    @Override
    public int getAudioTracksLength() {
        if(mIsReady) {
            final MediaPlayer.TrackDescription[] track = mMediaPlayer.getAudioTracks();
            if (track != null) {
                return track.length;
            }
        }
        return 0;
    }

    @Override
    public int getAudioTrackId(int index) {
        // index must lie between 0 and getAudioTracksLength() minus one, because it indexes the
        // library's track array directly.
        return mIsReady ? mMediaPlayer.getAudioTracks()[index].id : 0;
    }

    @Override
    public String getAudioTrackName(int index) {
        return mIsReady ? mMediaPlayer.getAudioTracks()[index].name : "";
    }

    @Override
    public int getAudioTrack() {
        return mIsReady ? mMediaPlayer.getAudioTrack() : 0;
    }

    @Override
    public void setAudioTrack(int value) {
        if(mIsReady) {
            // LibVLC selects audio tracks by track id, as returned by getAudioTrackId, not by
            // array index.
            mMediaPlayer.setAudioTrack(value);
        }
    }

    @Override
    public int getSpuTracksLength() {
        if(mIsReady) {
            final MediaPlayer.TrackDescription[] track = mMediaPlayer.getSpuTracks();
            if (track != null) {
                return track.length;
            }
        }
        return 0;
    }

    @Override
    public int getSpuTrackId(int index) {
        // index must lie between 0 and getSpuTracksLength() minus one, because it indexes the
        // subtitle track array directly.
        return mIsReady ? mMediaPlayer.getSpuTracks()[index].id : 0;
    }

    @Override
    public String getSpuTrackName(int index) {
        return mIsReady ? mMediaPlayer.getSpuTracks()[index].name : "";
    }

    @Override
    public int getSpuTrack() {
        return mIsReady ? mMediaPlayer.getSpuTrack() : 0;
    }

    @Override
    public void setSpuTrack(int value) {
        if(mIsReady) {
            mMediaPlayer.setSpuTrack(value);
        }
    }

    @Override
    public boolean setSubtitleFile(String filepath) {
        // Works as soon as a player exists, even before readiness, and adds the file as a selected
        // subtitle slave; returns false when no player exists.
        return mMediaPlayer != null ? mMediaPlayer.addSlave(Media.Slave.Type.Subtitle, Uri.parse(filepath), true) : false;
    }

    @Override
    public void setTime(long value) {
        if(mIsReady) {
            // Seeks made before readiness are dropped, not queued.
            mMediaPlayer.setTime(value);
        }
    }

    @Override
    public long getTime() {
        return mIsReady ? mMediaPlayer.getTime() : 0;
    }

    @Override
    public void setPosition(float value) {
        if(mIsReady) {
            mMediaPlayer.setPosition(value);
        }
    }

    @Override
    public float getPosition() {
        // The position is LibVLC's fraction of the media, from 0 to 1.
        return mIsReady ? mMediaPlayer.getPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isReady() {
        return mMediaPlayer != null && mIsReady;
    }

    @Override
    public boolean isSeekable() {
        return mMediaPlayer != null && mMediaPlayer.isSeekable();
    }

    @Override
    public boolean isReleased() {
        // Reports released whenever no player exists, which includes the state after stop().
        return mMediaPlayer == null || mMediaPlayer.isReleased();
    }

    /**
     * Cached rate; setPlaybackRate pushes it to the player once ready, and onInitFrame and
     * onUpdate push it too.
     */
    private float mPlaybackRate;
    @Override
    public void setPlaybackRate(float value) {
        mPlaybackRate = value;
        if(mIsReady) {
            mMediaPlayer.setRate(mPlaybackRate);
        }
    }

    @Override
    public float getPlaybackRate() {
        return mPlaybackRate;
    }

    private int mVolume;
    /**
     * Filled by onNewVideoLayout, with the current video track from onInitFrame as a fallback;
     * reset to 0 by stop().
     */
    private int mVideoWidth;
    private int mVideoHeight;

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /*****************************************************/
    /***********  Media player listeners  ****************/
    /*****************************************************/

    @Override
    public void setOnEventListener(MediaPlayerBase.OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Each call reapplies the cached volume and rate, fills any missing video size from the
     * current track, sets the texture's default buffer size when both dimensions are known, and
     * marks the player ready once buffering has reached 100. The layout size wins over the track
     * size, since track values are used only for fields at 0 or below. For example, a layout of
     * 1920x1080 keeps those values even if the track reports others.
     */
    @Override
    public void onInitFrame(final SurfaceTexture surfaceTexture) {
        //apply all known player properties
        mMediaPlayer.setVolume(mVolume);
        mMediaPlayer.setRate(mPlaybackRate);
        //check for media data
        final Media.VideoTrack videoTrack = mMediaPlayer.getCurrentVideoTrack();
        if(videoTrack != null) {
            //take the resolution from the current video track
            //only if the video layout didn't provide it
            if(mVideoWidth <= 0) {
                mVideoWidth = videoTrack.width;
            }
            if(mVideoHeight <= 0) {
                mVideoHeight = videoTrack.height;
            }
        }
        //initialize surface texture with known data
        if(mVideoWidth > 0 && mVideoHeight > 0) {
            surfaceTexture.setDefaultBufferSize(mVideoWidth, mVideoHeight);
        }
        //check that player has enough buffered data
        if(mBuffering >= 100f) {
            //change state to READY
            mIsReady = true;
        }
    }

    @Override
    public void onUpdate() {
        if(mMediaPlayer != null) {
            // Covers media without video: while not ready and at least one audio track exists,
            // volume and rate are reapplied on each call. With no video track, readiness depends
            // on buffering alone.
            if(!mIsReady &&
               mMediaPlayer.getAudioTracksCount() > 0) {
                //apply all known player properties
                mMediaPlayer.setRate(mPlaybackRate);
                mMediaPlayer.setVolume(mVolume);
                //check for media data
                //if file contains only audio change state to READY
                if(mMediaPlayer.getVideoTracksCount() <= 0) {
                    if(mBuffering >= 100f) {
                        //change state to READY
                        mIsReady = true;
                    }
                }
            }
        }
    }

    /**
     * Records the full decoded size; the visible size and the sample aspect ratio are not used.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout,
                                 int width,
                                 int height,
                                 int visibleWidth,
                                 int visibleHeight,
                                 int sarNum,
                                 int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * setOnEventListener must be called before play(), since every handled event calls the
     * listener directly. Time and position changes forward their new value, Buffering forwards its
     * percentage, the other handled events pass null, and unlisted event types are ignored.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Opening, null);
                break;
            case MediaPlayer.Event.Buffering:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Buffering, event.getBuffering());
                // The stored percentage drives readiness: onInitFrame and onUpdate compare it
                // against 100.
                mBuffering = event.getBuffering();
                break;
            case MediaPlayer.Event.EndReached:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.EndReached, null);
                break;
            case MediaPlayer.Event.Paused:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Paused, null);
                break;
            case MediaPlayer.Event.Stopped:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Stopped, null);
                break;
            case MediaPlayer.Event.EncounteredError:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.EncounteredError, null);
                break;
            case MediaPlayer.Event.TimeChanged:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.TimeChanged, event.getTimeChanged());
                break;
            case MediaPlayer.Event.PositionChanged:
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.PositionChanged, event.getPositionChanged());
                break;
            default:
                break;
        }
    }

    /**
     * Joins fifteen counters from the current Media's statistics with "@" in a fixed order, from
     * readBytes to sendBitrate, with no trailing separator. For example, counters 1 through 15
     * give "1@2@...@15". Returns null before readiness or when the library provides no stats.
     */
    public String expandedGetMediaStats() {
        if(mIsReady) {
            Media.Stats stats = mMediaPlayer.getMedia().getStats();
            if(stats != null) {
                String statsResult = "";
                statsResult += stats.readBytes + "@";
                statsResult += stats.inputBitrate + "@";
                statsResult += stats.demuxReadBytes + "@";
                statsResult += stats.demuxBitrate + "@";
                statsResult += stats.demuxCorrupted + "@";
                statsResult += stats.demuxDiscontinuity + "@";
                statsResult += stats.decodedVideo + "@";
                statsResult += stats.decodedAudio + "@";
                statsResult += stats.displayedPictures + "@";
                statsResult += stats.lostPictures + "@";
                statsResult += stats.playedAbuffers + "@";
                statsResult += stats.lostAbuffers + "@";
                statsResult += stats.sentPackets + "@";
                statsResult += stats.sentBytes + "@";
                statsResult += stats.sendBitrate;
                return statsResult;
            }
        }
        return null;
    }
}
