/*
 * Bundles a running LibVLC instance and its MediaPlayer with the session, auth, profile and
 * channel data tied to the selected channel. locked applies the parental gate to that channel, and
 * release tears down the player and its LibVLC instance.
 */
package tv.drarezo.player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

final class FloatingPlayback {
    final LibVLC vlc;
    final MediaPlayer player;
    final String session, token, clientId, selected, title;
    final long authExpiresAt;
    final JSONObject profile, referral;
    final boolean software;
    final ArrayList<MainActivity.Channel> channels;

    FloatingPlayback(LibVLC vlc, MediaPlayer player, String session, String token, String clientId,
            String selected, String title, long authExpiresAt, JSONObject profile, JSONObject referral,
            boolean software, List<MainActivity.Channel> channels) {
        this.vlc = vlc;
        this.player = player;
        this.session = session;
        this.token = token;
        this.clientId = clientId;
        this.selected = selected;
        this.title = title;
        this.authExpiresAt = authExpiresAt;
        this.profile = profile;
        this.referral = referral;
        this.software = software;
        // A copy, so later changes to the caller's list do not affect this one.
        this.channels = new ArrayList<>(channels);
    }

    /**
     * Tests the selected channel's group and title against the adult check, unless the gate is
     * unlocked for clientId. It returns false when selected is not in the list.
     */
    boolean locked() {
        for (MainActivity.Channel channel : channels) {
            if (channel.id.equals(selected)) {
                return ParentalGate.adult(channel.group + " " + channel.title) && !ParentalGate.unlocked(clientId);
            }
        }
        return false;
    }

    /**
     * The listener is cleared first so no events reach it during teardown. The nested finally
     * blocks make sure player.release and then vlc.release run even if stop or detachViews throws.
     */
    void release() {
        player.setEventListener(null);
        try {
            player.stop();
            player.detachViews();
        } finally {
            try {
                player.release();
            } finally {
                vlc.release();
            }
        }
    }
}
