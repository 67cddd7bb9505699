/*
 * Checks the pure rules behind live TV by calling each helper directly with hand-made channels and
 * prefs instead of going through the UI. Each test fixes the inputs and expected outputs for one
 * piece: ChannelZapper, StatusPolicy, FloatingGeometry, RecentChannels with StartupChannel,
 * ParentalGate and TvActivity.filter. The channel helper builds a MainActivity.Channel from id,
 * title and group JSON fields.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules live TV rests on: zapping, the status policy, the floating window's bounds, recent and start-up channels, the gate, the TV list. */
public class PlaybackRulesTest extends AppTest {
    static MainActivity.Channel channel(String id, String title, String group) { return new MainActivity.Channel(MainActivity.json("id", id, "title", title, "group", group)); }

    @Test public void zapperWrapsAndStartsFromTheNewestChoice() {
        List<String> ids = Arrays.asList("a", "b", "c");
        // With three ids, next wraps at both ends: c plus one gives a, and a minus one gives c. An
        // unknown current id starts from the first id going forward or the last going back, and an
        // empty list yields "".
        assertEquals("b", ChannelZapper.next(ids, "a", 1)); assertEquals("a", ChannelZapper.next(ids, "c", 1)); assertEquals("c", ChannelZapper.next(ids, "a", -1));
        assertEquals("a", ChannelZapper.next(ids, "x", 1)); assertEquals("c", ChannelZapper.next(ids, "x", -1)); assertEquals("", ChannelZapper.next(Arrays.asList(), "a", 1));
        // cursor returns the first of its arguments that is not empty.
        assertEquals("p", ChannelZapper.cursor("p", "r", "s")); assertEquals("r", ChannelZapper.cursor("", "r", "s")); assertEquals("s", ChannelZapper.cursor("", "", "s"));
    }

    @Test public void statusPolicyStopsOnDenialAtOnceAndOnFailuresAfterAMinute() {
        // These four codes stop at once, even when both time arguments are equal and no time has
        // passed.
        for (String code : new String[] {"Session expired", "Session replaced", "Outside paid period", "Verification required"}) assertTrue(StatusPolicy.stop(new MainActivity.ApiError(code), 10_000, 10_000));
        // Other errors stop only once the second time is 60,000 past the first: 69,999 - 10,000 =
        // 59,999 keeps going, while 70,000 - 10,000 = 60,000 stops. An IOException is not a denial
        // but follows the same one-minute rule.
        assertFalse(StatusPolicy.stop(new MainActivity.ApiError("Server busy"), 10_000, 69_999)); assertTrue(StatusPolicy.stop(new MainActivity.ApiError("Server busy"), 10_000, 70_000));
        assertFalse(StatusPolicy.denied(new java.io.IOException())); assertTrue(StatusPolicy.stop(new java.io.IOException(), 0, 60_000));
    }

    @Test public void floatingWindowStaysOnScreenAndAboveItsMinimum() {
        FloatingGeometry g = new FloatingGeometry(1080, 1920, 300, 200, 600, 400); assertEquals(480, g.x); assertEquals(480, g.y);
        // move clamps to the screen: 900 would push the 600-wide window past 1080, so x stops at
        // 480, and -50 becomes 0. resize keeps the width at least 300 and the height at most 1920.
        g.move(900, -50); assertEquals(480, g.x); assertEquals(0, g.y); g.resize(100, 5000); assertEquals(300, g.width); assertEquals(1920, g.height);
        // After bounds(250, 800) the window fills 250 by 800 at the origin, even though 250 is
        // below the 300 minimum width.
        g.bounds(250, 800); assertEquals(250, g.width); assertEquals(800, g.height); assertEquals(0, g.x); assertEquals(0, g.y);
    }

    @Test public void recentAndStartupChannelsKeepTitleAndGroup() {
        // After seven channels and then c3 again, the recent list keeps six entries, c3 moves to
        // the front and T7 follows it.
        for (int i = 1; i <= 7; i++) StartupChannel.remember(context(), "7", channel("c" + i, "T" + i, "G"));
        StartupChannel.remember(context(), "7", channel("c3", "T3", "G")); List<org.json.JSONObject> recent = RecentChannels.read(context(), "7");
        assertEquals(6, recent.size()); assertEquals("T3", recent.get(0).optString("title")); assertEquals("T7", recent.get(1).optString("title"));
        // User 8 has no recent list, yet the last-channel title and group saved in prefs still
        // yield one recent entry.
        StartupChannel.prefs(context(), "8").edit().putString("last-channel-title", "Only").putString("last-channel-group", "G").commit(); assertEquals("Only", RecentChannels.read(context(), "8").get(0).optString("title"));
        List<MainActivity.Channel> list = Arrays.asList(channel("1", "T3", "G"), channel("2", "T3", "H"), channel("3", "T4", "G"));
        // When two channels share a title, resolve needs the group as well: an empty group gives
        // null for the shared T3 but still finds the unique T4.
        assertEquals("2", RecentChannels.resolve("T3", "H", list).id); assertNull(RecentChannels.resolve("T3", "", list)); assertEquals("3", RecentChannels.resolve("T4", "", list).id);
        // User 7's start-up channel resolves to T3 in group G, which is id 1. Adding T3 to the
        // hidden set makes it unresolvable.
        assertEquals("1", StartupChannel.resolve(context(), "7", list).id);
        StartupChannel.prefs(context(), "7").edit().putStringSet("hidden", new java.util.HashSet<>(Arrays.asList("T3"))).commit(); assertNull(StartupChannel.resolve(context(), "7", list));
    }

    @Test public void gateFlagsAdultWords() {
        for (String adult : new String[] {"Взрослые 18+", "XXX hits", "Эротика", "Adult club"}) assertTrue(ParentalGate.adult(adult));
        assertFalse(ParentalGate.adult("Спорт Арена"));
    }

    @Test public void tvListHidesHiddenAndLockedChannelsAndFollowsTheSavedOrder() {
        // A 64-character hex token and client id 9 keep the activity open, and its saved prefs
        // file is keyed by that id as saved-9.
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, new Intent().putExtra("token", "ab".repeat(32)).putExtra("clientId", "9")).create().get();
        tv.channels.addAll(Arrays.asList(channel("1", "A", "G"), channel("2", "B", "G"), channel("3", "C", "H"), channel("4", "Night", "18+")));
        tv.getSharedPreferences("saved-9", 0).edit().putString("order", "[\"C\",\"A\"]").putStringSet("hidden", new java.util.HashSet<>(Arrays.asList("B"))).putStringSet("favorites", new java.util.HashSet<>(Arrays.asList("A"))).commit();
        // The saved order puts C before A, hidden B drops out, and Night is left out as well.
        tv.filter(); assertEquals(Arrays.asList("C", "A"), titles(tv));
        // Group "*" shows only favourites.
        tv.group = "*"; tv.filter(); assertEquals(Arrays.asList("A"), titles(tv));
        // Without a saved order the list follows the order the channels were added, still without
        // B and Night.
        tv.group = ""; ParentalGate.lock(); tv.getSharedPreferences("saved-9", 0).edit().remove("order").commit(); tv.filter(); assertEquals(Arrays.asList("A", "C"), titles(tv));
        // A short token makes the activity finish during create.
        assertTrue(Robolectric.buildActivity(TvActivity.class, new Intent().putExtra("token", "short")).create().get().isFinishing());
    }

    static List<String> titles(TvActivity tv) { List<String> out = new java.util.ArrayList<>(); for (MainActivity.Channel c : tv.shown) out.add(c.title); return out; }
}
