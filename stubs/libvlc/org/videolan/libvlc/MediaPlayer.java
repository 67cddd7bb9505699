/*
 * Stand-in for LibVLC's MediaPlayer (see README, "Stand-ins"). It renders nothing; it does what a
 * player does with a stream it cannot decode: play() opens the media's URI on a thread of its own and
 * reads it as an HLS playlist. A readable playlist gives Buffering then Playing, seekable and with the
 * length its #EXTINF lines add up to when it ends with #EXT-X-ENDLIST; anything else gives
 * EncounteredError. Events come from that thread. pause, stop, setTime, getTime, isPlaying and
 * setVolume only keep their state.
 */
package org.videolan.libvlc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public enum ScaleType { SURFACE_BEST_FIT }

    public interface EventListener { void onEvent(Event event); }

    public static class Event {
        public static final int Buffering = 0x103, Playing = 0x104, Paused = 0x105, EncounteredError = 0x10a;
        public final int type;
        final float buffering;

        Event(int type, float buffering) { this.type = type; this.buffering = buffering; }

        public float getBuffering() { return buffering; }
    }

    final LibVLC vlc;
    volatile EventListener listener;
    Media media;
    VLCVideoLayout views;
    ScaleType scale;
    int width, height, volume = 100;
    /** generation is bumped by setMedia and stop, so a thread opening an older media stays silent; starting marks an open in flight. */
    int generation, starting = -1;
    boolean opened, playing, seekable, released;
    long time, length;

    public MediaPlayer(LibVLC vlc) { this.vlc = vlc; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) { views = layout; }

    public void detachViews() { views = null; }

    public IVLCVout getVLCVout() { return (width, height) -> { this.width = width; this.height = height; }; }

    public void setVideoScale(ScaleType type) { scale = type; }

    public synchronized void setMedia(Media media) { this.media = media; generation++; opened = false; playing = false; seekable = false; time = 0; length = 0; }

    public synchronized void play() {
        if (media == null || released || playing || starting == generation && !opened) return;
        int mine = starting = generation;
        String uri = media.uri;
        boolean resume = opened;
        new Thread(() -> {
            if (resume) { if (ready(mine)) emit(Event.Playing, 100); return; }
            emit(Event.Buffering, 0);
            long total = 0; boolean ended = false, valid = false;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    String line; boolean first = true;
                    while ((line = in.readLine()) != null) {
                        line = line.trim();
                        if (first) { valid = line.equals("#EXTM3U"); first = false; }
                        if (line.startsWith("#EXTINF:")) total += Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                        if (line.equals("#EXT-X-ENDLIST")) ended = true;
                    }
                }
            } catch (Exception e) { valid = false; }
            synchronized (this) {
                if (mine != generation) return;
                if (valid) { opened = true; seekable = ended; length = ended ? total : 0; } else starting = -1;
            }
            if (!valid) { emit(Event.EncounteredError, 0); return; }
            emit(Event.Buffering, 100);
            if (ready(mine)) emit(Event.Playing, 100);
        }, "libvlc-stand-in").start();
    }

    synchronized boolean ready(int mine) { if (mine != generation || released) return false; playing = true; return true; }

    void emit(int type, float buffering) { EventListener l = listener; if (l != null) l.onEvent(new Event(type, buffering)); }

    public synchronized void pause() { if (!playing) return; playing = false; new Thread(() -> emit(Event.Paused, 0), "libvlc-stand-in").start(); }

    public synchronized void stop() { generation++; opened = false; playing = false; time = 0; }

    public synchronized boolean isPlaying() { return playing; }

    public synchronized boolean isSeekable() { return seekable; }

    public synchronized long getLength() { return length; }

    public synchronized long getTime() { return time; }

    public synchronized void setTime(long time) { this.time = time; }

    public void setVolume(int volume) { this.volume = volume; }

    public void release() { released = true; listener = null; }
}
