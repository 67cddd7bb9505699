/*
 * Steps through channel ids with wrap-around, and picks the cursor id in the order pending,
 * requested, selected.
 */
package tv.drarezo.player;

import java.util.List;

final class ChannelZapper {
    static String next(List<String> ids, String currentId, int direction) {
        if (ids.isEmpty()) return "";
        int index = ids.indexOf(currentId);
        if (index < 0) return ids.get(direction > 0 ? 0 : ids.size() - 1);
        // Adding size keeps the value non-negative: with 3 ids, index 0 and direction -1 gives
        // (0-1+3)%3 = 2.
        return ids.get((index + (direction > 0 ? 1 : -1) + ids.size()) % ids.size());
    }
    static String cursor(String pending, String requested, String selected) {
        return !pending.isEmpty() ? pending : !requested.isEmpty() ? requested : selected;
    }
}
