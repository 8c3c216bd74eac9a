/*
 * Keeps the outcome of the last game launch in last-launch.properties and sorts a failed run's
 * output into memory, graphics or crash; exit code 0 always gives none.
 */
package elrono;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

final class LaunchSupport {
    static void record(Path root, String state, String profile, String cause, int code) throws IOException { Profiles.store(root.resolve("last-launch.properties"), "state", state, "profile", profile, "cause", cause, "code", code); }
    static Properties last(Path root) { return Profiles.read(root.resolve("last-launch.properties")); }
    static String cause(String output, int code) { return code == 0 ? "none" : output.contains("OutOfMemoryError") ? "memory" : output.contains("OpenGL") ? "graphics" : "crash"; }
}
