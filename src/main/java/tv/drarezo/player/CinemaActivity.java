/*
 * Runs the cinema: it browses the media catalog through MainActivity.api("/media/catalog") with the
 * bearer token, one listing at a time, and plays films in its own LibVLC player. load asks for the
 * root ({}), an entry ({"ref"}) or a search ({"query"}) on the io executor while LoadingPanel covers
 * the list; answers come back through ui and are dropped once epoch has moved on. Sections and
 * videoportals show their category picture and glyph, films and series their poster and caption, and
 * the genre and year choices filter the loaded entries through MovieInfo.matches. The nav's tabs and
 * Back return RESULT_OK with the tab to open, as TvActivity.leave does.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class CinemaActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * entries holds the last listing in server order; shown is the part that passes the genre and
     * year choices, index-aligned with the adapter rows.
     */
    final ArrayList<JSONObject> entries = new ArrayList<>(), shown = new ArrayList<>();
    LibVLC vlc; MediaPlayer player; PlayerChrome chrome;
    LinearLayout root, tools; FrameLayout videoFrame; ListView list; ArrayAdapter<String> adapter; LoadingPanel loading;
    EditText search; TextView place, status, nowPlaying; Button genreButton, yearButton;
    String token = "", clientId = "", genre = "", year = "";
    /**
     * Bumped by every request and by onDestroy, so an answer for an older request is dropped.
     */
    int epoch;

    /**
     * Finishes before building any UI when the token is missing or is not exactly 64 hex characters,
     * as TvActivity does; an initial query is searched at once, otherwise the root is loaded.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppDiagnostics.install(this); AppStyle.applyDevice(this);
        token = getIntent().getStringExtra("token"); clientId = getIntent().getStringExtra("clientId");
        if (token == null || !token.matches("[a-fA-F0-9]{64}")) { finish(); return; }
        if (clientId == null) clientId = "";
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        build();
        String query = getIntent().getStringExtra("initialQuery");
        if (query != null && !query.trim().isEmpty()) { search.setText(query); find(); } else home();
    }

    int dp(int value) { return AppStyle.dp(this, value); }

    Button button(String label, Runnable action) { Button b = new Button(this); b.setText(label); AppStyle.button(b); b.setTextSize(13); Remote.click(b, action); return b; }

    void build() {
        root = Design.col(this); root.setBackground(new NeuralBackdrop()); root.setPadding(dp(12), dp(8), dp(12), 0); setContentView(root); AppStyle.insets(this, root);
        LinearLayout head = Design.row(this); head.addView(Design.brand(this), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); head.addView(button("Все разделы", this::home)); root.addView(head);
        // The player area stays hidden until a film starts; its tools are the row PlayerChrome floats
        // over the video in fullscreen.
        videoFrame = new FrameLayout(this); videoFrame.setBackgroundColor(Color.BLACK); VLCVideoLayout video = new VLCVideoLayout(this); videoFrame.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(videoFrame, new LinearLayout.LayoutParams(MATCH_PARENT, dp(AppStyle.tv(this) ? 220 : 200))); videoFrame.setVisibility(View.GONE);
        tools = Design.row(this); nowPlaying = Design.text(this, "", 13, Design.WHITE, true); nowPlaying.setMaxLines(1); nowPlaying.setEllipsize(TextUtils.TruncateAt.END); tools.addView(nowPlaying, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        tools.addView(button("Пауза / ▶", () -> { if (player.isPlaying()) player.pause(); else player.play(); }));
        tools.addView(button("Полный экран", () -> chrome.set(!chrome.full))); root.addView(tools); tools.setVisibility(View.GONE);
        vlc = new LibVLC(this, new ArrayList<>(Arrays.asList("--network-caching=1000", "--no-video-title-show"))); player = new MediaPlayer(vlc);
        player.attachViews(video, null, true, !AppStyle.hardwareTv(this));
        player.setEventListener(event -> { if (event.type == MediaPlayer.Event.EncounteredError) ui.post(() -> { if (!isDestroyed()) status.setText("Фильм не открылся. Попробуйте позже или выберите другой."); }); });
        chrome = new PlayerChrome(this, root, videoFrame, tools);

        LinearLayout finder = Design.row(this); search = Design.search(this, "Найти фильм или сериал"); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((v, action, event) -> { if (action != EditorInfo.IME_ACTION_SEARCH) return false; find(); return true; });
        finder.addView(search, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); finder.addView(button("Найти", this::find)); root.addView(finder);
        LinearLayout filters = Design.row(this); place = Design.text(this, "Все разделы", 16, Design.WHITE, true); place.setMaxLines(1); place.setEllipsize(TextUtils.TruncateAt.END); filters.addView(place, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        genreButton = button("Жанр: все", this::chooseGenre); filters.addView(genreButton); yearButton = button("Год: все", this::chooseYear); filters.addView(yearButton); root.addView(filters);
        status = Design.text(this, "", 12, Design.MUTED, false); root.addView(status);

        FrameLayout body = new FrameLayout(this); root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list = new ListView(this); list.setDivider(null); list.setDividerHeight(dp(6)); Remote.list(list); body.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Rows are built from shown by position, so filter keeps the adapter's count equal to
        // shown.size().
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) { @Override public View getView(int position, View convertView, ViewGroup parent) { return row(shown.get(position)); } };
        list.setAdapter(adapter); list.setOnItemClickListener((parent, view, position, id) -> { if (position < shown.size()) open(shown.get(position)); });
        loading = new LoadingPanel(this); loading.title.setText("Загружаем кинотеатр"); loading.detail.setText("Получаем разделы и фильмы…"); body.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); loading.setVisibility(View.GONE);
        root.addView(Design.nav(this, "film", () -> leave("home"), () -> leave("tv"), this::home, () -> leave("user")));
    }

    /**
     * A category or videoportal shows its category picture with its glyph; a film or series shows its
     * poster, plain title and caption.
     */
    View row(JSONObject o) {
        LinearLayout row = Design.row(this); row.setBackground(Design.panel(this, false)); row.setPadding(dp(8), dp(6), dp(8), dp(6)); Remote.passive(row);
        String title = plain(o.optString("title")); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (MovieInfo.category(o)) image.setImageResource(CategoryAssets.image(title)); else HomeShelf.image(this, image, o.optString("image"));
        row.addView(image, new LinearLayout.LayoutParams(dp(96), dp(54)));
        LinearLayout text = Design.col(this); text.setPadding(dp(10), 0, 0, 0); TextView name = Design.text(this, title, 15, Design.WHITE, true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
        if (!MovieInfo.category(o) && !MovieInfo.caption(o).isEmpty()) text.addView(Design.text(this, MovieInfo.caption(o), 12, Design.MINT, false));
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (MovieInfo.category(o)) row.addView(new Design.Icon(this, Design.categoryIcon(title), Design.MINT), new LinearLayout.LayoutParams(dp(28), dp(28)));
        return row;
    }

    void home() { place.setText("Все разделы"); load(new JSONObject()); }

    void find() { String query = search.getText().toString().trim(); if (query.isEmpty()) return; place.setText("Поиск: " + query); load(MainActivity.json("query", query)); }

    /**
     * Adult entries ask for the parental PIN first; a film is played, anything else is opened as a
     * listing (a series lists its episodes).
     */
    void open(JSONObject o) {
        if (ParentalGate.adult(o.optString("title")) && !ParentalGate.unlocked(clientId)) { ParentalGate.require(this, clientId, () -> open(o)); return; }
        if (o.optString("type").equals("stream")) { play(o); return; }
        place.setText(plain(o.optString("title"))); load(MainActivity.json("ref", o.optString("ref")));
    }

    /**
     * Asks the catalog on io while LoadingPanel shows; an ApiError's message is shown as it is, any
     * other failure gets a connection message, and a reply done cannot take is reported as such.
     */
    void request(JSONObject body, MainActivity.Result done) {
        final int generation = ++epoch; loading.setVisibility(View.VISIBLE); status.setText("");
        io.execute(() -> {
            JSONObject result = null; Exception failure = null;
            try { result = MainActivity.api("/media/catalog", body, token); } catch (Exception error) { failure = error; }
            final JSONObject prepared = result; final Exception error = failure;
            ui.post(() -> {
                if (generation != epoch || isDestroyed()) return;
                loading.setVisibility(View.GONE);
                if (error != null) { status.setText(error instanceof MainActivity.ApiError ? error.getMessage() : "Нет связи с кинотеатром. Проверьте интернет и повторите."); return; }
                try { done.accept(prepared); } catch (Exception corrupt) { status.setText("Не удалось открыть: некорректный ответ сервера."); }
            });
        });
    }

    /**
     * The genre and year choices start over with each listing.
     */
    void load(JSONObject body) {
        request(body, r -> {
            entries.clear(); JSONArray items = r.optJSONArray("items");
            if (items != null) for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i) != null) entries.add(items.optJSONObject(i));
            genre = ""; year = ""; filter(); if (entries.isEmpty()) status.setText("Ничего не найдено"); list.requestFocus();
        });
    }

    void filter() {
        shown.clear(); ArrayList<String> titles = new ArrayList<>();
        for (JSONObject o : entries) if (MovieInfo.matches(o, genre, year)) { shown.add(o); titles.add(o.optString("title")); }
        genreButton.setText(genre.isEmpty() ? "Жанр: все" : "Жанр: " + genre); yearButton.setText(year.isEmpty() ? "Год: все" : "Год: " + year);
        adapter.clear(); adapter.addAll(titles); adapter.notifyDataSetChanged();
    }

    /** The choices are the genres of the loaded entries in first-seen order; the first item clears the choice. */
    void chooseGenre() {
        ArrayList<String> values = new ArrayList<>(); for (JSONObject o : entries) for (String value : MovieInfo.genres(o)) MovieInfo.add(values, value);
        choose("Жанр", "Все жанры", values, value -> genre = value);
    }

    /** Years run newest first. */
    void chooseYear() {
        TreeSet<String> years = new TreeSet<>(Collections.reverseOrder()); for (JSONObject o : entries) if (!MovieInfo.year(o).isEmpty()) years.add(MovieInfo.year(o));
        choose("Год", "Все годы", new ArrayList<>(years), value -> year = value);
    }

    interface Choice { void set(String value); }

    void choose(String title, String all, ArrayList<String> values, Choice choice) {
        values.add(0, all);
        new AlertDialog.Builder(this).setTitle(title).setItems(values.toArray(new String[0]), (dialog, which) -> { choice.set(which == 0 ? "" : values.get(which)); filter(); }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * The reply's url must pass MainActivity.directUri and its mode must be "direct"; anything else
     * is reported as a reply that could not be played.
     */
    void play(JSONObject o) {
        request(MainActivity.json("ref", o.optString("ref")), r -> {
            String url = r.getString("url"); MainActivity.directUri(url); if (!"direct".equals(r.optString("mode"))) throw new IOException();
            player.stop(); Media media = new Media(vlc, Uri.parse(url));
            try { media.addOption(":network-caching=1000"); player.setMedia(media); } finally { media.release(); }
            nowPlaying.setText(r.optString("title", plain(o.optString("title")))); videoFrame.setVisibility(View.VISIBLE); tools.setVisibility(View.VISIBLE);
            player.play(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /**
     * Returns to the caller with the tab it should show.
     */
    void leave(String tab) { setResult(Activity.RESULT_OK, new Intent().putExtra("tab", tab)); finish(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) { if (event.getAction() == KeyEvent.ACTION_DOWN && chrome != null && chrome.key(event)) return true; return super.dispatchKeyEvent(event); }
    @Override public void onBackPressed() { if (chrome != null && chrome.full) chrome.set(false); else leave("home"); }
    @Override protected void onStop() { if (player != null) player.pause(); super.onStop(); }
    @Override protected void onDestroy() { epoch++; if (chrome != null) chrome.cancel(); if (player != null) { player.setEventListener(null); player.stop(); player.detachViews(); player.release(); } if (vlc != null) vlc.release(); io.shutdownNow(); super.onDestroy(); }

    /**
     * Reads the whole stream, refusing more than limit bytes; the stream is closed either way.
     */
    static byte[] read(InputStream in, int limit) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream input = in) { byte[] buffer = new byte[8192]; int n; while ((n = input.read(buffer)) != -1) { if (out.size() + n > limit) throw new IOException(); out.write(buffer, 0, n); } } return out.toByteArray(); }
    /**
     * A catalog title without its markup and entities, with runs of white space folded.
     */
    static String plain(String value) { return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim(); }
    /**
     * Poster and stream addresses must pass MainActivity.directUri and use https; anything else
     * throws.
     */
    static URI capability(String url) throws Exception { URI u = MainActivity.directUri(url); if (!"https".equals(u.getScheme())) throw new IOException(); return u; }
}
