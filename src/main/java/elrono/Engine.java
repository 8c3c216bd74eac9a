/*
 * Talks to the game server and runs the game: auth keeps the sign-in reply as the account, update
 * fetches manifest files through Transfer, and launch starts client.jar with the account's
 * nickname and token. Requests go through call, which sends and parses JSON. Transfer's flags are
 * set from other threads and checked between 64 KiB chunks.
 */
package elrono;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

final class Engine {
    /**
     * The server address is read when an Engine is built, so elrono.server must be set before
     * that.
     */
    final Path root; final String platform, server = System.getProperty("elrono.server", "http://localhost:8080"); final Transfer transfer = new Transfer(); volatile boolean cancelled; Map<String, Object> account;
    Engine(Path root, String platform) { this.root = root; this.platform = platform; }
    /**
     * If call throws, account keeps its earlier value.
     */
    Map<String, Object> auth(boolean register, String nickname, String password) throws IOException { return account = call(register ? "/register" : "/login", Json.write(Json.obj("nickname", nickname, "password", password))); }
    void update() throws IOException {
        for (Object o : (List<?>) call("/manifest?platform=" + platform, null).get("files")) {
            Map<?, ?> f = (Map<?, ?>) o; Path p = root.resolve("game/" + f.get("path"));
            // Only a missing file or one whose size differs from the manifest is fetched again, so
            // a second update after a full one copies nothing.
            if (!Files.exists(p) || Files.size(p) != ((Number) f.get("size")).longValue()) { Files.createDirectories(p.getParent()); transfer.copy(new URL(server + "/files/" + f.get("path")).openStream(), p); }
        }
    }
    int launch(Profiles.Settings s, boolean safe) throws IOException, InterruptedException {
        // Safe or quiet runs force the performance profile; ram is in MB, so 4096 gives -Xmx4096m.
        String p = safe || s.quiet ? "performance" : s.profile; ProcessBuilder b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx" + s.ram + "m", "-jar", "client.jar", "--nickname", "" + account.get("nickname"), "--token", "" + account.get("token"), "--profile", p);
        b.command().addAll(s.fullscreen && !safe ? List.of("--fullscreen") : List.of("--size", s.resolution));
        // All output is read before waitFor, so this blocks until the game closes its output,
        // normally at exit.
        Process r = b.directory(root.resolve("game").toFile()).redirectErrorStream(true).start(); String out = new String(r.getInputStream().readAllBytes()); int code = r.waitFor();
        System.out.print(out); LaunchSupport.record(root, code == 0 ? "clean" : "failed", p, LaunchSupport.cause(out, code), code); return code;
    }
    Map<String, Object> call(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection(); if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes("UTF-8")); }
        Map<String, Object> r = (Map<String, Object>) Json.parse(new String((c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8"));
        if (c.getResponseCode() != 200) throw new IOException("" + r.get("error")); return r;
    }
    static final class Transfer {
        volatile boolean paused, cancelled; volatile long done;
        boolean paused() { return paused; } boolean cancelled() { return cancelled; } void pause(boolean p) { paused = p; } void cancel() { cancelled = true; } void reset() { paused = cancelled = false; done = 0; }
        void copy(InputStream in, Path p) throws IOException {
            // Pause is polled every 50 ms; cancel, checked after each read, ends a pause and
            // leaves a partial file that the next update fetches again.
            try (in; OutputStream out = Files.newOutputStream(p)) { byte[] b = new byte[65536]; for (int n; (n = in.read(b)) > 0; done += n) { while (paused && !cancelled) LockSupport.parkNanos(50_000_000); if (cancelled) throw new IOException("Остановлено"); out.write(b, 0, n); } }
        }
    }
}
