/*
 * Scripts the launcher's Swing window on the event dispatch thread through clicks and field edits,
 * asserting after each step on the current page, widget state or settings reloaded from disk. It
 * also writes PNG snapshots and a result.json summary into the output directory. all flattens the
 * component tree, button looks up controls by component name, click presses one and revalidates,
 * and capture paints the content pane to a file. Settings are saved to the data directory before
 * the Launcher is built, so every run starts from the same values. Any failure inside the event
 * thread is carried out and rethrown to the caller of run.
 */
package elrono;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

public final class UiChecks {
    /**
     * Pre-order depth-first walk: the component comes first, then each child's whole subtree. A
     * non-container yields a one-element list. The list is rebuilt on every call, so lookups see
     * pages added since the last call.
     */
    static List<Component> all(Component c) {
        List<Component> r = new ArrayList<>();
        r.add(c);
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) r.addAll(all(child));
        return r;
    }
    /**
     * Matches the name set with setName, not the visible label. The first match in walk order
     * wins, and a non-button component with that name is skipped. When nothing matches it throws,
     * so the script stops at the missing control.
     */
    static AbstractButton button(Launcher l, String name) {
        for (Component c : all(l.frame)) if (name.equals(c.getName()) && c instanceof AbstractButton) return (AbstractButton) c;
        throw new AssertionError("Missing button " + name);
    }
    /**
     * doClick runs the action listeners synchronously on this thread. The validate call lays out
     * any page switch before the next lookup or position check.
     */
    static void click(Launcher l, String name) { button(l, name).doClick(); l.frame.validate(); }
    /**
     * adapt and validate come first so the pane has its current size. The image takes the pane's
     * width and height, and a zero size makes the BufferedImage constructor throw. printAll draws
     * the whole hierarchy into the image, and an existing file is overwritten.
     */
    static void capture(Launcher l, Path file) throws Exception {
        l.adapt(); l.frame.validate(); Container root = l.frame.getContentPane();
        BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics(); root.printAll(g2); g2.dispose(); ImageIO.write(image, "png", file.toFile());
    }
    public static void run(Path output) throws Exception {
        // A lambda cannot assign a captured local, and invokeAndWait does not return the errors
        // caught inside. This one-slot array carries the throwable back to the calling thread.
        Files.createDirectories(output); final Throwable[] fail = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            Launcher l = null; try {
            // The memory field is in gigabytes while ram is stored in megabytes: the Save check
            // below expects field value 24 to be stored as 24576, which is 24 × 1024.
            Profiles.Settings settings = new Profiles.Settings(); settings.ram = 3072; settings.fullscreen = false;
            settings.save(output.resolve("data")); l = new Launcher(new Engine(output.resolve("data"), Platform.id()), true);
            l.show(); l.frame.setSize(1100, 780); l.frame.validate(); capture(l, output.resolve("home.png"));
            // Settings: reopening keeps the draft, Cancel discards it, Save persists it.
            click(l, "nav-settings"); l.memory.setValue(9); click(l, "nav-settings"); if (l.memory.getValue() != 9) throw new AssertionError("Settings draft lost");
            click(l, "cancel"); click(l, "nav-settings"); if (l.memory.getValue() == 9) throw new AssertionError("Cancel saved draft");
            // Preset index 2 must be saved as "balanced", and the fullscreen click flips the
            // seeded false to true.
            l.memory.setValue(24); l.graphics.setSelectedIndex(2); l.fullscreen.doClick(); click(l, "save"); if (!l.page.equals("home")) throw new AssertionError("Save did not return home");
            Profiles.Settings saved = Profiles.Settings.load(l.engine.root); if (saved.ram != 24576 || !saved.profile.equals("balanced") || !saved.fullscreen) throw new AssertionError("Save lost options");
            click(l, "nav-settings"); if (l.resolution.isEnabled()) throw new AssertionError("Fullscreen did not disable window size");
            // disable and then restore on the host must leave the resolution field disabled, as
            // fullscreen requires.
            Launcher.restore(Launcher.disable(l.host)); if (l.resolution.isEnabled()) throw new AssertionError("Operation reset disabled field");
            // At both window sizes, RAM changes must not shift the option rows and Save must stay inside the viewport.
            for (int width : new int[] { 1100, 900 }) {
                // Two layouts are checked: 1100×780 and the narrower 900×680.
                l.frame.setSize(width, width == 1100 ? 780 : 680); l.frame.validate();
                for (int preset = 0; preset < 5; preset++) {
                    // The first row's position is taken in host coordinates, so a shift anywhere
                    // in the parent chain counts as movement.
                    l.graphics.setSelectedIndex(preset); Point firstRow = SwingUtilities.convertPoint(l.resolution.getParent(), l.resolution.getLocation(), l.host);
                    // Values 2 through 24 give 23 RAM settings, the ramValues count reported in
                    // result.json.
                    for (int m = 2; m <= 24; m++) { l.memory.setValue(m); l.frame.validate(); if (!firstRow.equals(SwingUtilities.convertPoint(l.resolution.getParent(), l.resolution.getLocation(), l.host))) throw new AssertionError("RAM changes layout"); }
                    // Only the first and last presets are captured, so each width gives two
                    // images.
                    if (preset == 0 || preset == 4) capture(l, output.resolve("settings-" + width + "-" + preset + ".png"));
                }
                // The Save button's bounds are converted to host coordinates, and its bottom edge
                // must not pass the host's height.
                Rectangle saveBox = SwingUtilities.convertRectangle(button(l, "save").getParent(), button(l, "save").getBounds(), l.host);
                if (saveBox.y + saveBox.height > l.host.getHeight()) throw new AssertionError("Save outside viewport");
            }
            // With preset 3 selected, turning quiet mode on must lock the preset combo.
            click(l, "cancel"); l.frame.setSize(1100, 780); l.navigate("settings"); l.graphics.setSelectedIndex(3); l.quiet.doClick();
            if (l.graphics.isEnabled()) throw new AssertionError("Quiet mode leaves heavy preset editable");
            l.adapt(); l.frame.validate(); l.quiet.scrollRectToVisible(new Rectangle(0,0,l.quiet.getWidth(),l.quiet.getHeight()+100)); capture(l, output.resolve("quiet-settings.png")); click(l, "save");
            // The quiet save must still hold "high", the preset chosen before quiet mode locked
            // it.
            Profiles.Settings quiet = Profiles.Settings.load(l.engine.root); if (!quiet.quiet || !quiet.profile.equals("high")) throw new AssertionError("Quiet save lost original preset");
            click(l, "nav-settings"); l.quiet.doClick(); click(l, "save"); if (Profiles.Settings.load(l.engine.root).quiet || !Profiles.Settings.load(l.engine.root).profile.equals("high")) throw new AssertionError("Disabling quiet mode lost normal preset");
            l.navigate("settings"); l.quiet.doClick(); click(l, "cancel"); if (Profiles.Settings.load(l.engine.root).quiet) throw new AssertionError("Cancel saved quiet mode");
            // Download pause, continue and stop buttons.
            l.transferring = true; l.transferActions.setVisible(true); l.pauseDownload.setEnabled(true); l.stopDownload.setEnabled(true); l.engine.transfer.reset(); click(l, "download-pause");
            // A pause must flip the button label, and the label is compared exactly.
            if (!l.engine.transfer.paused() || !l.pauseDownload.getText().equals("Продолжить")) throw new AssertionError("Pause action broken"); capture(l, output.resolve("download-pause.png"));
            click(l, "download-pause"); if (l.engine.transfer.paused()) throw new AssertionError("Continue action broken"); click(l, "download-stop"); if (!l.engine.cancelled || !l.engine.transfer.cancelled()) throw new AssertionError("Stop action broken");
            // Restores the transfer flags and clears the cancel state before the session checks.
            l.transferring = false; l.transferActions.setVisible(false); l.engine.cancelled = false; l.engine.transfer.reset();
            // Play requires a session; a local fixture account stands in for a real one.
            click(l, "play"); if (!l.page.equals("login")) throw new AssertionError("Guest play bypasses auth");
            l.nickname.setText("FixtureTester"); click(l, "auth-toggle"); if (!l.nickname.getText().equals("FixtureTester")) throw new AssertionError("Mode toggle erased nickname");
            // The notice text is compared exactly.
            l.password.setText("CorrectPassword9"); l.confirmation.setText("DifferentPassword9"); click(l, "auth-submit"); if (!l.notice.getText().equals("Пароли не совпадают.")) throw new AssertionError("Password mismatch accepted"); capture(l, output.resolve("registration.png")); click(l, "back");
            // The account is set directly on the engine so the account page opens without a login
            // request.
            l.engine.account = Json.obj("nickname", "FixtureTester", "token", "invalid-qa-token", "profiles", Collections.emptyList()); l.accountButton.setText("FixtureTester"); click(l, "nav-account");
            // opened is replaced by a collector so the route is recorded instead of opened.
            // Exactly one URL ending in "#cabinet" must result.
            List<String> opened = new ArrayList<>(); l.opened = opened::add; click(l, "cabinet"); if (opened.size() != 1 || !opened.get(0).endsWith("#cabinet")) throw new AssertionError("Cabinet route broken");
            capture(l, output.resolve("account.png")); click(l, "logout"); if (l.engine.account != null || !l.page.equals("home")) throw new AssertionError("Logout failed");
            // First-run setup saves preferences and returns home.
            l.navigate("welcome"); l.frame.setSize(1100, 780); l.frame.validate(); capture(l, output.resolve("welcome.png")); click(l, "setup-apply");
            if (!l.page.equals("home") || !Files.isRegularFile(l.engine.root.resolve("preferences.properties"))) throw new AssertionError("First setup did not save and return home");
            // After a recorded failure, recovery offers safe and normal retries without touching saved preferences.
            Path prefs = l.engine.root.resolve("preferences.properties"); byte[] beforeSafe = Files.readAllBytes(prefs);
            // Recording a failed launch is what makes the recovery button lead to the support
            // page.
            LaunchSupport.record(l.engine.root, "failed", "ultra", "graphics", 7); l.navigate("home"); click(l, "recovery"); if (!l.page.equals("support")) throw new AssertionError("Recovery missing");
            capture(l, output.resolve("support.png")); click(l, "safe-play");
            if (!l.page.equals("login") || !l.safeOnce) throw new AssertionError("Safe launch bypassed login or lost flag");
            if (!Arrays.equals(beforeSafe, Files.readAllBytes(prefs))) throw new AssertionError("Safe recovery overwrote settings");
            // Each retry flag is cleared after its check so it cannot carry into the next step.
            l.safeOnce = false; l.navigate("support"); click(l, "normal-play"); if (!l.page.equals("login") || !l.normalOnce) throw new AssertionError("Ordinary retry flag lost"); l.normalOnce = false;
            LaunchSupport.record(l.engine.root, "clean", "performance", "none", 0);
            // The summary uses fixed values and is written only when every assertion before it
            // passed.
            Files.write(output.resolve("result.json"), Json.write(Json.obj("passed", true, "platform", Platform.id(), "offscreen", true, "realAccountsModified", false, "worldLoaded", false,
                "ramValues", 23, "presets", 5, "widths", Arrays.asList(900,1100), "saveCancelRegistrationAccountRoutes", true, "welcomeAndRecoveryRoutes", true, "quietSaveCancelToggle", true, "pauseContinueStopButtons", true)).getBytes(StandardCharsets.UTF_8));
            System.out.println("PASS native Swing UI: buttons, save/cancel, auth mismatch, account routes and stable RAM layout.");
            } catch (Throwable error) { fail[0] = error; error.printStackTrace(); } finally { if (l != null) l.close(); } });
        // The failure is wrapped so the caller of run fails with the original error as its cause.
        if (fail[0] != null) throw new AssertionError(fail[0]);
    }
}
