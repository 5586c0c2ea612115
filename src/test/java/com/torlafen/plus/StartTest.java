/*
 * Drives MainActivity through the start flows against the panel server that StandIns launches: the
 * activation form, the TV QR layout, trial expiry, the blocked and error states, notices,
 * branding, and lease renewal. launch sets the shared fields app, controller and root that the
 * helpers and assertions use. device reads what the panel stored for this device from its
 * state.json, using the id kept in the Vault identity. TestApp decides what each refresh returns:
 * a granted session, a thrown failure, or the panel's own answer.
 */
package com.torlafen.plus;

import static com.torlafen.plus.Screens.click;
import static com.torlafen.plus.Screens.find;
import static com.torlafen.plus.Screens.shows;
import static com.torlafen.plus.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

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

/** The start, activation, blocked state, notices, branding and session upkeep, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StartTest {
    /**
     * These fields are filled by launch. Tests that set up the app before launching assign app
     * themselves.
     */
    private TestApp app;
    private ActivityController<MainActivity> controller;
    private View root;

    /**
     * This runs once per class; StandIns makes the server process one per JVM.
     */
    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    /** Notices keep their dialog in static state, as one process does; each test starts without one. */
    @After public void closeNotices() { Notices.dismiss(); }

    private MainActivity launch() {
        app = (TestApp) RuntimeEnvironment.getApplication();
        // setup runs create, start, resume and the first layout. The cast above relies on
        // @Config(application = TestApp.class).
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        return controller.get();
    }

    /** The view MainActivity shows now inside its root. */
    private View screen() {
        // The screen is the first child of the first child of android.R.id.content, or null when
        // that first child is not a ViewGroup. Comparing two results shows whether a rebuild
        // swapped the view.
        return ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0) instanceof android.view.ViewGroup
                ? ((android.view.ViewGroup) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0) : null;
    }

    private JSONObject device() throws Exception {
        // The panel's state file is reread on each call, so changes the panel makes after a
        // request are seen.
        JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(StandIns.work(), "state.json").toPath()),
                StandardCharsets.UTF_8));
        // The device entry is keyed by the id from the identity JSON that the app stored in its
        // Vault.
        return state.getJSONObject(new JSONObject(app.vault.get("identity")).getString("id"));
    }

    @Test public void phoneFormValidatesThenThanksWithThePanelsCode() throws Exception {
        launch();
        until("the activation form", () -> shows(root, "¡Bienvenido!"));
        // An empty submit must stop at the name check before any request is sent.
        click(root, "Enviar solicitud");
        assertTrue(shows(root, "Escribe tu nombre."));
        EditText name = Screens.first(root, EditText.class);
        name.setText("Ana López");
        // The phone field is taken to be the sibling right after the name field in the same
        // parent.
        EditText phone = (EditText) ((android.view.ViewGroup) name.getParent()).getChildAt(
                ((android.view.ViewGroup) name.getParent()).indexOfChild(name) + 1);
        // "12" is too short and must raise the phone error rather than a request.
        phone.setText("12");
        click(root, "Enviar solicitud");
        assertTrue(shows(root, "Escribe tu teléfono con lada"));
        phone.setText("55 1234 5678");
        click(root, "Enviar solicitud");
        until("the thanks screen", () -> shows(root, "¡Gracias, Ana!"));
        // The code is generated by the panel; the thanks screen must show that same code.
        String code = device().getString("code");
        assertTrue(shows(root, code));
        assertEquals("Ana López", device().getString("name"));

        click(root, "Avisar por WhatsApp");
        Intent whatsapp = shadowOf(controller.get()).getNextStartedActivity();
        // The WhatsApp button starts a wa.me link that carries the device code.
        assertTrue(whatsapp.getDataString().startsWith("https://wa.me/") && whatsapp.getDataString().contains(code));
    }

    @Test public void tvShowsTheQrAndTheCode() throws Exception {
        UiModeManager modes = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // UI mode is set before launch so MainActivity builds the TV layout, which has a QR code
        // and no text fields.
        shadowOf(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        until("the TV layout", () -> shows(root, "Apunta al código QR"));
        assertNotNull(Screens.first(root, QrView.class));
        assertTrue(shows(root, device().getString("code")));
        assertNull(Screens.first(root, EditText.class));
    }

    @Test public void trialThenChecksEvery20sAndShowsExpiredWhenItRunsOut() throws Exception {
        MainActivity activity = launch();
        until("the activation form", () -> shows(root, "¡Bienvenido!"));
        // The access request is made directly and the screen rebuilt, which brings up the trial
        // button without going through the form.
        app.requestAccess("Luis Pérez", "+52 33 9876 5432");
        activity.rebuild();
        click(root, "Probar ahora");
        // The trial counts as started once both the button and the "Preparando tu prueba" text
        // have gone.
        until("the trial to start", () -> !shows(root, "Probar ahora") && !shows(root, "Preparando tu prueba"));
        assertTrue(device().has("trial_start"));

        // The trial runs out on the panel: the next automatic check shows the blocked screen.
        File stateFile = new File(StandIns.work(), "state.json");
        JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        state.getJSONObject(new JSONObject(app.vault.get("identity")).getString("id"))
                .put("trial_start", System.currentTimeMillis() / 1000 - 3 * 3600);
        Files.write(stateFile.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        int before = app.refreshes;
        // Advancing the main looper by 20 s triggers exactly one automatic check, which the
        // refresh count below confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        until("the blocked screen", () -> shows(root, "Tu servicio venció"));
        assertEquals(before + 1, app.refreshes);
        // The blocked screen shows the device's MAC so the user can quote it.
        assertTrue(shows(root, app.mac()));

        controller.pause().stop();
        int stopped = app.refreshes;
        // After pause and stop, 60 s of looper time adds no refresh, so the periodic check must
        // stop with the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(stopped, app.refreshes);
    }

    @Test public void suspendedSessionShowsTheBlockedScreen() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        // The session is granted before launch, so the first refresh already returns the suspended
        // state.
        app.grant(new JSONObject().put("state", "suspended"));
        launch();
        until("the blocked screen", () -> shows(root, "Tu servicio está suspendido"));
        assertTrue(shows(root, "Comprobar ahora"));
    }

    @Test public void failedFirstRefreshShowsTheErrorAndRetries() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        // With failure set, TestApp.refresh throws; it is cleared before the retry so the second
        // refresh reaches the panel.
        app.failure = new java.net.ConnectException();
        launch();
        until("the error", () -> shows(root, "No se pudo conectar"));
        app.failure = null;
        click(root, "Reintentar");
        until("the activation form", () -> shows(root, "¡Bienvenido!"));
    }

    @Test public void requestErrorsShowOnTheForm() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        // The panel knows this device with another secret, so it refuses the request with 403.
        String id = java.util.UUID.randomUUID().toString();
        // Registering the id with secret "a" first means the Vault identity below, with secret
        // "b", does not match what the panel holds.
        Net.request("https://api.control.example/api/native.php", new JSONObject().put("device_id", id).put("secret", "a"));
        app.vault.put("identity", new JSONObject().put("id", id).put("secret", "b").toString());
        // A pending grant keeps the first refresh away from the panel, so the form appears and
        // only the submit meets the 403.
        app.grant(new JSONObject().put("state", "pending"));
        launch();
        until("the activation form", () -> shows(root, "¡Bienvenido!"));
        EditText name = Screens.first(root, EditText.class);
        name.setText("Ana");
        ((EditText) ((android.view.ViewGroup) name.getParent()).getChildAt(
                ((android.view.ViewGroup) name.getParent()).indexOfChild(name) + 1)).setText("5512345678");
        click(root, "Enviar solicitud");
        until("the error", () -> shows(root, "No pudimos validar tu acceso"));
        // After the error the submit button must be enabled again so the user can retry.
        assertTrue(find(root, "Enviar solicitud").isEnabled());
    }

    @Test public void noticesShowOneAtATimeWithCountdownAndOnce() throws Exception {
        launch();
        until("the first notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // Notices arrive with the first refresh; the dismiss button carries a countdown that
        // starts at 5.
        assertEquals("Entendido (5)", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // After 6 s of looper time the countdown has run out; the first notice is expected to
        // close and the second to open in its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        until("the second notice", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(first.isShowing());
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the second notice by its button marks it as seen.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Seen ids are kept and the stale one never shows: the next refresh only brings the update offer.
        controller.get().check();
        until("the update offer", () -> ShadowDialog.getLatestDialog() != second);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().startsWith("Nueva versión"));
        // Three dialogs in all: the two notices and the update offer.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test public void brandingFromThePanelIsKeptAndRepaints() throws Exception {
        launch();
        until("the activation form", () -> shows(root, "¡Bienvenido!"));
        // Expected values come from the panel's own data file, so the test follows whatever
        // branding it serves.
        JSONObject branding = StandIns.data("panel").getJSONObject("branding");
        assertEquals(Branding.parseColor(branding.getString("background"), 0), Ui.BG);
        // The branding JSON is kept in the "branding" preferences under the key "json".
        assertTrue(app.getSharedPreferences("branding", Context.MODE_PRIVATE).getString("json", "").contains(branding.getString("button")));
        View before = screen();
        // Dark mode overrides the branding background; pause and resume rebuild the screen, so a
        // new view replaces the old one and Ui.BG takes the fixed dark value.
        app.setDark(true);
        controller.pause().resume();
        assertFalse(before == screen());
        assertEquals(0xFF0E1524, Ui.BG);
    }

    @Test public void leaseIsRenewedAndLosingItLeavesBrowsing() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        // A 30 s lease means that a renewal has to come before the lease would run out.
        app.grant(TestApp.active().put("lease_seconds", 30));
        launch();
        until("the home shell", () -> Screens.first(root, NavItem.class) != null);
        // The test stops granting: the panel's own answer (never active) comes next.
        app.granted = null;
        int before = app.refreshes;
        // 21 s of looper time is enough for the renewal refresh to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        until("the renewal", () -> app.refreshes > before);
        // The panel's answer is not active, so the app leaves the home shell and returns to the
        // activation screen.
        until("the activation screen", () -> shows(root, "¡Bienvenido!"));
        assertNull(Screens.first(root, NavItem.class));
    }
}
