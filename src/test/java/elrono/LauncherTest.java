package elrono;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.List;
import org.junit.*;

public class LauncherTest {
    @Test public void window() throws Exception { Path d = Files.createTempDirectory("ui"); UiChecks.run(d); assertTrue(Files.readString(d.resolve("result.json")).contains("\"passed\":true")); }
    @Test public void rules() {
        assertEquals("none", LaunchSupport.cause("OutOfMemoryError", 0)); assertEquals("memory", LaunchSupport.cause("OutOfMemoryError", 1)); assertEquals("graphics", LaunchSupport.cause("OpenGL", 1)); assertEquals("crash", LaunchSupport.cause("", 1));
        String j = Json.write(Json.obj("a", "\"\\\n\1ж", "b", List.of(1, true, 2.5), "c", null, "d", Json.obj())); assertEquals(j, Json.write(Json.parse(j)));
    }
}
