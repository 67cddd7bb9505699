/*
 * Runs the main screen of the player. It signs a user in with a client number and a six-digit
 * code, keeps a refresh credential through SessionVault, and then builds a home, live-TV and
 * account dashboard entirely in code. Every gated server call goes through request, which runs api
 * on the single io thread, allows one call at a time through busy, and drops replies whose
 * captured generation no longer matches; profile and referral loads use accountIo instead. On
 * phones the activity owns a LibVLC player, can hand it to FloatingPlayerService for overlay
 * viewing and takes it back in restoreBundle, while TV devices open TvActivity for live channels.
 * A poll reposted every 15 seconds while in the foreground refreshes the tariff line from the
 * session status.
 */
package tv.drarezo.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * All screen state lives in fields and is rebuilt by base, dashboard or login, so view fields such
 * as note, list or chrome are replaced whenever one of those runs and must not be cached
 * elsewhere.
 */
public class MainActivity extends Activity {
    /**
     * Base that api prefixes to every request path, so a path like "/tv/native/open" becomes a
     * full HTTPS URL.
     */
    static final String API = "https://api.exampletv.example";
    /**
     * Shorthand for the two layout size constants used throughout the view-building code.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * busy gates request so only one gated call is in flight; token, clientId, session and
     * selected use the empty string for "none"; tab holds one of "home", "tv" or "user";
     * floatingPermissionTrip marks a trip to the overlay settings screen so onStop pauses instead
     * of closing the session.
     */
    private LinearLayout root, home, accountContent, controls, navigation; private ScrollView homeScroll, accountScroll; private FrameLayout videoFrame; private TextView note, emptyVideo, nowPlaying, homeTariff, homeExpiry; private EditText user, code, search; private Button mobileGuideAction; private ProgressBar televisionLoading; private LinearLayout library, chips, nowCard; private HorizontalScrollView groupStrip; private Spinner groups; private ListView list; private ArrayAdapter<String> channelAdapter; private LibVLC vlc; private MediaPlayer player; private VLCVideoLayout video; private PlayerChrome chrome; private final ExecutorService io = Executors.newSingleThreadExecutor(); private final Handler ui = new Handler(Looper.getMainLooper()); private boolean startupPending = false; private boolean floatingPermissionTrip = false, floatingGrantedPending = false; private boolean foreground = false, busy = false, fullscreen = false, software = false; private String token = "", session = "", selected = "", clientId = "", tab = "home"; private boolean accountBusy = false, favoriteOnly = false; private String accountError = "";
    /**
     * generation is bumped by entry, login, onStop and logout, and async callbacks compare it with
     * the value they captured to drop stale replies. Three separate single-thread executors keep
     * account and guide loads from queueing behind the channel calls on io.
     */
    private int generation = 0; private JSONObject profile, referral; private FloatingPlayback restoringPlayback; private long authExpiresAt = 0; private LaunchScreen launchScreen; private MobileGuideDialog mobileGuide; private final ExecutorService accountIo = Executors.newSingleThreadExecutor(); private final ExecutorService guideIo = Executors.newSingleThreadExecutor();
    /**
     * channels holds the full list from the last open or restore; shown is the filtered subset in
     * list order, and list positions index into it.
     */
    private final List<Channel> channels = new ArrayList<>(), shown = new ArrayList<>();
    /**
     * While in the foreground, stops playback if the selected channel has become adult-locked,
     * asks for session status without the loading note when a session exists and nothing is busy,
     * then reposts itself after 15000 ms. Once foreground is false it stops reposting; onStart and
     * restoreBundle post it again.
     */
    private final Runnable poll = new Runnable() { public void run() { if (foreground && adultLocked(selected) && player != null) { player.stop(); selected = ""; if (emptyVideo != null) emptyVideo.setVisibility(View.VISIBLE); } if (foreground && !session.isEmpty() && !busy) request("/tv/native/status", json("session", session), r -> state(r), false); if (foreground) ui.postDelayed(this, 15000); } };

    /**
     * Chooses the first screen: a phone with an active floating player takes that playback back, a
     * device with no stored "mode" preference is asked its device type first and then continues to
     * entry, and otherwise entry runs directly.
     */
    @Override public void onCreate(Bundle s) {
        setTheme(R.style.AppTheme); super.onCreate(s);
        // On API 31 and later the system splash is removed as soon as its exit animation starts,
        // with no fade.
        if (Build.VERSION.SDK_INT >= 31) {
            setTranslucent(false);
            getSplashScreen().setOnExitAnimationListener(splash -> splash.remove());
        }
        // Window and activity transition animations are turned off, through
        // overrideActivityTransition on API 34 and later and overridePendingTransition below it.
        getWindow().setWindowAnimations(0);
        if (Build.VERSION.SDK_INT >= 34) overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0); else overridePendingTransition(0, 0);
        // SOFT_INPUT_ADJUST_RESIZE shrinks the layout when the keyboard opens so the login fields
        // stay visible above it.
        AppDiagnostics.install(this); AppStyle.applyDevice(this); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // hasPlayback is checked before the device-mode check, so returning from the floating
        // window skips the sign-in flow entirely.
        if (!AppStyle.tv(this) && FloatingPlayerService.hasPlayback()) restoreFloating();
        else if (!getSharedPreferences("device", MODE_PRIVATE).contains("mode")) AppStyle.choose(this, true, this::entry);
        else entry();
    }

    /**
     * Converts density-independent pixels to pixels by truncation; at density 2.75, dp(14) gives
     * 38.5 and returns 38.
     */
    int dp(int value) { return (int) (getResources().getDisplayMetrics().density * value); }
    LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    /**
     * Builds a light-coloured text label with 8 dp of padding above and below.
     */
    TextView label(String text, int size) { TextView t = new TextView(this); t.setText(text); t.setTextColor(AppStyle.TEXT); t.setTextSize(size); t.setPadding(0, dp(8), 0, dp(8)); return t; }
    /**
     * Builds a mint-tinted button with dark text that runs the given action on click.
     */
    Button button(String text, Runnable action) { Button b = new Button(this); b.setText(text); b.setTextColor(0xff073329); b.setBackgroundTintList(ColorStateList.valueOf(AppStyle.MINT)); AppStyle.button(b); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * Builds a single-line white text field with a light-grey hint and the given input type.
     */
    EditText field(String hint, int input) { EditText e = new EditText(this); e.setSingleLine(); e.setTextSize(16); e.setTextColor(Color.WHITE); e.setHintTextColor(Color.LTGRAY); e.setHint(hint); e.setInputType(input); return e; }

    /**
     * Rebuilds the bare screen shared by the login form and the dashboard: brand row, a hidden
     * loading spinner and the note line. Clearing launchScreen here means later request failures
     * no longer report to the launch screen.
     */
    void base() {
        launchScreen = null;
        // The root is recreated every time, so any views added by an earlier screen are dropped
        // along with it.
        root = column(); root.setPadding(dp(14), dp(8), dp(14), dp(4)); root.setBackground(new NeuralBackdrop()); root.setFitsSystemWindows(true); setContentView(root); AppStyle.insets(this, root);
        LinearLayout brand = Design.row(this); brand.addView(Design.brand(this), new LinearLayout.LayoutParams(0, WRAP, 1));
        // The spinner stays hidden until openTv shows it; request hides it again when the open
        // call replies.
        televisionLoading = new ProgressBar(this); televisionLoading.setIndeterminateTintList(ColorStateList.valueOf(Design.MINT)); televisionLoading.setVisibility(View.GONE);
        brand.addView(televisionLoading, new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView build = Design.text(this, "0.9.2", 10, Design.MINT, true); brand.addView(build); root.addView(brand);
        // note is the status line that request and most actions write their messages into.
        note = Design.text(this, "", 12, Design.MUTED, false); note.setPadding(0, dp(5), 0, dp(8)); root.addView(note);
    }

    /**
     * Accessors that other screens use to read the current client number and bearer token.
     */
    String currentClient() { return clientId; }
    String currentToken() { return token; }

    /**
     * Replaces the content with the launch screen while a saved session is refreshed. note is
     * created but never attached, so status writes during refresh land on a detached view. The
     * retry action reruns entry, and the other action clears the saved session and shows the login
     * form.
     */
    void showLoadingScreen() {
        root = column(); root.setBackgroundColor(0xff07121c);
        note = Design.text(this, "", 12, Design.MUTED, false);
        launchScreen = new LaunchScreen(this, this::entry, () -> { SessionVault.clear(this); login(); });
        root.addView(launchScreen, new LinearLayout.LayoutParams(MATCH, MATCH)); setContentView(root); AppStyle.insets(this, root);
    }

    /**
     * Starts sign-in from a saved session. Bumping generation drops replies from any earlier flow,
     * and clearing busy lets the refresh call through even if an older call never returned. With
     * no saved session the login form is shown instead.
     */
    void entry() {
        generation++; busy = false; accountBusy = false;
        JSONObject saved = SessionVault.load(this);
        if (saved == null) { login(); return; }
        showLoadingScreen();
        // acceptLogin handles the refresh reply exactly as it handles a fresh code verification.
        request("/auth/native/refresh", json("refresh", saved.optString("refresh")), this::acceptLogin, true);
    }

    /**
     * Checks the form before sending: the client number must be 1 to 12 digits and the code
     * exactly 6 digits. For example, "12345" as the code is rejected locally, and any failure of
     * either check puts the error on the code field.
     */
    void verifyLogin() {
        String id = user.getText().toString().trim(), entered = code.getText().toString().trim();
        if (!id.matches("[0-9]{1,12}") || !entered.matches("[0-9]{6}")) { code.setError("Введите 6 цифр из письма"); code.requestFocus(); return; }
        request("/auth/native/verify", json("userId", id, "code", entered), this::acceptLogin, true);
    }

    /**
     * Accepts a login or refresh reply. The token must be 64 hex characters and userId 1 to 12
     * digits; anything else throws, which request turns into the "could not process the reply"
     * note. The new refresh value is stored before the token is used, and authExpiresAt is later
     * compared by onStart to force a re-entry near expiry.
     */
    void acceptLogin(JSONObject r) throws Exception {
        String freshToken = r.optString("token"), freshClient = r.optString("userId");
        if (!freshToken.matches("[a-fA-F0-9]{64}") || !freshClient.matches("[0-9]{1,12}")) throw new IOException();
        SessionVault.save(this, json("refresh", r.getString("refresh")));
        // startupPending is read per client, and the first of openTv or finishLogin that sees it
        // consumes it.
        token = freshToken; clientId = freshClient; authExpiresAt = r.optLong("expiresAt"); startupPending = StartupChannel.enabled(this, clientId);
        // The form path arrives with launchScreen null, so the loading screen is shown here. login
        // and expectedClient are captured so a late profile reply cannot be applied to a newer
        // sign-in.
        if (launchScreen == null) showLoadingScreen(); int login = generation; String expectedClient = clientId;
        // Loads the profile on accountIo with the new token as bearer and keeps it only if its id
        // equals the client just signed in. Any failure leaves profile null, and the header then
        // shows dashes.
        accountIo.execute(() -> { JSONObject loaded = null; try { JSONObject result = api("/profile?id=" + expectedClient, null, freshToken).getJSONObject("profile"); if (expectedClient.equals(result.optString("id"))) loaded = result; } catch (Exception ignored) {} JSONObject finalProfile = loaded;
            // Only continues if the activity is alive, in the foreground and in the same
            // generation; if it was stopped meanwhile, onStart finds launchScreen still set and
            // runs entry again.
            ui.post(() -> { if (!isDestroyed() && foreground && login == generation) { profile = finalProfile; finishLogin(); } }); });
    }

    /**
     * Completes sign-in. The dashboard is built first, then TV devices open TvActivity with
     * startupLast when a startup channel is enabled, while phones open the channel list. The
     * account data is fetched last.
     */
    void finishLogin() {
        dashboard();
        if (AppStyle.tv(this)) {
            // Request code 507 routes the result to onActivityResult, which treats a cancelled
            // return as an interrupted view.
            if (startupPending) { startupPending = false; startActivityForResult(new Intent(this, TvActivity.class).putExtra("token", token).putExtra("clientId", clientId).putExtra("startupLast", true), 507); }
        } else openTv();
        fetchAccount();
    }

    /**
     * Shows the stepwise sign-in form: client number, send code, code field, enter. Bumping
     * generation and clearing busy discards any reply still pending from a previous screen.
     */
    void login() {
        generation++; busy = false; base();
        // The form sits in a ScrollView with weight 1 so the keyboard resize never pushes it off
        // screen.
        LinearLayout content = column(); ScrollView scroll = new ScrollView(this); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1)); Design.gap(content, AppStyle.tv(this) ? 10 : 25);
        TextView title = Design.text(this, AppStyle.tv(this) ? "Ваше телевидение. Ваш кинотеатр." : "Ваше телевидение.\nВаш кинотеатр.", AppStyle.tv(this) ? 22 : 29, Design.WHITE, true); content.addView(title);
        Design.gap(content, 12); note.setText("Добро пожаловать в ExampleTV"); LinearLayout welcomeActions = Design.row(this); welcomeActions.addView(Design.primary(this, "Создать аккаунт", () -> accountAccess("register")), new LinearLayout.LayoutParams(0, WRAP, 1)); welcomeActions.addView(Design.primary(this, "Тарифы и пополнение", () -> accountAccess("tariffs")), new LinearLayout.LayoutParams(0, WRAP, 1)); content.addView(welcomeActions);
        Design.gap(content, 12); LinearLayout form = Design.card(this, false); content.addView(form); form.addView(Design.text(this, "Вход в аккаунт", 21, Design.WHITE, true)); Design.gap(form, 8); form.addView(Design.text(this, "Номер клиента указан в личном кабинете. Код для входа придёт на вашу почту.", 14, Design.MUTED, false)); Design.gap(form, 16);
        // Numeric-only input; the IME "next" action is handled below to move focus to the send
        // button.
        user = Design.search(this, "1 · Номер клиента"); user.setId(View.generateViewId()); user.setInputType(InputType.TYPE_CLASS_NUMBER); user.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT); form.addView(user); Design.gap(form, 8);
        // The code field accepts at most 6 characters and stays hidden until a code has been sent.
        code = Design.search(this, "3 · Код из письма"); code.setId(View.generateViewId()); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) }); code.setVisibility(View.GONE);
        // The send action validates the client number, hides the keyboard and asks the server to
        // mail a code. If the number was edited while the request was in flight, the code step is
        // not revealed, so a code is never entered against a different number than the one it was
        // sent to.
        Button enter = button("4 · Войти", this::verifyLogin); enter.setId(View.generateViewId()); enter.setVisibility(View.GONE); Button send = Design.primary(this, "2 · Отправить код на почту", () -> { String id = user.getText().toString().trim(); if (!id.matches("[0-9]{1,12}")) { user.setError("Укажите номер клиента"); user.requestFocus(); return; } ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(user.getWindowToken(), 0); request("/playlist/code", json("userId", id), r -> { if (!id.equals(user.getText().toString().trim())) { note.setText("Номер клиента изменён. Отправьте код заново."); return; } note.setText("Код отправлен. Введите 6 цифр из письма."); showCodeStep(enter); }, true); }); send.setId(View.generateViewId());
        form.addView(send); Design.gap(form, 8); form.addView(code); Design.gap(form, 8); form.addView(enter);
        // Focus links need the generated ids set just above, so this must run after every setId
        // call.
        linkLoginSteps(send, enter);
        // Keyboard actions move focus along the steps: "next" on the number goes to send, and
        // "next" or "done" on the code goes to the enter button, hiding the keyboard each time.
        code.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT); user.setOnEditorActionListener((v, action, event) -> { if (action != EditorInfo.IME_ACTION_NEXT) return false; ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(user.getWindowToken(), 0); send.requestFocus(); return true; }); code.setOnEditorActionListener((v, action, event) -> { if (action != EditorInfo.IME_ACTION_NEXT && action != EditorInfo.IME_ACTION_DONE) return false; ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(code.getWindowToken(), 0); enter.requestFocus(); return true; });
        // Changing the device type reruns entry so the screen is rebuilt for the newly chosen
        // mode.
        Design.gap(content, 16); content.addView(Design.action(this, "gear", "Устройство", AppStyle.tv(this) ? "Телевизор / приставка" : "Телефон / планшет", () -> AppStyle.choose(this, false, this::entry))); Design.gap(content, 8);
        content.addView(Design.action(this, "support", "Поддержка в Telegram", "Поможем подключиться", () -> external("https://t.me/ExampleTVbot")));
    }

    /**
     * Sets up and down focus links for remote-control navigation so D-pad moves follow number,
     * send, code, enter in both directions.
     */
    void linkLoginSteps(Button send, Button enter) {
        user.setNextFocusDownId(send.getId()); user.setNextFocusForwardId(send.getId()); send.setNextFocusUpId(user.getId()); send.setNextFocusDownId(code.getId()); send.setNextFocusForwardId(code.getId()); code.setNextFocusUpId(send.getId()); code.setNextFocusDownId(enter.getId()); code.setNextFocusForwardId(enter.getId()); enter.setNextFocusUpId(code.getId());
    }

    /**
     * Reveals the code field and enter button once the server confirms a code was sent.
     */
    void showCodeStep(Button enter) {
        user.clearFocus(); code.setVisibility(View.VISIBLE); enter.setVisibility(View.VISIBLE);
        // Show the keyboard only after the row has a real layout.
        code.post(() -> {
            // The posted step can run after the activity is destroyed or the field detached, so it
            // returns early then.
            if (isDestroyed() || code.getWindowToken() == null) return;
            // The cursor moves to the end so any digits already typed stay in place.
            code.requestFocus(); code.setSelection(code.length());
            InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // restartInput makes the keyboard pick up the numeric input type of the newly shown
            // field before it is asked to show.
            keyboard.restartInput(code); keyboard.showSoftInput(code, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Builds the greeting and balance header on the home screen. On TV a screen under 400 dp tall
     * switches to compact text sizes and a 30 dp header instead of 40 dp; phones use wrap-content
     * height and allow two lines of greeting. Balance and expiry show dashes while profile is
     * null.
     */
    void homeHeader() {
        int h = getResources().getConfiguration().screenHeightDp; boolean compact = AppStyle.tv(this) && h < 400;
        LinearLayout header = Design.row(this); TextView greet = Design.text(this, AppStyle.tv(this) ? ProfileHeader.greeting(profile).replace("!", "") : ProfileHeader.greeting(profile), compact ? 16 : 20, Design.WHITE, true);
        greet.setMaxLines(AppStyle.tv(this) ? 1 : 2); greet.setEllipsize(TextUtils.TruncateAt.END); header.addView(greet, new LinearLayout.LayoutParams(0, WRAP, 1));
        LinearLayout details = Design.col(this); details.setGravity(Gravity.RIGHT); details.setPadding(dp(12), 0, 0, 0); details.addView(Design.text(this, "Баланс: " + (profile == null ? "—" : money(profile, "balance")), compact ? 11 : 13, Design.MINT, true)); details.addView(Design.text(this, "Подписка до " + (profile == null ? "—" : date(profile.optString("expiresAt"))), compact ? 10 : 11, Design.MUTED, false)); header.addView(details, new LinearLayout.LayoutParams(WRAP, WRAP)); home.addView(header, new LinearLayout.LayoutParams(MATCH, AppStyle.tv(this) ? dp(compact ? 30 : 40) : WRAP));
    }

    /**
     * Fills the side column of the TV home with recently watched channels from RecentChannels, at
     * most 2 tiles when the screen is under 400 dp tall and 3 otherwise. The local shown counter
     * shadows the shown list field.
     */
    void recentTvTiles(LinearLayout column, int h) {
        TextView title = Design.text(this, "ПОСЛЕДНИЕ КАНАЛЫ", h < 400 ? 10 : 12, Design.MUTED, true); column.addView(title, new LinearLayout.LayoutParams(MATCH, WRAP)); int shown = 0;
        for (JSONObject item : RecentChannels.read(this, clientId)) {
            String titleText = item.optString("title"), group = item.optString("group");
            // Titles in the client's "hidden" set and anything ParentalGate.adult flags by group
            // plus title are skipped without counting toward the limit.
            if (getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getStringSet("hidden", Collections.emptySet()).contains(titleText) || ParentalGate.adult(group + " " + titleText)) continue;
            LinearLayout tile = Design.row(this); tile.setBackground(Design.panel(this, false)); tile.setPadding(dp(10), dp(3), dp(10), dp(3));
            tile.addView(new Design.Icon(this, "history", Design.MINT), new LinearLayout.LayoutParams(dp(18), dp(18))); TextView name = Design.text(this, titleText, h < 400 ? 11 : 14, Design.WHITE, true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(8), 0, 0, 0); tile.addView(name, new LinearLayout.LayoutParams(0, WRAP, 1));
            // Each tile opens TvActivity with the title and group to resume, under request code
            // 507 like the other live-TV launches.
            Design.clickable(tile, () -> startActivityForResult(new Intent(this, TvActivity.class).putExtra("token", token).putExtra("clientId", clientId).putExtra("resumeTitle", titleText).putExtra("resumeGroup", group), 507));
            // Tiles share the column height through weight 1; with h of 380, the loop stops after
            // the second tile.
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(MATCH, 0, 1); tileParams.topMargin = dp(5); column.addView(tile, tileParams); if (++shown == (h < 400 ? 2 : 3)) break;
        }
        // When every entry was skipped or none exist, a placeholder takes the whole column.
        if (shown == 0) column.addView(Design.text(this, "Здесь появятся каналы, которые вы смотрели", h < 400 ? 11 : 14, Design.MUTED, false), new LinearLayout.LayoutParams(MATCH, 0, 1));
    }

    /**
     * Builds the full dashboard in one root: video area, controls, now-playing card, channel
     * library, home scroll and account scroll. switchTab later shows only the parts for the
     * current tab. A player is only created on phones; TV devices leave player null.
     */
    void dashboard() {
        base(); note.setText("Загружаем каналы…");
        if (!AppStyle.tv(this)) {
            // When restoreBundle is running, the LibVLC instance and player taken back from the
            // floating window are reused instead of new ones, which keeps the stream playing.
            vlc = restoringPlayback != null ? restoringPlayback.vlc : new LibVLC(this, new ArrayList<>(Arrays.asList("--network-caching=1000", "--no-video-title-show"))); player = restoringPlayback != null ? restoringPlayback.player : new MediaPlayer(vlc);
            // VLC events arrive off the main thread, so both handlers post to ui. Playing records
            // the selected channel as the startup channel; an error shows a decoder hint only
            // while in the foreground.
            player.setEventListener(event -> { if (event.type == MediaPlayer.Event.Playing) ui.post(() -> { for (Channel item : channels) if (item.id.equals(selected)) { StartupChannel.remember(this, clientId, item); break; } }); if (event.type == MediaPlayer.Event.EncounteredError) ui.post(() -> { if (!isDestroyed() && foreground) note.setText("Не удалось воспроизвести. Выберите другой канал или измените декодер в настройках."); }); });
        }
        // The video frame is 120 dp tall on TV and 198 dp on phones; attachViews only runs when a
        // player exists, with its last flag set from !AppStyle.hardwareTv.
        videoFrame = new FrameLayout(this); videoFrame.setBackgroundColor(Color.BLACK); video = new VLCVideoLayout(this); videoFrame.addView(video, new FrameLayout.LayoutParams(MATCH, MATCH)); root.addView(videoFrame, new LinearLayout.LayoutParams(MATCH, dp(AppStyle.tv(this) ? 120 : 198))); if (player != null) player.attachViews(video, null, true, !AppStyle.hardwareTv(this));
        // The placeholder covers the video until play or a restore hides it.
        emptyVideo = Design.text(this, "Выберите канал ниже", 15, Design.MUTED, false); emptyVideo.setGravity(Gravity.CENTER); videoFrame.addView(emptyVideo, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The play/pause toggle re-checks the parental lock on resume: a locked channel goes
        // through ParentalGate.require and then play, which fetches a fresh URL. lockedChoice is
        // captured so a later channel change does not alter what gets replayed.
        controls = Design.row(this); root.addView(controls); Button pause = button("Пауза / ▶", () -> { if (player != null) { if (player.isPlaying()) player.pause(); else if (adultLocked(selected)) { String lockedChoice = selected; ParentalGate.require(this, clientId, () -> play(lockedChoice)); } else player.play(); } }); controls.addView(pause, new LinearLayout.LayoutParams(0, dp(44), 1));
        // Toggles fullscreen through setFull, which hands the actual layout change to
        // PlayerChrome.
        controls.addView(button("Полный экран", () -> setFull(!fullscreen)), new LinearLayout.LayoutParams(0, dp(44), 1));
        // The overlay-player button exists on phones only, matching floatingPlayer's own TV check.
        if (!AppStyle.tv(this)) { Button pip = button("Поверх окон", this::floatingPlayer); pip.setTextSize(12); pip.setContentDescription("Смотреть поверх других приложений"); controls.addView(pip, new LinearLayout.LayoutParams(0, dp(44), 1)); }
        // On phones the controls are regrouped: buttons move into one horizontal first row, the
        // container turns vertical, and the full-width guide button is added below, hidden until
        // setFull shows it in fullscreen.
        if (!AppStyle.tv(this)) { LinearLayout firstRow = Design.row(this); while (controls.getChildCount() > 0) { View child = controls.getChildAt(0); controls.removeViewAt(0); firstRow.addView(child, new LinearLayout.LayoutParams(0, dp(44), 1)); } controls.setOrientation(LinearLayout.VERTICAL); controls.addView(firstRow, new LinearLayout.LayoutParams(MATCH, dp(44))); mobileGuideAction = button("Программа передач на день", this::showMobileGuide); mobileGuideAction.setVisibility(View.GONE); controls.addView(mobileGuideAction, new LinearLayout.LayoutParams(MATCH, dp(44))); }
        // The "⋯" button chooses hardware or software decoding; the choice only applies when a
        // Media is built, so the selected channel is replayed at once to use it.
        nowCard = Design.row(this); nowCard.setBackground(Design.panel(this, false)); Design.pad(nowCard, 10); nowPlaying = Design.text(this, "Прямой эфир", 15, Design.WHITE, true); nowPlaying.setMaxLines(2); nowPlaying.setEllipsize(TextUtils.TruncateAt.END); nowCard.addView(nowPlaying, new LinearLayout.LayoutParams(0, WRAP, 1)); Button options = button("⋯", () -> new AlertDialog.Builder(this).setTitle("Декодер видео").setSingleChoiceItems(new String[] { "Аппаратный", "Программный" }, software ? 1 : 0, (dialog, item) -> { software = item == 1; dialog.dismiss(); if (!selected.isEmpty()) play(selected); }).setNegativeButton("Закрыть", null).show()); nowCard.addView(options, new LinearLayout.LayoutParams(dp(48), dp(40)));
        // The phone guide button is inserted at index 1, between the channel title and the options
        // button.
        if (!AppStyle.tv(this)) { Button guide = button("Программа", this::showMobileGuide); guide.setTextSize(13); nowCard.addView(guide, 1, new LinearLayout.LayoutParams(dp(114), dp(44))); }
        // groups is never added to the layout; it only holds the selected category, which filter
        // and categoryChips read and the chips set.
        root.addView(nowCard); library = column(); root.addView(library, new LinearLayout.LayoutParams(MATCH, 0, 1)); Design.gap(library, 8); search = Design.search(this, "Найти канал"); library.addView(search); groups = new Spinner(this); groupStrip = new HorizontalScrollView(this); groupStrip.setHorizontalScrollBarEnabled(false); chips = Design.row(this); groupStrip.addView(chips); library.addView(groupStrip);
        list = new ListView(this); list.setDivider(null); list.setSelector(new ColorDrawable(0x2290ffd3));
        // The adapter holds titles only so its count matches shown; getView ignores them and
        // builds a fresh row from shown each time, so filter must keep both lists the same length.
        channelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) { @Override public View getView(int position, View convertView, ViewGroup parent) { return channelRow(position); } };
        list.setAdapter(channelAdapter); library.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1));
        // The bound check guards a click arriving while shown is being rebuilt.
        list.setOnItemClickListener((parent, view, position, id) -> { if (position < shown.size()) play(shown.get(position).id); });
        // Every text change refilters the list from scratch.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { filter(); } public void afterTextChanged(Editable s) {} });
        groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { filter(); } public void onNothingSelected(AdapterView<?> parent) {} });
        // Home and account content each live in their own weighted ScrollView, toggled by
        // switchTab.
        homeScroll = new ScrollView(this); home = column(); homeScroll.addView(home); root.addView(homeScroll, new LinearLayout.LayoutParams(MATCH, 0, 1)); accountScroll = new ScrollView(this); accountContent = column(); accountScroll.addView(accountContent); root.addView(accountScroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        // buildHome and buildAccount must run before switchTab, which shows or hides their scroll
        // views; a restored playback lands on the TV tab directly.
        chrome = new PlayerChrome(this, root, videoFrame, controls); buildHome(); buildAccount(); switchTab(restoringPlayback != null ? "tv" : "home");
    }

    /**
     * Builds one channel row from shown; views are never recycled, so every scroll inflates a new
     * row. The playing channel gets a highlighted panel, mint title and a "now playing" subtitle
     * instead of its group. The badge shows the first two letters of the title upper-cased, or
     * "TV" for an empty title.
     */
    View channelRow(int i) {
        Channel item = shown.get(i); boolean active = item.id.equals(selected); LinearLayout row = Design.row(this); row.setBackground(Design.panel(this, active)); row.setPadding(dp(12), dp(7), dp(6), dp(7)); row.setMinimumHeight(dp(AppStyle.tv(this) ? 68 : 62));
        Design.clickable(row, () -> play(item.id));
        TextView logo = Design.text(this, item.title.isEmpty() ? "TV" : item.title.substring(0, Math.min(2, item.title.length())).toUpperCase(java.util.Locale.ROOT), 16, Design.MINT, true); logo.setGravity(Gravity.CENTER); logo.setBackground(AppStyle.shape(this, 0xff16394a, 0xff245269)); row.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout textual = column(); LinearLayout.LayoutParams textualParams = new LinearLayout.LayoutParams(0, WRAP, 1); textualParams.leftMargin = dp(12); row.addView(textual, textualParams); TextView name = Design.text(this, item.title, AppStyle.tv(this) ? 19 : 15, active ? Design.MINT : Design.WHITE, true); name.setMaxLines(2); textual.addView(name); textual.addView(Design.text(this, active ? "Сейчас воспроизводится" : item.group, 11, Design.MUTED, false));
        // The star toggles the title in the client's favourites: add returns false when already
        // present, which then removes it. Favourites are keyed by title, not id, and the refilter
        // redraws the star.
        Design.Icon fav = new Design.Icon(this, isFavorite(item) ? "starOn" : "star", isFavorite(item) ? Design.MINT : Design.MUTED); fav.setPadding(dp(10), dp(10), dp(10), dp(10)); fav.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); fav.setContentDescription(isFavorite(item) ? "Убрать из избранного" : "В избранное"); fav.setFocusable(true); fav.setOnClickListener(ignored -> { Set<String> favorites = favorites(); if (!favorites.add(item.title)) favorites.remove(item.title); getSharedPreferences("saved-" + clientId, MODE_PRIVATE).edit().putStringSet("favorites", favorites).apply(); filter(); }); row.addView(fav, new LinearLayout.LayoutParams(dp(46), dp(46))); FrameLayout cell = new FrameLayout(this); FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(MATCH, WRAP); cellParams.bottomMargin = dp(6); cell.addView(row, cellParams); return cell;
    }

    /**
     * Returns a fresh copy because the set SharedPreferences returns must not be modified, and the
     * star toggle edits the result.
     */
    Set<String> favorites() { return new HashSet<>(getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getStringSet("favorites", Collections.emptySet())); }
    boolean isFavorite(Channel item) { return favorites().contains(item.title); }

    /**
     * Rebuilds the category chips: a favourites toggle first, then one chip per spinner entry,
     * with index 0 labelled as "all". A category chip is active only when favourites mode is off
     * and its index matches the spinner position; each tap rebuilds the chips so the highlight
     * moves.
     */
    void categoryChips(List<String> options) {
        chips.removeAllViews(); addChip("Избранное", favoriteOnly, () -> { favoriteOnly = !favoriteOnly; categoryChips(options); filter(); });
        // Setting the spinner also fires onItemSelected, so filter may run twice; it rebuilds from
        // scratch, so repeated runs give the same list.
        for (int i = 0; i < options.size(); i++) { final int index = i; addChip(i == 0 ? "Все" : options.get(i), !favoriteOnly && groups.getSelectedItemPosition() == i, () -> { favoriteOnly = false; groups.setSelection(index); categoryChips(options); filter(); }); }
    }
    /**
     * One pill-shaped chip: mint fill with dark text when active, card fill with muted text
     * otherwise.
     */
    void addChip(String title, boolean active, Runnable action) { TextView chip = Design.text(this, title, 12, active ? 0xff073329 : Design.MUTED, active); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(14), dp(7), dp(14), dp(7)); chip.setBackground(AppStyle.shape(this, active ? Design.MINT : Design.CARD, active ? Design.MINT : Design.LINE)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, dp(36)); params.setMargins(0, dp(9), dp(7), dp(9)); chips.addView(chip, params); Design.clickable(chip, action); }

    /**
     * Opens a fresh live session and loads its channel list. It does nothing without a token or
     * while another request is in flight. Playback stops and the old session is closed before the
     * new one is requested.
     */
    void openTv() {
        if (token.isEmpty() || busy) return; if (televisionLoading != null) televisionLoading.setVisibility(View.VISIBLE); selected = ""; if (player != null) player.stop(); closeSession();
        // The reply replaces session and the whole channel list; the TreeSet collects each group
        // once, sorted.
        request("/tv/native/open", json("token", token), r -> { session = r.getString("session"); channels.clear(); JSONArray a = r.getJSONArray("channels"); TreeSet<String> unique = new TreeSet<>();
            for (int i = 0; i < a.length(); i++) { Channel c = new Channel(a.getJSONObject(i)); channels.add(c); unique.add(c.group); }
            // Index 0 is the "all categories" entry, which filter treats as no group filter.
            List<String> categories = new ArrayList<>(); categories.add("Все категории"); categories.addAll(unique);
            // The home screen is rebuilt so its channel count reflects the new list.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); groups.setAdapter(adapter); categoryChips(categories); state(r); filter(); if (home != null) buildHome();
            // The startup channel is consumed once and resolved against the new list; if found,
            // the TV tab opens and play runs on the next loop pass, only while the activity is
            // still in the foreground.
            if (startupPending) { startupPending = false; Channel last = StartupChannel.resolve(this, clientId, channels); if (last != null) { switchTab("tv"); ui.post(() -> { if (foreground && !isDestroyed()) play(last.id); }); } } }, true); }

    /**
     * Rebuilds shown and the adapter from channels. A channel passes when it is in the selected
     * group (none at position 0), is a favourite if favourites mode is on, and its lower-cased
     * title contains the trimmed lower-cased query. An empty query matches every title.
     */
    void filter() {
        if (channelAdapter == null || search == null) return; String q = search.getText().toString().toLowerCase(java.util.Locale.ROOT).trim();
        // The group compares by exact string equality with Channel.group.
        String group = groups.getSelectedItemPosition() > 0 ? String.valueOf(groups.getSelectedItem()) : "";
        Set<String> favorites = favorites(); shown.clear(); List<String> visible = new ArrayList<>();
        for (Channel c : channels) if ((group.isEmpty() || group.equals(c.group)) && !(favoriteOnly && !favorites.contains(c.title)) && c.title.toLowerCase(java.util.Locale.ROOT).contains(q)) { shown.add(c); visible.add(c.title); }
        channelAdapter.clear(); channelAdapter.addAll(visible); channelAdapter.notifyDataSetChanged(); }

    /**
     * Reports whether a channel is adult content while the client's parental gate is locked; the
     * first channel with that id decides, and an unknown or empty id is never locked.
     */
    boolean adultLocked(String id) { for (Channel item : channels) if (item.id.equals(id)) return ParentalGate.adult(item.group + " " + item.title) && !ParentalGate.unlocked(clientId); return false; }

    /**
     * Starts a channel. A locked adult channel asks for the PIN first and retries play on success.
     * Otherwise the call is dropped while busy or with no session; selected is set before the
     * reply so row highlights and the poll refer to the new choice.
     */
    void play(String id) {
        for (Channel item : channels) if (item.id.equals(id) && ParentalGate.adult(item.group + " " + item.title) && !ParentalGate.unlocked(clientId)) { ParentalGate.require(this, clientId, () -> play(id)); return; }
        if (busy || session.isEmpty()) return; selected = id; if (player != null) player.stop();
        // The lock is checked again in the reply because it may have been applied while the
        // request was in flight. The URL must pass directUri and mode must be "direct"; either
        // failure throws, and request reports it as an unprocessable reply.
        request("/tv/native/channel", json("session", session, "channel", id), r -> { if (adultLocked(id)) { note.setText("Раздел 18+ заблокирован"); return; } String u = r.getString("url"); directUri(u); if (!"direct".equals(r.optString("mode"))) throw new IOException();
            Media m = new Media(vlc, Uri.parse(u));
            // The decoder flag and a 1000 ms network cache are set per Media; the Media is
            // released in finally so the local reference is dropped even if setup throws.
            try { m.setHWDecoderEnabled(!software, false); m.addOption(":network-caching=1000"); player.setMedia(m); } finally { m.release(); }
            // After playback starts the title, recent list and row highlight are updated,
            // landscape switches to fullscreen, and the screen is kept on; the reply's tariff also
            // refreshes the note.
            emptyVideo.setVisibility(View.GONE); for (Channel item : channels) if (item.id.equals(id)) { nowPlaying.setText(item.title); remember(item); break; } filter(); player.play(); if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) setFull(true); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); state(r); }, true); }

    /**
     * Shows the reply's tariff in the note line, or the default text when it is missing.
     */
    void state(JSONObject r) { note.setText(r.optString("tariff", "Телевидение")); }
    /**
     * Switches fullscreen through PlayerChrome; the phone guide button is visible only in
     * fullscreen. fitsSystemWindows stays on only below API 30 outside fullscreen, with later
     * versions left to AppStyle.insets.
     */
    void setFull(boolean value) {
        if (chrome == null) return; if (mobileGuideAction != null) mobileGuideAction.setVisibility(value ? View.VISIBLE : View.GONE);
        fullscreen = value; chrome.set(value); root.setFitsSystemWindows(Build.VERSION.SDK_INT < 30 && !value);
    }

    /**
     * Opens the day's programme guide for the playing channel on phones only. It needs a session,
     * a selected channel and a player, refuses while a request is busy, and shows one dialog at a
     * time.
     */
    void showMobileGuide() {
        // The session and channel are captured so a reply for an older selection is ignored.
        if (AppStyle.tv(this)) return; if (session.isEmpty() || selected.isEmpty() || player == null) { Toast.makeText(this, "Сначала выберите телеканал", Toast.LENGTH_SHORT).show(); return; } if (busy) { Toast.makeText(this, "Дождитесь завершения запроса и откройте программу", Toast.LENGTH_SHORT).show(); return; } if (mobileGuide != null && mobileGuide.showing()) return; String selectedName = "Телепрограмма"; for (Channel item : channels) if (item.id.equals(selected)) { selectedName = item.title; break; } String expectedSession = session, expectedChannel = selected; mobileGuide = new MobileGuideDialog(this, session, selected, selectedName, guideIo, r -> {
            // The archive URL gets the same direct-mode and directUri checks as live play, then
            // replaces the current stream and goes fullscreen; any failure leaves a note instead
            // of a crash.
            if (!foreground || isDestroyed() || player == null || !session.equals(expectedSession) || !selected.equals(expectedChannel)) return; try { if (!"direct".equals(r.optString("mode"))) throw new IOException(); String url = r.getString("url"); directUri(url); player.stop(); Media m = new Media(vlc, Uri.parse(url)); try { m.setHWDecoderEnabled(!software, false); m.addOption(":network-caching=1000"); player.setMedia(m); } finally { m.release(); } nowPlaying.setText(r.optString("title", "Архив поставщика")); emptyVideo.setVisibility(View.GONE); player.play(); setFull(true); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Exception ignored) { note.setText("Запись не открылась. Проверьте доступность архива у поставщика."); }
        }); MobileGuideDialog shown = mobileGuide; mobileGuide.onDismiss = () -> { if (mobileGuide == shown) mobileGuide = null; }; mobileGuide.show();
    }

    /**
     * Opens the cinema screen under request code 505; without a token it does nothing.
     */
    void openCinema() { if (token.isEmpty()) return; startActivityForResult(new Intent(this, CinemaActivity.class).putExtra("token", token).putExtra("clientId", clientId), 505); }

    /**
     * Adds a section heading with 18 dp of space above and 10 dp below.
     */
    void heading(LinearLayout parent, String text) { Design.gap(parent, 18); parent.addView(Design.text(this, text, 20, Design.WHITE, true)); Design.gap(parent, 10); }

    /**
     * Rebuilds the phone home screen: header, hero image with a watch button, TV and cinema
     * feature cards, up to three recent titles and the subscription card. TV devices use
     * buildTvHome instead.
     */
    void buildHome() {
        if (AppStyle.tv(this)) { buildTvHome(); return; }
        home.removeAllViews(); Design.gap(home, 8); homeHeader(); Design.gap(home, 14);
        FrameLayout hero = new FrameLayout(this); hero.setBackground(Design.panel(this, false)); hero.setClipToOutline(true); ImageView image = new ImageView(this); image.setImageResource(R.drawable.coast_hero); image.setScaleType(ImageView.ScaleType.CENTER_CROP); hero.addView(image, new FrameLayout.LayoutParams(MATCH, MATCH));
        LinearLayout text = column(); Design.pad(text, 18); text.addView(Design.text(this, "ВАШ ЭКРАН · ExampleTV", 10, Design.MINT, true)); Design.gap(text, 12); text.addView(Design.text(this, "Ваше телевидение —\nвсегда рядом", 24, Design.WHITE, true)); Design.gap(text, 8); text.addView(Design.text(this, "Любимые каналы и кино\nв одном приложении", 13, Design.WHITE, false)); Design.gap(text, 14); text.addView(Design.primary(this, "Смотреть ТВ", () -> switchTab("tv")), new LinearLayout.LayoutParams(WRAP, WRAP)); hero.addView(text, new FrameLayout.LayoutParams(MATCH, MATCH));
        home.addView(hero, new LinearLayout.LayoutParams(MATCH, dp(244)));
        Design.gap(home, 12); LinearLayout actions = Design.row(this); addFeature(actions, "tv", "Телевидение", channels.isEmpty() ? "Прямой эфир" : channels.size() + " каналов", () -> switchTab("tv")); addFeature(actions, "film", "Кинотеатр", "Фильмы и сериалы", this::openCinema); home.addView(actions);
        // Recent titles come from the "recent" list that remember writes. Tapping one switches to
        // the TV tab and plays the first channel with an equal title; if none matches, a note asks
        // for a refresh. A malformed stored list skips the section.
        try { JSONArray recent = new JSONArray(getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getString("recent", "[]")); if (recent.length() > 0) { heading(home, "Недавно смотрели"); for (int i = 0; i < Math.min(recent.length(), 3); i++) { String title = recent.getString(i); home.addView(Design.action(this, "history", title, "Вернуться к каналу", () -> { switchTab("tv"); for (Channel item : channels) if (item.title.equals(title)) { play(item.id); return; } note.setText("Канал пока не найден. Обновите список."); })); Design.gap(home, 7); } } } catch (JSONException ignored) {}
        // The expiry line has three states: a loading text while no profile and no error, an
        // unavailable text after a failed fetch, and the paid-until date once the profile has
        // loaded.
        heading(home, "Моя подписка"); LinearLayout subscription = Design.card(this, true); homeTariff = Design.text(this, profile != null ? profile.optString("tariff", "Подписка ExampleTV") : "Подписка ExampleTV", 18, Design.WHITE, true); subscription.addView(homeTariff); homeExpiry = Design.text(this, profile == null ? (accountError.isEmpty() ? "Получаем данные…" : "Данные недоступны. Обновите в кабинете.") : "Оплачено до " + date(profile.optString("expiresAt")), 13, Design.MUTED, false); subscription.addView(homeExpiry); Design.gap(subscription, 10); subscription.addView(button("Мой кабинет", () -> switchTab("user"))); home.addView(subscription); Design.gap(home, 16);
    }

    /**
     * Builds the TV home sized to the screen height h in dp. Below 400 dp the hero is 82 dp;
     * otherwise it is h − 219 − HomeShelf.cardHeight clamped to 102…225. For h of 540 and a card
     * height of 150 that gives 171 dp.
     */
    void buildTvHome() {
        home.removeAllViews(); homeScroll.setFillViewport(false); int h = getResources().getConfiguration().screenHeightDp;
        homeHeader(); Design.gap(home, h < 400 ? 4 : 8);
        LinearLayout main = Design.row(this); int heroHeight = h < 400 ? 82 : Math.max(102, Math.min(225, h - 219 - HomeShelf.cardHeight(this))); home.addView(main, new LinearLayout.LayoutParams(MATCH, dp(heroHeight)));
        FrameLayout hero = new FrameLayout(this); hero.setBackground(Design.panel(this, false)); hero.setClipToOutline(true); ImageView image = new ImageView(this); image.setImageResource(R.drawable.coast_hero); image.setScaleType(ImageView.ScaleType.CENTER_CROP); hero.addView(image, new FrameLayout.LayoutParams(MATCH, MATCH)); LinearLayout text = Design.col(this); Design.pad(text, h < 400 ? 3 : 14); text.addView(Design.text(this, h < 400 ? "Ваше ТВ и кино" : "Включайте\nхорошее настроение", h < 400 ? 16 : 22, Design.WHITE, true)); Design.gap(text, h < 400 ? 4 : 10); text.addView(Design.primary(this, "Смотреть ТВ", () -> switchTab("tv")), new LinearLayout.LayoutParams(WRAP, WRAP)); hero.addView(text, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The hero takes two thirds of the row width and the recent-channel column one third.
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(0, MATCH, 2); heroParams.rightMargin = dp(12); main.addView(hero, heroParams); LinearLayout side = Design.col(this); main.addView(side, new LinearLayout.LayoutParams(0, MATCH, 1)); recentTvTiles(side, h);
        // The cinema shelf follows; the remote-control hint line is added only on screens at least
        // 400 dp tall.
        Design.gap(home, h < 400 ? 4 : 8); HomeShelf.attach(this, home, token, this::openCinema); if (h >= 400) home.addView(Design.text(this, "Стрелки — выбор · OK — открыть · Назад — вернуться", 11, Design.MUTED, false), new LinearLayout.LayoutParams(MATCH, dp(20)));
    }

    /**
     * Adds one feature card with weight 1; only the first card in a row gets a 10 dp right margin,
     * which makes the gap between two cards.
     */
    void addFeature(LinearLayout row, String icon, String title, String subtitle, Runnable action) {
        LinearLayout item = Design.card(this, false); item.addView(new Design.Icon(this, icon, Design.MINT), new LinearLayout.LayoutParams(dp(44), dp(44))); Design.gap(item, 14); item.addView(Design.text(this, title, 17, Design.WHITE, true)); Design.gap(item, 4); item.addView(Design.text(this, subtitle, 12, Design.MUTED, false)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(153), 1); if (row.getChildCount() == 0) params.rightMargin = dp(10); row.addView(item, params); Design.clickable(item, action);
    }

    /**
     * Rebuilds the account tab from profile, referral and accountError: settings actions,
     * subscription and balance cards, the referral card and the action list.
     */
    void buildAccount() {
        // The parental-control menu first asks for the PIN. Either choice locks the gate again;
        // "change PIN" also removes the stored pin and salt and runs require again, which then
        // sets a new PIN.
        accountContent.removeAllViews(); heading(accountContent, "Мой кабинет"); accountContent.addView(Design.action(this, "gear", "Настройки просмотра", "Автозапуск последнего канала", () -> new AlertDialog.Builder(this).setTitle("Настройки просмотра").setMultiChoiceItems(new String[] { "При запуске открывать последний канал" }, new boolean[] { StartupChannel.enabled(this, clientId) }, (dialog, ignored, enabled) -> StartupChannel.prefs(this, clientId).edit().putBoolean("startup-last-channel", enabled).apply()).setPositiveButton("Готово", null).show())); accountContent.addView(Design.action(this, "gear", "Диагностика просмотра", "Журнал сбоев и состояния устройства", () -> AppDiagnostics.show(this))); accountContent.addView(Design.action(this, "gear", "Родительский контроль", "PIN для взрослых каналов", () -> ParentalGate.require(this, clientId, () -> new AlertDialog.Builder(this).setTitle("Родительский контроль").setItems(new String[] { "Заблокировать 18+", "Изменить PIN" }, (dialog, item) -> { ParentalGate.lock(); if (item == 1) { getSharedPreferences("parent-" + clientId, MODE_PRIVATE).edit().remove("pin").remove("salt").apply(); ParentalGate.require(this, clientId, ParentalGate::lock); } }).show()))); accountContent.addView(Design.action(this, "user", "Клиент № " + clientId, "Личный аккаунт ExampleTV", () -> external("https://exampletv.example/index/8"))); Design.gap(accountContent, 12);
        // Price and expiry show placeholders while profile is null; the status line appears only
        // once a profile exists.
        LinearLayout subscription = Design.card(this, true); subscription.addView(Design.text(this, profile != null ? profile.optString("tariff", "Подписка ExampleTV") : "Подписка ExampleTV", 21, Design.WHITE, true)); Design.gap(subscription, 7); subscription.addView(Design.text(this, profile == null ? "—" : money(profile, "price") + " / месяц", 24, Design.WHITE, true)); subscription.addView(Design.text(this, profile == null ? (accountError.isEmpty() ? "Получаем данные…" : "Данные недоступны. Обновите в кабинете.") : "Оплачено до " + date(profile.optString("expiresAt")), 13, Design.MUTED, false)); if (profile != null) subscription.addView(Design.text(this, profile.optString("status"), 12, Design.MINT, false)); accountContent.addView(subscription);
        Design.gap(accountContent, 10); LinearLayout balance = Design.card(this, false); balance.addView(Design.text(this, "Баланс телевидения", 13, Design.MUTED, false)); balance.addView(Design.text(this, profile == null ? "—" : money(profile, "balance"), 28, Design.WHITE, true)); accountContent.addView(balance);
        Design.gap(accountContent, 10); LinearLayout referralCard = Design.card(this, true); referralCard.addView(Design.text(this, "Партнёрская программа", 18, Design.WHITE, true)); referralCard.addView(Design.text(this, "Приглашайте друзей и получайте 10%", 13, Design.MUTED, false)); Design.gap(referralCard, 12);
        // The referral balance arrives in cents; 12345 is divided by 100 and shown as 123.45
        // roubles.
        LinearLayout salesRow = Design.row(this); salesRow.addView(Design.text(this, "10%", 36, Design.MINT, true), new LinearLayout.LayoutParams(0, WRAP, 1)); LinearLayout totals = column(); totals.addView(Design.text(this, "Реферальный баланс", 12, Design.MUTED, false)); totals.addView(Design.text(this, referral == null ? "—" : rub(referral.optDouble("availableCents") / 100.0), 22, Design.WHITE, true)); salesRow.addView(totals); referralCard.addView(salesRow); Design.gap(referralCard, 10); referralCard.addView(button("Открыть партнёрку", this::showReferral)); accountContent.addView(referralCard);
        // Changing device settings restyles the existing root and rebuilds both tabs, then
        // re-enters the current tab so visibility and navigation match the new mode.
        Design.gap(accountContent, 10); addAccountAction("history", "История пополнений", "Последние платежи", this::showPayments); addAccountAction("tv", "Мой плейлист", "Получить ссылку", this::copyPlaylist); addAccountAction("gear", "Настройки", "Устройство и декодер", () -> AppStyle.choose(this, false, () -> { AppStyle.refresh(root); channelAdapter.notifyDataSetChanged(); buildHome(); buildAccount(); switchTab(tab); })); addAccountAction("support", "Поддержка в Telegram", "Поможем с подключением", () -> external("https://t.me/ExampleTVbot")); addAccountAction("history", "Обновить данные", accountError.isEmpty() ? "Тариф, баланс и начисления" : accountError, this::fetchAccount); addAccountAction("logout", "Выйти из аккаунта", "", () -> new AlertDialog.Builder(this).setTitle("Выйти из ExampleTV?").setPositiveButton("Выйти", (dialog, item) -> logout()).setNegativeButton("Отмена", null).show()); Design.gap(accountContent, 14);
    }

    /**
     * Adds an account action row followed by a 7 dp gap.
     */
    void addAccountAction(String icon, String title, String subtitle, Runnable action) { accountContent.addView(Design.action(this, icon, title, subtitle, action)); Design.gap(accountContent, 7); }

    /**
     * Shows the referral totals, converting each from cents. With no referral loaded yet it starts
     * fetchAccount and returns, so a second tap is needed once the data arrives.
     */
    void showReferral() {
        if (referral == null) { note.setText("Обновляем реферальный баланс…"); fetchAccount(); return; }
        String code = referral.optString("code");
        String message = "Доступно: " + rub(referral.optDouble("availableCents") / 100.0) + "\n" +
            "Всего заработано: " + rub(referral.optDouble("totalCents") / 100.0) + "\n" +
            "Ожидает выплаты: " + rub(referral.optDouble("pendingCents") / 100.0) + "\n" +
            "Выплачено: " + rub(referral.optDouble("paidCents") / 100.0) + "\n" +
            "Приглашено: " + referral.optInt("invited") + "\n\n" +
            "Реферальные средства учитываются отдельно от телевидения.";
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Ваша партнёрская программа").setMessage(message).setNegativeButton("Закрыть", null).setPositiveButton("Заявка на выплату", (value, item) -> external("https://exampletv.example/referral.html"));
        // The copy-link button is offered only when the code is 32 lowercase hex characters.
        if (code.matches("[a-f0-9]{32}")) dialog.setNeutralButton("Скопировать ссылку", (value, item) -> copy("https://exampletv.example/?ref=" + code));
        dialog.show();
    }

    /**
     * Puts the text on the clipboard and confirms with a short toast.
     */
    void copy(String text) { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("ExampleTV", text)); Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show(); }

    /**
     * Asks for confirmation, then fetches the personal playlist and copies its URL. The reply is
     * rejected if its userId differs from the signed-in client.
     */
    void copyPlaylist() {
        if (busy) { note.setText("Дождитесь завершения загрузки."); return; }
        new AlertDialog.Builder(this).setTitle("Личный плейлист").setMessage("Ссылка предназначена для ваших устройств. Скопировать её для настройки плеера?").setPositiveButton("Скопировать", (dialog, item) -> request("/playlist", json("token", token), r -> { if (!clientId.equals(r.optString("userId"))) throw new IOException(); copy(r.getJSONObject("playlist").getString("url")); }, true)).setNegativeButton("Отмена", null).show();
    }

    /**
     * Lists at most 30 payments with date, amount and status, where only "paid" counts as
     * confirmed. A reply for another client throws and ends as the processing-error note.
     */
    void showPayments() {
        if (busy) { note.setText("Дождитесь завершения загрузки."); return; }
        request("/payments", json("token", token), r -> { if (!clientId.equals(r.optString("userId"))) throw new IOException(); JSONArray rows = r.getJSONArray("payments"); StringBuilder body = new StringBuilder();
            for (int i = 0; i < Math.min(30, rows.length()); i++) { JSONObject item = rows.getJSONObject(i); body.append(date(item.optString("createdAt"))).append("  ·  ").append(rub(item.optDouble("amountRub"))).append("\n").append(item.optString("status").equals("paid") ? "Подтверждено" : "Ожидает проверки").append("\n\n"); }
            new AlertDialog.Builder(this).setTitle("История пополнений").setMessage(body.length() == 0 ? "Пополнений пока нет." : body.toString()).setPositiveButton("Закрыть", null).show(); }, true);
    }

    /**
     * Reloads profile and referral on accountIo, one fetch at a time through accountBusy.
     * Generation, client and token are captured so a reply that arrives after logout or a new
     * sign-in is dropped.
     */
    void fetchAccount() {
        if (accountBusy || token.isEmpty() || clientId.isEmpty()) return; accountBusy = true; final int startedGeneration = generation; final String startedClient = clientId, requestToken = token;
        accountIo.execute(() -> {
            // Profile and referral are fetched independently, and each is kept only when its id
            // matches the client that started the fetch.
            JSONObject latestProfile = null, latestReferral = null; try { JSONObject result = api("/profile?id=" + startedClient, null, requestToken).getJSONObject("profile"); if (startedClient.equals(result.optString("id"))) latestProfile = result; } catch (Exception ignored) {}
            try { JSONObject result = api("/referral/get", json("token", requestToken)); if (startedClient.equals(result.optString("userId"))) latestReferral = result; } catch (Exception ignored) {}
            JSONObject finalProfile = latestProfile, finalReferral = latestReferral;
            // Failed parts keep the previous values. The error text favours the profile failure;
            // the referral message appears only when the profile loaded but the referral did not.
            // Both tabs are rebuilt once the dashboard exists.
            ui.post(() -> { if (isDestroyed() || startedGeneration != generation || !requestToken.equals(token)) return; accountBusy = false; if (finalProfile != null) profile = finalProfile; if (finalReferral != null) referral = finalReferral; accountError = finalProfile == null ? "Не удалось обновить. Нажмите для повтора" : finalReferral == null ? "Реферальный сервис пока недоступен" : ""; if (home != null) { buildHome(); buildAccount(); } });
        });
    }

    /**
     * Formats roubles in the Russian locale with digit grouping, a comma decimal and two places.
     */
    static String rub(double value) { return String.format(new java.util.Locale("ru", "RU"), "%,.2f ₽", value); }
    /**
     * A JSON null value shows as a dash instead of a formatted amount.
     */
    static String money(JSONObject item, String key) { return item.isNull(key) ? "—" : rub(item.optDouble(key)); }
    /**
     * Reorders a leading year-month-day string into day.month.year and drops any time part; other
     * strings pass through unchanged, and null or empty gives a dash.
     */
    static String date(String value) { if (value == null || value.isEmpty()) return "—"; if (value.matches("\\d{4}-\\d{2}-\\d{2}.*")) return value.substring(8, 10) + "." + value.substring(5, 7) + "." + value.substring(0, 4); return value; }

    /**
     * Keeps up to six recent titles, newest first and without duplicates: with [B, A, C] stored,
     * playing A stores [A, B, C].
     */
    void remember(Channel channel) { try { JSONArray old = new JSONArray(getSharedPreferences("saved-" + clientId, MODE_PRIVATE).getString("recent", "[]")); JSONArray out = new JSONArray(); out.put(channel.title); for (int i = 0; i < old.length() && out.length() < 6; i++) if (!channel.title.equals(old.optString(i))) out.put(old.getString(i)); getSharedPreferences("saved-" + clientId, MODE_PRIVATE).edit().putString("recent", out.toString()).apply(); } catch (JSONException ignored) {} }

    /**
     * Shows one tab. A phone with an active floating window restores it instead, and the TV tab on
     * a TV device opens TvActivity. Otherwise fullscreen is left, tab parts are toggled, and
     * leaving the TV tab pauses the player.
     */
    void switchTab(String value) {
        if ("tv".equals(value) && !AppStyle.tv(this) && FloatingPlayerService.hasPlayback()) { restoreFloating(); return; }
        if ("tv".equals(value) && AppStyle.tv(this)) { startActivityForResult(new Intent(this, TvActivity.class).putExtra("token", token).putExtra("clientId", clientId), 507); return; }
        if (fullscreen) setFull(false); tab = value; note.setVisibility(AppStyle.tv(this) && value.equals("home") ? View.GONE : View.VISIBLE); boolean tv = value.equals("tv"); videoFrame.setVisibility(tv ? View.VISIBLE : View.GONE); controls.setVisibility(tv ? View.VISIBLE : View.GONE); nowCard.setVisibility(tv && !AppStyle.tv(this) ? View.VISIBLE : View.GONE); library.setVisibility(tv ? View.VISIBLE : View.GONE); homeScroll.setVisibility(value.equals("home") ? View.VISIBLE : View.GONE); accountScroll.setVisibility(value.equals("user") ? View.VISIBLE : View.GONE);
        if (!tv && player != null) player.pause();
        // The home content is rebuilt on every visit and scrolled back to the top.
        if (value.equals("home")) { buildHome(); homeScroll.scrollTo(0, 0); }
        View target = value.equals("home") ? homeScroll : value.equals("user") ? accountScroll : library;
        // The 150 ms fade runs only when the system animator scale is above zero.
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0) { target.setAlpha(0); target.animate().alpha(1).setDuration(150).start(); }
        // Opening the account tab redraws it at once from cached data, then starts a refresh.
        if (value.equals("user")) { buildAccount(); fetchAccount(); }
        // The navigation bar is recreated with the new active tab and appended as the last child
        // of root.
        if (navigation != null) root.removeView(navigation); navigation = Design.nav(this, value, () -> switchTab("home"), () -> switchTab("tv"), this::openCinema, () -> switchTab("user")); root.addView(navigation);
        // On TV, focus goes to the nav item for the shown tab: index 1 for TV, 3 for account and 0
        // for home.
        if (AppStyle.tv(this)) navigation.getChildAt(value.equals("tv") ? 1 : value.equals("user") ? 3 : 0).requestFocus();
    }

    /**
     * Handles returns from the overlay permission screen and the viewing screens.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 608 is the overlay permission trip. A grant defers beginFloating to
        // onPostResume; a refusal resumes the player that onStop only paused during the trip.
        if (request == 608) { floatingPermissionTrip = false; if (Settings.canDrawOverlays(this)) floatingGrantedPending = true; else { if (player != null) player.play(); Toast.makeText(this, "Разрешение не выдано. Просмотр остаётся в приложении.", Toast.LENGTH_LONG).show(); } return; }
        // A viewing screen that returned cancelled while this activity is still running is logged
        // and offers return, diagnostics or home.
        if ((request == 505 || request == 507) && result == RESULT_CANCELED && !isFinishing()) {
            AppDiagnostics.event("VIEW_UNEXPECTED_RETURN", request == 507 ? "tv" : "cinema");
            new AlertDialog.Builder(this).setTitle("Просмотр прерван")
                .setMessage("Экран просмотра завершился. Можно вернуться к просмотру или открыть журнал диагностики.")
                .setPositiveButton("Вернуться", (dialog, item) -> { if (request == 507) switchTab("tv"); else openCinema(); })
                .setNeutralButton("Диагностика", (dialog, item) -> AppDiagnostics.show(this))
                .setNegativeButton("На главную", null).show();
            return;
        }
        // Returning from TvActivity refreshes the home, whose recent tiles may have changed.
        if (request == 507 && home != null) buildHome();
        // A viewing screen can ask for a specific tab through its "tab" extra; "film" reopens the
        // cinema.
        if ((request == 505 || request == 507) && result == RESULT_OK && data != null) { String target = data.getStringExtra("tab"); if ("film".equals(target)) openCinema(); else if ("home".equals(target) || "tv".equals(target) || "user".equals(target)) switchTab(target); }
    }

    /**
     * After a rotation the guide dialog and video frame are resized, a playing TV tab follows the
     * orientation into or out of fullscreen, and outside fullscreen switchTab rebuilds the
     * navigation for the new size.
     */
    @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); if (mobileGuide != null) mobileGuide.resize(); if (!token.isEmpty() && tab.equals("tv") && !selected.isEmpty()) setFull(config.orientation == Configuration.ORIENTATION_LANDSCAPE); if (chrome != null) chrome.bars(); if (videoFrame != null) videoFrame.requestLayout(); if (navigation != null && !fullscreen && !token.isEmpty() && navigation.getParent() == root) switchTab(tab); }
    /**
     * Any touch in fullscreen reveals the player chrome while the controls are marked visible,
     * then passes on normally.
     */
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent event) { if (fullscreen && event.getAction() == android.view.MotionEvent.ACTION_DOWN && controls.getVisibility() == View.VISIBLE) chrome.reveal(); return super.dispatchTouchEvent(event); }
    /**
     * Key presses go to PlayerChrome first, and one it consumes goes no further.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { if (event.getAction() == KeyEvent.ACTION_DOWN && chrome != null && chrome.key(event)) return true; return super.dispatchKeyEvent(event); }
    /**
     * Regaining window focus reapplies the system bar state through chrome.bars.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused && chrome != null) chrome.bars(); }
    /**
     * Opens the account access screen at the given destination, such as registration or tariffs.
     */
    void accountAccess(String destination) { startActivity(new Intent(this, AccountAccessActivity.class).putExtra("destination", destination)); }
    /**
     * If no app can open the link, a note gives the support address to open in a browser.
     */
    void external(String link) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception e) { note.setText("Откройте t.me/ExampleTVbot в браузере."); } }
    /**
     * Starts overlay viewing on phones. A channel must be actually playing with a live session and
     * no request in flight, and a locked adult channel is refused silently. Without overlay
     * permission it explains and opens the system settings screen, setting floatingPermissionTrip
     * so onStop pauses rather than closing the session.
     */
    void floatingPlayer() {
        if (AppStyle.tv(this)) return;
        if (player == null || selected.isEmpty() || session.isEmpty() || busy || !player.isPlaying()) { Toast.makeText(this, "Сначала запустите телеканал", Toast.LENGTH_SHORT).show(); return; }
        if (adultLocked(selected)) return; if (!Settings.canDrawOverlays(this)) { new AlertDialog.Builder(this).setTitle("Плеер поверх окон").setMessage("Разрешите ExampleTV показ поверх других приложений. Затем можно работать на телефоне или планшете и смотреть канал в отдельном окне.").setPositiveButton("Разрешить", (value, item) -> { try { floatingPermissionTrip = true; startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 608); } catch (RuntimeException e) { floatingPermissionTrip = false; Toast.makeText(this, "На этом устройстве режим поверх окон недоступен", Toast.LENGTH_LONG).show(); } }).setNegativeButton("Отмена", null).show(); return; }
        beginFloating();
    }

    /**
     * Hands the LibVLC instance, player, session and channel list to FloatingPlayerService inside
     * a FloatingPlayback. The activity then forgets player, vlc, session and selected, so dispose
     * will not release them and closeSession will not close the session the window keeps using.
     */
    void beginFloating() {
        if (player == null || session.isEmpty() || selected.isEmpty() || AppStyle.tv(this) || !Settings.canDrawOverlays(this) || adultLocked(selected)) return;
        String title = "Телеканал"; for (Channel item : channels) if (item.id.equals(selected)) { title = item.title; break; }
        // The event listener is removed and views detached before handing over, and the poll stops
        // because this activity no longer owns a session.
        FloatingPlayback next = new FloatingPlayback(vlc, player, session, token, clientId, selected, title, authExpiresAt, profile, referral, software, channels); player.setEventListener(null); player.detachViews(); player = null; vlc = null; session = ""; selected = ""; ui.removeCallbacks(poll); if (emptyVideo != null) emptyVideo.setVisibility(View.VISIBLE);
        // If the service fails to start, the playback is taken back from the service, or the
        // bundle just built is used, and restored here.
        if (!FloatingPlayerService.start(this, next)) { FloatingPlayback kept = FloatingPlayerService.takeForActivity(); restoreBundle(kept != null ? kept : next); Toast.makeText(this, "Не удалось включить плавающее окно", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Callbacks from the floating service act only while this activity is visible and not
     * finishing.
     */
    boolean floatingCanRestore() { return foreground && !isDestroyed() && !isFinishing(); }
    /**
     * When the window is ready the task moves to the background; if that fails, the home tab is
     * shown instead.
     */
    void floatingWindowReady() { if (floatingCanRestore() && !moveTaskToBack(true)) { setFull(false); switchTab("home"); } }
    /**
     * When the floating window closes without handing playback back, the dashboard is rebuilt and
     * a new session opened.
     */
    void floatingWindowClosed() { if (floatingCanRestore() && player == null && !token.isEmpty()) { dashboard(); if (!busy) openTv(); } }
    /**
     * Takes the playback held by the service, if any, and restores it here.
     */
    void restoreFloating() { FloatingPlayback bundle = FloatingPlayerService.takeForActivity(); if (bundle != null) restoreBundle(bundle); }

    /**
     * Takes a floating playback back into the activity. The activity's own player is disposed
     * first, the shared state is copied in, and restoringPlayback is set only for the dashboard
     * build so it reuses the handed-back player; finally clears it even if the build throws.
     */
    void restoreBundle(FloatingPlayback bundle) {
        dispose(); token = bundle.token; clientId = bundle.clientId; session = bundle.session; selected = bundle.selected; authExpiresAt = bundle.authExpiresAt; profile = bundle.profile; referral = bundle.referral; software = bundle.software; channels.clear(); channels.addAll(bundle.channels); restoringPlayback = bundle; try { dashboard(); } finally { restoringPlayback = null; }
        // openTv is not called, so the category list and chips are rebuilt from the handed-back
        // channels. Playback resumes fullscreen, and the poll restarts because the session is
        // owned here again.
        TreeSet<String> categoriesSet = new TreeSet<>(); for (Channel item : channels) categoriesSet.add(item.group); List<String> categories = new ArrayList<>(); categories.add("Все категории"); categories.addAll(categoriesSet); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); groups.setAdapter(adapter); categoryChips(categories); filter(); nowPlaying.setText(bundle.title); emptyVideo.setVisibility(View.GONE); switchTab("tv"); setFull(true); player.play(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); ui.removeCallbacks(poll); ui.postDelayed(poll, 15000);
    }

    /**
     * Runs the deferred floating start once the activity has fully resumed after the permission
     * grant.
     */
    @Override protected void onPostResume() { super.onPostResume(); if (floatingGrantedPending) { floatingGrantedPending = false; beginFloating(); } }
    /**
     * A new intent while visible pulls back an active floating playback on phones.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (foreground && !AppStyle.tv(this) && FloatingPlayerService.hasPlayback()) restoreFloating(); }
    /**
     * Clears session before the close call, so later code sees no session; the close runs on io
     * and its failure is ignored.
     */
    void closeSession() { String old = session; session = ""; if (!old.isEmpty()) io.execute(() -> { try { api("/tv/close", json("session", old)); } catch (Exception ignored) {} }); }

    /**
     * Releases playback resources in order: the guide dialog closes, chrome leaves fullscreen, the
     * listener is removed before stop so no late events fire, and the player is released before
     * the LibVLC instance it was built from.
     */
    void dispose() {
        if (mobileGuide != null) mobileGuide.close(); mobileGuideAction = null;
        if (chrome != null) { chrome.set(false); chrome.cancel(); chrome = null; } fullscreen = false;
        if (player != null) { player.setEventListener(null); player.stop(); player.detachViews(); player.release(); player = null; }
        if (vlc != null) { vlc.release(); vlc = null; }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Signs out. The floating window is closed, the stored refresh value is revoked in the
     * background and cleared, the parental gate is locked, and generation is bumped so pending
     * replies are dropped. channelAdapter is nulled so filter does nothing until the next
     * dashboard.
     */
    void logout() {
        FloatingPlayerService.closeFrom(this); JSONObject remembered = SessionVault.load(this); SessionVault.clear(this); ParentalGate.lock(); if (remembered != null && !accountIo.isShutdown()) accountIo.execute(() -> { try { api("/auth/native/revoke", json("refresh", remembered.optString("refresh"))); } catch (Exception ignored) {} }); generation++; closeSession(); dispose(); token = ""; clientId = ""; profile = null; referral = null; accountBusy = false; selected = ""; channels.clear(); channelAdapter = null; login();
    }

    /**
     * Resumes in priority order: restore a floating playback; retry a launch screen left waiting;
     * re-enter when the token is within 60 seconds of authExpiresAt; rebuild a phone dashboard
     * whose player was released; reopen a session that onStop closed; then restart the poll.
     */
    @Override protected void onStart() { super.onStart(); foreground = true; if (!AppStyle.tv(this) && FloatingPlayerService.hasPlayback()) { restoreFloating(); return; } if (launchScreen != null && !busy) { entry(); return; } if (!token.isEmpty() && authExpiresAt > 0 && System.currentTimeMillis() > authExpiresAt - 60_000) { closeSession(); dispose(); entry(); return; } if (!AppStyle.tv(this) && !token.isEmpty() && player == null) dashboard(); if (!AppStyle.tv(this) && !token.isEmpty() && session.isEmpty() && !busy) openTv(); ui.removeCallbacks(poll); ui.postDelayed(poll, 15000); }
    /**
     * Going to the background bumps generation and clears both busy flags, so in-flight replies
     * are dropped. During the permission trip the player only pauses and the session stays open;
     * otherwise playback stops and the session is closed.
     */
    @Override protected void onStop() { if (mobileGuide != null) mobileGuide.close(); foreground = false; generation++; busy = false; accountBusy = false; ui.removeCallbacks(poll); if (floatingPermissionTrip) { if (player != null) player.pause(); } else { if (player != null) player.stop(); closeSession(); } getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); super.onStop(); }
    /**
     * The guide and account executors are stopped with interruption, while io only stops taking
     * new work, so already queued session close calls still run.
     */
    @Override protected void onDestroy() { closeSession(); dispose(); guideIo.shutdownNow(); accountIo.shutdownNow(); io.shutdown(); super.onDestroy(); }
    /**
     * Back leaves fullscreen first, then returns to the home tab, and only from home leaves the
     * activity.
     */
    @Override public void onBackPressed() { if (fullscreen) setFull(false); else if (!token.isEmpty() && !tab.equals("home")) switchTab("home"); else super.onBackPressed(); }

    /**
     * Builds a JSON object from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    static JSONObject json(String... values) { JSONObject o = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) o.put(values[i], values[i + 1]); } catch (JSONException e) { throw new IllegalArgumentException(e); } return o; }
    /**
     * Runs one gated API call. While busy is set further calls are dropped, not queued; generation
     * is captured so the reply can be checked for staleness. The network call runs on io and the
     * result returns to the main thread.
     */
    void request(String path, JSONObject body, Result done, boolean visibleLoading) {
        // A stale reply is discarded, and a stale open reply has its session closed so it is not
        // left open on the server. Otherwise busy clears first; a refresh rejected with
        // "Verification required" sends the user to the login form, other failures show their
        // message and stop playback for "/tv/" paths, and an exception from done shows a
        // processing error.
        if (busy) return; busy = true; int mine = generation; if (visibleLoading) note.setText("Загружаем…"); io.execute(() -> { JSONObject r = null; Exception error = null; try { r = api(path, body); } catch (Exception e) { error = e; } JSONObject ready = r; Exception failure = error; ui.post(() -> { if (mine != generation || !foreground || isDestroyed()) { if (ready != null && path.equals("/tv/native/open")) { String stale = ready.optString("session"); if (!stale.isEmpty() && !io.isShutdown()) io.execute(() -> { try { api("/tv/close", json("session", stale)); } catch (Exception ignored) {} }); } return; } busy = false; if (path.equals("/tv/native/open") && televisionLoading != null) televisionLoading.setVisibility(View.GONE); if (failure != null) { if (launchScreen != null) launchScreen.failed(); if (path.equals("/auth/native/refresh") && failure instanceof ApiError && ((ApiError) failure).code.equals("Verification required")) { SessionVault.clear(this); login(); note.setText("Время входа истекло. Получите новый код."); return; } note.setText(failure instanceof ApiError ? failure.getMessage() : "Нет связи с сервисом. Проверьте интернет и повторите."); if (path.startsWith("/tv/") && player != null) player.stop(); return; } try { done.accept(ready); } catch (Exception e) { note.setText("Не удалось обработать ответ сервера."); if (launchScreen != null) launchScreen.failed(); } }); }); }
    /**
     * Reply callback that may throw, so reply validation can reject data by throwing.
     */
    interface Result { void accept(JSONObject r) throws Exception; }

    /**
     * Accepts a stream URL only if it is at most 8192 characters with no whitespace or control
     * characters, uses http or https, has a host and no user info, uses the default port, 80 or
     * 443, and is not localhost or a ".local" host. A URL on port 8080 is rejected; one with no
     * port passes.
     */
    static URI directUri(String raw) throws Exception { URI u = new URI(raw); String h = u.getHost(); if (raw.length() > 8192 || raw.matches(".*[\\s\\p{Cntrl}].*") || !("http".equals(u.getScheme()) || "https".equals(u.getScheme())) || h == null || u.getUserInfo() != null || (u.getPort() != -1 && u.getPort() != 80 && u.getPort() != 443) || h.equalsIgnoreCase("localhost") || h.toLowerCase(java.util.Locale.ROOT).endsWith(".local")) throw new IOException(); return u; }
    /**
     * Maps server error codes to Russian messages for the note line; any unknown or empty code
     * gets the generic "service unavailable" text.
     */
    static String message(String code) { switch (code) { case "Try later": return "Слишком много попыток. Подождите минуту."; case "Invalid code": return "Код неверный или истёк. Запросите новый."; case "Verification required": return "Войдите заново: выйдите из приложения и получите новый код."; case "Trial ended": return "Пробный просмотр на сегодня завершён."; case "Media not assigned": return "Медиатека ещё не назначена. Напишите в поддержку."; case "Media inactive": return "Доступ к медиатеке неактивен."; case "Media access changed": return "Доступ изменился. Закройте кинотеатр и откройте заново."; case "Selection expired": case "Invalid selection": case "Reference expired": case "Invalid reference": return "Раздел устарел. Откройте «Все разделы» заново."; case "Not assigned": return "Плейлист ещё не назначен. Напишите в поддержку."; case "Inactive": case "Outside paid period": return "Подписка неактивна. Проверьте кабинет."; case "Server busy": return "Сервер занят. Попробуйте позже."; case "Session replaced": case "Session expired": return "Сеанс завершён. Нажмите «Обновить»."; default: return "Сервис временно недоступен. Повторите позже или напишите в поддержку."; } }
    /**
     * Keeps the raw server code for decisions, such as the refresh check in request, while
     * getMessage returns the user text.
     */
    static class ApiError extends IOException { final String code; ApiError(String code) { super(message(code)); this.code = code; } }

    /**
     * Calls the API without an Authorization header.
     */
    static JSONObject api(String path, JSONObject body) throws Exception { return api(path, body, ""); }
    /**
     * Sends a JSON POST, or a GET when body is null, with redirects off and 12 s connect and 45 s
     * read timeouts. Statuses of 400 and above are read from the error stream, and a body over 4
     * MiB (4,194,304 bytes) aborts. Any status other than 200, or a reply without success true,
     * throws ApiError with the reply's error code; a non-JSON body throws JSONException.
     */
    static JSONObject api(String path, JSONObject body, String bearerToken) throws Exception { URL url = new URL(API + path); HttpsURLConnection c = (HttpsURLConnection)url.openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(45000); c.setRequestMethod(body == null ? "GET" : "POST"); c.setRequestProperty("Origin", "https://exampletv.example"); c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("User-Agent", "ExampleTVPlayer/0.8 Android"); if (!bearerToken.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearerToken); if (body != null) c.setDoOutput(true); try { if (body != null) try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } int status = c.getResponseCode(); InputStream raw = status >= 400 ? c.getErrorStream() : c.getInputStream(); if (raw == null) throw new IOException(); ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream in = raw) { byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) { if (output.size() + read > 4_194_304) throw new IOException(); output.write(buffer, 0, read); } } JSONObject r = new JSONObject(output.toString("UTF-8")); if (status != 200 || !r.optBoolean("success")) throw new ApiError(r.optString("error")); return r; } finally { c.disconnect(); } }
    /**
     * One channel from the open reply; missing fields become empty strings, so an id-less channel
     * can never match a real selection.
     */
    static class Channel { String id, title, group; Channel(JSONObject o) { id = o.optString("id"); title = o.optString("title"); group = o.optString("group"); } }
}
