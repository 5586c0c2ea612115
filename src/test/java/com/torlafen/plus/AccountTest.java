/*
 * Drives MainActivity under Robolectric through the account section and the update offer. Each
 * test starts with launch, which hands a session JSON to TestApp.grant, builds and sets up the
 * activity, and waits until the first NavItem exists. After that, views are found by their text
 * through Screens, and anything asynchronous is awaited with until. The update tests take their
 * offer object from the panel's own answer for a new random device id, so size, code and digest
 * come from that answer and not from constants here. StandIns.start runs once for the class, and
 * Notices.dismiss runs after every test.
 */
package com.torlafen.plus;

import static com.torlafen.plus.Screens.click;
import static com.torlafen.plus.Screens.shows;
import static com.torlafen.plus.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Mi cuenta (state, dark mode, adult PIN, wishes) and the built-in updater, behind the licence check by the test's own grant. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AccountTest {
    /**
     * Set by launch to the running application cast to TestApp. Tests read its preferences, adult
     * lock, vault and refresh counter through this field.
     */
    private TestApp app;
    private ActivityController<MainActivity> controller;
    /**
     * The window's decor view, so text searches cover the whole activity window. Dialogs have
     * their own windows and are searched through dialog() instead.
     */
    private View root;

    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    @After public void closeNotices() { Notices.dismiss(); }

    /**
     * The grant is made before the activity is built, so the session is already in place for its
     * first lifecycle calls. The home shell counts as ready once any NavItem is in the tree, and
     * every navigation in the tests happens after that point.
     */
    private MainActivity launch(JSONObject session) {
        app = (TestApp) RuntimeEnvironment.getApplication();
        app.grant(session);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        until("the home shell", () -> Screens.first(root, NavItem.class) != null);
        return controller.get();
    }

    /**
     * Reaches the account by walking from the first NavItem across its following siblings in the
     * same parent and clicking the last one. For example, with nine NavItems in an unbroken run,
     * last ends as the ninth. The wait for "Dispositivo (MAC)" confirms that the account screen is
     * showing.
     */
    private void account() {
        NavItem last = null;
        for (NavItem item = Screens.first(root, NavItem.class); item != null; ) {
            last = item;
            android.view.ViewGroup bar = (android.view.ViewGroup) item.getParent();
            int next = bar.indexOfChild(item) + 1;
            // The walk stops at the end of the bar or at the first child that is not a NavItem. So
            // last is the end of the run that starts at the first NavItem, not necessarily the
            // last child of the bar.
            item = next < bar.getChildCount() && bar.getChildAt(next) instanceof NavItem ? (NavItem) bar.getChildAt(next) : null;
        }
        last.performClick();
        until("the account", () -> shows(root, "Dispositivo (MAC)"));
    }

    /**
     * Searches the most recently created dialog's own window, because dialog text is not under
     * root.
     */
    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** The panel stand-in's state answer for a fresh device: it carries the update offer. */
    private static JSONObject panelState() throws Exception {
        // A new random UUID is made on every call, so each call asks the panel as a different
        // device id, always with the secret "s". The response body is parsed, and callers take its
        // "update" object.
        return new JSONObject(Net.request("https://api.control.example/api/native.php",
                new JSONObject().put("device_id", java.util.UUID.randomUUID().toString()).put("secret", "s")));
    }

    /**
     * Checks that the account shows the MAC, the active state and the build's version name, and
     * that a manual update check answers with the "already latest" toast. It then turns dark mode
     * on.
     */
    @Test public void accountShowsTheDeviceAndDarkModeRepaintsAndStays() throws Exception {
        launch(TestApp.active());
        account();
        assertTrue(shows(root, app.mac()));
        assertTrue(shows(root, "Activo"));
        assertTrue(shows(root, BuildConfig.VERSION_NAME));
        click(root, "Buscar actualización");
        assertEquals("Ya tienes la versión más reciente.", ShadowToast.getTextOfLatestToast());
        // Ui.BG is captured before the toggle, so the assertion proves that the background colour
        // itself changed and became dark, not only the button label.
        int light = Ui.BG;
        click(root, "Modo oscuro: desactivado");
        until("the dark repaint", () -> shows(root, "Modo oscuro: activado"));
        assertTrue(Ui.BG != light && Branding.dark(Ui.BG));
        // Reading the "look" preferences directly shows that the "dark" choice was stored, not
        // only applied to the current screen.
        assertTrue(app.getSharedPreferences("look", Context.MODE_PRIVATE).getBoolean("dark", false));
    }

    /**
     * Walks the three-step PIN change. A wrong current PIN is refused, then the default PIN is
     * accepted, then a new PIN is entered, then a mismatched confirmation is refused, and finally
     * the matching one is accepted.
     */
    @Test public void pinChangesInThreeStepsAndLocks() throws Exception {
        launch(TestApp.active());
        account();
        assertTrue(shows(root, "PIN de fábrica"));
        click(root, "Cambiar PIN");
        Screens.pin("9999");
        assertTrue(shows(dialog(), "PIN incorrecto."));
        Screens.pin(AdultPolicy.DEFAULT_PIN);
        until("the new PIN step", () -> shows(dialog(), "Elige 4 números."));
        Screens.pin("4321");
        until("the confirmation", () -> shows(dialog(), "Escribe otra vez el nuevo PIN."));
        Screens.pin("4322");
        assertTrue(shows(dialog(), "No coincide con el nuevo PIN."));
        Screens.pin("4321");
        until("the result", () -> "Tu PIN se cambió.".equals(ShadowToast.getTextOfLatestToast()));
        // app.adult.check confirms that the stored PIN really is 4321, beyond the toast. The
        // factory-PIN hint must then leave the account screen.
        assertTrue(app.adult.check("4321"));
        until("the hint to go", () -> !shows(root, "PIN de fábrica"));
        // Bloquear ahora shows while adult content is open, and closes it.
        app.adult.unlock();
        // Navigating to the account again after unlocking lets it show "Bloquear ahora". Clicking
        // it must leave adult content locked.
        account();
        click(root, "Bloquear ahora");
        assertFalse(app.adult.unlocked());
    }

    /**
     * The first wish is sent with an empty field and the second with a title. Exactly one new line
     * must reach panel.log, and it must hold that title.
     */
    @Test public void wishIsSentToThePanelAndEmptySendsNothing() throws Exception {
        launch(TestApp.active());
        account();
        File log = new File(StandIns.work(), "panel.log");
        // Lines are counted before the clicks, so entries that earlier tests left in the shared
        // log do not matter. A missing log counts as 0.
        long before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        click(root, "Pedir un título");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Submitted with the field still empty; with before + 1 below, this submit must add no
        // line to the log.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(root, "Pedir un título");
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.first(dialog(), EditText.class).setText("Matrix");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a null toast text into "null", so startsWith does not throw before
        // any toast has appeared.
        until("the thanks", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("¡Gracias!"));
        java.util.List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(before + 1, lines.size());
        assertTrue(lines.get(lines.size() - 1).contains("Matrix"));
    }

    @Test public void updateDownloadsVerifiesAndHandsToTheInstaller() throws Exception {
        // The panel's offer is placed in the session, so launching shows the offer dialog with no
        // further action.
        JSONObject update = panelState().getJSONObject("update");
        MainActivity activity = launch(TestApp.active().put("update", update));
        until("the offer", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must show the size formatted by UpdatePolicy.sizeText from the offer's own
        // "size" value.
        assertTrue(shows(dialog(), UpdatePolicy.sizeText(update.getLong("size"))));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After accepting, the download and its check run until some activity is started. That
        // started intent is then inspected as the installer.
        until("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data is a content URI under com.torlafen.plus.updates with path
        // update/owi-<code>.apk, the same name as the file in cacheDir/update. For example, code 7
        // gives owi-7.apk.
        assertEquals("content://com.torlafen.plus.updates/update/owi-" + update.getInt("code") + ".apk", install.getDataString());
        File file = new File(new File(activity.getCacheDir(), "update"), "owi-" + update.getInt("code") + ".apk");
        // A file length equal to the offered size shows that the whole download was kept.
        assertEquals(update.getLong("size"), file.length());
    }

    @Test public void updateWithAnotherDigestIsDeletedAndLaterIsRemembered() throws Exception {
        JSONObject update = panelState().getJSONObject("update");
        // Changes only the last character of the digest. It is replaced with 0, and if the digest
        // already ended in 0 (so the result equals the original), 1 is used instead, so the new
        // value always differs. For example, "…a" becomes "…0" and "…0" becomes "…1".
        update.put("sha256", update.getString("sha256").replaceAll(".$", "0").equals(update.getString("sha256"))
                ? update.getString("sha256").replaceAll(".$", "1") : update.getString("sha256").replaceAll(".$", "0"));
        MainActivity activity = launch(TestApp.active().put("update", update));
        until("the offer", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("La descarga no coincide"));
        // After the refusal, no file with that name remains in the update cache and no activity
        // was started.
        assertFalse(new File(new File(activity.getCacheDir(), "update"), "owi-" + update.getInt("code") + ".apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Asked again on the next refresh; "Más tarde" keeps it away for a day.
        activity.check();
        // getShownDialogs counts every dialog shown so far, so a size of 2 means this is the
        // second offer after the first one.
        until("the offer again", () -> ShadowDialog.getShownDialogs().size() == 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The refresh counter is taken before check. The wait needs both a newer refresh and 500
        // ms more, so a dialog from that refresh would have appeared. The count staying at 2
        // proves that "Más tarde" held.
        int refreshes = app.refreshes;
        activity.check();
        long settled = System.currentTimeMillis() + 500;
        until("a check", () -> app.refreshes > refreshes && System.currentTimeMillis() > settled);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test public void requiredUpdateCannotBePutOff() throws Exception {
        launch(TestApp.active().put("update", panelState().getJSONObject("update").put("required", true)));
        until("the offer", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserting "not VISIBLE" accepts both a GONE and an INVISIBLE negative button.
        assertFalse(offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        assertFalse(shadowOf(offer).isCancelable());
    }
}
