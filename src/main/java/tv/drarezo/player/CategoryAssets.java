/*
 * Maps a category title to a drawable. Holiday and sport keywords are checked first. Otherwise the
 * key from CategoryIcons.forTitle picks the image, and unmatched keys such as documentary, music
 * and film fall back to the films image.
 */
package tv.drarezo.player;

import java.util.Locale;

final class CategoryAssets {
    static int image(String title) {
        String n = title.toLowerCase(Locale.ROOT);
        if (n.contains("новогод") || n.contains("новый год") || n.contains("наступающ")) return R.drawable.cat_new_year;
        if (n.contains("спорт")) return R.drawable.cat_sports;
        switch (CategoryIcons.forTitle(title)) {
            case "cartoon": return R.drawable.cat_cartoons;
            case "cartoonSeries": return R.drawable.cat_animated_series;
            case "series": return R.drawable.cat_series;
            case "turkey": return R.drawable.cat_turkish_series;
            case "glasses": return R.drawable.cat_3d;
            case "spark": return R.drawable.cat_anime;
            case "tv": return R.drawable.cat_tv_shows;
            default: return R.drawable.cat_films;
        }
    }
}
