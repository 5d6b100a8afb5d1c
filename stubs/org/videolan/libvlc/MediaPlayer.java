/*
 * Stand-in for libVLC's MediaPlayer, whose native decoder cannot load on this host. It decodes
 * nothing: play() reports Playing and one video output to its listener on the main looper, pause()
 * reports Paused, the time is what setTime stored, and it has no tracks.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int EndReached = 3;
        public static final int EncounteredError = 4;
        public static final int Buffering = 5;
        public static final int TimeChanged = 6;
        public static final int LengthChanged = 7;
        public static final int ESAdded = 8;
        public static final int Vout = 9;

        private final long arg;
        private final float buffering;

        public Event(int type, long arg, float buffering) {
            super(type);
            this.arg = arg;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }

        public long getLengthChanged() {
            return arg;
        }

        public int getVoutCount() {
            return (int) arg;
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public final LibVLC libVLC;
    public EventListener listener;
    public Media media;
    public VLCVideoLayout videoLayout;
    public boolean playing;
    public boolean released;
    public long time;
    public int audioTrack = -1;
    public int spuTrack = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the display manager and both flags, which libVLC uses.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        videoLayout = layout;
    }

    public void detachViews() {
        videoLayout = null;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Opens no media first; libVLC raises these only once playback really starts.
     */
    public void play() {
        playing = true;
        post(Event.Playing, 0);
        post(Event.Vout, 1);
    }

    public void pause() {
        playing = false;
        post(Event.Paused, 0);
    }

    /**
     * Raises no event here; libVLC reports Stopped.
     */
    public void stop() {
        playing = false;
    }

    public void release() {
        released = true;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Always 0 here; libVLC reports the media's length.
     */
    public long getLength() {
        return 0;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    private void post(int type, long arg) {
        handler.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type, arg, 0f));
        });
    }
}
