/*
 * Turns a title into an icon key by lowercase substring tests where the first match wins. The
 * cartoon-series stem is checked before the shorter cartoon stem, and a 3D anime title yields
 * glasses.
 */
package tv.drarezo.player;

import java.util.Locale;

final class CategoryIcons {
    static String forTitle(String t) {
        String n = t.toLowerCase(Locale.ROOT);
        if (n.contains("3d")) return "glasses";
        if (n.contains("аниме") || n.contains("anime")) return "spark";
        if (n.contains("мультсериал")) return "cartoonSeries";
        if (n.contains("мульт") || n.contains("cartoon")) return "cartoon";
        if (n.contains("турци") || n.contains("турец")) return "turkey";
        if (n.contains("сериал") || n.contains("series")) return "series";
        if (n.contains("передач") || n.contains("шоу")) return "tv";
        if (n.contains("документ")) return "documentary";
        if (n.contains("концерт") || n.contains("музык")) return "music";
        return "film";
    }
}
