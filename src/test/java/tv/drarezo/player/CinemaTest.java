/*
 * Drives the cinema screen end to end through Robolectric. A signed-in MainActivity taps its
 * cinema entry, and the intent it started for result is replayed into a real CinemaActivity. The
 * tests then walk sections, filters, search, playback and the PIN gate. The static helpers share
 * one order of calls: open waits for the loading view to go, pick clicks a row and waits again,
 * and titles reads the shown list through CinemaActivity.plain so that markup in titles does not
 * break comparisons. The last test starts from the TV home shelf and checks that a poster opens
 * the cinema already searched for its title.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Job 15 and the TV home's cinema shelf (job 11). */
public class CinemaTest extends AppTest {
    /**
     * Takes the next activity the caller started for result and checks that it targets
     * CinemaActivity. It builds that activity from the same intent, so the extras MainActivity set
     * reach it. It returns only after the loading view is GONE, so callers see a settled list.
     */
    static CinemaActivity open(MainActivity a) {
        Intent start = shadowOf(a).getNextStartedActivityForResult().intent; assertEquals(CinemaActivity.class.getName(), start.getComponent().getClassName());
        CinemaActivity cinema = Robolectric.buildActivity(CinemaActivity.class, start).setup().get(); until(() -> cinema.loading.getVisibility() == View.GONE); return cinema;
    }

    /**
     * The caller array is an out-parameter: a test that must later feed the cinema's result back
     * into MainActivity reads caller[0]. pay runs before sign-in so the account is active when the
     * dashboard loads.
     */
    static CinemaActivity cinema(String user, MainActivity[] caller) throws Exception { pay(user); MainActivity a = signedIn("mobile", user).get(); caller[0] = a; tap(a, "Кинотеатр"); return open(a); }

    /**
     * Compares the plain form of each shown title and clicks the first match by position. pass(0)
     * lets queued main-looper work run so the click's load starts before the wait for loading to
     * end. If no row matches, the test fails with the missing title as its message.
     */
    static void pick(CinemaActivity c, String title) { for (int i = 0; i < c.shown.size(); i++) if (CinemaActivity.plain(c.shown.get(i).optString("title")).equals(title)) { c.list.performItemClick(null, i, i); pass(0); until(() -> c.loading.getVisibility() == View.GONE); return; } fail(title); }

    static java.util.List<String> titles(CinemaActivity c) { java.util.List<String> out = new java.util.ArrayList<>(); for (JSONObject o : c.shown) out.add(CinemaActivity.plain(o.optString("title"))); return out; }

    @Test public void browsesSectionsWithTheirPicturesAndFiltersFilms() throws Exception {
        CinemaActivity c = cinema("100200", new MainActivity[1]); assertEquals(java.util.Arrays.asList("Фильмы", "Сериалы", "Мультфильмы", "Для взрослых 18+"), titles(c));
        // Position 2 is the cartoons section in the order asserted just above, so its row must
        // carry the cat_cartoons drawable and a Design.Icon of kind "cartoon".
        View section = c.adapter.getView(2, null, c.list); assertEquals(R.drawable.cat_cartoons, shadowOf(view(section, ImageView.class).getDrawable()).getCreatedFromResId()); assertEquals("cartoon", view(section, Design.Icon.class).kind);
        pick(c, "Фильмы"); assertEquals(java.util.Arrays.asList("Путь домой", "Тайна «Севера»", "Новинка Лето в городе", "Звёздный рейс"), titles(c)); assertEquals("Фильмы", c.place.getText().toString());
        assertNotNull(find(c.adapter.getView(0, null, c.list), "★ 8.1  ·  2014"));
        // Item 2 of the genre dialog narrows the four films to two, and the button label follows
        // the choice. Item 2 of the year dialog then leaves one film.
        tap(c, "Жанр: все"); item(dialog(), 2); assertEquals(java.util.Arrays.asList("Путь домой", "Звёздный рейс"), titles(c)); assertEquals("Жанр: приключения", c.genreButton.getText().toString());
        tap(c, "Год: все"); item(dialog(), 2); assertEquals(java.util.Arrays.asList("Звёздный рейс"), titles(c));
        // Choosing item 0 in both dialogs brings back all four films, so index 0 is the unfiltered
        // entry in each list.
        tap(c, "Год: 2019"); item(dialog(), 0); tap(c, "Жанр: приключения"); item(dialog(), 0); assertEquals(4, c.shown.size());
    }

    @Test public void searchesPlaysAFilmAndReturnsATab() throws Exception {
        MainActivity[] caller = new MainActivity[1]; CinemaActivity c = cinema("100201", caller);
        // The wait also requires exactly one shown result, because loading may turn GONE before
        // the search reply replaces the section list.
        c.search.setText("путь"); tap(c, "Найти"); until(() -> c.loading.getVisibility() == View.GONE && c.shown.size() == 1); assertEquals("Поиск: путь", c.place.getText().toString());
        // 112 * 60_000L is 6,720,000 ms, the 112-minute length the player must report once the
        // film starts.
        pick(c, "Путь домой"); until(() -> c.player.isPlaying()); assertEquals(112 * 60_000L, c.player.getLength()); assertEquals("Путь домой", c.nowPlaying.getText().toString());
        tap(c, "Пауза / ▶"); assertFalse(c.player.isPlaying()); tap(c, "Полный экран"); assertTrue(c.chrome.full); c.onBackPressed(); assertFalse(c.chrome.full);
        // Tapping the TV tab finishes the cinema with RESULT_OK. The next line hands that result
        // intent back to the saved caller by hand, and MainActivity must then show its channel
        // search field.
        tap(c, "ТВ"); assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode()); assertTrue(c.isFinishing());
        shadowOf(caller[0]).receiveResult(new Intent(caller[0], CinemaActivity.class), Activity.RESULT_OK, shadowOf(c).getResultIntent()); assertTrue(shows(caller[0], "Найти канал"));
    }

    @Test public void seriesListsItsEpisodesAndAdultSectionsAskForThePin() throws Exception {
        CinemaActivity c = cinema("100202", new MainActivity[1]); pick(c, "Сериалы"); pick(c, "Городские истории");
        // The series opens to its episode list, and the second episode must play with a 46-minute
        // length (2,760,000 ms).
        assertEquals(java.util.Arrays.asList("Серия 1", "Серия 2", "Серия 3"), titles(c)); pick(c, "Серия 2"); until(() -> c.player.isPlaying() && c.player.getLength() == 46 * 60_000L);
        // Row 3 is the adult section. Clicking it leaves the four sections on screen until the PIN
        // is entered, and only then does the list switch to that section's single title.
        tap(c, "Все разделы"); until(() -> c.shown.size() == 4); c.list.performItemClick(null, 3, 3); pass(0); assertEquals(4, c.shown.size()); pin("9753");
        until(() -> c.loading.getVisibility() == View.GONE && titles(c).equals(java.util.Arrays.asList("Поздний сеанс")));
    }

    @Test public void unpaidAccountIsToldTheCinemaIsInactive() throws Exception {
        // Setting expiresAt on the server account without calling pay leaves this user unpaid. The
        // cinema must then show the inactive-access status and an empty list.
        server.account("100201").put("expiresAt", "2026-09-01"); MainActivity a = signedIn("mobile", "100201").get(); tap(a, "Фильмы и сериалы");
        CinemaActivity c = open(a); assertEquals("Доступ к медиатеке неактивен.", c.status.getText().toString()); assertTrue(c.shown.isEmpty());
    }

    @Config(qualifiers = "w960dp-h540dp-land")
    @Test public void tvHomeShelfShowsPostersAndACardOpensTheCinemaOnItsTitle() throws Exception {
        // HomeShelf.loading and HomeShelf.owner are static and outlive a single test. The test
        // waits first for any earlier load to end, then for a load owned by this sign-in's token,
        // so an earlier test's shelf is not taken for this one.
        until(() -> !HomeShelf.loading); pay("100200"); MainActivity a = signedIn("tv", "100200").get();
        until(() -> !HomeShelf.loading && HomeShelf.owner.equals(get(a, "token"))); tap(a, "Главная"); assertTrue(shows(a, "Весёлый ёжик"));
        // Posters arrive asynchronously. The wait ends once any ImageView in the window holds a
        // BitmapDrawable, that is, once at least one downloaded picture has been set.
        until(() -> views(a.getWindow().getDecorView()).stream().anyMatch(v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
        // The card opens the cinema with its title already in the search box, and the result list
        // holds just that title.
        tap(a, "Тайна «Севера»"); CinemaActivity c = open(a); assertEquals("Тайна «Севера»", c.search.getText().toString());
        assertEquals(java.util.Arrays.asList("Тайна «Севера»"), titles(c));
    }
}
