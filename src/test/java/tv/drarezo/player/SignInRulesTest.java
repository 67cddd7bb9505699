/*
 * Checks the rules around sign-in and server replies: the client-number form, acceptLogin's
 * validation, dropping a reply that lands after the activity stopped, mapping server error codes
 * to messages, and which stream URLs directUri accepts. closed is also used by FloatingTest. It
 * asks the server for a session's status and treats only a "Session expired" error as closed.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The rules sign-in and every server call rest on: form checks, reply checks, stale replies, messages, stream URLs. */
public class SignInRulesTest extends AppTest {
    @Test public void formRefusesABadClientNumberBeforeAnyCall() {
        device("mobile"); MainActivity a = launch().get(); int mails = server.outbox.size();
        // A non-numeric entry, a 13-digit number and an empty field each get the field error. The
        // outbox count checked below shows that no code mail was sent.
        for (String bad : new String[] {"12ab", "1234567890123", ""}) { find(a, "1 · Номер клиента").setText(bad); tap(a, "2 · Отправить код"); assertEquals("Укажите номер клиента", String.valueOf(find(a, "1 · Номер клиента").getError())); }
        assertEquals(mails, server.outbox.size()); assertFalse(shows(a, "4 · Войти"));
    }

    @Test public void acceptLoginRefusesMalformedTokensAndClients() {
        device("mobile"); MainActivity a = launch().get(); String token = "ab".repeat(32);
        // Each reply breaks one rule: a 2-character token, a 64-character token of non-hex
        // letters, a userId containing a letter, and a 13-digit userId. Each must throw
        // IOException, and nothing may be stored.
        for (JSONObject bad : new JSONObject[] {MainActivity.json("token", "ab", "userId", "1", "refresh", "r"), MainActivity.json("token", "zz".repeat(32), "userId", "1", "refresh", "r"), MainActivity.json("token", token, "userId", "12x", "refresh", "r"), MainActivity.json("token", token, "userId", "1234567890123", "refresh", "r")})
            assertThrows(java.io.IOException.class, () -> a.acceptLogin(bad));
        assertNull(SessionVault.load(a));
    }

    @Test public void replyArrivingAfterStopIsDroppedAndItsSessionClosed() throws Exception {
        pay("100201"); ActivityController<MainActivity> c = signedIn("mobile", "100201"); MainActivity a = c.get();
        until(() -> shows(a, "Стандарт · оплачено до") || shows(a, "Максимум · оплачено до")); String first = server.current.get("100201");
        // openTv is called on top of the TV tab's own open, and the activity then stops. The
        // server's current session must change and be closed, and the first session must be closed
        // too.
        tap(a, "ТВ"); a.openTv(); c.pause().stop();
        until(() -> !first.equals(server.current.get("100201")) && closed(server.current.get("100201")));
        assertTrue(closed(first));
    }

    /**
     * A successful reply, or any other error, counts as not closed.
     */
    static boolean closed(String session) { try { MainActivity.api("/tv/native/status", MainActivity.json("session", session)); return false; } catch (Exception e) { return e instanceof MainActivity.ApiError && ((MainActivity.ApiError) e).code.equals("Session expired"); } }

    @Test public void serverCodesBecomeTheirMessages() {
        assertEquals("Код неверный или истёк. Запросите новый.", MainActivity.message("Invalid code"));
        assertEquals("Подписка неактивна. Проверьте кабинет.", MainActivity.message("Outside paid period"));
        // "Inactive" shares the message of "Outside paid period", and "Bad request" and the empty
        // code share the generic service message.
        assertEquals(MainActivity.message("Outside paid period"), MainActivity.message("Inactive"));
        assertEquals("Сеанс завершён. Нажмите «Обновить».", MainActivity.message("Session replaced"));
        assertEquals("Раздел устарел. Откройте «Все разделы» заново.", MainActivity.message("Invalid reference"));
        assertEquals("Сервис временно недоступен. Повторите позже или напишите в поддержку.", MainActivity.message("Bad request"));
        assertEquals(MainActivity.message("Bad request"), MainActivity.message(""));
    }

    @Test public void directUriTakesPlainWebStreamsOnly() throws Exception {
        assertEquals("stream.exampletv.example", MainActivity.directUri("https://stream.exampletv.example/live/c1.m3u8").getHost());
        // Explicit default ports, 80 for http and 443 for https, are accepted.
        MainActivity.directUri("http://tv.example:80/a.m3u8"); MainActivity.directUri("https://tv.example:443/a.m3u8");
        // Refused URLs: another port, localhost, a .local host, a non-web scheme, user info, a
        // space, a missing host, and a URL over 8,200 characters long.
        for (String bad : new String[] {"https://tv.example:8080/a", "https://localhost/a", "https://box.local/a", "ftp://tv.example/a", "https://user@tv.example/a", "https://tv.example/a b", "https:///a", "https://tv.example/" + "a".repeat(8200)})
            assertThrows(bad, Exception.class, () -> MainActivity.directUri(bad));
    }
}
