/*
 * Keeps the device identity, the server session with its short lease, the branding state and the
 * background catalog syncs for the whole process. onCreate builds the vault, catalog and adult
 * panel and restores the saved look and relaxed hosts. identity() lazily loads or creates the id
 * and secret and derives a MAC from them. refresh() sends that identity to the panel and fans the
 * reply out to the catalog, second list, titles, promos, platforms, branding and adult panel, then
 * stores the session and lease. allowed() gates api() and streams() on that lease, and sync(kind)
 * refreshes around each provider download.
 */
package com.torlafen.plus;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Identidad opaca del dispositivo y sesión que concede el servidor. */
public class OwiApp extends Application {
    /**
     * Single worker, so the stop notices sent by secondStop run one at a time in submission order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    Vault vault; Catalog catalog; Adult adult;
    /**
     * Set once by identity(); every request method calls identity() first, so these are filled
     * before they are sent.
     */
    private String identity; private String secret; private String mac;
    /**
     * Both are replaced together at the end of refresh; a validUntil of 0 means no lease, and
     * allowed() needs the state and the lease together.
     */
    volatile JSONObject session = new JSONObject(); volatile long validUntil = 0;
    volatile List<Platform> platforms = Platform.defaults();
    /**
     * brandingKey is the key last painted; promosKey is the string form of the last promos object,
     * compared to decide whether the interface must rebuild.
     */
    private String brandingKey = ""; private String promosKey = "";
    /**
     * One status message per kind, written by sync and cleared when the provider scope changes, so
     * messages from a previous line are not shown.
     */
    final Map<String,String> syncStatus = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Counter the interface compares to know when to rebuild; it is bumped by branding changes and
     * promo changes.
     */
    volatile long brandingVersion = 0;
    /**
     * Last branding painted, kept so setDark can repaint without the network; guarded by
     * brandingLock.
     */
    private JSONObject lastLook = new JSONObject();
    private final Object brandingLock = new Object();
    /**
     * Each flag lets at most one background download of its kind run; a request made while one is
     * busy is dropped, not queued.
     */
    private final java.util.concurrent.atomic.AtomicBoolean secondBusy = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicBoolean titlesBusy = new java.util.concurrent.atomic.AtomicBoolean();

    @Override public void onCreate() {
        super.onCreate(); vault = new Vault(this); catalog = new Catalog(this);
        // Adult is built after the catalog because it takes it.
        adult = new Adult(this, catalog); clearDownloadedUpdates();
        // The saved relaxed hosts are restored before any request, so startup calls honor the last
        // value stored by useSecond.
        RelaxedTls.install(); RelaxedTls.allow(getSharedPreferences("second", MODE_PRIVATE).getString("relaxed", ""));
        restoreBranding();
        // En TV no se usan animaciones.
        Ui.animations = ((android.app.UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        // A cookie manager is installed only when none is set, so an existing handler is kept.
        if (CookieHandler.getDefault() == null)
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
    }

    /** Restaura la última branding guardada; funciona también sin internet. */
    private void restoreBranding() {
        // With nothing saved the default is an empty object; any parse or paint error is ignored
        // so startup continues with the default look.
        try { useBranding(new JSONObject(getSharedPreferences("branding", MODE_PRIVATE)
                .getString("json", "{}"))); } catch (Exception ignored) {}
    }

    /** Pinta la branding con el modo claro u oscuro actual solo si algo cambió;
     *  cada cambio sube brandingVersion para que la interfaz se reconstruya. */
    private void useBranding(JSONObject data) {
        synchronized (brandingLock) {
            boolean dark = dark();
            // The dark flag is part of the key, so the same data in the other mode still repaints,
            // e.g. "a|b|c|false" versus "a|b|c|true".
            String key = data.optString("background") + "|" + data.optString("button")
                    + "|" + data.optString("logo") + "|" + dark;
            if (key.equals(brandingKey)) return;
            brandingKey = key; lastLook = data;
            // In dark mode the received background is replaced by a fixed dark color, while the
            // button and logo stay as received.
            Ui.apply(Branding.of(dark ? "#0E1524" : data.optString("background"),
                    data.optString("button"), data.optString("logo")));
            brandingVersion++;
        }
    }

    /** El modo oscuro se conserva entre aperturas; al cambiarlo se vuelve a pintar
     *  la última branding recibida, sin red. */
    boolean dark() { return getSharedPreferences("look", MODE_PRIVATE).getBoolean("dark", false); }
    void setDark(boolean d) {
        // apply() writes to disk later but updates the in-memory preferences at once, so dark()
        // inside useBranding already sees the new value.
        getSharedPreferences("look", MODE_PRIVATE).edit().putBoolean("dark", d).apply();
        // lastLook is read under the same lock, so a refresh painting newer branding isn't undone.
        synchronized (brandingLock) { useBranding(lastLook); }
    }
    private void saveBranding(JSONObject data) {
        getSharedPreferences("branding", MODE_PRIVATE).edit()
                .putString("json", data.toString()).apply();
    }

    /** Borra al abrir la app las actualizaciones descargadas en la caché. */
    private void clearDownloadedUpdates() {
        // listFiles returns null when the folder does not exist, hence the check.
        java.io.File[] leftovers = new java.io.File(getCacheDir(), "update").listFiles();
        if (leftovers != null) for (java.io.File f : leftovers) f.delete();
    }

    /** Crea o recupera la identidad opaca y deriva de ella una MAC local (LAA). */
    synchronized void identity() throws Exception {
        // The method is synchronized and returns early, so the identity is built at most once per
        // process.
        if (identity != null) return;
        String raw = vault.get("identity"); JSONObject stored;
        // An empty vault entry means first run: a random UUID and a 64-character hex secret from
        // 32 random bytes are created and saved before use.
        if (raw.isEmpty()) {
            byte[] buffer = new byte[32]; new SecureRandom().nextBytes(buffer);
            stored = new JSONObject().put("id", UUID.randomUUID().toString()).put("secret", hex(buffer));
            vault.put("identity", stored.toString());
        } else stored = new JSONObject(raw);
        identity = stored.getString("id"); secret = stored.getString("secret");
        // The MAC is the first six bytes of the SHA-256 of the id, so the same id always gives the
        // same MAC.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes("UTF-8"));
        // Clearing the low two bits and setting bit 1 marks the address as locally administered
        // and unicast, e.g. 0x5D becomes 0x5C | 2 = 0x5E.
        digest[0] = (byte) ((digest[0] & 0xfc) | 2); StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) { if (i > 0) text.append(':'); text.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xff)); }
        mac = text.toString();
    }

    /** Pide el estado al servidor. */
    synchronized JSONObject refresh() throws Exception { return refresh(true); }

    /** Con allowRetry envía la revisión de política guardada; si el servidor la da por
     *  vigente pero no coincide con la local, se repite la petición sin ella. */
    private JSONObject refresh(boolean allowRetry) throws Exception {
        identity(); JSONObject request = new JSONObject().put("device_id", identity)
                .put("secret", secret).put("mac", mac).put("model", Build.MANUFACTURER + " " + Build.MODEL)
                .put("version", "4.9.0").put("version_code", 490).put("package", getPackageName().replaceFirst("\\.qa$", ""));
        // The stored revision is sent only on the first attempt and only when one exists.
        if (allowRetry && !catalog.storedRevision().isEmpty()) request.put("policy_revision", catalog.storedRevision());
        JSONObject response = new JSONObject(Net.request("https://api.control.example/api/native.php", request));
        // A reply without state throws before anything is changed.
        if (!response.has("state")) throw new java.io.IOException("Respuesta inválida");
        // A non-active state drops the lease at once, so allowed() is false even if a later step
        // throws.
        if (!"active".equals(response.optString("state"))) validUntil = 0;
        JSONObject provider = response.optJSONObject("provider");
        if (provider != null) {
            // The scope is the hex SHA-256 of base_url + "/" + username, so it identifies the line
            // without holding credentials.
            String scope = hex(MessageDigest.getInstance("SHA-256").digest((provider.optString("base_url")
                    + "/" + provider.optString("username")).getBytes("UTF-8")));
            // Only the clear depends on the comparison; setScope runs every time.
            if (!scope.equals(catalog.scope)) syncStatus.clear(); catalog.setScope(scope);
            JSONObject curation = response.optJSONObject("curation");
            // When the server reports the policy unchanged but its revision differs from the local
            // one, the request is repeated without the revision and that reply is returned instead
            // of this one.
            if (curation != null && curation.optBoolean("unchanged")) {
                if (!curation.optString("revision").equals(catalog.storedRevision()))
                    return refresh(false);
            }
            else catalog.applyPolicy(curation == null ? new JSONObject() : curation);
            useSecond(response.optJSONObject("second"));
        }
        // Los títulos se sincronizan en segundo plano sin bloquear el refresco.
        JSONObject titlePack = response.optJSONObject("titles");
        // compareAndSet starts at most one titles thread, and the finally block frees the flag
        // even when the sync fails.
        if (titlePack != null && titlesBusy.compareAndSet(false, true))
            new Thread(() -> { try { syncTitles(titlePack); } finally { titlesBusy.set(false); } }, "owi-titles").start();
        // Un cambio en las promociones pide reconstruir la interfaz.
        String promos = String.valueOf(response.optJSONObject("promos"));
        if (!promos.equals(promosKey)) { promosKey = promos; brandingVersion++; }
        // Platforms are replaced only when the key is present; otherwise the previous list stays.
        if (response.has("platforms")) platforms = Platform.parse(response.optJSONArray("platforms"));
        JSONObject branding = response.optJSONObject("branding");
        // The branding is painted and then saved so the next start without internet shows it.
        if (branding != null) { useBranding(branding); saveBranding(branding); }
        adult.applyPanel(response.optJSONObject("adult")); session = response;
        // The lease is clamped to 0–120 seconds with 90 as the default; e.g. 300 gives 120 s and
        // -5 gives 0, which expires at once. elapsedRealtime is not moved by wall-clock changes.
        validUntil = "active".equals(response.optString("state")) ? SystemClock.elapsedRealtime() + Math.max(0,Math.min(120,response.optInt("lease_seconds",90)))*1000L : 0;
        return response;
    }

    /** Aplica la configuración de la segunda lista y, solo si su revisión cambió,
     *  descarga su catálogo en segundo plano. */
    private void useSecond(JSONObject info) {
        // A missing block resets the relaxed hosts to empty; the value is saved only when it
        // differs from the current one.
        String relaxed = info == null ? "" : info.optString("relaxed");
        if (!relaxed.equals(RelaxedTls.allowed())) {
            RelaxedTls.allow(relaxed);
            getSharedPreferences("second", MODE_PRIVATE).edit().putString("relaxed", relaxed).apply();
        }
        String remote = info == null ? "" : info.optString("revision");
        // An equal revision does nothing; an empty remote revision clears the second list on this
        // thread.
        if (remote.equals(catalog.secondRevision())) return;
        if (remote.isEmpty()) { catalog.applySecond(new JSONObject()); return; }
        // If a download is already running, this call starts none.
        if (!secondBusy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // Uses the identity and secret already loaded by refresh's identity() call.
                JSONObject catalogRequest = new JSONObject().put("action", "second_catalog")
                        .put("device_id", identity).put("secret", secret);
                catalog.applySecond(new JSONObject(Net.request("https://api.control.example/api/native.php",
                        catalogRequest)));
            } catch (Exception ignored) {} finally { secondBusy.set(false); }
        }, "owi-second").start();
    }

    /** Pide al panel la URL de reproducción de un elemento de la segunda lista. */
    String secondPlay(String kind, String id, String ext) throws Exception {
        identity();
        JSONObject reply = new JSONObject(Net.request("https://api.control.example/api/native.php",
                new JSONObject().put("action", "second_play").put("device_id", identity)
                        .put("secret", secret).put("kind", kind).put("id", id).put("ext", ext)));
        String url = reply.optString("url");
        // A URL that StreamUrls.playable rejects is reported as an invalid reply instead of being
        // returned.
        if (!StreamUrls.playable(url)) throw new java.io.IOException("Respuesta inválida");
        return url;
    }

    /** Avisa al panel, en segundo plano, del fin de la reproducción de la segunda lista. */
    void secondStop() {
        // Runs on the io worker so the caller never blocks; every failure is ignored.
        io.execute(() -> { try { identity();
            Net.request("https://api.control.example/api/native.php", new JSONObject()
                .put("action", "second_stop").put("device_id", identity).put("secret", secret)); }
            catch (Exception ignored) {} });
    }

    /** Pide al panel la ficha de un elemento de la segunda lista. */
    JSONObject secondInfo(String kind, String id) throws Exception {
        identity();
        return new JSONObject(Net.request("https://api.control.example/api/native.php",
                new JSONObject().put("action", "second_info").put("device_id", identity)
                        .put("secret", secret).put("kind", kind).put("id", id)));
    }

    /** Descarga los títulos de esta línea pidiendo solo lo nuevo desde la revisión
     *  guardada y guarda la revisión recibida. */
    private void syncTitles(JSONObject meta) {
        if (meta == null) return;
        try {
            SharedPreferences prefs = getSharedPreferences("titles", MODE_PRIVATE);
            // The revision is kept per scope, so each line remembers its own progress.
            String key = "rev." + catalog.scope;
            // Revisions are compared as "rev:epoch"; e.g. held "12:3" and received "15:3" requests
            // since 12 with epoch 3, and nothing held sends 0 and 0.
            String version = meta.optLong("rev") + ":" + meta.optLong("epoch");
            String held = prefs.getString(key, "");
            if (version.equals(held)) return;
            long since = 0, epoch = 0;
            if (!held.isEmpty()) {
                String[] parts = held.split(":");
                since = Long.parseLong(parts[0]); epoch = Long.parseLong(parts[1]);
            }
            JSONObject update = new JSONObject(Net.request("https://api.control.example/api/native.php",
                    new JSONObject().put("action", "titles").put("device_id", identity)
                            .put("secret", secret).put("since", since).put("epoch", epoch)));
            catalog.applyTitles(update);
            // The revision stored is the one in the download reply, not the one announced by
            // refresh.
            prefs.edit().putString(key, update.optLong("rev") + ":"
                    + update.optLong("epoch")).apply();
        } catch (Exception ignored) {}
    }

    JSONObject epg(String streamId) throws Exception {
        identity(); JSONObject request=new JSONObject().put("action","epg").put("device_id",identity).put("secret",secret).put("stream_id",streamId);
        return new JSONObject(Net.request("https://api.control.example/api/native.php", request));
    }

    /**
     * Shares the instance monitor with refresh and identity, so it never runs in the middle of a
     * refresh.
     */
    synchronized JSONObject requestAccess(String name, String phone) throws Exception {
        identity(); JSONObject request=new JSONObject().put("action","request").put("device_id",identity).put("secret",secret)
                .put("name",name).put("phone",phone);
        JSONObject activation = new JSONObject(Net.request("https://api.control.example/api/native.php", request)).optJSONObject("activation");
        // The activation is also written into the current session object so readers of session see
        // it without another refresh.
        if (activation == null) throw new java.io.IOException("Respuesta inválida"); try { session.put("activation", activation); } catch (org.json.JSONException ignored) {}
        return activation;
    }

    synchronized void startTrial() throws Exception {
        identity(); Net.request("https://api.control.example/api/native.php",
                new JSONObject().put("action","trial").put("device_id",identity).put("secret",secret));
    }

    void report(Catalog.Item item) throws Exception {
        identity(); JSONObject request=new JSONObject().put("action","report").put("device_id",identity)
            .put("secret",secret).put("stream_id",item.id).put("name",item.name).put("kind",item.kind);
        Net.request("https://api.control.example/api/native.php", request);
    }

    void wish(String text) throws Exception { identity();
        Net.request("https://api.control.example/api/native.php", new JSONObject().put("action","wish").put("device_id",identity).put("secret",secret).put("text",text)); }
    /**
     * Both the active state and an unexpired lease are needed.
     */
    boolean allowed() { return "active".equals(session.optString("state")) && SystemClock.elapsedRealtime()<validUntil; }
    /**
     * Throws 403 without a valid lease; trailing slashes are trimmed, credentials are encoded, and
     * &action= is added only for a non-empty action.
     */
    String api(String action) throws Exception { if(!allowed()) throw new Net.Failure(403); JSONObject p=session.getJSONObject("provider");
        return p.getString("base_url").replaceAll("/+$","")+"/player_api.php?username="+Net.enc(p.getString("username"))+"&password="+Net.enc(p.getString("password"))+(action.isEmpty()?"":"&action="+action); }

    /** Devuelve las URLs candidatas del elemento y de sus enlaces alternativos. */
    List<String> streams(Catalog.Item item) throws Exception {
        // Fails with 403 when there is no lease or the catalog hides the item.
        if(!allowed()||!catalog.visible(item)) throw new Net.Failure(403);
        // The item's own direct link wins; otherwise the catalog supplies one.
        JSONObject p=session.getJSONObject("provider"); String direct=item.direct.isEmpty()?catalog.directSource(item):item.direct;
        // Segunda lista: una sola URL.
        if (Catalog.isSecond(item.id)) return new ArrayList<>(java.util.Collections.singletonList(StreamUrls.second(item.kind,item.id,item.ext)));
        // Live items use the provider's live_format, m3u8 by default; other kinds use the item's
        // extension.
        List<String> urls=new ArrayList<>(StreamUrls.candidates(p.getString("base_url"),p.getString("username"),p.getString("password"),item.kind,item.id,item.kind.equals("live")?p.optString("live_format","m3u8"):item.ext,direct));
        // Cada enlace alternativo de canales y películas agrega sus propios candidatos;
        // los de la segunda lista, una sola URL.
        if(item.kind.equals("live")||item.kind.equals("movie")) {
            for (String altId : catalog.alts(item.kind, item.id)) {
                if (Catalog.isSecond(altId)) {
                    // Second-list alternatives get m3u8 for live and no extension otherwise.
                    urls.add(StreamUrls.second(item.kind,altId,item.kind.equals("live")?"m3u8":""));
                    continue;
                }
                String[] altParts = catalog.extAndDirect(item.kind, altId);
                // An alternative without a known extension falls back to mp4, and without catalog
                // data it has no direct link.
                urls.addAll(StreamUrls.candidates(p.getString("base_url"),p.getString("username"),
                    p.getString("password"),item.kind,altId,item.kind.equals("live")?p.optString("live_format","m3u8"):(altParts!=null&&!altParts[0].isEmpty()?altParts[0]:"mp4"),altParts!=null?altParts[1]:""));
            }
        }
        return urls;
    }
    /**
     * refresh runs before and between downloads; the scope captured here aborts the sync if the
     * line changes, so the catalog never mixes two lines.
     */
    void sync(String kind) throws Exception { try { refresh(); String scope=catalog.scope;
        String action=kind.equals("live")?"get_live":kind.equals("movie")?"get_vod":"get_series";
        JSONArray categories=new JSONArray(Net.request(api(action+"_categories"),null)); refresh(); if(!scope.equals(catalog.scope)) throw new IOException("La línea cambió durante la descarga");
        // The last check also requires the lease, so an expired session stores nothing.
        JSONArray items=new JSONArray(Net.request(api(kind.equals("series")?"get_series":action+"_streams"),null)); refresh(); if(!allowed()||!scope.equals(catalog.scope)) throw new Net.Failure(403);
        catalog.replace(kind,items,categories); int visible=catalog.visibleCount(kind);
        // No items gives the empty-section text, none visible gives the in-preparation text,
        // otherwise e.g. "40 disponibles de 50 recibidos."
        syncStatus.put(kind,items.length()==0?"Por ahora no hay contenido en esta sección. Muy pronto agregaremos más.":visible==0?"Estamos preparando el contenido de esta sección. Muy pronto estará listo.":visible+" disponibles de "+items.length()+" recibidos.");
    } catch(Exception error) { syncStatus.put(kind,Net.message(error)); throw error; } }
    /**
     * Lowercase two-digit hex per byte, e.g. 0x0A gives "0a".
     */
    static String hex(byte[] bytes) { StringBuilder text=new StringBuilder(); for(byte value:bytes) text.append(String.format(Locale.ROOT,"%02x",value&255)); return text.toString(); }
    /**
     * Shows a placeholder until identity() has run.
     */
    String mac() { return mac==null?"Preparando dispositivo\u2026":mac; }
}
