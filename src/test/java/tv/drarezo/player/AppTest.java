package tv.drarezo.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

/** Starts the API stand-in once and drives the app as its host and a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static ApiServer server;

    /** Android always has a default handler for uncaught exceptions; the test JVM gets a quiet one for AppDiagnostics to chain to. */
    static { if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { }); }

    static final java.util.Map<String, String> accounts = new java.util.HashMap<>();

    /** Each test starts from data.json's accounts: what an earlier test changed (a paid period, say) is put back. */
    @Before public void serve() throws Exception {
        server = ApiServer.start(); server.offline = false; ParentalGate.lock();
        for (String id : new String[] {"100200", "100201", "100202"}) { JSONObject now = server.account(id); if (!accounts.containsKey(id)) accounts.put(id, now.toString()); JSONObject first = new JSONObject(accounts.get(id)); for (java.util.Iterator<String> k = first.keys(); k.hasNext(); ) { String key = k.next(); now.put(key, first.get(key)); } }
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Stored as the device-type dialog stores it. */
    static void device(String mode) { context().getSharedPreferences("device", 0).edit().putString("mode", mode).commit(); }

    /** Test code alone gives an account a paid period. */
    static void pay(String id) throws Exception { server.account(id).put("expiresAt", LocalDate.now().plusDays(30).toString()); }

    /** Runs the main looper until check holds, giving background threads time to answer. */
    static void until(BooleanSupplier check) {
        long end = System.currentTimeMillis() + 15000;
        while (true) { shadowOf(Looper.getMainLooper()).idle(); if (check.getAsBoolean()) return; if (System.currentTimeMillis() > end) fail("timed out"); try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); } }
    }

    static List<View> views(View root) { List<View> out = new ArrayList<>(); out.add(root); if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i))); return out; }

    static boolean visible(View v) { for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) if (p.getVisibility() != View.VISIBLE) return false; return true; }

    /** The visible text view showing exactly these words, else the first (or field, by its hint) that contains them. */
    static TextView find(View root, String text) {
        TextView near = null;
        for (View v : views(root)) if (v instanceof TextView && visible(v)) { String shown = ((TextView) v).getText().toString(); if (shown.equals(text)) return (TextView) v; if (near == null && (shown.contains(text) || v instanceof EditText && String.valueOf(((TextView) v).getHint()).contains(text))) near = (TextView) v; }
        return near;
    }

    static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    static String dump(Activity a) { StringBuilder s = new StringBuilder(); for (View v : views(a.getWindow().getDecorView())) if (v instanceof TextView && visible(v)) s.append(" | ").append(((TextView) v).getText()); return s.toString(); }

    static boolean shows(Activity a, String text) { return find(a, text) != null; }

    /** Clicks the view, or the nearest clickable parent (rows and cards wrap their labels). */
    static void tap(View v) { assertNotNull(v); View target = v; while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent(); target.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static void tap(Activity a, String text) { TextView v = find(a, text); assertNotNull("no view shows " + text, v); tap(v); }

    @SuppressWarnings("unchecked") static <T extends View> T view(View root, Class<T> type) { for (View v : views(root)) if (type.isInstance(v) && visible(v)) return (T) v; return null; }

    static <T extends View> T view(Activity a, Class<T> type) { return view(a.getWindow().getDecorView(), type); }

    static List<EditText> fields(Dialog d) { List<EditText> out = new ArrayList<>(); for (View v : views(d.getWindow().getDecorView())) if (v instanceof EditText && visible(v)) out.add((EditText) v); return out; }

    static String clipboard() { return String.valueOf(context().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()); }

    /** Answers the parental PIN dialog: a new PIN is entered twice, a check once. */
    static void pin(String value) { Dialog d = dialog(); for (EditText field : fields(d)) field.setText(value); button(d, AlertDialog.BUTTON_POSITIVE); }

    /** Reads a field the app keeps to itself, such as the player it owns. */
    @SuppressWarnings("unchecked") static <T> T get(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); return (T) f.get(owner); } catch (NoSuchFieldException e) { continue; } catch (IllegalAccessException e) { throw new AssertionError(e); }
        throw new AssertionError("no field " + name);
    }

    /** Lets time pass on the main looper: timers and drawing frames run. */
    static void pass(long millis) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis)); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String message(Dialog d) { return String.valueOf(shadowOf((AlertDialog) d).getMessage()); }

    static void button(Dialog d, int which) { shadowOf(Looper.getMainLooper()).idle(); ((AlertDialog) d).getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static void item(Dialog d, int index) { shadowOf((AlertDialog) d).clickOnItem(index); shadowOf(Looper.getMainLooper()).idle(); }

    /** Launches the app the way the launcher does: the manifest's launch intent for the package. */
    static ActivityController<MainActivity> launch() {
        Intent start = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    static String lastCode(String user) { for (int i = server.outbox.size() - 1; i >= 0; i--) if (server.outbox.get(i)[1].equals(user)) return server.outbox.get(i)[2]; return ""; }

    /** Signs in through the form: client number, «Отправить код», the mailed code, «Войти». */
    static void signIn(MainActivity a, String user) {
        int mails = server.outbox.size();
        find(a, "1 · Номер клиента").setText(user); tap(a, "2 · Отправить код");
        until(() -> server.outbox.size() > mails && shows(a, "4 · Войти"));
        find(a, "3 · Код из письма").setText(lastCode(user)); tap(a, "4 · Войти");
        until(() -> shows(a, "Мой кабинет") || shows(a, "Кабинет"));
    }

    static ActivityController<MainActivity> signedIn(String mode, String user) { device(mode); ActivityController<MainActivity> c = launch(); signIn(c.get(), user); return c; }
}
