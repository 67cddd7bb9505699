/*
 * Runs the sign-in screens through MainActivity against the test server: the first-launch device
 * choice, requesting and entering a mailed code, and resuming a saved sign-in through the launch
 * screen. Tests read visible text with shows, use SessionVault to see whether a sign-in was
 * stored, and use server.outbox to count mailed codes. Setting server.offline makes the service
 * unreachable, which tests the retry and other-account paths.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 3: device type, sign-in with a mailed code, resuming a saved sign-in. */
public class SignInTest extends AppTest {
    @Test public void firstLaunchAsksDeviceTypeThenShowsTheForm() {
        MainActivity a = launch().get(); Dialog choice = dialog();
        assertTrue(choice.isShowing()); assertFalse(shows(a, "Вход в аккаунт"));
        // Item 1 picks TV mode. It is stored under "mode" in the "device" prefs, and AppStyle.tv
        // then reports TV.
        item(choice, 1);
        assertEquals("tv", context().getSharedPreferences("device", 0).getString("mode", "")); assertTrue(AppStyle.tv(a));
        assertTrue(shows(a, "Вход в аккаунт")); assertTrue(shows(a, "1 · Номер клиента"));
    }

    @Test public void mailedCodeSignsInToTheDashboard() {
        device("mobile"); MainActivity a = launch().get(); signIn(a, "100200");
        // The balance is shown with a comma as the decimal separator and the ruble sign.
        assertTrue(shows(a, "Приятного просмотра, Анна")); assertTrue(shows(a, "Баланс: 350,50 ₽"));
        assertNotNull(SessionVault.load(a));
    }

    @Test public void wrongCodeShowsTheServersMessageAndShortCodeStaysLocal() {
        device("mobile"); MainActivity a = launch().get();
        find(a, "1 · Номер клиента").setText("100201"); tap(a, "2 · Отправить код"); until(() -> shows(a, "4 · Войти"));
        // calls records the outbox size, so the last check proves that the wrong code sent no new
        // mail.
        int calls = server.outbox.size();
        // A five-digit code is refused locally with a field error, before any call.
        find(a, "3 · Код из письма").setText("12345"); tap(a, "4 · Войти");
        assertEquals("Введите 6 цифр из письма", String.valueOf(find(a, "3 · Код из письма").getError()));
        // The wrong code is chosen to differ from the code actually mailed, so the test cannot hit
        // the real code by chance.
        String wrong = lastCode("100201").equals("000000") ? "000001" : "000000";
        find(a, "3 · Код из письма").setText(wrong); tap(a, "4 · Войти");
        until(() -> shows(a, "Код неверный или истёк. Запросите новый.")); assertNull(SessionVault.load(a)); assertEquals(calls, server.outbox.size());
    }

    @Test public void unknownClientAndTooManyCodesAreRefused() {
        device("mobile"); MainActivity a = launch().get();
        find(a, "1 · Номер клиента").setText("999"); tap(a, "2 · Отправить код");
        // An unknown client number gets the playlist message and no code field.
        until(() -> shows(a, "Плейлист ещё не назначен")); assertFalse(shows(a, "4 · Войти"));
        find(a, "1 · Номер клиента").setText("100203");
        // Four requests in a row for the same client trip the limit. Each request waits for the
        // loading text to clear before the next tap.
        for (int i = 0; i < 4; i++) { tap(a, "2 · Отправить код"); until(() -> !shows(a, "Загружаем…")); }
        assertTrue(shows(a, "Слишком много попыток. Подождите минуту."));
    }

    @Test public void savedSignInResumesThroughTheLaunchScreen() {
        ActivityController<MainActivity> first = signedIn("mobile", "100200"); first.pause().stop().destroy();
        MainActivity a = launch().get();
        // A stored sign-in shows LaunchScreen first, and the dashboard appears once the resume
        // succeeds.
        assertNotNull(view(a, LaunchScreen.class));
        until(() -> shows(a, "Приятного просмотра, Анна"));
    }

    @Test public void revokedSignInReturnsToTheForm() throws Exception {
        ActivityController<MainActivity> first = signedIn("mobile", "100200"); String refresh = SessionVault.load(first.get()).getString("refresh"); first.pause().stop().destroy();
        // Revoking the refresh token on the server makes the next launch fail to resume. The app
        // then clears the vault and shows the form with the expired-sign-in message.
        MainActivity.api("/auth/native/revoke", MainActivity.json("refresh", refresh));
        MainActivity a = launch().get();
        until(() -> shows(a, "Время входа истекло. Получите новый код.")); assertTrue(shows(a, "Вход в аккаунт")); assertNull(SessionVault.load(a));
    }

    @Test public void unreachableServiceOffersRetryAndOtherAccount() {
        signedIn("mobile", "100200").pause().stop().destroy();
        server.offline = true; MainActivity a = launch().get();
        // With the service offline, a saved sign-in offers retry and other account. Retry works
        // once the service is back, while other account returns to the form and clears the saved
        // sign-in.
        until(() -> shows(a, "Повторить вход")); assertTrue(shows(a, "Другой аккаунт"));
        server.offline = false; tap(a, "Повторить вход");
        until(() -> shows(a, "Приятного просмотра, Анна")); a.finish();
        server.offline = true; MainActivity b = launch().get(); until(() -> shows(b, "Другой аккаунт"));
        tap(b, "Другой аккаунт"); assertTrue(shows(b, "Вход в аккаунт")); assertNull(SessionVault.load(b));
    }
}
