package tv.drarezo.player;

import android.app.Activity;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class CinemaActivity extends Activity {
    static byte[] read(InputStream in, int limit) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream input = in) { byte[] buffer = new byte[8192]; int n; while ((n = input.read(buffer)) != -1) { if (out.size() + n > limit) throw new IOException(); out.write(buffer, 0, n); } } return out.toByteArray(); }
    static String plain(String value) { return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim(); }
    static URI capability(String url) throws Exception { URI u = MainActivity.directUri(url); if (!"https".equals(u.getScheme())) throw new IOException(); return u; }
}
