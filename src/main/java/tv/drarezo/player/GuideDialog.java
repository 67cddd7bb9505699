/*
 * Shows one day of a channel's TV guide in Moscow time inside a dialog, lets the user step between
 * days and open a programme's details, and can start archive playback for programmes with catchup.
 * Guide and archive requests run on the io executor through MainActivity.api, and their results
 * are applied on the main thread through ui. The busy flag allows only one request at a time
 * across both paths. Each response is dropped unless the dialog is still showing and generation
 * still matches the value captured when the request started. A successful archive response
 * dismisses the dialog and goes to Playback.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideDialog {
    interface Playback { void start(JSONObject result); }

    final Activity activity;
    final String sid, cid;
    final ExecutorService io;
    final Handler ui = new Handler(Looper.getMainLooper());
    final Playback play;
    /**
     * Dates, the day boundary and clock times are all computed in this zone, whatever zone the
     * device uses.
     */
    final TimeZone zone = TimeZone.getTimeZone("Europe/Moscow");

    AlertDialog dialog;
    TextView label;
    ListView list;
    ArrayAdapter<String> adapter;
    final ArrayList<JSONObject> programmes = new ArrayList<>();
    /**
     * Unix seconds of midnight, in zone, of the day on show.
     */
    long day;
    boolean busy = false;
    // Bumped on dismiss so that responses from earlier requests are ignored.
    int generation = 0, autoRetries = 0;

    static void open(Activity activity, String sid, String channel, ExecutorService io, Playback play) {
        new GuideDialog(activity, sid, channel, io, play).show();
    }

    GuideDialog(Activity activity, String sid, String cid, ExecutorService io, Playback play) {
        this.activity = activity; this.sid = sid; this.cid = cid; this.io = io; this.play = play;
        // Truncating the current time to midnight in zone makes day the start of today.
        Calendar cal = Calendar.getInstance(zone); cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0); day = cal.getTimeInMillis() / 1000;
    }

    Button button(String text, Runnable action) {
        Button b = new Button(activity); b.setText(text); AppStyle.button(b); Remote.click(b, action); return b;
    }

    void show() {
        LinearLayout root = Design.col(activity); Design.pad(root, 14);
        label = Design.text(activity, "Телепрограмма · МСК", 16, Design.WHITE, true); root.addView(label);
        LinearLayout nav = Design.row(activity);
        // The day only changes while no request is running, because the request reads day on the
        // io thread and the result label formats day again. A change mid-request would put one
        // day's date over another day's programmes.
        nav.addView(button("← День", () -> { if (!busy) { day -= 86400; load(); } }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Refresh has no busy check of its own; load(boolean) ignores the press while a request is
        // running.
        nav.addView(button("Обновить", () -> load()), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        nav.addView(button("День →", () -> { if (!busy) { day += 86400; load(); } }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(nav);
        list = new ListView(activity); list.setDividerHeight(AppStyle.dp(activity, 3)); Remote.list(list);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // programmes and the adapter's strings are filled in the same loop, so one
                // position indexes both.
                JSONObject item = programmes.get(position);
                TextView v = Design.text(activity, getItem(position), 14,
                        item.optBoolean("catchup") ? Design.MINT : Design.WHITE, true);
                v.setPadding(12, 12, 12, 12); v.setBackground(Design.panel(activity, false)); Remote.passive(v); return v;
            }
        };
        list.setAdapter(adapter); root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, AppStyle.dp(activity, 240)));
        list.setOnItemClickListener((p, v, position, id) -> { if (position < programmes.size()) details(programmes.get(position)); });
        dialog = new AlertDialog.Builder(activity).setTitle("Программа и архив").setView(root)
                .setNegativeButton("Закрыть", null).create();
        // Dismissing bumps generation so in-flight responses are ignored, and it removes queued
        // polls from ui.
        dialog.setOnDismissListener(d -> { generation++; ui.removeCallbacksAndMessages(null); });
        dialog.show(); load();
    }

    /**
     * A user-started load resets the poll counter and asks the server to refresh; polling passes
     * true and sends refresh as 0.
     */
    void load() { autoRetries = 0; load(false); }

    void load(boolean background) {
        if (busy) return; busy = true; int request = generation;
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", new Locale("ru", "RU")); df.setTimeZone(zone);
        label.setText(df.format(new Date(day * 1000)) + " · МСК · Загружаем…");
        io.execute(() -> {
            JSONObject out = null;
            Exception failure = null;
            // day is read here on the io thread, so the navigation buttons must keep it fixed
            // while busy is set.
            try { out = MainActivity.api("/tv/native/guide", MainActivity.json("session", sid, "channel", cid, "start", Long.toString(day), "refresh", background ? "0" : "1")); }
            catch (Exception e) { failure = e; }
            JSONObject result = out; Exception error = failure;
            ui.post(() -> {
                if (activity.isDestroyed() || !dialog.isShowing() || request != generation) return;
                busy = false; programmes.clear(); ArrayList<String> views = new ArrayList<>();
                JSONArray array = result == null ? null : result.optJSONArray("programmes");
                if (array != null) for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are left out of both lists together, keeping
                    // them index-aligned.
                    JSONObject p = array.optJSONObject(i); if (p == null) continue; programmes.add(p);
                    views.add(clock(p.optLong("start")) + " – " + clock(p.optLong("end")) + "  " + p.optString("title")
                            + (p.optBoolean("catchup") ? "  · Архив" : ""));
                }
                adapter.clear(); adapter.addAll(views);
                // With no response, an ApiError shows its own message and any other failure is
                // treated as no connection. With a response, the server's message is kept for the
                // empty-day case.
                String emptyMessage = result == null
                        ? (error instanceof MainActivity.ApiError ? "Ошибка EPG: " + error.getMessage() : "Нет связи с EPG. Проверьте соединение и повторите.")
                        : result.optString("message", "");
                AppDiagnostics.event(result == null ? "EPG_REQUEST_ERROR" : "EPG_STATE",
                        result == null ? (error == null ? "unknown" : error.getClass().getSimpleName())
                                : result.optString("code", "OK") + " count=" + programmes.size());
                // The server may still be fetching the guide; poll again while it says so.
                if (result != null && result.optBoolean("loading") && autoRetries++ < 90)
                    ui.postDelayed(() -> { if (dialog.isShowing()) load(true); }, 5000);
                // The second line of the label is filled only when the day has no programmes: with
                // the error or server message, or with a fixed no-programmes text.
                label.setText(df.format(new Date(day * 1000)) + " · МСК\n"
                        + (programmes.isEmpty() ? (emptyMessage.isEmpty() ? "В этот день передач нет" : emptyMessage)
                        : ""));
                if (!programmes.isEmpty()) {
                    list.requestFocus(); int current = 0; long now = System.currentTimeMillis() / 1000;
                    // Picks the last entry whose start is not after now. For programmes listed in
                    // start order, that is the one on air, the last one for a past day and the
                    // first one for a future day.
                    for (int i = 0; i < programmes.size(); i++) if (programmes.get(i).optLong("start") <= now) current = i;
                    list.setSelection(current);
                }
            });
        });
    }

    String clock(long seconds) {
        // A new formatter is made on every call; seconds are multiplied by 1000 because Date takes
        // milliseconds.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT); f.setTimeZone(zone); return f.format(new Date(seconds * 1000));
    }

    void details(JSONObject p) {
        String detail = p.optString("description"); if (detail.isEmpty()) detail = "Поставщик не передал описание передачи.";
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(p.optString("title"))
                .setMessage(clock(p.optLong("start")) + " – " + clock(p.optLong("end")) + " МСК\n\n" + detail
                        + (p.optBoolean("catchup") ? "" : "\n\nАрхив этой передачи недоступен у поставщика."))
                .setNegativeButton("Закрыть", null);
        // Only catchup programmes get the play button; the others show a note in the message
        // instead.
        if (p.optBoolean("catchup")) b.setPositiveButton("Смотреть из архива", (d, w) -> archive(p));
        b.show();
    }

    void archive(JSONObject p) {
        // Shares busy and generation with load, so an archive request cannot start while the guide
        // is loading, and the guide cannot load while an archive request runs.
        if (busy) return; busy = true; int request = generation; label.setText("Открываем архив провайдера…");
        io.execute(() -> {
            JSONObject out = null;
            Exception failure = null;
            try { out = MainActivity.api("/tv/native/archive", MainActivity.json("session", sid, "channel", cid, "programme", p.optString("id"))); }
            catch (Exception e) { failure = e; }
            JSONObject result = out; Exception error = failure;
            ui.post(() -> {
                if (activity.isDestroyed() || !dialog.isShowing() || request != generation) return;
                busy = false;
                if (result == null) {
                    AppDiagnostics.event("ARCHIVE_REQUEST_ERROR", error instanceof MainActivity.ApiError ? error.getMessage() : "network");
                    label.setText(error instanceof MainActivity.ApiError
                            ? "Не удалось открыть архив: " + error.getMessage()
                            : "Нет связи с архивом. Повторите попытку.");
                    return;
                }
                // Dismissing first bumps generation and clears pending polls, then playback takes
                // over with the server's response.
                dialog.dismiss(); play.start(result);
            });
        });
    }
}
