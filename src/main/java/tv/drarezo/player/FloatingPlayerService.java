/*
 * Keeps a libVLC player running in a system overlay window, as a foreground media-playback
 * service, after an activity hands it over. start() puts the bundle in the static pending slot and
 * starts the service. onStartCommand then moves it into playback and sets up, in order, the media
 * session, the notification, the overlay window, the noisy-audio receiver and audio focus, and
 * finally reports back to the starting activity. takeForActivity() returns the player to an
 * activity and stops the service without releasing it. onDestroy releases any player the service
 * still owns and sends a close call for its session. A 15-second poll keeps checking overlay
 * permission, the lock and the server status.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class FloatingPlayerService extends Service {
    static final String CLOSE = "tv.drarezo.player.FLOATING_CLOSE";
    static final String EXPAND = "tv.drarezo.player.FLOATING_EXPAND";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this service, so a newer
     * instance is never cleared by an older one.
     */
    private static FloatingPlayerService instance;
    /**
     * Holds the bundle between start() and onStartCommand. It is cleared by whichever of
     * onStartCommand, takeForActivity or onDestroy reaches it first.
     */
    private static FloatingPlayback pending;
    /**
     * origin is cleared as soon as the start outcome has been reported. host lives until
     * onDestroy, so the activity can be told the window closed.
     */
    private static WeakReference<MainActivity> origin = new WeakReference<>(null);
    private static WeakReference<MainActivity> host = new WeakReference<>(null);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the status polls and the final close call one after another. shutdown()
     * in onDestroy still lets the queued close call run.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WindowManager wm;
    private AudioManager audio;
    private FloatingPlayback playback;
    private VLCVideoLayout video;
    private MediaSession mediaSession;
    private FloatingWindowChrome window;
    private WindowManager.LayoutParams params;
    private FloatingGeometry geometry;
    private boolean attached;
    /**
     * Set once the player is being handed back or the service is dying. Event callbacks,
     * updateWindow, the poll and start() all check it.
     */
    private boolean closing;
    private boolean noisyRegistered;
    private boolean focusHeld;
    /**
     * True only when a transient focus loss interrupted playback. A user pause or unplugged
     * headphones clear it, so a later focus gain does not restart playback.
     */
    private boolean resumeAfterFocus;
    /**
     * Time in milliseconds of the first failed status call in the current run of failures. Zero
     * means the last call succeeded.
     */
    private long failureSince;
    private AudioFocusRequest focus;

    /**
     * Also true in the gap between start() and onStartCommand, when only pending is set.
     */
    static boolean hasPlayback() {
        return pending != null || instance != null && instance.playback != null;
    }

    static boolean start(MainActivity activity, FloatingPlayback bundle) {
        // Refuses a second start, and also refuses while an old instance is closing but has not
        // yet reached onDestroy to clear instance.
        if (hasPlayback() || instance != null && instance.closing) return false;
        pending = bundle;
        origin = new WeakReference<>(activity);
        host = new WeakReference<>(activity);
        try {
            Intent intent = new Intent(activity, FloatingPlayerService.class);
            // From API 26 a background start must be a foreground start, which is why
            // onStartCommand calls startForeground right after building the notification.
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
            else activity.startService(intent);
            return true;
        } catch (RuntimeException ignored) {
            origin.clear();
            return false;
        }
    }

    /**
     * Returns the player either from a running service or, if the service has not consumed it yet,
     * from pending. In the second case onStartCommand later finds pending empty and stops itself.
     */
    static FloatingPlayback takeForActivity() {
        FloatingPlayback result;
        if (instance != null && instance.playback != null) {
            result = instance.playback;
            instance.closing = true;
            // Nulling playback before stopSelf means onDestroy sees nothing owned. It then neither
            // releases the player nor sends the close call, and does not report
            // floatingWindowClosed.
            instance.playback = null;
            instance.detachWindow();
            instance.releaseFocus();
            if (instance.mediaSession != null) {
                instance.mediaSession.release();
                instance.mediaSession = null;
            }
            instance.stopForeground(true);
            instance.stopSelf();
        } else {
            result = pending;
            pending = null;
        }
        origin.clear();
        if (result != null) {
            // Removes this service's listener and overlay views from the player. Volume is reset
            // to 100 because ducking may have left it at 20.
            result.player.setEventListener(null);
            result.player.detachViews();
            result.player.setVolume(100);
        }
        return result;
    }

    static void closeFrom(Context context) {
        // stopService leads to onDestroy, which releases the player and closes the session.
        if (hasPlayback()) context.stopService(new Intent(context, FloatingPlayerService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CLOSE comes from the notification's close action.
        if (intent != null && CLOSE.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands are ignored once a playback is owned.
        if (playback != null) return START_NOT_STICKY;
        playback = pending;
        pending = null;
        if (playback == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            createMediaSession();
            Notification notification = notification();
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(908, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(908, notification);
            // On a TV, without overlay permission, or when the playback is locked, the code jumps
            // to the catch branch so viewing can go back to the activity. It does so only after
            // startForeground, which a service started as foreground must always call.
            if (AppStyle.tv(this) || !Settings.canDrawOverlays(this) || playback.locked())
                throw new IllegalStateException();
            createWindow();
            registerNoisy();
            // Events are re-posted to the main looper and checked there against playback and
            // closing, because the player may have been handed back by the time the post runs.
            playback.player.setEventListener(event -> ui.post(() -> {
                if (playback == null || closing) return;
                if (event.type == MediaPlayer.Event.Playing) {
                    window.status.setText("");
                    publishState(true);
                } else if (event.type == MediaPlayer.Event.Paused) {
                    publishState(false);
                } else if (event.type == MediaPlayer.Event.EncounteredError) {
                    window.status.setText("Поток недоступен — разверните плеер");
                    publishState(false);
                }
            }));
            // Playback starts only with audio focus. Otherwise the player is paused and a status
            // message asks the user to expand the player.
            if (requestFocus()) {
                playback.player.play();
                publishState(true);
            } else {
                playback.player.pause();
                window.status.setText("Звук занят — разверните плеер");
                publishState(false);
            }
            ui.postDelayed(poll, 15000);
            // origin is cleared on both the success and the failure path, so the activity is
            // notified exactly once.
            MainActivity a = origin.get();
            origin.clear();
            if (a != null && !a.isDestroyed()) a.floatingWindowReady();
        } catch (Exception error) {
            AppDiagnostics.event("FLOATING_START_ERROR", error.getClass().getSimpleName());
            MainActivity a = origin.get();
            origin.clear();
            // Only an activity that can still restore takes the viewing back. Otherwise stopSelf
            // runs, and onDestroy releases the player because playback is still set.
            if (a != null && !a.isDestroyed() && a.floatingCanRestore()) {
                a.restoreFloating();
                Toast.makeText(a, "Не удалось открыть окно. Просмотр возвращён в приложение.",
                        Toast.LENGTH_LONG).show();
            } else stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void createWindow() {
        // Geometry is built from the screen size and dp sizes, one of them capped at 78% of screen
        // width. For example, with dp(340) = 1020 px on a 1080 px wide screen, Math.round(842.4) =
        // 842 is used.
        Point size = screen();
        geometry = new FloatingGeometry(size.x, size.y, dp(208), dp(148),
                Math.min(dp(340), Math.round(size.x * 0.78f)), dp(232));
        SharedPreferences saved = getSharedPreferences("floating-window", MODE_PRIVATE);
        // Restores the size and position that detachWindow wrote the last time the window closed.
        // Nothing is restored before any window has been saved.
        if (saved.contains("width")) {
            geometry.resize(saved.getInt("width", geometry.width), saved.getInt("height", geometry.height));
            geometry.move(saved.getInt("x", geometry.x), saved.getInt("y", geometry.y));
        }
        // The chrome's expand button opens the activity and its close button stops the service.
        // Drag and resize deltas are applied to geometry and pushed to the window.
        window = new FloatingWindowChrome(this, playback.title, this::expand, this::stopSelf,
                new FloatingWindowChrome.Motion() {
                    @Override
                    public void drag(int dx, int dy) {
                        geometry.move(geometry.x + dx, geometry.y + dy);
                        updateWindow();
                    }

                    @Override
                    public void resize(int dx, int dy) {
                        geometry.resize(geometry.width + dx, geometry.height + dy);
                        updateWindow();
                    }
                });
        video = new VLCVideoLayout(this);
        window.video.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        window.protectVideo();
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE leaves key input to the app below. NOT_TOUCH_MODAL lets touches outside
        // the window pass through. SECURE excludes the window content from screenshots and screen
        // recording.
        params = new WindowManager.LayoutParams(geometry.width, geometry.height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SECURE, PixelFormat.TRANSLUCENT);
        // TOP|LEFT gravity makes params.x and params.y offsets from the top-left corner, the same
        // origin the geometry coordinates use.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = geometry.x;
        params.y = geometry.y;
        wm.addView(window, params);
        attached = true;
        // After every non-empty layout of the video container, such as a resize, the new pixel
        // size goes to the VLC output so the picture is rescaled.
        window.video.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (playback != null && r > l && b > t) {
                playback.player.getVLCVout().setWindowSize(r - l, b - t);
                playback.player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            }
        });
        // The player's video views are attached after the overlay has been added to the window
        // manager.
        playback.player.attachViews(video, null, false, true);
        playback.player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
    }

    private int dp(int value) {
        return AppStyle.dp(this, value);
    }

    private Point screen() {
        Point p = new Point();
        wm.getDefaultDisplay().getSize(p);
        return p;
    }

    private void updateWindow() {
        // Does nothing once the window is detached or closing, because params would no longer
        // match a live view.
        if (!attached || closing) return;
        params.x = geometry.x;
        params.y = geometry.y;
        params.width = geometry.width;
        params.height = geometry.height;
        try {
            wm.updateViewLayout(window, params);
        } catch (RuntimeException ignored) {
            // If the window manager rejects the update, the service is shut down.
            stopSelf();
        }
    }

    /**
     * Called from both takeForActivity and onDestroy. The second call only clears the listener
     * again, because attached is already false.
     */
    private void detachWindow() {
        ui.removeCallbacks(poll);
        if (playback != null) playback.player.setEventListener(null);
        if (attached) {
            // Geometry is saved before the view is removed, so the next createWindow can restore
            // it.
            getSharedPreferences("floating-window", MODE_PRIVATE).edit()
                    .putInt("width", geometry.width)
                    .putInt("height", geometry.height)
                    .putInt("x", geometry.x)
                    .putInt("y", geometry.y)
                    .apply();
            try {
                wm.removeViewImmediate(window);
            } catch (RuntimeException ignored) {
            }
            attached = false;
        }
    }

    private void expand() {
        try {
            // REORDER_TO_FRONT brings an existing activity forward instead of stacking a new one.
            // The EXPAND action marks the launch as coming from the floating window.
            startActivity(new Intent(this, MainActivity.class)
                    .setAction(EXPAND)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (RuntimeException ignored) {
            Toast.makeText(this, "Откройте DrareZo через значок приложения", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (geometry != null) {
            Point p = screen();
            // After a rotation or other configuration change, the geometry is refitted to the new
            // screen size and applied to the window.
            geometry.bounds(p.x, p.y);
            updateWindow();
        }
    }

    private void createMediaSession() {
        mediaSession = new MediaSession(this, "DrareZo floating TV");
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, playback.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "DrareZo Player").build());
        // onPlay asks for audio focus first and plays only if it is granted. onPause clears
        // resumeAfterFocus so a later focus gain does not undo the user's pause.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                resumeAfterFocus = false;
                if (playback != null) {
                    playback.player.pause();
                    publishState(false);
                }
            }

            @Override
            public void onPlay() {
                if (playback != null && requestFocus()) {
                    resumeAfterFocus = false;
                    playback.player.play();
                    publishState(true);
                }
            }

            @Override
            public void onStop() {
                stopSelf();
            }
        });
        mediaSession.setActive(true);
    }

    private void publishState(boolean playing) {
        // The playback speed is 1 while playing and 0 while paused. The position is reported as
        // unknown because the code does not track it.
        if (mediaSession != null) mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f).build());
    }

    private Notification notification() {
        String channel = "drarezo-floating";
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves it unchanged, so calling this on every
        // start is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel c = new NotificationChannel(channel, "Плавающий плеер",
                    NotificationManager.IMPORTANCE_LOW);
            c.setSound(null, null);
            manager.createNotificationChannel(c);
        }
        int immutable = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes 91 and 92 keep the activity and service pending intents separate. Tapping
        // the notification reopens the activity, and the action sends CLOSE back to
        // onStartCommand.
        PendingIntent restore = PendingIntent.getActivity(this, 91,
                new Intent(this, MainActivity.class).setAction(EXPAND)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                immutable);
        PendingIntent stop = PendingIntent.getService(this, 92,
                new Intent(this, FloatingPlayerService.class).setAction(CLOSE),
                immutable);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel) : new Notification.Builder(this);
        // MediaStyle needs the session token, which is why onStartCommand creates the media
        // session before building the notification.
        return b.setSmallIcon(R.drawable.ic_floating_notification)
                .setContentTitle("DrareZo · " + playback.title)
                .setContentText("Просмотр поверх других приложений")
                .setContentIntent(restore).setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_TRANSPORT).setPriority(Notification.PRIORITY_LOW)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "Закрыть", stop).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()))
                .build();
    }

    private void registerNoisy() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 a receiver registered at runtime must declare whether it is exported. This
        // one is not exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, filter);
        noisyRegistered = true;
    }

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses when audio is about to switch to the speaker, such as when headphones are
            // unplugged, and shows a status message in the window.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && playback != null) {
                resumeAfterFocus = false;
                playback.player.pause();
                publishState(false);
                if (window != null) window.status.setText("Наушники отключены — разверните плеер");
            }
        }
    };

    private boolean requestFocus() {
        // Returns true without a new request while focus is held. On API 26+, focus changes are
        // delivered through the ui handler.
        if (focusHeld) return true;
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setOnAudioFocusChangeListener(focusListener, ui).build();
            result = audio.requestAudioFocus(focus);
        } else result = audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return focusHeld;
    }

    private void releaseFocus() {
        if (audio != null && focusHeld) {
            if (Build.VERSION.SDK_INT >= 26 && focus != null) audio.abandonAudioFocusRequest(focus);
            else audio.abandonAudioFocus(focusListener);
        }
        focusHeld = false;
    }

    /**
     * A permanent loss clears focusHeld so the next play asks for focus again. For example, if a
     * call arrives while playing, LOSS_TRANSIENT sets resumeAfterFocus and pauses; the following
     * GAIN restores volume 100 and resumes.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        if (playback == null) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            playback.player.setVolume(100);
            if (resumeAfterFocus) {
                resumeAfterFocus = false;
                playback.player.play();
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking only lowers the volume to 20. GAIN later restores it to 100.
            playback.player.setVolume(20);
        } else {
            if (change == AudioManager.AUDIOFOCUS_LOSS) focusHeld = false;
            resumeAfterFocus = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    && playback.player.isPlaying();
            playback.player.pause();
            publishState(false);
        }
    };

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // The playback is captured once so a result that arrives later can be matched against
            // the same bundle.
            final FloatingPlayback current = playback;
            if (current == null || closing) return;
            // Permission and the lock are checked on the main thread. Losing either one ends the
            // floating session.
            if (!Settings.canDrawOverlays(FloatingPlayerService.this) || current.locked()) {
                stopSelf();
                return;
            }
            io.execute(() -> {
                Exception error = null;
                try {
                    // The network call runs on the io thread. Its outcome is posted back to the
                    // main looper.
                    MainActivity.api("/tv/native/status", MainActivity.json("session", current.session));
                } catch (Exception e) {
                    error = e;
                }
                final Exception failure = error;
                ui.post(() -> {
                    // Drops the result if the playback was handed back or replaced, or if the
                    // service is closing.
                    if (playback != current || closing) return;
                    if (failure == null) failureSince = 0;
                    else {
                        long now = System.currentTimeMillis();
                        // For example, a first failure at 1000 ms sets failureSince to 1000, and a
                        // second failure at 16000 ms asks StatusPolicy with 1000 and 16000. Any
                        // success resets the run to zero.
                        if (failureSince == 0) failureSince = now;
                        if (StatusPolicy.stop(failure, failureSince, now)) {
                            Toast.makeText(FloatingPlayerService.this,
                                    "Просмотр завершён. Откройте DrareZo и проверьте подписку.",
                                    Toast.LENGTH_LONG).show();
                            stopSelf();
                            return;
                        }
                    }
                    // The next poll is scheduled only after this result arrives, so at most one
                    // poll is ever queued.
                    ui.postDelayed(this, 15000);
                });
            });
        }
    };

    @Override
    public void onDestroy() {
        // Setting closing first makes callbacks that are still queued bail out.
        closing = true;
        if (noisyRegistered) {
            try {
                unregisterReceiver(noisy);
            } catch (IllegalArgumentException ignored) {
            }
            noisyRegistered = false;
        }
        // Clears the scheduled poll and any event callbacks already posted.
        ui.removeCallbacksAndMessages(null);
        FloatingPlayback owned = playback;
        playback = null;
        // If the service stops before onStartCommand consumed the bundle, the pending player is
        // taken here so it still gets released.
        if (owned == null && instance == this) {
            owned = pending;
            pending = null;
        }
        detachWindow();
        releaseFocus();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (owned != null) {
            String sid = owned.session;
            owned.release();
            // The close call is queued before shutdown, so it still runs after the service is
            // gone.
            io.execute(() -> {
                try {
                    MainActivity.api("/tv/close", MainActivity.json("session", sid));
                } catch (Exception ignored) {
                }
            });
        }
        io.shutdown();
        if (instance == this) instance = null;
        origin.clear();
        MainActivity owner = host.get();
        host.clear();
        // The activity is told only when the service still owned the player, not after
        // takeForActivity handed it back.
        if (owned != null && owner != null && !owner.isDestroyed()) owner.floatingWindowClosed();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
