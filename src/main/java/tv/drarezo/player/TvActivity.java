/*
 * Runs a remote-driven live TV screen that plays provider streams and archive recordings through
 * LibVLC. onStart sets active and calls open, which fetches the playlist on the io executor;
 * applyPlaylist fills channels and categories, and filter derives the visible, sorted shown list
 * that both channel lists display. play asks the server for a stream per channel, start hands the
 * URL to the player, and fullscreen swaps between the browser layout and full-screen video with
 * its side list and control bar. All state is touched on the main thread only, and background
 * answers are posted back through ui and dropped when their captured epoch no longer matches. The
 * tick runnable polls session status every second until onStop, which bumps epoch and closes the
 * remote session.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Every field is read and written on the main thread; background tasks hand results back through
 * ui.post.
 */
public class TvActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so playlist, channel, status and close requests reach the server one at a
     * time, in the order they were submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from io so guide fetches never wait behind channel switches; onDestroy stops it
     * with shutdownNow.
     */
    final ExecutorService guideIo = Executors.newSingleThreadExecutor();
    /**
     * channels holds the whole playlist in server order, while shown is the filtered, sorted
     * subset whose indexes match the rows of channelAdapter.
     */
    final ArrayList<MainActivity.Channel> channels = new ArrayList<>();
    final ArrayList<MainActivity.Channel> shown = new ArrayList<>();
    /**
     * Index 0 is the all-channels entry, index 1 the favourites entry, and the remaining entries
     * are playlist groups; the category click handler relies on this layout.
     */
    final ArrayList<String> categories = new ArrayList<>();

    LibVLC vlc;
    MediaPlayer player;
    FrameLayout outer;
    FrameLayout videoFrame;
    LinearLayout browser;
    LinearLayout side;
    LinearLayout bar;
    ListView categoryList;
    ListView channelList;
    ListView sideCats;
    ListView sideChannels;
    ArrayAdapter<String> categoryAdapter;
    ArrayAdapter<String> channelAdapter;
    EditText search;
    FrameLayout preview;
    TextView status;
    TextView channelTitle;
    TextView nowProgramme;
    TextView hint;
    TextView zapOsd;
    TextView clock;
    SeekBar seek;
    Button pause;
    /**
     * Focus-only white outline for the preview; fullscreen removes it and leaving fullscreen puts
     * it back.
     */
    Drawable previewFocus;

    /**
     * token is checked in onCreate to be 64 hex characters; an empty session means no remote
     * session is open.
     */
    String token = "";
    String clientId = "";
    String session = "";
    /**
     * selected is the channel that is playing, requested the channel last asked for, and pending
     * the newest choice made while a channel request was still busy.
     */
    String selected = "";
    String group = "";
    String pending = "";
    String requested = "";
    /**
     * active is true between onStart and onStop; background results are ignored while it is false.
     */
    boolean active;
    boolean full;
    boolean playingArchive;
    boolean software;
    /**
     * busy marks a channel request in flight; opening marks a playlist request in flight.
     */
    boolean busy;
    boolean opening;
    PlaylistLoading playlistLoading;
    int nowGuideAttempts;
    boolean startupConsumed;
    /**
     * Bumped by onStop, so any callback that captured an older value discards its result.
     */
    int epoch;
    /**
     * Bumped whenever fullscreen is left, so a channel answer that arrives after the user went
     * back to the browser does not pull them into fullscreen again.
     */
    int navigationEpoch;
    /**
     * Only 500 or 1200 ever end up here; onCreate replaces any other stored value with 500.
     */
    int liveCacheMs = 500;
    long lastPoll;
    long lastZapKey;
    /**
     * Time of the first failure in the current streak of status polls, or 0 after a successful
     * poll.
     */
    long statusFailureSince;
    boolean statusInFlight;
    /**
     * Set once StatusPolicy.stop ends playback; it halts polling until the user reopens TV from
     * the dialog.
     */
    boolean statusBlocked;
    int selectedCategory;

    /**
     * The activity finishes before building any UI when the token is missing or is not exactly 64
     * hex characters, so later code can assume a well-formed token.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppDiagnostics.install(this);
        AppDiagnostics.event("TV_CREATE", saved == null ? "fresh" : "restored");
        AppStyle.applyDevice(this);
        token = getIntent().getStringExtra("token");
        clientId = getIntent().getStringExtra("clientId");
        if (token == null || !token.matches("[a-fA-F0-9]{64}")) {
            finish();
            return;
        }
        // Normalised to empty so preference names built from "saved-" + clientId and the
        // ParentalGate calls never see null.
        if (clientId == null) clientId = "";
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        liveCacheMs = getSharedPreferences("device", MODE_PRIVATE).getInt("tv-buffer-ms", 500);
        if (liveCacheMs != 500 && liveCacheMs != 1200) liveCacheMs = 500;
        build();
    }

    int dp(int value) { return AppStyle.dp(this, value); }

    /**
     * Shared factory for every button on screen, so they all get one size and style and react to
     * remote clicks through Remote.click.
     */
    Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        AppStyle.button(b);
        b.setTextSize(13);
        b.setMinHeight(dp(36));
        b.setMinimumHeight(dp(36));
        b.setPadding(dp(8), dp(4), dp(8), dp(4));
        Remote.click(b, action);
        return b;
    }

    /**
     * Builds the whole view tree once; children of outer stack in the order they are added: video,
     * browser, side list, control bar, zap OSD, and the playlist loading overlay on top.
     */
    void build() {
        outer = new FrameLayout(this);
        outer.setBackground(new NeuralBackdrop());
        setContentView(outer);
        AppStyle.insets(this, outer);

        videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(Color.BLACK);
        videoFrame.setVisibility(View.INVISIBLE);
        // Starts as an invisible 1x1 frame; positionVideo later sizes it, and start makes it
        // visible.
        outer.addView(videoFrame, new FrameLayout.LayoutParams(1, 1));
        VLCVideoLayout video = new VLCVideoLayout(this);
        videoFrame.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        videoFrame.setFocusable(true);
        // OK on the video opens the side channel list in fullscreen; in the browser it enters
        // fullscreen, but only once a channel has been selected.
        Remote.click(videoFrame, () -> {
            if (full) showSide();
            else if (!selected.isEmpty()) fullscreen(true);
        });
        GradientDrawable line = AppStyle.shape(this, Color.TRANSPARENT, Design.WHITE);
        line.setStroke(dp(5), Design.WHITE);
        StateListDrawable focus = new StateListDrawable();
        focus.addState(new int[] {android.R.attr.state_focused}, line);
        focus.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        previewFocus = focus;
        videoFrame.setForeground(previewFocus);
        // Holds the frame at scale 1 whenever focus changes, so only the outline marks focus.
        videoFrame.setOnFocusChangeListener((view, has) -> {
            view.setScaleX(1f);
            view.setScaleY(1f);
        });

        // This network cache is only the player default; start sets a per-media value that takes
        // precedence.
        vlc = new LibVLC(this, new ArrayList<>(Arrays.asList(
                "--network-caching=1000",
                "--no-video-title-show")));
        player = new MediaPlayer(vlc);
        // Subtitles are enabled, and a texture view is used unless AppStyle.hardwareTv reports
        // otherwise.
        player.attachViews(video, null, true, !AppStyle.hardwareTv(this));
        // Player events are delivered off the main thread, so each is posted to ui and ignored
        // once the activity is destroyed.
        player.setEventListener(e -> ui.post(() -> {
            if (isDestroyed()) return;
            if (e.type == MediaPlayer.Event.EncounteredError) {
                AppDiagnostics.event("VLC_ERROR", "tv");
                status.setText(playingArchive
                        ? "Архив поставщика не открылся. Проверьте доступность этой передачи."
                        : "Поток не открылся. Попробуйте другой канал.");
            } else if (e.type == MediaPlayer.Event.Buffering) {
                // Shows the buffering percentage until it reaches 99 or playback is running; for
                // example, 42.7 shows as 42%.
                status.setText(e.getBuffering() >= 99f || player.isPlaying()
                       ? (playingArchive ? "Архив провайдера" : "Прямой эфир")
                       : "Загрузка потока · " + (int) e.getBuffering() + "%");
            } else if (e.type == MediaPlayer.Event.Playing) {
                status.setText(playingArchive ? "Архив провайдера" : "Прямой эфир");
                // Only live playback is remembered as the startup channel, never an archive
                // recording.
                if (!playingArchive) for (MainActivity.Channel channel : channels) if (channel.id.equals(selected)) { StartupChannel.remember(this, clientId, channel); break; }
            }
        }));

        browser = Design.col(this);
        browser.setPadding(dp(12), dp(8), dp(12), dp(6));
        outer.addView(browser, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout head = Design.row(this);
        loading = new ProgressBar(this);
        loading.setIndeterminateTintList(ColorStateList.valueOf(Design.MINT));
        loading.setContentDescription("Загружаем каналы");
        loading.setVisibility(View.GONE);
        head.addView(loading, new LinearLayout.LayoutParams(dp(28), dp(28)));
        head.addView(Design.brand(this), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(button("Главная", this::leave));
        // Returns to the caller with tab "film" in the result.
        head.addView(button("Кинотеатр", () -> { setResult(Activity.RESULT_OK, new Intent().putExtra("tab", "film")); finish(); }));
        browser.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

        LinearLayout body = Design.row(this);
        body.setGravity(Gravity.TOP);
        browser.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout cats = Design.col(this);
        cats.setBackground(Design.panel(this, false));
        Design.pad(cats, 7);
        cats.addView(Design.text(this, "КАТЕГОРИИ", 12, Design.MUTED, true));
        categoryList = list();
        cats.addView(categoryList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body.addView(cats, new LinearLayout.LayoutParams(dp(138), MATCH_PARENT));

        LinearLayout channels = Design.col(this);
        channels.setPadding(dp(8), 0, dp(8), 0);
        search = Design.search(this, "Поиск каналов");
        channels.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
        // Each keystroke re-runs filter, so the channel list follows the query as it is typed.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){ filter(); }public void afterTextChanged(Editable s){}});
        channelList = list();
        channels.addView(channelList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body.addView(channels, new LinearLayout.LayoutParams(dp(245), MATCH_PARENT));

        LinearLayout info = Design.col(this);
        body.addView(info, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        preview = new FrameLayout(this);
        info.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Any layout change of the preview box moves the video frame to match it.
        preview.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> positionVideo());
        channelTitle = Design.text(this, "Выберите канал слева", 19, Design.WHITE, true);
        channelTitle.setMaxLines(2);
        info.addView(channelTitle);
        status = Design.text(this, "Подключаем телевидение…", 12, Design.MUTED, false);
        info.addView(status);
        nowProgramme = Design.text(this, "Программа / архив — информация поставщика", 12, Design.MUTED, false);
        nowProgramme.setMaxLines(2);
        info.addView(nowProgramme);
        LinearLayout actions = Design.row(this);
        actions.addView(button("Во весь экран", () -> { if (!selected.isEmpty()) fullscreen(true); }), new LinearLayout.LayoutParams(0, dp(44), 1));
        actions.addView(button("Программа / архив", this::showGuide), new LinearLayout.LayoutParams(0, dp(44), 1));
        info.addView(actions);
        LinearLayout second = Design.row(this);
        second.addView(button("★ Избранное", this::favorite), new LinearLayout.LayoutParams(0, dp(42), 1));
        // Flips the decoder flag and replays the current channel, because start reads software
        // only when it builds the media.
        second.addView(button("Декодер", () -> {
            software = !software;
            status.setText(software ? "Программный декодер" : "Аппаратный декодер");
            if (!selected.isEmpty()) play(selected);
        }), new LinearLayout.LayoutParams(0, dp(42), 1));
        second.addView(button("Каналы", () -> new AlertDialog.Builder(this)
            .setItems(new String[] {"Вернуть скрытые каналы", "Заблокировать 18+", "Буфер"}, (dialog, which) -> {
                // Clears every hidden channel for this client, then rebuilds the list so they
                // appear again.
                if (which == 0) {
                    getSharedPreferences("saved-" + clientId, MODE_PRIVATE).edit().remove("hidden").apply();
                    filter();
                } else if (which == 1) {
                    // Locks the gate, drops adult channels from the list, and stops playback and
                    // leaves fullscreen if the playing channel is adult.
                    ParentalGate.lock(); filter(); if (isAdultSelected()) { player.stop(); selected = ""; fullscreen(false); }
                } else chooseBuffer();
            }).show()), new LinearLayout.LayoutParams(0, dp(42), 1));
        info.addView(second);
        hint = Design.text(this, "← → колонки · ↑ ↓ выбор · OK открыть · удерживать OK действия · Назад главная", 11, Design.MUTED, false);
        browser.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, dp(24)));
        // The video frame needs an id for channelList to name it as its right focus target; the
        // lists already got ids in list().
        videoFrame.setId(View.generateViewId());
        categoryList.setNextFocusRightId(channelList.getId());
        channelList.setNextFocusLeftId(categoryList.getId());
        channelList.setNextFocusRightId(videoFrame.getId());

        side = Design.row(this);
        side.setPadding(dp(10), dp(12), dp(10), dp(12));
        side.setBackgroundColor(0xF20B1727);
        FrameLayout.LayoutParams sideParams = new FrameLayout.LayoutParams(dp(405), MATCH_PARENT, Gravity.LEFT);
        outer.addView(side, sideParams);
        LinearLayout sideCatBox = Design.col(this);
        sideCatBox.addView(Design.text(this, "Категории", 14, Design.MINT, true));
        sideCats = list();
        sideCatBox.addView(sideCats, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        side.addView(sideCatBox, new LinearLayout.LayoutParams(dp(130), MATCH_PARENT));
        LinearLayout sideChannelBox = Design.col(this);
        sideChannelBox.setPadding(dp(8), 0, 0, 0);
        sideChannelBox.addView(Design.text(this, "Каналы · OK смотреть", 14, Design.MINT, true));
        sideChannels = list();
        sideChannelBox.addView(sideChannels, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        side.addView(sideChannelBox, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        side.setVisibility(View.GONE);
        sideCats.setNextFocusRightId(sideChannels.getId());
        sideChannels.setNextFocusLeftId(sideCats.getId());

        bar = Design.col(this);
        bar.setPadding(dp(18), dp(12), dp(18), dp(16));
        bar.setBackgroundColor(0xF00B1727);
        outer.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        clock = Design.text(this, "Прямой эфир", 13, Design.WHITE, true);
        bar.addView(clock);
        // Seek positions are in thousandths of the recording length.
        seek = new SeekBar(this); seek.setMax(1000); seek.setProgressTintList(ColorStateList.valueOf(Design.MINT)); bar.addView(seek);
        // Only user drags on a seekable archive with a known length move the player; for example,
        // a length of 3,600,000 ms at progress 250 seeks to 900,000 ms.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s,int p,boolean u){ if(u&&playingArchive&&player.isSeekable()&&player.getLength()>0)player.setTime(player.getLength()*p/1000); } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){ armHide(); } });
        LinearLayout playerButtons = Design.row(this);
        playerButtons.addView(button("−10 сек", () -> jump(-10000)), new LinearLayout.LayoutParams(0, dp(44), 1));
        // Toggles pause and play, and restarts the bar's hide timer.
        pause = button("Пауза", () -> { if (player.isPlaying()) player.pause(); else player.play(); armHide(); });
        playerButtons.addView(pause, new LinearLayout.LayoutParams(0, dp(44), 1));
        playerButtons.addView(button("+30 сек", () -> jump(30000)), new LinearLayout.LayoutParams(0, dp(44), 1));
        playerButtons.addView(button("Программа", this::showGuide), new LinearLayout.LayoutParams(0, dp(44), 1));
        playerButtons.addView(button("В эфир", () -> { if (!selected.isEmpty()) play(selected); }), new LinearLayout.LayoutParams(0, dp(44), 1));
        bar.addView(playerButtons);
        bar.setVisibility(View.GONE);

        zapOsd = Design.text(this, "", 16, Design.WHITE, true);
        zapOsd.setPadding(dp(14), dp(10), dp(14), dp(10));
        zapOsd.setBackground(Design.panel(this, false));
        zapOsd.setMaxLines(3); zapOsd.setVisibility(View.GONE);
        FrameLayout.LayoutParams osd = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        osd.leftMargin = dp(20); osd.topMargin = dp(20); outer.addView(zapOsd, osd);

        // One adapter serves both category lists, highlighting the row at selectedCategory.
        categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            public View getView(int p, View c, ViewGroup parent) {
                TextView t = rowText(getItem(p), 13);
                t.setBackground(Design.panel(TvActivity.this, p == selectedCategory));
                return t;
            }
        };
        categoryList.setAdapter(categoryAdapter);
        sideCats.setAdapter(categoryAdapter);
        // Rows are drawn from shown by position, so the adapter's item count must stay equal to
        // shown.size(); filter keeps the two in step, and the playing channel gets a marker and
        // the accent colour.
        channelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            public View getView(int p, View c, ViewGroup parent) {
                MainActivity.Channel ch = shown.get(p);
                TextView t = rowText((selected.equals(ch.id) ? "▶  " : "") + ch.title, 14);
                t.setTextColor(selected.equals(ch.id) ? Design.MINT : Design.WHITE);
                return t;
            }
        };
        channelList.setAdapter(channelAdapter); sideChannels.setAdapter(channelAdapter);
        AdapterView.OnItemClickListener openCategory = (p, v, pos, id) -> {
            // The two fixed entries are never gated; other adult categories need an unlock, and a
            // successful unlock runs the same selection steps.
            if (pos >= 2 && ParentalGate.adult(categories.get(pos)) && !ParentalGate.unlocked(clientId)) {
                ParentalGate.require(this, clientId, () -> { selectedCategory = pos; group = categories.get(pos); filter(); categoryAdapter.notifyDataSetChanged(); (full ? sideChannels : channelList).requestFocus(); });
                return;
            }
            selectedCategory = pos;
            // group "" means all channels, "*" means favourites, and anything else names a
            // playlist group; focus then moves to the channel list of the current mode.
            group = pos == 0 ? "" : pos == 1 ? "*" : categories.get(pos); filter(); categoryAdapter.notifyDataSetChanged(); (full ? sideChannels : channelList).requestFocus();
        };
        categoryList.setOnItemClickListener(openCategory); sideCats.setOnItemClickListener(openCategory);
        // The bounds check skips clicks on rows that shown no longer has.
        AdapterView.OnItemClickListener open = (p, v, pos, id) -> { if (pos < shown.size()) play(shown.get(pos).id); };
        channelList.setOnItemClickListener(open); sideChannels.setOnItemClickListener(open);
        installChannelMenu(channelList); installChannelMenu(sideChannels);
        outer.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> positionVideo());
        // The overlay gets open as its retry action and leave as its exit action.
        playlistLoading = new PlaylistLoading(this, this::open, this::leave);
        outer.addView(playlistLoading, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        showPlaylistLoading();
    }

    /**
     * Each list gets a generated id so the focus links set in build can point at it; the divider
     * is replaced by a 4 dp gap.
     */
    ListView list() {
        ListView view = new ListView(this);
        view.setId(View.generateViewId());
        view.setDivider(null); view.setDividerHeight(dp(4)); Remote.list(view); return view;
    }

    TextView rowText(String value, int size) {
        TextView text = Design.text(this, value, size, Design.WHITE, true);
        text.setPadding(dp(10), dp(8), dp(10), dp(8));
        text.setMinHeight(dp(44)); text.setMaxLines(2); text.setBackground(Design.panel(this, false)); Remote.passive(text); return text;
    }

    /**
     * In fullscreen the video fills outer; otherwise it copies the preview's size and its window
     * position relative to outer's content area, so for a preview at x 520 inside an outer at x 0
     * with 24 padding the left margin is 496.
     */
    void positionVideo() {
        if (videoFrame == null) return;
        FrameLayout.LayoutParams next;
        if (full) {
            next = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        } else {
            // A preview that has not been laid out yet has width 0, and the frame keeps its old
            // placement until a later layout pass.
            if (preview.getWidth() == 0) return;
            int[] own = new int[2];
            int[] root = new int[2];
            preview.getLocationInWindow(own);
            outer.getLocationInWindow(root);
            next = new FrameLayout.LayoutParams(preview.getWidth(), preview.getHeight());
            next.leftMargin = own[0] - root[0] - outer.getPaddingLeft();
            next.topMargin = own[1] - root[1] - outer.getPaddingTop();
        }
        // Layout params are only replaced when they change, since every replacement starts a new
        // layout pass that calls back into this method.
        ViewGroup.LayoutParams old = videoFrame.getLayoutParams();
        if (old instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) old;
            if (current.width == next.width && current.height == next.height
                    && current.leftMargin == next.leftMargin && current.topMargin == next.topMargin) return;
        }
        videoFrame.setLayoutParams(next);
    }

    /**
     * Resets fullscreen and every channel choice and hides all panels behind the loading overlay;
     * it does not stop the player.
     */
    void showPlaylistLoading() {
        if (playlistLoading == null) return;
        full = false; selected = ""; requested = ""; pending = "";
        outer.setTag(null); videoFrame.setForeground(previewFocus);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        outer.requestApplyInsets();
        ui.removeCallbacks(hideBar); ui.removeCallbacks(hideZap); if (zapOsd != null) zapOsd.setVisibility(View.GONE);
        if (channelTitle != null) channelTitle.setText("Выберите канал слева");
        browser.setVisibility(View.GONE); side.setVisibility(View.GONE); bar.setVisibility(View.GONE); videoFrame.setVisibility(View.INVISIBLE);
        playlistLoading.loading();
    }

    void playlistFailure(String reason) { browser.setVisibility(View.GONE); playlistLoading.failed(reason); }
    /**
     * Exchanges the validated token for a playlist and a remote session.
     */
    JSONObject fetchPlaylist() throws Exception { return MainActivity.api("/tv/native/open", MainActivity.json("token", token)); }

    /**
     * Skips the call while a playlist request runs or a session is already open, so repeated
     * onStart or retry calls start at most one request.
     */
    void open() {
        if (opening || !session.isEmpty()) return;
        opening = true; showPlaylistLoading(); final int generation = epoch;
        io.execute(() -> {
            JSONObject result = null; Exception failure = null;
            try { result = fetchPlaylist(); } catch (Exception error) { failure = error; }
            final JSONObject prepared = result;
            final Exception error = failure;
            ui.post(() -> {
                // A stale answer still opened a remote session, so release it
                if (generation != epoch || !active || isDestroyed()) { if (prepared != null) closeRemote(prepared.optString("session")); return; }
                opening = false;
                // ApiError messages are shown as they are; any other failure gets a generic
                // connection message.
                if (error != null) { playlistFailure(error instanceof MainActivity.ApiError ? error.getMessage() : "Проверьте интернет и повторите загрузку."); return; }
                // applyPlaylist may already have stored the session before a malformed channel
                // made it throw, so the session is cleared and closed here.
                try { applyPlaylist(prepared); } catch (Exception badData) { final String staleSession = session; session = ""; closeRemote(staleSession); playlistFailure("Плейлист пуст или временно недоступен. Повторите загрузку или проверьте подписку в кабинете."); }
            });
        });
    }

    /**
     * An empty session or an empty or missing channel array closes whatever session came back and
     * throws, which open turns into the empty-playlist failure.
     */
    void applyPlaylist(JSONObject result) throws Exception {
        String currentSession = result.optString("session");
        JSONArray array = result.optJSONArray("channels");
        if (currentSession.isEmpty() || array == null || array.length() == 0) { closeRemote(currentSession); throw new Exception("Empty playlist"); }
        session = currentSession; channels.clear(); TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) { MainActivity.Channel channel = new MainActivity.Channel(array.getJSONObject(i)); channels.add(channel); names.add(channel.group); }
        // Groups come from a TreeSet, so they are de-duplicated and sorted by plain string order
        // after the two fixed entries.
        categories.clear(); categories.add("Все каналы"); categories.add("Избранное"); categories.addAll(names);
        categoryAdapter.clear(); categoryAdapter.addAll(categories); filter();
        status.setText("Каналов: " + channels.size() + " · OK для запуска");
        // Focus lands on the first channel row, so the remote can be used at once.
        playlistLoading.ready(); browser.setVisibility(View.VISIBLE); browser.post(this::positionVideo); channelList.requestFocus(); if (!shown.isEmpty()) channelList.setSelection(0);
        // The startup request from the intent runs at most once per activity instance; resumeTitle
        // takes precedence over startupLast.
        if (!startupConsumed && getIntent().hasExtra("resumeTitle")) {
            startupConsumed = true;
            MainActivity.Channel match = RecentChannels.resolve(getIntent().getStringExtra("resumeTitle"),
                    getIntent().getStringExtra("resumeGroup") == null ? "" : getIntent().getStringExtra("resumeGroup"), channels);
            if (match != null) play(match.id); else status.setText("Канал больше недоступен. Выберите другой.");
        } else if (!startupConsumed && getIntent().getBooleanExtra("startupLast", false)) {
            startupConsumed = true;
            MainActivity.Channel last = StartupChannel.resolve(this, clientId, channels);
            if (last != null) play(last.id);
        }
    }
    ProgressBar loading;

    /**
     * Keeps a channel when its title is not hidden, it is not adult unless unlocked, it matches
     * the chosen group or favourites, and its lower-cased title contains the query; an empty query
     * matches every title.
     */
    void filter() {
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        Set<String> favorites = getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getStringSet("favorites", Collections.emptySet());
        shown.clear(); ArrayList<String> labels = new ArrayList<>();
        for (MainActivity.Channel channel : channels) {
            if (getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getStringSet("hidden", Collections.emptySet()).contains(channel.title)) continue;
            if (ParentalGate.adult(channel.group + " " + channel.title) && !ParentalGate.unlocked(clientId)) continue;
            boolean ok = group.isEmpty() || group.equals(channel.group) || (group.equals("*") && favorites.contains(channel.title));
            if (ok && channel.title.toLowerCase(Locale.ROOT).contains(query)) { shown.add(channel); labels.add(channel.title); }
        }
        // labels is rebuilt after sorting, because the adapter rows must follow the sorted order
        // of shown.
        sortShown();
        labels.clear(); for (MainActivity.Channel channel : shown) labels.add(channel.title);
        channelAdapter.clear(); channelAdapter.addAll(labels); channelAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false when nothing is selected, since no channel id equals the empty string.
     */
    boolean isAdultSelected() { for (MainActivity.Channel channel : channels) if (channel.id.equals(selected)) return ParentalGate.adult(channel.group + " " + channel.title); return false; }

    void sortShown() {
        // Collections.sort is stable, so channels without a saved position keep their playlist
        // order; with a saved order of B then A, shown A, B, C becomes B, A, C.
        final ArrayList<String> order = order();
        // Channels without a saved position go to the end
        Collections.sort(shown, (a, b) -> {int ai = order.indexOf(a.title); int bi = order.indexOf(b.title); return Integer.compare(ai < 0 ? Integer.MAX_VALUE : ai, bi < 0 ? Integer.MAX_VALUE : bi);});
    }

    /**
     * The saved order is a JSON array of titles; when parsing fails the titles read before the
     * failure are kept, and with nothing stored the list is empty.
     */
    ArrayList<String> order() { ArrayList<String> names = new ArrayList<>(); try { JSONArray a = new JSONArray(getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getString("order", "[]")); for (int i = 0; i < a.length(); i++) names.add(a.getString(i)); } catch (Exception ignored) {} return names; }

    /**
     * A touch long click and a long OK press on the selected row open the same channel menu.
     */
    void installChannelMenu(ListView list) { list.setOnItemLongClickListener((p, v, pos, id) -> { if (pos < shown.size()) channelMenu(shown.get(pos)); return true; });
        Remote.longList(list, () -> { int pos = list.getSelectedItemPosition(); if (pos >= 0 && pos < shown.size()) channelMenu(shown.get(pos)); }); }

    void channelMenu(MainActivity.Channel channel) {
        Set<String> favorites = getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getStringSet("favorites", Collections.emptySet());
        // Favourites, hidden channels and order are stored by title rather than id; moving up or
        // down first appends every playlist title missing from the saved order, then swaps the two
        // titles there, so with no saved order and channels A, B, C, moving B up saves B, A, C.
        new AlertDialog.Builder(this).setTitle(channel.title).setItems(new String[] {favorites.contains(channel.title) ? "Убрать из избранного" : "Добавить в избранное", "Переместить выше", "Переместить ниже", "Скрыть канал"}, (dialog, which) -> {
            SharedPreferences preferences = getSharedPreferences("saved-" + clientId, MODE_PRIVATE);
            if (which == 0) { Set<String> next = new HashSet<>(preferences.getStringSet("favorites", Collections.emptySet())); if (!next.add(channel.title)) next.remove(channel.title); preferences.edit().putStringSet("favorites", next).apply(); }
            else if (which == 3) { Set<String> hidden = new HashSet<>(preferences.getStringSet("hidden", Collections.emptySet())); hidden.add(channel.title); preferences.edit().putStringSet("hidden", hidden).apply(); if (channel.id.equals(selected)) { player.stop(); selected = ""; requested = ""; } }
            else { int old = shown.indexOf(channel), next = old + (which == 1 ? -1 : 1); if (next >= 0 && next < shown.size()) { ArrayList<String> order = order(); for (MainActivity.Channel item : channels) if (!order.contains(item.title)) order.add(item.title); int oldGlobal = order.indexOf(channel.title), nextGlobal = order.indexOf(shown.get(next).title); Collections.swap(order, oldGlobal, nextGlobal); preferences.edit().putString("order", new JSONArray(order).toString()).apply(); } }
            // Every menu action ends with filter, so hide, favourite and move results show at
            // once.
            filter();
        }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * Adult channels need an unlock first, and the same call is retried once it succeeds.
     */
    void play(String id) {
        for (MainActivity.Channel item : channels) if (item.id.equals(id) && ParentalGate.adult(item.group + " " + item.title) && !ParentalGate.unlocked(clientId)) { ParentalGate.require(this, clientId, () -> play(id)); return; }
        // Without an open session there is nothing to ask for a stream, so the request is dropped.
        if (session.isEmpty()) return;
        requested = id;
        showZap(id, true);
        // Only one channel request at a time; the latest choice waits in pending
        if (busy) { pending = id; return; }
        // The session, epoch and navigationEpoch are captured so the answer can be checked against
        // the state that exists when it arrives.
        busy = true; final String currentSession = session; final int generation = epoch; final int navigation = navigationEpoch; status.setText("Открываем канал…");
        io.execute(() -> {
            JSONObject result = null; Exception failure = null;
            try { result = MainActivity.api("/tv/native/channel", MainActivity.json("session", currentSession, "channel", id)); } catch (Exception error) { failure = error; }
            final JSONObject prepared = result; final Exception error = failure;
            ui.post(() -> {
                // A stale answer is dropped without clearing busy; onStop has already reset busy
                // in that case.
                if (generation != epoch || !active || isDestroyed()) return;
                busy = false;
                // A different newer choice replaces this answer and is requested instead; if the
                // newer choice is the same channel, this answer is used.
                if (!pending.isEmpty()) { String next = pending; pending = ""; if (!next.equals(id)) { play(next); return; } }
                // On failure requested falls back to the playing channel, so zapping continues
                // from what is actually on screen.
                if (error != null) { requested = selected; status.setText(error instanceof MainActivity.ApiError ? error.getMessage() : "Нет связи с источником."); zapOsd.setText("Не удалось переключить канал"); ui.removeCallbacks(hideZap); ui.postDelayed(hideZap, 2500); return; }
                // The channel is checked again, because it may have been hidden or the gate locked
                // while the request ran.
                for (MainActivity.Channel item : channels) if (item.id.equals(id) && (getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getStringSet("hidden", Collections.emptySet()).contains(item.title) || (ParentalGate.adult(item.group + " " + item.title) && !ParentalGate.unlocked(clientId)))) { requested = selected; status.setText("Канал скрыт или заблокирован"); return; }
                // Fullscreen is entered only if the user has not left fullscreen since the request
                // began; the now-playing line is refreshed 500 ms after the stream starts.
                try { playingArchive = false; start(prepared); selected = id; requested = id; nowGuideAttempts = 0; ui.removeCallbacks(refreshNow); ui.postDelayed(refreshNow, 500); for (MainActivity.Channel channel : channels) if (channel.id.equals(id)) { channelTitle.setText(channel.title); break; } channelAdapter.notifyDataSetChanged(); if (navigation == navigationEpoch) { fullscreen(true); hideSide(); showZap(id, false); } } catch (Exception corrupt) { requested = selected; status.setText("Некорректный ответ сервера."); }
            });
        });
    }

    final Runnable hideZap = new Runnable() { public void run() { if (zapOsd != null) zapOsd.setVisibility(View.GONE); } };
    /**
     * Skipped while a channel request is busy, since loadNow would read a selected value that is
     * about to change.
     */
    final Runnable refreshNow = new Runnable() { public void run() { if (active && !busy && !selected.isEmpty()) loadNow(); } };
    /**
     * The bar stays up while the seek bar is being held.
     */
    final Runnable hideBar = new Runnable() { public void run() { if (full && !seek.isPressed()) { bar.setVisibility(View.GONE); videoFrame.requestFocus(); } } };
    /**
     * Runs each second while active; onStop's removeCallbacksAndMessages ends the chain and
     * onStart starts it again.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (!active) return;
        // If the gate locked while an adult channel played, playback stops and the browser
        // returns.
        if (!selected.isEmpty() && isAdultSelected() && !ParentalGate.unlocked(clientId)) { player.stop(); selected = ""; requested = ""; fullscreen(false); filter(); status.setText("Раздел 18+ заблокирован"); }
        pause.setText(player.isPlaying() ? "Пауза" : "Продолжить");
        // seekable means an archive that seeks and has a known length; for example, time 900,000 of
        // 3,600,000 ms puts the seek bar at 250.
        boolean seekable = playingArchive && player.isSeekable() && player.getLength() > 0; seek.setEnabled(seekable);
        if (seekable && !seek.isPressed()) { seek.setProgress((int) (player.getTime() * 1000 / player.getLength())); clock.setText(time(player.getTime()) + " / " + time(player.getLength())); } else if (!playingArchive) clock.setText("↑ следующий · ↓ предыдущий · OK каналы · ← → управление");
        // Poll the session status every 15 seconds
        if (!session.isEmpty() && !busy && !statusInFlight && !statusBlocked && System.currentTimeMillis() - lastPoll > 15000) {
            // Only one poll is in flight at a time, and none while a channel request is busy or
            // after polling was blocked.
            lastPoll = System.currentTimeMillis(); statusInFlight = true; final String current = session;
            final int generation = epoch;
            io.execute(() -> { Exception failure = null; try { MainActivity.api("/tv/native/status", MainActivity.json("session", current)); } catch (Exception error) { failure = error; } final Exception polled = failure; ui.post(() -> {
                if (generation != epoch || !active) return;
                statusInFlight = false;
                // A successful poll ends the failure streak.
                if (polled == null) { statusFailureSince = 0; return; }
                if (statusFailureSince == 0) statusFailureSince = System.currentTimeMillis();
                AppDiagnostics.event("TV_STATUS_ERROR", polled.getClass().getSimpleName() + (StatusPolicy.denied(polled) ? " " + ((MainActivity.ApiError) polled).code : ""));
                // StatusPolicy.stop decides from the error, the start of the streak and the
                // current time whether playback must end.
                if (StatusPolicy.stop(polled, statusFailureSince, System.currentTimeMillis())) {
                    player.stop(); statusBlocked = true;
                    String reason = polled instanceof MainActivity.ApiError ? polled.getMessage() : "Нет связи с сервером. Просмотр приостановлен.";
                    // Reopening clears the block and the streak, closes the old session and loads
                    // a new playlist.
                    new AlertDialog.Builder(TvActivity.this).setTitle("Просмотр приостановлен").setMessage(reason).setPositiveButton("Открыть ТВ заново", (dialog, button) -> { statusBlocked = false; statusFailureSince = 0; String old = session; session = ""; closeRemote(old); fullscreen(false); open(); }).setNeutralButton("Диагностика", (dialog, button) -> AppDiagnostics.show(TvActivity.this)).setNegativeButton("Закрыть", null).show();
                }
            }); });
        }
        ui.postDelayed(this, 1000); } };

    /**
     * Moves through the ids in shown, starting from the position ChannelZapper.cursor picks out of
     * pending, requested and selected.
     */
    void zap(int direction) {
        ArrayList<String> ids = new ArrayList<>(); for (MainActivity.Channel channel : shown) ids.add(channel.id);
        String next = ChannelZapper.next(ids, ChannelZapper.cursor(pending, requested, selected), direction);
        // && binds tighter than ||, so an empty result always stops, while landing on the playing
        // channel stops only when nothing is pending or busy and live is playing; from an archive
        // it returns to live.
        if (next.isEmpty() || next.equals(selected) && pending.isEmpty() && !busy && !playingArchive) return;
        play(next);
    }

    /**
     * Shown only in fullscreen and only for channels in shown; the position is 1-based, so the
     * third of 40 favourites reads 3 / 40, and it hides after 2 seconds.
     */
    void showZap(String id, boolean loading) {
        if (zapOsd == null || !full) return;
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).id.equals(id)) {
            String label = group.isEmpty() ? "Все каналы" : group.equals("*") ? "Избранное" : group;
            zapOsd.setText((i + 1) + " / " + shown.size() + " · " + label + "\n" + shown.get(i).title + (loading ? " · Переключаем…" : ""));
            zapOsd.setVisibility(View.VISIBLE); ui.removeCallbacks(hideZap); ui.postDelayed(hideZap, 2000); return;
        }
    }

    /**
     * The choice is saved at once, but start reads liveCacheMs only when it builds the next media.
     */
    void chooseBuffer() {
        new AlertDialog.Builder(this)
                .setTitle("Буфер прямого эфира")
                .setSingleChoiceItems(new String[] {"Быстрое переключение · 500 мс", "Устойчивое соединение · 1200 мс"}, liveCacheMs == 500 ? 0 : 1, (dialog, which) -> {
                    liveCacheMs = which == 0 ? 500 : 1200;
                    getSharedPreferences("device", MODE_PRIVATE).edit().putInt("tv-buffer-ms", liveCacheMs).apply();
                    dialog.dismiss(); Toast.makeText(this, "Применится при следующем переключении", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * Only a "direct" mode answer is accepted; anything else throws, which play and showGuide turn
     * into an error message.
     */
    void start(JSONObject result) throws Exception {
        AppDiagnostics.event("TV_PLAY", "direct");
        statusBlocked = false; statusFailureSince = 0;
        if (!"direct".equals(result.optString("mode"))) throw new Exception();
        // MainActivity.directUri gets the URL first, and if it throws, the current stream is not
        // stopped.
        String value = result.getString("url"); MainActivity.directUri(value); player.stop(); Media media = new Media(vlc, Uri.parse(value));
        // The local Media reference is released in finally, even when an option call throws;
        // archives use a fixed 1000 ms cache and live streams the chosen buffer.
        try { media.setHWDecoderEnabled(!software, false); media.addOption(":network-caching=" + (playingArchive ? 1000 : liveCacheMs)); player.setMedia(media); } finally { media.release(); }
        videoFrame.setVisibility(View.VISIBLE); player.play(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Leaving fullscreen bumps navigationEpoch, drops any pending choice, resets requested to the
     * playing channel and returns focus to its row.
     */
    void fullscreen(boolean on) {
        full = on; videoFrame.setForeground(on ? null : previewFocus); outer.setTag(on ? Boolean.TRUE : null);
        browser.setVisibility(on ? View.GONE : View.VISIBLE);
        if (!on) { navigationEpoch++; pending = ""; requested = selected; ui.removeCallbacks(hideZap); if (zapOsd != null) zapOsd.setVisibility(View.GONE); side.setVisibility(View.GONE); bar.setVisibility(View.GONE); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); outer.requestApplyInsets(); channelList.requestFocus(); int p = 0; for (int i=0;i<shown.size();i++) if (shown.get(i).id.equals(selected)) p=i; channelList.setSelection(p); }
        else { outer.setPadding(0,0,0,0); bars(); videoFrame.requestFocus(); }
        positionVideo();
    }

    /**
     * Does nothing outside fullscreen; it is called again on window focus and configuration
     * changes, since the system bars can come back then.
     */
    void bars() { if (full) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN); }
    /**
     * The side list opens on the playing channel, or on the first row when that channel is not in
     * shown.
     */
    void showSide() { if (!full) return; bar.setVisibility(View.GONE); side.setVisibility(View.VISIBLE); sideChannels.requestFocus(); int p = 0; for (int i=0;i<shown.size();i++) if (shown.get(i).id.equals(selected)) p=i; sideChannels.setSelection(p); }
    void hideSide() { side.setVisibility(View.GONE); videoFrame.requestFocus(); }
    void showBar() { side.setVisibility(View.GONE); bar.setVisibility(View.VISIBLE); pause.requestFocus(); armHide(); }
    /**
     * Restarts the 7 second timer that hides the control bar.
     */
    void armHide() { ui.removeCallbacks(hideBar); ui.postDelayed(hideBar, 7000); }
    /**
     * Seeks within the recording and clamps to its bounds: time 5000 with delta -10000 lands at 0,
     * and targets beyond a known length stop at the length.
     */
    void jump(long delta) {
        if (playingArchive && player.isSeekable()) {
            long target = Math.max(0, player.getTime() + delta);
            if (player.getLength() > 0) target = Math.min(player.getLength(), target);
            player.setTime(target);
        } else {
            Toast.makeText(this, playingArchive ? "Поставщик не разрешает перемотку этой записи" : "Перемотка доступна в архиве провайдера", Toast.LENGTH_SHORT).show();
        }
        armHide();
    }
    /**
     * Toggles the playing channel in favourites and refreshes the list; nothing happens when no
     * channel is selected.
     */
    void favorite() { for (MainActivity.Channel channel : channels) if (channel.id.equals(selected)) { Set<String> next = new HashSet<>(getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getStringSet("favorites", Collections.emptySet())); boolean added = next.add(channel.title); if (!added) next.remove(channel.title); getSharedPreferences("saved-" + clientId, MODE_PRIVATE).edit().putStringSet("favorites", next).apply(); Toast.makeText(this, added ? "Добавлено в избранное" : "Убрано из избранного", Toast.LENGTH_SHORT).show(); filter(); return; } }

    /**
     * In fullscreen, Back is consumed on both down and up but acts only on an uncancelled up, so
     * the default back handling never sees it.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (full && event.getKeyCode() == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) backFromPlayback(); return true; }
        // With no overlay open, OK opens the side list, up and down zap, and left, right or menu
        // open the control bar.
        if (full && side.getVisibility() != View.VISIBLE && bar.getVisibility() != View.VISIBLE) {
            int key = event.getKeyCode();
            if (Remote.ok(key)) { if (event.getAction() == KeyEvent.ACTION_UP) showSide(); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                // Held keys zap at most every 160 ms
                if (event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled()) { long now = SystemClock.uptimeMillis(); if (event.getRepeatCount() == 0 || now - lastZapKey >= 160) { lastZapKey = now; zap(key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1); } }
                // Up and channel-up move by +1, down and channel-down by -1.
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MENU) { if (event.getAction() == KeyEvent.ACTION_UP) showBar(); return true; }
        }
        // Any key press while the bar is showing keeps it open for another 7 seconds.
        if (full && bar.getVisibility() == View.VISIBLE && event.getAction() == KeyEvent.ACTION_DOWN) armHide();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes one layer at a time: the side list, then the control bar, then fullscreen.
     */
    void backFromPlayback() { if (side.getVisibility() == View.VISIBLE) hideSide(); else if (bar.getVisibility() == View.VISIBLE) { bar.setVisibility(View.GONE); ui.removeCallbacks(hideBar); videoFrame.requestFocus(); } else fullscreen(false); }
    @Override public void onBackPressed() { if (full) backFromPlayback(); else leave(); }
    /**
     * Returns to the caller with tab "home" in the result.
     */
    void leave() { AppDiagnostics.event("TV_LEAVE", "home button/back"); setResult(Activity.RESULT_OK, new Intent().putExtra("tab", "home")); finish(); }
    @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); outer.post(this::positionVideo); bars(); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) bars(); }
    /**
     * onStop cleared the session, so each start loads the playlist anew and restarts the tick.
     */
    @Override protected void onStart() { super.onStart(); active = true; open(); ui.post(tick); }
    /**
     * Bumping epoch voids every background result still on its way, the parental gate locks again
     * on every stop, and the ui queue is cleared along with tick and all timers.
     */
    @Override protected void onStop() {
        AppDiagnostics.event("TV_STOP", "finishing=" + isFinishing() + " config=" + isChangingConfigurations());
        statusInFlight = false;
        ParentalGate.lock();
        if (loading != null) loading.setVisibility(View.GONE);
        active = false; epoch++; opening=false; busy=false; pending=""; requested=""; ui.removeCallbacksAndMessages(null); if (player != null) player.stop(); String current = session; session = ""; closeRemote(current); super.onStop(); }

    /**
     * Closing is fire-and-forget; server errors are ignored and an empty session is skipped.
     */
    void closeRemote(final String current) {
        if (current.isEmpty()) return;
        Runnable close = () -> { try { MainActivity.api("/tv/close", MainActivity.json("session", current)); } catch (Exception ignored) {} };
        // The executor may already be shut down; close on a separate thread then
        try { io.execute(close); } catch (RejectedExecutionException ignored) { new Thread(close, "drarezo-session-close").start(); }
    }
    /**
     * Only records the trim level; no memory is released here.
     */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppDiagnostics.event("TV_MEMORY", String.valueOf(level));
    }
    /**
     * The event listener is cleared first so no events are posted during teardown; io.shutdown
     * still lets queued close requests run, while guideIo drops pending guide work.
     */
    @Override protected void onDestroy() { if (player != null) { player.setEventListener(null); player.stop(); player.detachViews(); player.release(); } if (vlc != null) vlc.release(); io.shutdown(); guideIo.shutdownNow(); super.onDestroy(); }

    /**
     * Negative times show as 0; for example, 3,723,000 ms gives 1:02:03.
     */
    static String time(long ms) { long s = Math.max(0, ms / 1000); return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60); }

    /**
     * Captures session, channel and epoch, so the result is applied only if the same channel is
     * still playing.
     */
    void loadNow() {
        final String currentSession = session, currentId = selected; final int generation = epoch;
        guideIo.execute(() -> {
            try {
                // Guide request starts at today's midnight, Moscow time
                Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"));
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                // The day start is sent in Unix seconds.
                JSONObject result = MainActivity.api("/tv/native/guide", MainActivity.json("session", currentSession, "channel", currentId, "start", Long.toString(day.getTimeInMillis() / 1000)));
                String summary = "";
                JSONArray array = result.optJSONArray("programmes");
                long now = System.currentTimeMillis() / 1000;
                // The current programme is the first one whose start is at or before now and whose
                // end is after now.
                if (array != null) for (int i=0;i<array.length();i++) { JSONObject item = array.optJSONObject(i); if (item != null && item.optLong("start") <= now && item.optLong("end") > now) { summary = "Сейчас: " + item.optString("title"); break; } }
                // When no programme covers now, the server's message or a default text is shown.
                if (summary.isEmpty()) summary = result.optString("message", "Программа на этот час не передана");
                final String display = summary;
                // While the server reports the guide as still loading, it is fetched again every 5
                // seconds, up to 90 attempts per channel start, because play resets the counter.
                ui.post(() -> { if (generation == epoch && selected.equals(currentId) && !playingArchive) { nowProgramme.setText(display); if (result.optBoolean("loading") && nowGuideAttempts++ < 90) { ui.removeCallbacks(refreshNow); ui.postDelayed(refreshNow, 5000); } } });
            } catch (Exception ignored) { ui.post(() -> { if (generation == epoch && selected.equals(currentId) && !playingArchive) nowProgramme.setText("Программа на этот час не передана"); }); }
        });
    }

    /**
     * Blocked while a channel request is running or no channel is selected.
     */
    void showGuide() {
        if (busy) { Toast.makeText(this, "Дождитесь запуска канала", Toast.LENGTH_SHORT).show(); return; }
        if (selected.isEmpty()) { Toast.makeText(this, "Сначала выберите канал", Toast.LENGTH_SHORT).show(); return; }
        // The dialog runs on guideIo; the chosen recording is started as an archive unless the
        // answer says otherwise, and opens full-screen with the control bar.
        GuideDialog.open(this, session, selected, guideIo, result -> {
            try {
                if (!active || isDestroyed()) return;
                playingArchive = result.optBoolean("archive", true);
                nowProgramme.setText(result.optString("title", "Архив провайдера"));
                start(result);
                fullscreen(true);
                side.setVisibility(View.GONE);
                showBar();
            } catch (Exception error) {
                status.setText("Не удалось открыть архив.");
            }
        });
    }
}
