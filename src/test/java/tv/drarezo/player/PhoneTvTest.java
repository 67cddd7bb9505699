/*
 * Exercises live TV on a phone layout. tvTab pays for a user, signs in and waits until the channel
 * list holds all twelve test channels, and play narrows that list by search to one row and clicks
 * it. The first test walks group tabs, search, pause, fullscreen, the decoding option, favourites
 * and the tariff poll. Two tests step MobileGuideDialog through days and a date picker, one of
 * them with fake scheduler and API lambdas so the polls can be run one by one. The last test
 * checks the adult-channel PIN, its unlock period and the lockout.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

/** Jobs 6, 7 and 10 on a phone: live TV, the day's guide with recordings, the parental gate. */
public class PhoneTvTest extends AppTest {
    static ActivityController<MainActivity> tvTab(String user) throws Exception {
        pay(user); ActivityController<MainActivity> c = signedIn("mobile", user); MainActivity a = c.get(); tap(a, "ТВ");
        // The ListView is looked up on every check because it may not exist yet. Twelve is the
        // full channel count these test accounts receive.
        until(() -> view(a, ListView.class) != null && view(a, ListView.class).getAdapter().getCount() == 12); return c;
    }

    /** Finds the channel by search and taps it in the list. */
    static void play(MainActivity a, String title) { ListView list = view(a, ListView.class); find(a, "Найти канал").setText(title); assertEquals(1, list.getAdapter().getCount()); list.performItemClick(null, 0, 0); }

    @Test public void liveTvFiltersPlaysPausesGoesFullscreenAndPolls() throws Exception {
        MainActivity a = tvTab("100200").get(); ListView list = view(a, ListView.class);
        // The sports group holds two channels, and the all-channels tab restores twelve.
        tap(a, "Спорт"); assertEquals(2, list.getAdapter().getCount()); tap(a, "Все"); assertEquals(12, list.getAdapter().getCount());
        find(a, "Найти канал").setText("новости"); assertEquals(2, list.getAdapter().getCount()); list.performItemClick(null, 0, 0);
        // The last channel is remembered per user under last-channel-title in StartupChannel's
        // prefs, so waiting for it confirms that the click reached playback.
        MediaPlayer player = get(a, "player"); until(() -> "Новости 24".equals(StartupChannel.prefs(a, "100200").getString("last-channel-title", "")));
        // The second check accepts either the now-playing label or the absence of the
        // pick-a-channel hint; either one means a channel is on.
        assertTrue(player.isPlaying()); assertTrue(shows(a, "Стандарт · оплачено до")); assertTrue(shows(a, "Сейчас воспроизводится") || !shows(a, "Выберите канал ниже"));
        tap(a, "Пауза / ▶"); assertFalse(player.isPlaying()); tap(a, "Пауза / ▶"); until(player::isPlaying);
        tap(a, "Полный экран"); assertFalse(visible(list)); a.onBackPressed(); assertTrue(visible(list));
        // Item 1 of the overflow menu switches decoding. The wait requires the player to be
        // playing again with its media's private hardware flag false.
        tap(a, "⋯"); item(dialog(), 1); until(() -> player.isPlaying() && !(boolean) get(get(player, "media"), "hardware"));
        // Clearing the search restores the full list so that the star can be found in the wanted
        // channel's row. pass(100) lets the filtering settle on each side.
        pass(100); find(a, "Найти канал").setText(""); pass(100);
        tap(star(list, "Первый городской"));
        // With one channel starred, the favourites filter shows one row, and a second tap turns
        // the filter off.
        tap(a, "Избранное"); assertEquals(1, list.getAdapter().getCount()); tap(a, "Избранное");
        // A tariff change on the server shows up after pass(15000) lets the status poll run, with
        // no user action.
        server.account("100200").put("tariff", "Премиум"); pass(15000); until(() -> shows(a, "Премиум · оплачено до"));
        // The home tab stops playback and shows the recently watched shelf. Tapping a recent
        // channel there returns to live TV and plays it.
        tap(a, "Главная"); assertTrue(shows(a, "Недавно смотрели")); assertFalse(player.isPlaying());
        tap(a, "Новости 24"); until(player::isPlaying); assertTrue(visible(list));
    }

    @Test public void guideStepsDaysPicksADateShowsDetailsAndPlaysARecording() throws Exception {
        MainActivity a = tvTab("100201").get(); play(a, "Кино Хит"); MediaPlayer player = get(a, "player"); until(player::isPlaying);
        tap(a, "Программа"); MobileGuideDialog guide = get(a, "mobileGuide"); View window = guide.dialog.getWindow().getDecorView();
        // today() is a day start in epoch seconds, so each day step is 86400. The header text
        // reports the count of loaded programmes.
        until(() -> guide.programmes.size() > 5); long today = guide.today(); assertTrue(shows(guide, "передач: " + guide.programmes.size()));
        // busy stays true while a day loads. Waiting for it to clear and for day to change makes
        // each step finish before the next tap.
        tap(find(window, "‹ День")); until(() -> !guide.busy && guide.day == today - 86400 && !guide.programmes.isEmpty());
        tap(find(window, "День ›")); until(() -> !guide.busy); tap(find(window, "День ›")); until(() -> !guide.busy && guide.day == today + 86400);
        // The date three days back is built in the guide's own zone, so the year, month and date
        // given to the picker name the same day the guide will load. Calendar's zero-based month
        // is what DatePicker.updateDate expects.
        tap(guide.date); java.util.Calendar monday = java.util.Calendar.getInstance(guide.zone); monday.setTimeInMillis((today - 3 * 86400) * 1000);
        guide.picker.updateDate(monday.get(java.util.Calendar.YEAR), monday.get(java.util.Calendar.MONTH), monday.get(java.util.Calendar.DATE)); button(guide.picker, AlertDialog.BUTTON_POSITIVE);
        until(() -> !guide.busy && guide.day == today - 3 * 86400 && !guide.programmes.isEmpty());
        // List position 1 maps to programmes index 1, and that programme's description must appear
        // in the detail dialog.
        guide.list.performItemClick(null, 1, 1); org.json.JSONObject programme = guide.programmes.get(1); View detail = guide.detail.getWindow().getDecorView();
        assertNotNull(find(detail, programme.getString("description"))); tap(find(detail, "Смотреть запись")); String title = programme.getString("title");
        // Playing the recording closes the guide, shows the programme title as now playing,
        // reports a positive length and goes fullscreen.
        until(() -> !guide.showing() && player.isPlaying()); assertEquals(title, ((android.widget.TextView) get(a, "nowPlaying")).getText().toString()); assertTrue(player.getLength() > 0 && (boolean) get(a, "fullscreen"));
    }

    /** A date picked while a still-preparing day is being polled is loaded once that poll answers, and the buttons come back. */
    @Test public void dateChosenDuringAGuidePollIsLoadedWhenThePollAnswers() throws Exception {
        // queued collects the runnables the guide schedules instead of posting them, and days
        // records each requested start. The test therefore decides when each poll runs.
        java.util.List<Runnable> queued = new java.util.ArrayList<>(); java.util.List<String> days = new java.util.ArrayList<>();
        // The API lambda always answers with an empty programme list and loading true, so the day
        // stays in its preparing state and the guide keeps polling.
        MobileGuideDialog guide = new MobileGuideDialog(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(), "s", "c1", "Кино Хит", queued::add,
                (path, data) -> { days.add(data.getString("start")); return new org.json.JSONObject().put("programmes", new org.json.JSONArray()).put("loading", true); }, r -> { });
        // Running the first queued task makes the initial request. The date dialog is then opened
        // while that day is still polling, so busy remains true after 5 seconds.
        guide.show(); queued.remove(0).run(); pass(0); tap(guide.date); pass(5000); assertTrue(guide.busy);
        java.util.Calendar day = java.util.Calendar.getInstance(guide.zone); day.setTimeInMillis((guide.today() - 86400) * 1000);
        guide.picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DATE)); button(guide.picker, AlertDialog.BUTTON_POSITIVE);
        // Confirming the date does not load it at once. Running the pending poll leaves exactly
        // one new task, and running that task requests the chosen day.
        queued.remove(0).run(); pass(0); assertEquals(1, queued.size()); queued.remove(0).run(); pass(0);
        // days.get(2) is the third request, after the first load and its poll. It must carry
        // yesterday's start in epoch seconds, and the buttons are enabled again.
        assertFalse(guide.busy); assertEquals(Long.toString(guide.today() - 86400), days.get(2));
    }

    static boolean shows(MobileGuideDialog g, String text) { return find(g.dialog.getWindow().getDecorView(), text) != null; }

    @Test public void adultChannelAsksForAPinOnceThenChecksItAndBlocksAfterFiveMistakes() throws Exception {
        MainActivity a = tvTab("100202").get(); play(a, "Ночной клуб"); MediaPlayer player = get(a, "player");
        // The first PIN dialog for an adult channel has two fields, while the later check has one.
        // Entering 2580 starts playback and unlocks this user.
        assertEquals(2, fields(dialog()).size()); pin("2580"); until(player::isPlaying); assertTrue(ParentalGate.unlocked("100202"));
        // Fifteen minutes plus one second later the unlock has lapsed, so pausing and resuming
        // asks for the PIN again.
        pass(15 * 60000 + 1000); assertFalse(ParentalGate.unlocked("100202"));
        tap(a, "Пауза / ▶"); tap(a, "Пауза / ▶"); Dialog check = dialog(); assertEquals(1, fields(check).size());
        // Four wrong PINs leave the dialog open and the fifth closes it. A block time more than 50
        // seconds ahead is then stored in the user's parent prefs.
        for (int i = 0; i < 4; i++) pin("0000"); assertTrue(check.isShowing()); pin("0000"); assertFalse(check.isShowing());
        assertTrue(a.getSharedPreferences("parent-100202", 0).getLong("blocked", 0) > System.currentTimeMillis() + 50000);
        // Playing the channel while blocked opens no new dialog, so the latest dialog is still the
        // closed one, and a toast asks the user to retry in a minute.
        play(a, "Ночной клуб"); assertSame(check, dialog()); assertEquals("Слишком много попыток. Повторите через минуту.", ShadowToast.getTextOfLatestToast());
    }

    /** The favourites star in the row of that channel. */
    static View star(ListView list, String title) { for (View v : views(list)) if (v instanceof Design.Icon && find((View) v.getParent(), title) != null) return v; return null; }
}
