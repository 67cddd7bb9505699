package tv.drarezo.player;

import org.junit.Test;

/** The README's start: the app as its host launches it, signed in against the API stand-in. */
public class StartApp extends AppTest {
    @Test public void start() {
        device(System.getProperty("device", "mobile")); MainActivity a = launch().get();
        System.out.println("[start] " + dump(a)); signIn(a, System.getProperty("client", "100200")); until(() -> !shows(a, "Загружаем…"));
        System.out.println("[start] " + dump(a));
    }
}
