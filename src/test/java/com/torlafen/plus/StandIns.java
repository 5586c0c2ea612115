package com.torlafen.plus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Starts the panel and provider stand-ins (stubs/servers/standins.py) once per test JVM, as a
 * child process that ends when its stdin closes. Host names and trust come from surefire's
 * argLine (stubs/servers/hosts, stubs/servers/trust.p12).
 */
final class StandIns {
    private static File work;

    /** Idempotent: the first call starts the stand-ins and waits for their READY line. */
    static synchronized void start() throws Exception {
        if (work != null) return;
        // Each Robolectric sandbox loads this class anew; the process is one per JVM.
        String running = System.getProperty("owi.standins");
        if (running != null) { work = new File(running); return; }
        File dir = Files.createTempDirectory("owi-standins").toFile();
        Process process = new ProcessBuilder("python3", "stubs/servers/standins.py", dir.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        try {
            line = CompletableFuture.supplyAsync(() -> {
                try { return out.readLine(); } catch (Exception e) { return null; }
            }).get(20, TimeUnit.SECONDS);
        } catch (Exception timeout) { line = null; }
        if (line == null || !line.startsWith("READY")) {
            process.destroyForcibly();
            throw new IllegalStateException("Stand-ins did not start: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { process.getOutputStream().close(); process.waitFor(5, TimeUnit.SECONDS); } catch (Exception ignored) {}
            process.destroy();
        }));
        work = dir;
        System.setProperty("owi.standins", dir.getPath());
    }

    /** The panel's work dir: state.json (devices) and panel.log (reports and wishes, JSON lines). */
    static File work() { return work; }

    /** A data file beside the stand-ins, e.g. data("provider").getJSONArray("lines"). */
    static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/servers/" + name + ".json").toPath()),
                StandardCharsets.UTF_8));
    }
}
