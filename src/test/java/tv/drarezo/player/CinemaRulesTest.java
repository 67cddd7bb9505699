/*
 * Checks the rules behind the cinema list and the home shelf by calling them directly: MovieInfo
 * parsing, art and glyph choice by title, HomeShelf.collect, and CinemaActivity's static helpers.
 * Only the last check builds an activity, to confirm that a bad token makes it finish at once.
 * entry builds each JSON case from alternating keys and values.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the cinema and the shelf rest on: catalog metadata, category art, the shelf's pick, the catalog helpers. */
public class CinemaRulesTest extends AppTest {
    /**
     * Keys sit at even positions and values follow them; an odd count fails on the missing value.
     */
    static JSONObject entry(Object... pairs) throws Exception { JSONObject o = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); return o; }

    /**
     * Rating 8 with year 2014 gives the star caption, but rating 11 keeps only the year. A rating
     * of -1 with a non-numeric year gives an empty caption. A span such as "1999-2003" yields its
     * first year. Genres split on ';', '/' and '|', drop "null" and duplicates, and an array may
     * mix {"name"} objects with strings. A genre matches regardless of case, and a videoportal
     * section passes any filter.
     */
    @Test public void movieInfoReadsRatingYearCaptionAndGenres() throws Exception {
        assertEquals("★ 8.0  ·  2014", MovieInfo.caption(entry("rating", 8, "year", "2014"))); assertEquals("2014", MovieInfo.caption(entry("rating", 11, "year", "2014")));
        assertEquals("★ 7.5", MovieInfo.caption(entry("rating", 7.5))); assertEquals("", MovieInfo.caption(entry("rating", -1, "year", "скоро")));
        assertEquals("1999", MovieInfo.year(entry("year", "1999-2003")));
        assertEquals(Arrays.asList("драма", "комедия"), MovieInfo.genres(entry("genres", " драма; комедия /драма| null")));
        assertEquals(Arrays.asList("драма", "триллер"), MovieInfo.genres(entry("genres", new JSONArray().put(entry("name", "драма")).put("триллер").put("драма"))));
        JSONObject film = entry("type", "stream", "year", "2019", "genres", "Детектив"), section = entry("type", "videoportal");
        assertTrue(MovieInfo.matches(film, "детектив", "2019")); assertFalse(MovieInfo.matches(film, "детектив", "2018")); assertFalse(MovieInfo.matches(film, "драма", ""));
        assertTrue(MovieInfo.matches(section, "драма", "2018")); assertTrue(MovieInfo.category(section)); assertFalse(MovieInfo.category(film));
    }

    /**
     * Longer titles pick their own art: «Новогодние мультфильмы» gets the new-year picture, and
     * «Мультсериалы» differs from «Мультфильмы». «Документальные» gets the films picture.
     */
    @Test public void categoryArtFollowsTheTitle() {
        assertEquals(R.drawable.cat_new_year, CategoryAssets.image("Новогодние мультфильмы")); assertEquals(R.drawable.cat_sports, CategoryAssets.image("Спорт"));
        assertEquals(R.drawable.cat_animated_series, CategoryAssets.image("Мультсериалы")); assertEquals(R.drawable.cat_cartoons, CategoryAssets.image("Мультфильмы"));
        assertEquals(R.drawable.cat_3d, CategoryAssets.image("Аниме 3D")); assertEquals(R.drawable.cat_turkish_series, CategoryAssets.image("Турецкие сериалы"));
        assertEquals(R.drawable.cat_tv_shows, CategoryAssets.image("Шоу и передачи")); assertEquals(R.drawable.cat_films, CategoryAssets.image("Документальные"));
        assertEquals("documentary", Design.categoryIcon("Документальные")); assertEquals("music", CategoryIcons.forTitle("Концерты")); assertEquals("spark", CategoryIcons.forTitle("Anime"));
    }

    /**
     * Of the six items, two are kept: the category, the null, the repeated "A" and the adult title
     * are all skipped, while stream and multistream both count. Twenty more streams stop the list
     * at sixteen, and an object without items leaves it unchanged.
     */
    @Test public void shelfCollectsPlayableTitlesOnceWithoutAdultOnesUpToSixteen() throws Exception {
        JSONArray items = new JSONArray().put(entry("type", "category", "title", "Фильмы")).put(entry("type", "stream", "title", "A")).put(JSONObject.NULL).put(entry("type", "multistream", "title", "B"))
            .put(entry("type", "stream", "title", "A")).put(entry("type", "stream", "title", "Эротика"));
        ArrayList<JSONObject> out = new ArrayList<>(); HomeShelf.collect(entry("items", items), out); assertEquals(2, out.size());
        JSONArray many = new JSONArray(); for (int i = 0; i < 20; i++) many.put(entry("type", "stream", "title", "T" + i));
        HomeShelf.collect(entry("items", many), out); assertEquals(16, out.size()); HomeShelf.collect(new JSONObject(), out); assertEquals(16, out.size());
    }

    /**
     * read accepts exactly limit bytes (3 of 3) and throws on 9000 against 8999. plain drops tags,
     * decodes entities and folds the newline and space into one space. capability checks only the
     * https scheme itself, so the rejection of localhost and of port 8443 comes from
     * MainActivity.directUri. A four-digit token fails the 64-hex check, so create already
     * finishes the activity.
     */
    @Test public void catalogHelpersBoundReadsPlainTitlesAndSecureAddresses() throws Exception {
        assertEquals(3, CinemaActivity.read(new ByteArrayInputStream(new byte[3]), 3).length);
        assertThrows(java.io.IOException.class, () -> CinemaActivity.read(new ByteArrayInputStream(new byte[9000]), 8999));
        assertEquals("Новинка Тайна «Севера» & Co", CinemaActivity.plain("<b>Новинка</b>\n Тайна &laquo;Севера&raquo; &amp; Co"));
        CinemaActivity.capability("https://img.lumen.example/poster/m0.png");
        for (String bad : new String[] {"http://img.lumen.example/a.png", "https://localhost/a.png", "https://img.lumen.example:8443/a.png"}) assertThrows(bad, Exception.class, () -> CinemaActivity.capability(bad));
        assertTrue(Robolectric.buildActivity(CinemaActivity.class, new Intent().putExtra("token", "0123")).create().get().isFinishing());
    }
}
