/*
 * Drives the TV screens under Robolectric on a 960 by 540 dp landscape screen. Each test pays for
 * an account, signs it in as a "tv" device and taps the ТВ tab. It then builds the TvActivity that
 * MainActivity asked to start and works it through list clicks, remote-control key presses and
 * dialog items. The helpers share one path: screen calls open, which waits for the channel list,
 * and choose, play and key then act as the viewer. Results set by TvActivity reach MainActivity
 * only when a test passes them on with receiveResult; that is how tab switching and the
 * recent-channel tiles are checked.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 11 to 14 on a TV device: the TV home's recent channels, the live screen, its guide and archive, the status policy. */
@Config(qualifiers = "w960dp-h540dp-land")
public class TvScreenTest extends AppTest {
    /** The TV tab of a signed-in TV device starts TvActivity; the host starts it from that intent. */
    static TvActivity open(MainActivity a) {
        // Robolectric records the intent rather than starting the activity, so the test checks
        // that the recorded intent targets TvActivity.
        Intent start = shadowOf(a).getNextStartedActivityForResult().intent; assertEquals(TvActivity.class.getName(), start.getComponent().getClassName());
        // The activity is built from that same intent, so its extras (resumeTitle, startupLast)
        // reach TvActivity. The wait ends only once all 12 channels are loaded and the playlist
        // spinner is gone.
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, start).setup().get(); until(() -> tv.channels.size() == 12 && tv.playlistLoading.getVisibility() == View.GONE); return tv;
    }

    /**
     * Pays first, so the account is inside its paid period before the TV tab is opened.
     */
    static TvActivity screen(String user) throws Exception { pay(user); MainActivity a = signedIn("tv", user).get(); tap(a, "ТВ"); return open(a); }

    /**
     * Clicks by position with a null view; the position and the id are both the category's index
     * in tv.categories.
     */
    static void choose(TvActivity tv, String category) { int at = tv.categories.indexOf(category); tv.categoryList.performItemClick(null, at, at); }

    /**
     * Matches on the title within tv.shown, so the channel must pass the current category and
     * search filters. It waits until the player runs and the header shows that title; a title that
     * is not in the list fails the test with that title as the message.
     */
    static void play(TvActivity tv, String title) { for (int i = 0; i < tv.shown.size(); i++) if (tv.shown.get(i).title.equals(title)) { tv.channelList.performItemClick(null, i, i); until(() -> tv.player.isPlaying() && title.equals(tv.channelTitle.getText().toString())); return; } fail(title); }

    /**
     * Sends a full press (ACTION_DOWN, then ACTION_UP) through dispatchKeyEvent, then calls
     * pass(0) before returning.
     */
    static void key(TvActivity tv, int code) { tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); pass(0); }

    @Test public void liveScreenFiltersPlaysIntoFullscreenAndZaps() throws Exception {
        TvActivity tv = screen("100200");
        // Ten categories. tv.shown holds 11 of the 12 channels that open waited for.
        assertEquals(java.util.Arrays.asList("Все каналы", "Избранное", "Взрослые 18+", "Детские", "Кино", "Музыка", "Новости", "Познавательные", "Спорт", "Эфирные"), tv.categories); assertEquals(11, tv.shown.size());
        // The search is run under "Все каналы" and cleared afterwards, so play below sees the full
        // list again.
        choose(tv, "Спорт"); assertEquals(2, tv.shown.size()); choose(tv, "Все каналы"); tv.search.setText("кино"); assertEquals(2, tv.shown.size()); tv.search.setText("");
        play(tv, "Новости 24"); assertTrue(tv.full); assertEquals(View.VISIBLE, tv.videoFrame.getVisibility());
        // DPAD_UP must move playback to the third shown channel, and DPAD_DOWN must bring it back
        // to c2.
        key(tv, KeyEvent.KEYCODE_DPAD_UP); until(() -> tv.player.isPlaying() && tv.selected.equals(tv.shown.get(2).id));
        key(tv, KeyEvent.KEYCODE_DPAD_DOWN); until(() -> tv.player.isPlaying() && tv.selected.equals("c2"));
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER); assertEquals(View.VISIBLE, tv.side.getVisibility()); key(tv, KeyEvent.KEYCODE_BACK); assertEquals(View.GONE, tv.side.getVisibility());
        key(tv, KeyEvent.KEYCODE_DPAD_LEFT); assertEquals(View.VISIBLE, tv.bar.getVisibility()); tap(tv.pause); assertFalse(tv.player.isPlaying()); tap(tv.pause); until(tv.player::isPlaying);
        // Each BACK closes one layer: the first hides the control bar, and the second leaves
        // fullscreen for the channel browser.
        key(tv, KeyEvent.KEYCODE_BACK); assertEquals(View.GONE, tv.bar.getVisibility()); key(tv, KeyEvent.KEYCODE_BACK); assertFalse(tv.full); assertEquals(View.VISIBLE, tv.browser.getVisibility());
        // The last title is kept in the account's own preferences, which StartupChannel.prefs
        // opens for user 100200.
        assertEquals("Новости 24", StartupChannel.prefs(tv, "100200").getString("last-channel-title", ""));
    }

    @Test public void channelMenuFavouritesMovesHidesAndRestores() throws Exception {
        TvActivity tv = screen("100201");
        // Long-press on position 1, then menu item 0; the favourites filter then shows only
        // "Новости 24".
        tv.channelList.getOnItemLongClickListener().onItemLongClick(tv.channelList, null, 1, 1); item(dialog(), 0);
        choose(tv, "Избранное"); assertEquals(1, tv.shown.size()); assertEquals("Новости 24", tv.shown.get(0).title); choose(tv, "Все каналы");
        // Menu item 1 on position 2 swaps that channel with the one above it: "Спорт Арена" rises
        // to 1 and "Новости 24" drops to 2. The later positions depend on this order, so the steps
        // must stay in sequence.
        tv.channelList.getOnItemLongClickListener().onItemLongClick(tv.channelList, null, 2, 2); item(dialog(), 1);
        assertEquals("Спорт Арена", tv.shown.get(1).title); assertEquals("Новости 24", tv.shown.get(2).title);
        // Menu item 2 moves the first channel down one place; menu item 3 below hides a channel,
        // which takes the list from 11 to 10.
        tv.channelList.getOnItemLongClickListener().onItemLongClick(tv.channelList, null, 0, 0); item(dialog(), 2); assertEquals("Первый городской", tv.shown.get(1).title);
        tv.channelList.getOnItemLongClickListener().onItemLongClick(tv.channelList, null, 0, 0); item(dialog(), 3); assertEquals(10, tv.shown.size());
        // Item 0 of the "Каналы" menu brings hidden channels back, so the count returns to 11.
        tap(tv, "Каналы"); item(dialog(), 0); assertEquals(11, tv.shown.size());
    }

    @Test public void lockBufferDecoderAndHomeAndCinemaReturnTheirTab() throws Exception {
        pay("100202"); ActivityController<MainActivity> c = signedIn("tv", "100202"); MainActivity a = c.get(); tap(a, "ТВ"); TvActivity tv = open(a);
        // The adult channel is played only after pin("1470").
        choose(tv, "Взрослые 18+"); pin("1470"); play(tv, "Ночной клуб"); key(tv, KeyEvent.KEYCODE_BACK);
        // Item 1 of the "Каналы" menu stops playback and clears the selection. It also empties the
        // adult category that is still chosen; "Все каналы" still has 11.
        tap(tv, "Каналы"); item(dialog(), 1); assertTrue(tv.selected.isEmpty()); assertFalse(tv.player.isPlaying()); assertTrue(tv.shown.isEmpty()); choose(tv, "Все каналы"); assertEquals(11, tv.shown.size());
        // The buffer setting is a nested menu. The chosen 1200 ms is stored under tv-buffer-ms in
        // the "device" preferences, and the next channel passes it to the player as the option
        // :network-caching=1200.
        tap(tv, "Каналы"); item(dialog(), 2); item(dialog(), 1); assertEquals(1200, tv.getSharedPreferences("device", 0).getInt("tv-buffer-ms", 0));
        play(tv, "Кино Хит"); assertTrue(((java.util.List<String>) get(get(tv.player, "media"), "options")).contains(":network-caching=1200"));
        // After "Декодер", the new media object must report hardware false while playing.
        key(tv, KeyEvent.KEYCODE_BACK); tap(tv, "Декодер"); until(() -> tv.player.isPlaying() && !(boolean) get(get(tv.player, "media"), "hardware"));
        key(tv, KeyEvent.KEYCODE_BACK); tap(tv, "Главная"); assertEquals(Activity.RESULT_OK, shadowOf(tv).getResultCode()); assertEquals("home", shadowOf(tv).getResultIntent().getStringExtra("tab"));
        // The result is passed to MainActivity by hand; with tab "home", the home screen shows the
        // recent-channels section.
        shadowOf(a).receiveResult(new Intent(a, TvActivity.class), Activity.RESULT_OK, shadowOf(tv).getResultIntent()); assertTrue(shows(a, "ПОСЛЕДНИЕ КАНАЛЫ"));
        tap(a, "ТВ"); TvActivity again = open(a); tap(again, "Кинотеатр"); assertEquals("film", shadowOf(again).getResultIntent().getStringExtra("tab"));
        shadowOf(a).receiveResult(new Intent(a, TvActivity.class), Activity.RESULT_OK, shadowOf(again).getResultIntent());
        // A "film" result makes MainActivity start CinemaActivity.
        assertEquals(CinemaActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test public void recentTileAndStartupChannelReopenTheScreenOnTheirChannel() throws Exception {
        pay("100200"); ActivityController<MainActivity> c = signedIn("tv", "100200"); MainActivity a = c.get();
        // Before anything has been watched, the home screen shows the empty placeholder for recent
        // channels.
        assertTrue(shows(a, "Здесь появятся каналы, которые вы смотрели")); tap(a, "ТВ"); TvActivity tv = open(a); play(tv, "Музыка Ночь"); tv.finish();
        shadowOf(a).receiveResult(new Intent(a, TvActivity.class), Activity.RESULT_OK, new Intent().putExtra("tab", "home"));
        // Tapping the recent tile reopens TvActivity with resumeTitle set. TvActivity then goes
        // fullscreen on that channel (c9) by itself.
        tap(a, "Музыка Ночь"); TvActivity resumed = open(a); assertEquals("Музыка Ночь", resumed.getIntent().getStringExtra("resumeTitle"));
        until(() -> resumed.full && resumed.player.isPlaying() && resumed.selected.equals("c9"));
        // The flag is committed before the first MainActivity is destroyed, so a fresh launch
        // reads it.
        StartupChannel.prefs(a, "100200").edit().putBoolean("startup-last-channel", true).commit(); c.pause().stop().destroy();
        // The new MainActivity starts TvActivity with no tap; startupLast marks the intent, and it
        // plays c9 again.
        MainActivity next = launch().get(); until(() -> shadowOf(next).peekNextStartedActivityForResult() != null);
        TvActivity startup = open(next); assertTrue(startup.getIntent().getBooleanExtra("startupLast", false)); until(() -> startup.player.isPlaying() && startup.selected.equals("c9"));
    }

    @Test public void guideOpensARecordingWithSeekBarAndJumps() throws Exception {
        TvActivity tv = screen("100201"); play(tv, "Мир знаний"); key(tv, KeyEvent.KEYCODE_BACK); tap(tv, "Программа / архив");
        // The guide is a dialog whose ListView loads asynchronously, so the test waits for more
        // than 5 entries.
        Dialog guide = dialog(); android.widget.ListView list = view(guide.getWindow().getDecorView(), android.widget.ListView.class); until(() -> list.getCount() > 5);
        // After "← День" the test waits for the "Загружаем" text to disappear, so that it clicks
        // into the previous day's list rather than a stale one.
        tap(find(guide.getWindow().getDecorView(), "← День")); until(() -> list.getCount() > 5 && find(guide.getWindow().getDecorView(), "Загружаем") == null);
        list.performItemClick(null, 2, 2); Dialog details = dialog(); assertNotSame(guide, details); button(details, AlertDialog.BUTTON_POSITIVE);
        // An archive recording has a length above 0, while live has 0. It also opens fullscreen
        // with the bar showing.
        until(() -> !guide.isShowing() && tv.playingArchive && tv.player.isPlaying() && tv.player.getLength() > 0); assertTrue(tv.full); assertEquals(View.VISIBLE, tv.bar.getVisibility());
        pass(1000); assertTrue(tv.seek.isEnabled());
        // The jumps are in milliseconds: +30 s gives 30000, then −10 s gives 20000, then two more
        // −10 s give exactly 0.
        tap(tv, "+30 сек"); assertEquals(30000, tv.player.getTime()); tap(tv, "−10 сек"); assertEquals(20000, tv.player.getTime()); tap(tv, "−10 сек"); tap(tv, "−10 сек"); assertEquals(0, tv.player.getTime());
        // Progress 500 must map to half the recording's length.
        shadowOf(tv.seek).getOnSeekBarChangeListener().onProgressChanged(tv.seek, 500, true); assertEquals(tv.player.getLength() / 2, tv.player.getTime());
        // The bar and clock are updated over time, so after pass(1000) the progress reads 500
        // again and the clock ends with " / " plus the formatted length.
        pass(1000); assertEquals(500, tv.seek.getProgress()); assertTrue(tv.clock.getText().toString().endsWith(" / " + TvActivity.time(tv.player.getLength())));
        tap(tv, "В эфир"); until(() -> !tv.playingArchive && tv.player.isPlaying() && tv.player.getLength() == 0);
    }

    @Test public void deniedOrFailingStatusStopsPlaybackAndOffersToReopen() throws Exception {
        TvActivity tv = screen("100202"); play(tv, "Детский мир"); String first = tv.session;
        // A second open with the screen's token makes a new session for the account, so the
        // screen's session is no longer the newest. Setting lastPoll to 0 makes the next
        // pass(1000) poll the status at once.
        MainActivity.api("/tv/native/open", MainActivity.json("token", tv.token)); tv.lastPoll = 0; pass(1000);
        until(() -> tv.statusBlocked); assertFalse(tv.player.isPlaying()); Dialog stopped = dialog(); assertEquals("Сеанс завершён. Нажмите «Обновить».", message(stopped));
        // The positive button reopens, and a fresh session id replaces the first one.
        button(stopped, AlertDialog.BUTTON_POSITIVE); until(() -> !tv.session.isEmpty() && !tv.session.equals(first) && tv.browser.getVisibility() == View.VISIBLE);
        play(tv, "Детский мир"); server.offline = true; tv.lastPoll = 0; pass(1000); until(() -> tv.statusFailureSince > 0 && !tv.statusInFlight);
        // While the server is unreachable, playback continues. Moving statusFailureSince back by
        // 60_000 ms makes the failure look a minute old, and the next poll then blocks playback
        // with the no-connection message.
        assertTrue(tv.player.isPlaying()); tv.statusFailureSince -= 60_000; tv.lastPoll = 0; pass(1000);
        until(() -> tv.statusBlocked); assertFalse(tv.player.isPlaying()); assertEquals("Нет связи с сервером. Просмотр приостановлен.", message(dialog()));
    }
}
