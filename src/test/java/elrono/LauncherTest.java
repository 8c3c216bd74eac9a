/*
 * Runs the engine, JSON, failure rules and UI checks against a local server started from
 * stubs/start before any test.
 */
package elrono;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.List;
import org.junit.*;

public class LauncherTest {
    static Process server;
    @BeforeClass public static void start() throws Exception {
        // Port 0 picks a free port; the property must be set before any Engine is built.
        int port; try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); } System.setProperty("elrono.server", "http://localhost:" + port);
        // Reading one line waits until the server has printed its startup message.
        server = new ProcessBuilder("stubs/start", "" + port).start(); new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }
    @AfterClass public static void stop() { server.destroy(); }
    @Test public void window() throws Exception { Path d = Files.createTempDirectory("ui"); UiChecks.run(d); assertTrue(Files.readString(d.resolve("result.json")).contains("\"passed\":true")); }
    @Test public void rules() {
        assertEquals("none", LaunchSupport.cause("OutOfMemoryError", 0)); assertEquals("memory", LaunchSupport.cause("OutOfMemoryError", 1)); assertEquals("graphics", LaunchSupport.cause("OpenGL", 1)); assertEquals("crash", LaunchSupport.cause("", 1));
        // Writing, parsing and writing again must give the same text, covering quote, backslash,
        // newline, control and non-ASCII characters and nested values.
        String j = Json.write(Json.obj("a", "\"\\\n\1ж", "b", List.of(1, true, 2.5), "c", null, "d", Json.obj())); assertEquals(j, Json.write(Json.parse(j)));
    }
    @Test public void signIn() throws Exception {
        // A null root suffices since auth only talks to the server.
        Engine e = new Engine(null, ""); assertEquals("ann", e.auth(true, "ann", "pw").get("nickname")); assertEquals(List.of("ann"), e.auth(false, "ann", "pw").get("profiles"));
        try { e.auth(false, "ann", "bad"); fail(); } catch (IOException x) { assertEquals("Неверный ник или пароль.", x.getMessage()); }
        try { e.auth(true, "ann", "pw"); fail(); } catch (IOException x) { assertEquals("Ник занят.", x.getMessage()); }
    }
    @Test public void downloadAndLaunch() throws Exception {
        Path root = Files.createTempDirectory("game"), prefs = root.resolve("preferences.properties"); Engine e = new Engine(root, Platform.id()); e.auth(true, "bob", "pw"); e.update(); assertTrue(e.transfer.done > 0);
        // After reset, sizes already match, so nothing is copied.
        e.transfer.reset(); e.update(); assertEquals(0, e.transfer.done);
        // Output is captured because launch prints the client's output; saved bytes check that
        // launching leaves preferences unchanged.
        Profiles.Settings s = new Profiles.Settings(); s.ram = 256; s.fullscreen = true; s.save(root); byte[] saved = Files.readAllBytes(prefs); PrintStream old = System.out; ByteArrayOutputStream out = new ByteArrayOutputStream(); System.setOut(new PrintStream(out));
        // The normal launch keeps balanced and fullscreen; the safe one switches to performance
        // and the default window size.
        try { assertEquals(0, e.launch(s, false)); assertEquals("balanced", LaunchSupport.last(root).getProperty("profile")); assertEquals(0, e.launch(s, true)); } finally { System.setOut(old); }
        assertEquals("clean", LaunchSupport.last(root).getProperty("state")); assertEquals("performance", LaunchSupport.last(root).getProperty("profile")); assertArrayEquals(saved, Files.readAllBytes(prefs));
        assertTrue(out.toString(), out.toString().matches("(?s).*--profile balanced --fullscreen, max heap 256 .*--profile performance --size 1280x720.*"));
        // With client.jar gone update must copy again, and the cancel left in place makes it
        // throw.
        Files.delete(root.resolve("game/client.jar")); e.transfer.cancel(); try { e.update(); fail(); } catch (IOException x) { }
    }
}
