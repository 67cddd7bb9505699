/*
 * Checks that MainActivity can hand its playing libVLC MediaPlayer to FloatingPlayerService and
 * later take back the very same object, with Robolectric controllers standing in for the system.
 * The helpers fix the order: playing starts a channel on the phone TV tab, and service takes the
 * next service intent MainActivity started and runs create and startCommand on it. The tests read
 * private fields through get to see which side holds the player. They also drive
 * overlay-permission changes, notification actions and status polls to see when the service stops
 * itself.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

/** Job 8: the floating player window. */
public class FloatingTest extends AppTest {
    /**
     * Reuses PhoneTvTest's tab and channel helpers and returns only once the activity's private
     * player field is playing.
     */
    static ActivityController<MainActivity> playing(String user) throws Exception {
        ActivityController<MainActivity> c = PhoneTvTest.tvTab(user); MainActivity a = c.get();
        PhoneTvTest.play(a, "Спорт Арена"); until(() -> ((MediaPlayer) get(a, "player")).isPlaying()); return c;
    }

    /** The host starts the foreground service that MainActivity asked for. */
    static ServiceController<FloatingPlayerService> service() {
        // Fails if MainActivity started no service. startCommand(0, 1) delivers the intent with no
        // flags and start id 1.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); assertNotNull(start);
        return Robolectric.buildService(FloatingPlayerService.class, start).create().startCommand(0, 1);
    }

    @Test public void permissionIsAskedThenTheWindowTakesThePlayerAndExpandGivesItBack() throws Exception {
        // With overlay permission off, the toolbar action must first show a dialog, and its
        // positive button must send the user to the system overlay-permission screen.
        ShadowSettings.setCanDrawOverlays(false); ActivityController<MainActivity> c = playing("100200"); MainActivity a = c.get(); MediaPlayer player = get(a, "player");
        tap(a, "Поверх окон"); button(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent; assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Leaving the activity pauses the player. Permission is granted while the activity is
        // stopped, so the returning result finds it allowed.
        c.pause().stop(); assertFalse(player.isPlaying()); ShadowSettings.setCanDrawOverlays(true);
        // Restart, then deliver the settings result, then resume: this follows the order in which
        // an activity comes back from another one.
        c.restart(); shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null); c.resume();
        ServiceController<FloatingPlayerService> s = service(); FloatingPlayerService floating = s.get();
        // The service's FloatingPlayback holds the same MediaPlayer instance and the activity's
        // field becomes null, so only one side owns the player at a time.
        assertSame(player, ((FloatingPlayback) get(floating, "playback")).player); until(player::isPlaying); assertNull(get(a, "player"));
        // The first notification action is the close action, and the notification title joins the
        // app name and the channel.
        Notification shown = shadowOf(floating).getLastForegroundNotification(); assertEquals("Закрыть", shown.actions[0].title.toString()); assertEquals("DrareZo · Спорт Арена", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(((MediaSession) get(floating, "mediaSession")).isActive()); assertTrue(get(floating, "attached")); assertTrue(get(floating, "focusHeld"));
        // The expand button in the window chrome starts an activity with the EXPAND action. That
        // intent reaches the existing activity through newIntent.
        c.pause().stop(); tap(((FloatingWindowChrome) get(floating, "window")).expand);
        Intent expand = shadowOf(floating).getNextStartedActivity(); assertEquals(FloatingPlayerService.EXPAND, expand.getAction());
        c.restart(); c.newIntent(expand); c.resume(); s.destroy();
        // After expanding, the activity owns the player again, is fullscreen and keeps the channel
        // title. hasPlayback being false shows the service no longer holds a handoff.
        assertSame(player, get(a, "player")); assertTrue(get(a, "fullscreen")); until(player::isPlaying); assertEquals("Спорт Арена", ((android.widget.TextView) get(a, "nowPlaying")).getText().toString());
        assertFalse(FloatingPlayerService.hasPlayback());
    }

    @Test public void notificationCloseStopsTheWindowAndTvReopens() throws Exception {
        ShadowSettings.setCanDrawOverlays(true); ActivityController<MainActivity> c = playing("100201"); MainActivity a = c.get(); MediaPlayer player = get(a, "player");
        String session = get(a, "session"); tap(a, "Поверх окон"); ServiceController<FloatingPlayerService> s = service();
        Notification shown = shadowOf(s.get()).getLastForegroundNotification();
        // The notification's close PendingIntent is replayed into the service as start id 2. The
        // service must stop itself, and the next line expects the player released and the server
        // session closed.
        s.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2); assertTrue(shadowOf(s.get()).isStoppedBySelf()); s.destroy();
        assertTrue((boolean) get(player, "released")); until(() -> SignInRulesTest.closed(session));
        // The activity may already be back in the foreground, so it is restarted only when it is
        // neither finishing nor in the foreground.
        if (!c.get().isFinishing() && !(boolean) get(a, "foreground")) c.restart().resume();
        // Reopened TV is detected as a session that is non-empty and differs from the one just
        // closed.
        until(() -> !((String) get(a, "session")).isEmpty() && !session.equals(get(a, "session")));
    }

    /** A service started as foreground goes foreground even when it must hand the player straight back. */
    @Test public void permissionLostBeforeTheServiceRunsStillGoesForegroundAndGivesThePlayerBack() throws Exception {
        ShadowSettings.setCanDrawOverlays(true); ActivityController<MainActivity> c = playing("100201"); MainActivity a = c.get(); MediaPlayer player = get(a, "player");
        tap(a, "Поверх окон"); ShadowSettings.setCanDrawOverlays(false); ServiceController<FloatingPlayerService> s = service(); FloatingPlayerService floating = s.get();
        // The service must still post a foreground notification with id 908 although it stops
        // itself at once, and the player must return to the activity and keep playing.
        assertEquals(908, shadowOf(floating).getLastForegroundNotificationId()); assertTrue(shadowOf(floating).isStoppedBySelf()); s.destroy(); assertSame(player, get(a, "player")); until(player::isPlaying);
    }

    @Test public void deniedStatusPollClosesTheWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true); ActivityController<MainActivity> c = playing("100202"); MainActivity a = c.get(); String token = get(a, "token");
        tap(a, "Поверх окон"); ServiceController<FloatingPlayerService> s = service();
        // Opening TV again with the same token is expected to replace the window's session.
        // pass(15000) advances the clock so the window's next status poll runs and is denied.
        MainActivity.api("/tv/native/open", MainActivity.json("token", token)); pass(15000);
        until(() -> shadowOf(s.get()).isStoppedBySelf()); assertEquals("Просмотр завершён. Откройте DrareZo и проверьте подписку.", ShadowToast.getTextOfLatestToast()); s.destroy();
    }
}
