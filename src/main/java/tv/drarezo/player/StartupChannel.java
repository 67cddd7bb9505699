/*
 * Saves the last channel played for each user in the preferences file "saved-" plus the user, and
 * finds it again at startup. remember also passes the channel to RecentChannels and stores its
 * title and group. resolve reads both values back and matches them against the current channel
 * list. enabled reads the startup option, which defaults to false.
 */
package tv.drarezo.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

final class StartupChannel {
    static SharedPreferences prefs(Context context, String user) {
        return context.getSharedPreferences("saved-" + user, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context, String user) {
        return prefs(context, user).getBoolean("startup-last-channel", false);
    }

    static void remember(Context context, String user, MainActivity.Channel channel) {
        RecentChannels.remember(context, user, channel);
        prefs(context, user).edit()
                .putString("last-channel-title", channel.title)
                .putString("last-channel-group", channel.group)
                .apply();
    }

    static MainActivity.Channel resolve(Context context, String user,
                                        List<MainActivity.Channel> channels) {
        SharedPreferences preferences = prefs(context, user);
        String title = preferences.getString("last-channel-title", "");
        String group = preferences.getString("last-channel-group", "");
        // No saved title, or a title listed in the "hidden" set, yields null. The hidden check
        // compares the title only.
        if (title.isEmpty()
                || preferences.getStringSet("hidden", Collections.emptySet()).contains(title)) {
            return null;
        }
        for (MainActivity.Channel channel : channels) {
            // Both title and group must match, so a channel with the same title in another group
            // is not chosen.
            if (title.equals(channel.title) && group.equals(channel.group)) return channel;
        }
        return null;
    }
}
