/*
 * Shows a full-screen launch view: a looping muted video in a TextureView under a still poster, a
 * hidden loading fallback, and a hidden bottom panel with retry and login buttons. startVideo is
 * tried on attach, when the window becomes visible, on size changes and when the surface is ready,
 * and it only proceeds once all of these hold. stopVideo runs on the opposite events. The player
 * field identifies the current MediaPlayer, so callbacks from a released one are ignored, and
 * failed switches to the recovery panel for good.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LaunchScreen extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final TextureView video;
    private final ImageView poster;
    private final LinearLayout fallback;
    private final LinearLayout recovery;
    /**
     * False when the system animator duration scale is 0; then no video is ever started and the
     * poster stays.
     */
    private final boolean motion;
    private MediaPlayer player;
    /**
     * Set by the first-frame info event. The poster is hidden only after it, so the still image
     * covers the TextureView until real video is drawn.
     */
    private boolean renderingStarted;
    /**
     * Once set by failed, nothing in this class clears it, so playback cannot restart.
     */
    private boolean failed;
    private int videoWidth;
    private int videoHeight;
    /**
     * Raw resource the current player was built from, compared in onSizeChanged to detect a switch
     * between landscape and portrait.
     */
    private int selectedResource;

    LaunchScreen(Context context, Runnable retry, Runnable login) {
        super(context);
        setBackgroundColor(0xFF07121C);
        motion = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1F) > 0F;

        FrameLayout stage = new FrameLayout(context);
        addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        video = new TextureView(context);
        video.setSurfaceTextureListener(this);
        stage.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        poster = new ImageView(context);
        // Added after the video, so it draws on top and hides the TextureView until
        // onSurfaceTextureUpdated removes it.
        poster.setImageResource(R.drawable.launch_frame);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stage.addView(poster, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        fallback = Design.col(context);
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackgroundColor(0xFF07121C);
        fallback.addView(Design.brand(context));
        fallback.addView(Design.text(context, "Загружаем…", 15, Design.MUTED, false));
        stage.addView(fallback, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        fallback.setVisibility(GONE);

        recovery = Design.col(context);
        recovery.setGravity(Gravity.CENTER);
        recovery.setPadding(24, 12, 24, 20);
        recovery.setBackgroundColor(0xF007121C);
        recovery.addView(Design.text(context,
                "Не удалось восстановить вход. Проверьте интернет.",
                14, Design.WHITE, false));
        recovery.addView(Design.primary(context, "Повторить вход", retry));
        recovery.addView(Design.primary(context, "Другой аккаунт", login));
        addView(recovery, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        recovery.setVisibility(GONE);

        setContentDescription("Lumen. Загружаем");
    }

    /**
     * Landscape picks the TV clip; square or portrait picks the phone clip.
     */
    static int resourceForDimensions(int width, int height) {
        return width > height ? R.raw.launch_tv : R.raw.launch_phone;
    }

    /**
     * Stops playback and shows the fallback with a paused message, with the recovery panel over
     * it. Child 1 of fallback is the status text added after the brand. Child 1 of recovery is its
     * first button, which takes focus for remote navigation.
     */
    void failed() {
        failed = true;
        stopVideo();
        video.setVisibility(INVISIBLE);
        fallback.setVisibility(VISIBLE);
        ((TextView) fallback.getChildAt(1)).setText("Восстановление входа приостановлено");
        recovery.setVisibility(VISIBLE);
        recovery.getChildAt(1).requestFocus();
    }

    /**
     * Playback needs motion on, failed not set, no existing player, and an attached, visible,
     * sized view with a ready surface. A missing condition just returns, and a later callback
     * tries again.
     */
    private void startVideo() {
        if (!motion || failed || player != null || !isAttachedToWindow()
                || getWindowVisibility() != VISIBLE || !video.isAvailable()
                || getWidth() == 0 || getHeight() == 0) {
            return;                 // Reduced motion or no usable surface yet: keep the still poster.
        }
        // The clip is chosen from the current size and remembered so a later orientation flip can
        // be detected.
        selectedResource = resourceForDimensions(getWidth(), getHeight());
        renderingStarted = false;
        MediaPlayer candidate = new MediaPlayer();
        // Assigned before preparation so the listeners below can tell whether their player is
        // still the current one.
        player = candidate;
        try (AssetFileDescriptor asset = getResources()
                .openRawResourceFd(selectedResource)) {
            candidate.setDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength());
            Surface surface = new Surface(video.getSurfaceTexture());
            try {
                candidate.setSurface(surface);
            } finally {
                surface.release();
            }
            candidate.setVolume(0F, 0F);
            candidate.setLooping(true);
            // Runs after prepareAsync completes. A player replaced meanwhile, a failed screen or a
            // detached view makes it do nothing. The video size is stored so transform can crop
            // before the first frame.
            candidate.setOnPreparedListener(p -> {
                if (player != p || failed || !isAttachedToWindow()) return;
                try {
                    videoWidth = p.getVideoWidth();
                    videoHeight = p.getVideoHeight();
                    transform();
                    p.start();
                } catch (RuntimeException ignored) {
                    unavailable();
                }
            });
            candidate.setOnInfoListener((p, what, extra) -> {
                if (player == p && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    renderingStarted = true;
                }
                return false;
            });
            // Returning true marks the error as handled; the current player is dropped and the
            // poster shown.
            candidate.setOnErrorListener((p, what, extra) -> {
                if (player == p) unavailable();
                return true;
            });
            candidate.prepareAsync();
        } catch (Exception ignored) {
            unavailable();
        }
    }

    private void unavailable() {
        stopVideo();
        poster.setVisibility(VISIBLE);
    }

    /**
     * Clears player before releasing, so pending callbacks compare false. Listeners are removed so
     * queued events from the old player have nothing to run, and release errors are swallowed.
     */
    private void stopVideo() {
        MediaPlayer old = player;
        player = null;
        if (old != null) {
            old.setOnPreparedListener(null);
            old.setOnInfoListener(null);
            old.setOnErrorListener(null);
            try {
                old.release();
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Scales the video to cover the view at its own aspect ratio, cropping the overflow around the
     * centre. TextureView stretches content to its size, so each axis is multiplied by video size
     * times scale over view size. For a 1080x1920 clip in a 1920x1080 view, scale is max(1.78,
     * 0.56)=1.78, giving an x factor of 1.0 and a y factor of about 3.16.
     */
    private void transform() {
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() == 0 || getHeight() == 0) return;
        float viewW = getWidth();
        float viewH = getHeight();
        float scale = Math.max(viewW / videoWidth, viewH / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / viewW, videoHeight * scale / viewH,
                viewW / 2F, viewH / 2F);
        video.setTransform(matrix);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // If the new size maps to the other clip, the running player is dropped and the poster
        // restored; startVideo below then builds a player for the new clip.
        if (player != null && selectedResource != resourceForDimensions(w, h)) {
            stopVideo();
            poster.setImageResource(R.drawable.launch_frame);
            poster.setVisibility(VISIBLE);
        }
        transform();
        startVideo();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted to run after this call returns, giving layout a chance to set the view's size
        // first.
        post(this::startVideo);
    }

    @Override protected void onDetachedFromWindow() {
        stopVideo();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (video == null) return;
        // A hidden window releases the player and shows the poster; the player is rebuilt when the
        // window is visible again.
        if (visibility != VISIBLE) {
            stopVideo();
            poster.setVisibility(VISIBLE);
        } else {
            post(this::startVideo);
        }
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        startVideo();
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        transform();
    }
    /**
     * Returning true lets TextureView release the surface texture; the player that drew to it is
     * released first.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopVideo();
        poster.setVisibility(VISIBLE);
        return true;
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // The poster goes away only once rendering has started for a live player, so no blank
        // frame shows between poster and video.
        if (renderingStarted && player != null && !failed) poster.setVisibility(GONE);
    }
}
