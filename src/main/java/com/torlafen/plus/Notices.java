/*
 * Shows at most one server notice at a time, drawn from the session's messages array, skipping
 * seen ids and stale messages. Static fields hold the open dialog and its countdown runnable on a
 * main-looper handler. dismiss tears both down, while the dialog's own dismiss listener clears
 * them and queues another show pass. markSeen and show share the "seen-ids" set in the
 * "owi-notices" preferences.
 */
package com.torlafen.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Dialog for one pending server message, always with a close button and optional countdown.
final class Notices {
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static AlertDialog current;
    private static Runnable tick;

    static boolean showing() { return current != null && current.isShowing(); }

    static void dismiss() {
        if (tick != null) ui.removeCallbacks(tick);
        tick = null;
        AlertDialog dialog = current;
        current = null;
        if (dialog != null) {
            // The listener is removed first so a forced dismiss does not queue another show pass.
            try { dialog.setOnDismissListener(null); dialog.dismiss(); } catch (Exception ignored) {}
        }
    }

    static void markSeen(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences("owi-notices", Activity.MODE_PRIVATE);
        // Copies the stored set before adding, because the set returned by getStringSet must not
        // be changed in place; null or empty ids are ignored above.
        Set<String> seen = new HashSet<>(prefs.getStringSet("seen-ids", Collections.emptySet()));
        seen.add(id);
        prefs.edit().putStringSet("seen-ids", seen).apply();
    }

    static void show(Activity activity, OwiApp app) {
        if (activity.isFinishing() || activity.isDestroyed() || showing()) return;
        JSONArray messages = app.session.optJSONArray("messages");
        if (messages == null || messages.length() == 0) return;
        SharedPreferences prefs = activity.getSharedPreferences("owi-notices", Activity.MODE_PRIVATE);
        Set<String> seen = new HashSet<>(prefs.getStringSet("seen-ids", Collections.emptySet()));
        // Ids stored as values under "notice-" keys also count as seen.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith("notice-") && entry.getValue() instanceof String) {
                seen.add((String) entry.getValue());
            }
        }
        // A missing server_time becomes 0, which makes every message pass the freshness test.
        long serverTime = app.session.optLong("server_time", 0);
        Set<String> retained = new HashSet<>();
        JSONObject pending = null;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            String id = message.optString("id");
            if (id.isEmpty()) continue;
            // Only the first unseen, fresh message becomes pending; later unseen ones are not
            // stored, so they stay unseen for the next pass.
            boolean currentMessage = !seen.contains(id) && NoticePolicy.fresh(message.optLong("created_at"), serverTime);
            if (currentMessage) {
                if (pending == null) { pending = message; retained.add(id); }
            } else {
                // Seen or stale ids stay stored; ids the server no longer sends are dropped.
                retained.add(id);
            }
        }
        // The pending id is written too, so it already counts as seen next time. Example: stored
        // {a,b}, server sends b and c, c unseen and fresh, saves {b,c}.
        prefs.edit().putStringSet("seen-ids", retained).apply();
        if (pending == null) return;
        display(activity, app, pending);
    }

    private static void display(Activity activity, OwiApp app, JSONObject message) {
        // A "timed:N" type drives a countdown; any other type gives 0 and a plain dialog.
        int waitSeconds = NoticePolicy.seconds(message.optString("type"));
        AlertDialog dialog = Ui.dialog(activity)
                .setTitle(message.optString("title", "Mensaje de OWI"))
                .setMessage(message.optString("body"))
                .setPositiveButton("Entendido", null)
                .create();
        current = dialog;
        dialog.setOnDismissListener(done -> {
            if (tick != null) ui.removeCallbacks(tick);
            tick = null;
            current = null;
            // Posted, not called directly, so the next pass runs after the current dismissal
            // completes and current is already null.
            ui.post(() -> show(activity, app));
        });
        // Must come before getButton, which has no button to return until the dialog is shown.
        dialog.show();
        if (waitSeconds <= 0) return;
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A one-element array lets the anonymous Runnable change the count it captures.
        int[] left = {waitSeconds};
        okButton.setText("Entendido (" + left[0] + ")");
        tick = new Runnable() {
            @Override public void run() {
                // Stops quietly if the activity is going away or the dialog was closed another
                // way.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                // For a wait of 3, the button reads 3, then 2 after one second, 1 after two, and
                // the dialog closes itself after three.
                if (--left[0] <= 0) {
                    dialog.dismiss();
                } else {
                    okButton.setText("Entendido (" + left[0] + ")");
                    ui.postDelayed(this, 1000);
                }
            }
        };
        ui.postDelayed(tick, 1000);
    }
}
