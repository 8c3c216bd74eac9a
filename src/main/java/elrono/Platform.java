/*
 * Maps os.name to windows or macos, anything else counting as linux.
 */
package elrono;

final class Platform {
    static String id() { String o = System.getProperty("os.name").toLowerCase(); return o.startsWith("win") ? "windows" : o.startsWith("mac") ? "macos" : "linux"; }
}
