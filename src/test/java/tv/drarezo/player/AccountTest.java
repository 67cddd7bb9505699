/*
 * Drives MainActivity and its account screens through AppTest's helpers: signedIn stores the
 * device mode and walks the code form, tap clicks and idles the main looper, and until polls while
 * background requests answer. Checks read visible text, started intents, the latest dialog, the
 * clipboard and stored preferences. AppTest's @Before puts server accounts back before each test,
 * so a balance changed here does not carry over. Tests that change local state for a client, such
 * as the parental PIN or sign-out, each use their own client number.
 */
package tv.drarezo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 4, 5, 9 and 16: account pages, the phone home tab, the account tab, the crash journal. */
public class AccountTest extends AppTest {
    /**
     * Robolectric records the started intent without running it, so the access page is built from
     * that intent by hand. The QR bitmap must be 360 pixels wide, «Открыть сайт» must send
     * ACTION_VIEW with the tariffs address, and «Создать аккаунт» must switch the page to the
     * registration address.
     */
    @Test public void accountPagesShowTheirQrCodeAndLinkAndOpenTheBrowser() {
        device("mobile"); MainActivity a = launch().get(); tap(a, "Тарифы и пополнение");
        Intent next = shadowOf(a).getNextStartedActivity(); assertEquals(AccountAccessActivity.class.getName(), next.getComponent().getClassName());
        AccountAccessActivity page = Robolectric.buildActivity(AccountAccessActivity.class, next).setup().get();
        assertTrue(shows(page, AccountAccessActivity.TARIFFS)); assertEquals(360, ((BitmapDrawable) page.qr.getDrawable()).getBitmap().getWidth());
        tap(page, "Открыть сайт"); Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction()); assertEquals(AccountAccessActivity.TARIFFS, web.getDataString());
        tap(page, "Создать аккаунт"); assertTrue(shows(page, AccountAccessActivity.REGISTER)); assertTrue(shows(page, "Регистрация DrareZo"));
    }

    /**
     * The profile arrives from a background request, so until waits for the paid-period line
     * before the rest is read. The ТВ tab must answer with the inactive-subscription message
     * before Главная and «Мой кабинет» are checked.
     */
    @Test public void homeTabShowsProfileHeroFeaturesAndSubscription() {
        MainActivity a = signedIn("mobile", "100200").get(); until(() -> shows(a, "Оплачено до 30.11.2026"));
        assertTrue(shows(a, "Приятного просмотра, Анна")); assertTrue(shows(a, "Баланс: 350,50 ₽")); assertTrue(shows(a, "Подписка до 30.11.2026"));
        assertNotNull(view(a, ImageView.class).getDrawable()); assertTrue(shows(a, "Телевидение")); assertTrue(shows(a, "Фильмы и сериалы"));
        assertTrue(shows(a, "Моя подписка")); assertTrue(shows(a, "Стандарт"));
        tap(a, "ТВ"); until(() -> shows(a, "Подписка неактивна. Проверьте кабинет.")); tap(a, "Главная");
        tap(a, "Мой кабинет"); assertTrue(shows(a, "Клиент № 100200"));
    }

    /**
     * Picking the first item in the viewing-settings dialog must turn StartupChannel on for this
     * client number.
     */
    @Test public void accountTabShowsCardsAndKeepsTheStartupSetting() {
        MainActivity a = signedIn("mobile", "100200").get(); tap(a, "Кабинет");
        until(() -> shows(a, "123,45 ₽")); assertTrue(shows(a, "299,00 ₽ / месяц")); assertTrue(shows(a, "Подписка не оплачена")); assertTrue(shows(a, "350,50 ₽"));
        tap(a, "Настройки просмотра"); item(dialog(), 0); assertTrue(StartupChannel.enabled(a, "100200"));
    }

    /**
     * The thread is joined, so its uncaught exception has been handled before the journal dialog
     * opens. The positive button must put exactly the dialog's message on the clipboard.
     */
    @Test public void crashAfterInstallIsListedInTheCopiedJournal() throws Exception {
        MainActivity a = signedIn("mobile", "100200").get();
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); }); crash.start(); crash.join();
        tap(a, "Кабинет"); tap(a, "Диагностика просмотра"); Dialog d = dialog();
        assertTrue(message(d).contains("JAVA_CRASH java.lang.IllegalStateException"));
        button(d, AlertDialog.BUTTON_POSITIVE); assertEquals(message(d), clipboard());
    }

    /**
     * The first pin call enters 1234 in both new-PIN fields, which unlocks the gate. Item 1 of the
     * next dialog locks it again and asks for 4321. The stored pin is ParentalGate.digest of the
     * stored salt followed by the PIN, and the gate stays locked afterwards.
     */
    @Test public void parentalControlLocksAndChangesThePin() {
        MainActivity a = signedIn("mobile", "100201").get(); tap(a, "Кабинет"); tap(a, "Родительский контроль");
        pin("1234"); assertTrue(ParentalGate.unlocked("100201"));
        item(dialog(), 1); assertFalse(ParentalGate.unlocked("100201")); pin("4321");
        String salt = a.getSharedPreferences("parent-100201", 0).getString("salt", "");
        assertEquals(ParentalGate.digest(salt + "4321"), a.getSharedPreferences("parent-100201", 0).getString("pin", "")); assertFalse(ParentalGate.unlocked("100201"));
    }

    /**
     * The history dialog opens after a request, so until waits until the latest dialog is no
     * longer the referral one. The neutral button copies the referral link. The playlist address
     * is also copied after a request, so until polls the clipboard for its prefix.
     */
    @Test public void referralPaymentsAndPlaylistAreShownAndCopied() {
        MainActivity a = signedIn("mobile", "100200").get(); tap(a, "Кабинет"); until(() -> shows(a, "123,45 ₽"));
        tap(a, "Открыть партнёрку"); Dialog referral = dialog(); assertTrue(message(referral).contains("Доступно: 123,45 ₽")); assertTrue(message(referral).contains("Приглашено: 4"));
        button(referral, AlertDialog.BUTTON_NEUTRAL); assertEquals("https://exampletv.example/?ref=3f9a2c7e5b1d4f60a8c2e9b7d1f3a5c0", clipboard());
        tap(a, "История пополнений"); until(() -> dialog() != referral && dialog().isShowing());
        assertTrue(message(dialog()).contains("30.10.2026  ·  299,00 ₽\nПодтверждено")); assertTrue(message(dialog()).contains("Ожидает проверки"));
        tap(a, "Мой плейлист"); button(dialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> clipboard().startsWith("https://stream.exampletv.example/playlist/100200-"));
    }

    /**
     * until waits for accountBusy to clear before «Обновить данные» is tapped, then waits for the
     * balance changed on the server. Item 1 of «Настройки» must switch to TV mode and keep the
     * client shown. The refresh value is read before sign-out; afterwards the vault is empty, and
     * until retries the refresh call until the server rejects it with code "Verification
     * required".
     */
    @Test public void deviceSupportRefreshAndSignOut() throws Exception {
        MainActivity a = signedIn("mobile", "100202").get(); tap(a, "Кабинет");
        tap(a, "Поддержка в Telegram"); assertEquals("https://t.me/ExampleTVbot", shadowOf(a).getNextStartedActivity().getDataString());
        server.account("100202").put("balance", 777); until(() -> !(boolean) get(a, "accountBusy")); tap(a, "Обновить данные"); until(() -> shows(a, "777,00 ₽"));
        tap(a, "Настройки"); item(dialog(), 1); assertTrue(AppStyle.tv(a)); assertTrue(shows(a, "Клиент № 100202"));
        String refresh = SessionVault.load(a).getString("refresh");
        tap(a, "Выйти из аккаунта"); button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(a, "Вход в аккаунт")); assertNull(SessionVault.load(a));
        until(() -> { try { MainActivity.api("/auth/native/refresh", MainActivity.json("refresh", refresh)); return false; } catch (Exception e) { return e instanceof MainActivity.ApiError && ((MainActivity.ApiError) e).code.equals("Verification required"); } });
    }
}
