/* Stand-in for LibVLC (org.videolan.android:libvlc-all is served, but new LibVLC(ctx) loads native code and kills the JVM here). It plays by handing on to media3's ExoPlayer. */
package org.videolan.libvlc;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;

/** Must be used on the main thread, where its ExoPlayer lives. */
public class MediaPlayer {
    /**
     * Only these five types are ever sent here; libVLC also sends others, such as TimeChanged and
     * Stopped.
     */
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int LengthChanged = 0x111;

        public final int type;
        private final long mLength;

        Event(int type, long length) {
            this.type = type;
            mLength = length;
        }

        public long getLengthChanged() {
            return mLength;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final ExoPlayer mPlayer;
    private EventListener mListener;
    private long mLength;

    public MediaPlayer(LibVLC libVLC) {
        // LibVLC seeks in files without seek information (ADTS AAC among them); constant-bitrate seeking does that here
        mPlayer = new ExoPlayer.Builder(libVLC.mContext, new DefaultMediaSourceFactory(libVLC.mContext,
                new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)))
                .setLooper(Looper.getMainLooper()).build();
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    fire(Event.Playing, 0);
                } else if (mPlayer.getPlaybackState() == Player.STATE_READY && !mPlayer.getPlayWhenReady()) {
                    fire(Event.Paused, 0);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && mPlayer.getDuration() != C.TIME_UNSET
                        && mPlayer.getDuration() != mLength) {
                    mLength = mPlayer.getDuration();
                    fire(Event.LengthChanged, mLength);
                } else if (state == Player.STATE_ENDED) {
                    fire(Event.EndReached, 0);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                fire(Event.EncounteredError, 0);
            }
        });
    }

    private void fire(int type, long length) {
        if (mListener != null) {
            mListener.onEvent(new Event(type, length));
        }
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public void setMedia(Media media) {
        mLength = 0;
        mPlayer.setMediaItem(MediaItem.fromUri(media.mUri));
        mPlayer.prepare();
    }

    public void play() {
        if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
            mPlayer.prepare();
        }
        mPlayer.play();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        // No Stopped event follows, unlike libVLC; the player is then idle, so play() prepares it
        // again from the start.
        mPlayer.stop();
        mPlayer.seekTo(0);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /** Milliseconds. */
    public void setTime(long time, boolean fast) {
        // fast is ignored: libVLC may seek more quickly but less exactly when it is true, while
        // ExoPlayer here always seeks exactly.
        mPlayer.seekTo(time);
    }

    public long getTime() {
        return mPlayer.getCurrentPosition();
    }

    /** Milliseconds, 0 while unknown. */
    public long getLength() {
        return mLength;
    }

    public float getRate() {
        return mPlayer.getPlaybackParameters().speed;
    }

    public void setRate(float rate) {
        mPlayer.setPlaybackSpeed(rate);
    }

    public void release() {
        mPlayer.release();
    }
}
