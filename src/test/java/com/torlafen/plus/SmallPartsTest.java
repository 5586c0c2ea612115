/*
 * Unit checks, run under Robolectric, for several small pieces: the built-in and parsed platform
 * lists, Vault persistence, a QrView render decoded back with ZXing, LoadingMark and
 * Brand.Placeholder stroke widths under scaling, PosterCard labels and progress track, and the
 * RelaxedTls host list against a local TLS server. The tests share no state except the KEYS
 * constant and the static helpers inked and visibleProgress. The TLS test changes process-wide
 * connection behaviour through RelaxedTls.install, so the order of its allow calls is part of what
 * it checks.
 */
package com.torlafen.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Platforms, storage, the QR code, poster cards and the relaxed TLS hosts. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    /** PKCS12 (password "secret"): a self-signed key for elsewhere.example only, trusted by no one. */
    private static final String KEYS = "MIIEBgIBAzCCA7AGCSqGSIb3DQEHAaCCA6EEggOdMIIDmTCCASAGCSqGSIb3DQEHAaCCAREEggENMIIBCTCCAQUGCyqGSIb3" +
            "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQN6cm9xs+3bflmbSW1MwnYyhofKgICJxACASAw" +
            "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEPVCpkmC8u1mgiesIkZQUFAEUFKgrZo2SzH10mXj9hKW6OU9vxj8xzYpD0UH" +
            "OzGyy+XKCKTVcePExqObMHkd+MohacYE1EYYV6ce1PwKV3mQzNIaIq8SPeBFcMyE43bt5/3AMTYwEQYJKoZIhvcNAQkUMQQe" +
            "AgBzMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc0Njk1MTA1MjcwggJxBgkqhkiG9w0BBwagggJiMIICXgIBADCCAlcGCSqG" +
            "SIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUKxK/HYOew5sN3JOFyE+8hRnqWp8CAicQAgEgMAwGCCqG" +
            "SIb3DQIJBQAwHQYJYIZIAWUDBAEqBBBRgMoAxl8jWk8jlcGLgiobgIIB4OEj8bnsguCIlfoRipr84VMbFV6GLqDOEvBVytkO" +
            "NNyIkwJr39VWOcWi3kJbxyMO5xhowvHHP06xTRD5TIlxvkacWA4xKpGtItS6B8v8L8dVWo2OC9ywlnTJXcGdiol6pCy7cnTw" +
            "5kUc8HA8UFrXjn8IZKgCRuR3MM/LZmqykRrw0hk+GLdt3WrX0U0rv00TIIdSOShAz4e+rHlknQdMPWgsTaxHl5UEenaqW6F/" +
            "92VacTFv7Vs3OCnCTE+bh3HAUB/HfESmMea8kgtBKF5Chwxo3f+ZumliggdSNJiL7QiXblO1SYfwD7CT7U+UxIhE/RQ1pLMu" +
            "l/459Soge4I614GMEnxHQWeoRvgcz0eiAc/K5eJb59ZiCkz4UgxHqZ1WlIQf6t7bZHeNsm16NGKUEu7CuMvK7ScedFn34fmp" +
            "NGWSm8yyfIMhR2kKHoqZy/S2vQfF15FoROjAej/rLqRX8IWwnaO/xOBCnMdwRdus8Q7aasKyerdEAVgxxGI6e3f0cGkSDkIJ" +
            "SJSOpqCsdsSDuye22k0ZYsg7nVCNh+OBzVcQ/44tYL0ReKt/VkSQcRdmSbcjXBaAIIeJoXq5FiI/1V8gCP7X345O0HEhM1U9" +
            "M7IFIoMbJuJxTm71NO91GQpbYzBNMDEwDQYJYIZIAWUDBAIBBQAEINCCZbXYd9Q2rqklX7Wj5NkBRDwKLOwj+K5TgfsHdPJF" +
            "BBTy5FL18wkJ5UfNeXS+IvFXJTwMZgICJxA=";

    @Test public void platformsComeBuiltInOrFromThePanel() throws Exception {
        List<String> keys = new ArrayList<>();
        // The defaults must come in the same order as the keys of ContentPolicy.BUILT_IN_WORDS,
        // and each must carry a nonzero color.
        for (Platform p : Platform.defaults()) { keys.add(p.key); assertNotEquals(0, p.color); }
        assertEquals(new ArrayList<>(ContentPolicy.BUILT_IN_WORDS.keySet()), keys);
        // Four entries go in and two are expected back, so the last two, one with no key and one
        // with only a key, must be dropped.
        List<Platform> parsed = Platform.parse(new JSONArray("[{'key':'vix','name':'ViX','color':'#112233',"
                + "'logo':'https://x.example/l.png','movies_only':true},{'key':'a','name':'A','color':'red',"
                + "'logo':'http://x.example/l.png'},{'name':'Sin clave'},{'key':'b'}]"));
        assertEquals(2, parsed.size());
        // A six-digit hex color gets full alpha added, so '#112233' becomes 0xff112233.
        assertEquals(0xff112233, parsed.get(0).color);
        assertEquals("https://x.example/l.png", parsed.get(0).logo);
        // The JSON field movies_only maps to the moviesOnly flag.
        assertTrue(parsed.get(0).moviesOnly);
        // The named color 'red' is not accepted here, so this entry falls back to DEFAULT_COLOR.
        assertEquals(Platform.DEFAULT_COLOR, parsed.get(1).color);
        // An http logo is replaced by an empty string, while the https logo of the first entry is
        // kept as given.
        assertEquals("", parsed.get(1).logo);
    }

    @Test public void vaultKeepsValuesForANewInstance() {
        Application context = RuntimeEnvironment.getApplication();
        // Each step uses a new Vault on the same context, so the stored value must outlive the
        // instance that wrote it.
        new Vault(context).put("identity", "{\"id\":\"x\"}");
        assertEquals("{\"id\":\"x\"}", new Vault(context).get("identity"));
        // An unknown key reads as an empty string rather than null.
        assertEquals("", new Vault(context).get("other"));
    }

    /**
     * Native graphics mode makes Canvas draw real pixels, which the ZXing decoder needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void qrViewDrawsTheJoinedSections() throws Exception {
        QrView view = new QrView(RuntimeEnvironment.getApplication());
        // The sections are joined before encoding; the decoded text below must equal their
        // concatenation.
        view.set(new String[] { "https://panel.example/", "activar?c=", "ABC123" });
        view.measure(View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Offered 330 by 400, the view still measures 330 high, so it keeps itself square.
        assertEquals(330, view.getMeasuredHeight());
        view.layout(0, 0, 330, 330);
        Bitmap bitmap = Bitmap.createBitmap(330, 330, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[330 * 330];
        bitmap.getPixels(pixels, 0, 330, 0, 0, 330, 330);
        // decode throws when no code is found in the pixels, which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(330, 330, pixels)))).getText();
        assertEquals("https://panel.example/activar?c=ABC123", text);
    }

    /** Strokes are 8 mark units (12 on the placeholder) at any size, the canvas being scaled once. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void theMarkKeepsItsStrokeWidthAtAnyScale() {
        LoadingMark mark = new LoadingMark(RuntimeEnvironment.getApplication());
        // Full progress draws the whole mark, so the stroke being sampled is present.
        mark.setProgress(1f);
        // At 526 × 148 the mark is drawn at scale 2: the I (x 206, y 61..119) stands 16 px wide at x 354.
        mark.layout(0, 0, 526, 148);
        Bitmap bitmap = Bitmap.createBitmap(526, 148, Bitmap.Config.ARGB_8888);
        mark.draw(new Canvas(bitmap));
        // Row 74 is the middle of the 148 px height, and the window from x 320 to 390 contains the
        // stroke at 354. The background is 0 because a new ARGB_8888 bitmap starts fully
        // transparent. Worked: 8 units × scale 2 = 16 px, with 2 px of tolerance.
        assertEquals(16, inked(bitmap, 74, 320, 390, 0), 2);
        // The placeholder's mark in 1000 px bounds is drawn at scale 560 / 263: its I is 25.5 px wide.
        Drawable tile = new Brand.Placeholder();
        tile.setBounds(0, 0, 1000, 1000);
        bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(bitmap));
        // The placeholder paints its own background, so pixel (0, 0) serves as the background
        // value. Worked: 12 units × 560 / 263 ≈ 25.5 px, with 3 px of tolerance.
        assertEquals(25.5, inked(bitmap, 500, 560, 640, bitmap.getPixel(0, 0)), 3);
    }

    /** Pixels of row y between x0 and x1 that differ from the background. */
    private static int inked(Bitmap bitmap, int y, int x0, int x1, int background) {
        int count = 0;
        // Any pixel not exactly equal to the background counts, so antialiased edge pixels add to
        // the width; the callers allow for this with their tolerances.
        for (int x = x0; x < x1; x++) if (bitmap.getPixel(x, y) != background) count++;
        return count;
    }

    @Test public void posterCardShowsYearProgressAndNewMark() {
        PosterCard card = new PosterCard(RuntimeEnvironment.getApplication(), 200);
        // The title carries its year in parentheses; the card is expected to show the title and
        // the year as separate texts.
        Catalog.Item item = new Catalog.Item("movie", "1", "El viaje (2017)", "", "Drama", "mp4");
        long now = 1_700_000_000L;
        // added and now are in seconds: 86_400 is one day, so the item is one day old and counts
        // as new.
        item.added = now - 86_400;
        card.bind(item, now);
        assertTrue(Screens.shows(card, "El viaje") && Screens.shows(card, "2017") && Screens.shows(card, "Nuevo"));
        // With no position or duration yet, the progress track stays hidden.
        assertEquals(View.GONE, visibleProgress(card));
        // At 30 days old the "Nuevo" mark must go; 30_000 of 60_000 is half watched, so the track
        // must show.
        item.added = now - 30 * 86_400;
        item.position = 30_000;
        item.duration = 60_000;
        card.bind(item, now);
        assertFalse(Screens.shows(card, "Nuevo"));
        assertEquals(View.VISIBLE, visibleProgress(card));
    }

    /** Visibility of the progress track: the last child over the poster image. */
    private static int visibleProgress(PosterCard card) {
        // This depends on PosterCard's tree: the card's first child holds the art group as its
        // first child, and the track is added last. Reordering those children breaks this helper.
        ViewGroup art = (ViewGroup) ((ViewGroup) card.getChildAt(0)).getChildAt(0);
        return art.getChildAt(art.getChildCount() - 1).getVisibility();
    }

    @Test public void onlyListedHostsSkipCertificateChecks() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The PKCS12 blob is decoded from Base64 and opened with the same password that
        // initialises the key managers below.
        keys.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYS)), "secret".toCharArray());
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context use the platform defaults;
        // only the server key is set here.
        context.init(managers.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The loop serves one connection at a time until the socket closes. Handshakes that
            // the client rejects throw, and that error is swallowed so the loop keeps accepting.
            Thread serve = new Thread(() -> {
                while (!server.isClosed()) {
                    try (SSLSocket socket = (SSLSocket) server.accept()) {
                        socket.startHandshake();
                        // A minimal 204 reply with Connection: close lets each client request end
                        // without a body.
                        socket.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (Exception ignored) { }
                }
            });
            // As a daemon, the thread blocked in accept cannot keep the JVM alive. Closing the
            // server at the end of the try makes accept throw, and the loop then ends.
            serve.setDaemon(true);
            serve.start();
            URL url = new URL("https://localhost:" + server.getLocalPort() + "/");
            // install is called once; after that, each allow call changes which hosts are relaxed
            // without installing again.
            RelaxedTls.install();
            // An empty list relaxes no host, so the default checks reject the server's self-signed
            // key with an SSLException.
            RelaxedTls.allow("");
            try {
                ((HttpsURLConnection) url.openConnection()).getResponseCode();
                fail("an unlisted host must keep the default checks");
            } catch (javax.net.ssl.SSLException expected) { }
            // The list is comma-separated and matched regardless of spaces and case, so
            // "LOCALHOST" must match the URL's localhost.
            RelaxedTls.allow("second.example, LOCALHOST");
            assertEquals(204, ((HttpsURLConnection) url.openConnection()).getResponseCode());
            // Replacing the list drops localhost, and the next connection is expected to fail
            // again. The list is therefore read for each new connection, not fixed at install.
            RelaxedTls.allow("second.example");
            try {
                ((HttpsURLConnection) url.openConnection()).getResponseCode();
                fail("a host taken off the list must be checked again");
            } catch (javax.net.ssl.SSLException expected) { }
        }
    }
}
