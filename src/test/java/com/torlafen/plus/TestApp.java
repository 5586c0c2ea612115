package com.torlafen.plus;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Application used only by tests (@Config(application = TestApp.class)). The licence check stays
 * as it is: a test begins behind it by its own call to grant(), and refresh() then keeps the
 * session that the test gave instead of asking the panel, which never answers "active".
 */
public class TestApp extends OwiApp {
    volatile JSONObject granted;
    volatile Exception failure;
    volatile int refreshes;

    /** An active session with the provider stand-in's first line, for a test to grant. */
    static JSONObject active() throws Exception {
        return new JSONObject().put("state", "active").put("lease_seconds", 120)
                .put("provider", StandIns.data("provider").getJSONArray("lines").getJSONObject(0));
    }

    /** The test's own session, with a lease of its lease_seconds (60 s when absent). */
    void grant(JSONObject value) {
        granted = value;
        keepGranted();
    }

    private void keepGranted() {
        session = granted;
        validUntil = "active".equals(granted.optString("state"))
                ? SystemClock.elapsedRealtime() + granted.optInt("lease_seconds", 60) * 1000L : 0;
    }

    @Override synchronized JSONObject refresh() throws Exception {
        refreshes++;
        if (failure != null) throw failure;
        if (granted == null) return super.refresh();
        keepGranted();
        return session;
    }
}
