/*
 * Keeps launch settings as key=value lines in preferences.properties under the root; store and
 * read also serve LaunchSupport's last-launch file.
 */
package elrono;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

final class Profiles {
    static final String[] NAMES = {"performance", "low", "balanced", "high", "ultra"};
    static final class Settings {
        /**
         * Defaults apply to any key missing from the file.
         */
        int ram = 4096; boolean fullscreen; String profile = "balanced"; boolean quiet; String resolution = "1280x720";
        void save(Path root) throws IOException { store(root.resolve("preferences.properties"), "ram", ram, "fullscreen", fullscreen, "profile", profile, "quiet", quiet, "resolution", resolution); }
        static Settings load(Path root) {
            // Booleans are true only for the exact text true; a non-numeric ram throws
            // NumberFormatException.
            Settings s = new Settings(); Properties p = read(root.resolve("preferences.properties")); s.ram = Integer.parseInt(p.getProperty("ram", "4096")); s.fullscreen = "true".equals(p.getProperty("fullscreen"));
            s.profile = p.getProperty("profile", s.profile); s.quiet = "true".equals(p.getProperty("quiet")); s.resolution = p.getProperty("resolution", s.resolution); return s;
        }
    }
    /**
     * Creates parent folders and replaces the whole file.
     */
    static void store(Path f, Object... kv) throws IOException { String t = ""; for (int i = 0; i < kv.length; ) t += kv[i++] + "=" + kv[i++] + "\n"; Files.createDirectories(f.getParent()); Files.writeString(f, t); }
    /**
     * Any read error, including a missing file, gives empty Properties.
     */
    static Properties read(Path f) { Properties p = new Properties(); try { p.load(new StringReader(Files.readString(f))); } catch (IOException e) { } return p; }
}
