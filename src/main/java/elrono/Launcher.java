/*
 * Builds the launcher window: a card panel whose pages navigate swaps and refreshes, a top bar,
 * and a status line with download buttons. Sign-in and play hand Engine work to background, which
 * runs it on a new thread with the page disabled and delivers the result or error message on the
 * event thread. Settings go through Profiles, and the support page shows the last launch
 * LaunchSupport recorded.
 */
package elrono;

import java.awt.*;
import java.awt.event.*;
import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import javax.swing.*;
import javax.swing.Timer;

public final class Launcher {
    final Engine engine; final boolean offscreen; final JFrame frame = new JFrame("elrono"); final JPanel host = new JPanel(new CardLayout()), transferActions = new JPanel();
    /**
     * The slider counts whole GB from 2 to 24; Settings keeps MB.
     */
    final JSlider memory = new JSlider(2, 24, 2); final JLabel memoryLabel = new JLabel("Память: 2 ГБ"), status = new JLabel(" "), notice = new JLabel(" "), repeat = new JLabel("Повтор пароля"), who = new JLabel(), record = new JLabel();
    final JComboBox<String> graphics = new JComboBox<>(new String[] {"Минимум", "Низкая", "Средняя", "Высокая", "Ультра"}), resolution = new JComboBox<>(new String[] {"1280x720", "1600x900", "1920x1080"});
    final JCheckBox fullscreen = new JCheckBox("Полный экран"), quiet = new JCheckBox("Тихий режим"); final JTextField nickname = new JTextField(); final JPasswordField password = new JPasswordField(), confirmation = new JPasswordField();
    /**
     * safeOnce asks the next play for a safe launch; register switches the login page to account
     * creation.
     */
    JButton accountButton, pauseDownload, stopDownload, recovery, submit; String page; boolean transferring, safeOnce, normalOnce, register;
    /**
     * If the browser can't be opened, the address is shown in the status line instead.
     */
    Consumer<String> opened = a -> { try { Desktop.getDesktop().browse(URI.create(a)); } catch (Exception e) { status.setText(a); } };

    Launcher(Engine engine, boolean offscreen) {
        this.engine = engine; this.offscreen = offscreen; memory.addChangeListener(e -> memoryLabel.setText("Память: " + memory.getValue() + " ГБ"));
        // These mirror launch, which ignores the size when fullscreen and the graphics profile
        // when quiet.
        fullscreen.addItemListener(e -> resolution.setEnabled(!fullscreen.isSelected())); quiet.addItemListener(e -> graphics.setEnabled(!quiet.isSelected())); repeat.setVisible(false); confirmation.setVisible(false);
        JPanel settings = new JPanel(new BorderLayout()), top = new JPanel(new FlowLayout(FlowLayout.RIGHT)), bottom = new JPanel(new BorderLayout());
        settings.add(new JScrollPane(column(memoryLabel, memory, new JLabel("Графика"), graphics, new JLabel("Размер окна"), resolution, fullscreen, quiet)));
        // The combo index picks from Profiles.NAMES, so both lists must keep the same order; 8 GB
        // is saved as 8192.
        settings.add(column(button("save", "Сохранить", () -> { Profiles.Settings s = new Profiles.Settings(); s.ram = memory.getValue() * 1024; s.profile = Profiles.NAMES[graphics.getSelectedIndex()];
            s.resolution = (String) resolution.getSelectedItem(); s.fullscreen = fullscreen.isSelected(); s.quiet = quiet.isSelected(); store(s); }), button("cancel", "Отмена", () -> navigate("home"))), BorderLayout.SOUTH);
        submit = button("auth-submit", "Войти", this::submit); recovery = button("recovery", "Восстановление", () -> navigate("support"));
        host.add(column(button("play", "Играть", this::play), recovery), "home"); host.add(settings, "settings");
        host.add(column(new JLabel("Ник"), nickname, new JLabel("Пароль"), password, repeat, confirmation, notice, submit, button("auth-toggle", "Вход / регистрация", () -> {
            register = !register; repeat.setVisible(register); confirmation.setVisible(register); submit.setText(register ? "Создать аккаунт" : "Войти"); }), back()), "login");
        host.add(column(who, button("cabinet", "Кабинет", () -> opened.accept(engine.server + "/account#cabinet")), button("logout", "Выйти", () -> { engine.account = null; accountButton.setText("Войти"); navigate("home"); }), back()), "account");
        // Saves the defaults, or the stored values if a file exists, which creates
        // preferences.properties so later starts open home.
        host.add(column(new JLabel("Добро пожаловать!"), button("setup-apply", "Начать", () -> store(Profiles.Settings.load(engine.root)))), "welcome");
        host.add(column(record, button("safe-play", "Безопасный запуск", () -> { safeOnce = true; play(); }), button("normal-play", "Обычный запуск", () -> { normalOnce = true; play(); }), back()), "support");
        top.add(button("nav-settings", "Настройки", () -> navigate("settings"))); top.add(accountButton = button("nav-account", "Войти", () -> navigate(engine.account == null ? "login" : "account")));
        transferActions.add(pauseDownload = button("download-pause", "Пауза", () -> { engine.transfer.pause(!engine.transfer.paused()); pauseDownload.setText(engine.transfer.paused() ? "Продолжить" : "Пауза"); }));
        // transfer.cancel aborts a copy in progress; engine.cancelled covers an update that
        // returns normally after the stop.
        transferActions.add(stopDownload = button("download-stop", "Стоп", () -> { engine.cancelled = true; engine.transfer.cancel(); })); transferActions.setVisible(false);
        bottom.add(status); bottom.add(transferActions, BorderLayout.EAST); frame.add(top, BorderLayout.NORTH); frame.add(host); frame.add(bottom, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); frame.addComponentListener(new ComponentAdapter() { public void componentResized(ComponentEvent e) { adapt(); } });
        // With no preferences file yet, the first page is welcome.
        navigate(Files.exists(engine.root.resolve("preferences.properties")) ? "home" : "welcome");
    }
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--check")) { UiChecks.run(Path.of(args[1])); return; }
        Path home = Path.of(System.getProperty("elrono.home", System.getProperty("user.home") + "/.elrono")); SwingUtilities.invokeLater(() -> new Launcher(new Engine(home, Platform.id()), false).show());
    }
    void show() { frame.setSize(1000, 720); if (offscreen) frame.addNotify(); else frame.setVisible(true); }
    void close() { frame.dispose(); }
    void navigate(String name) {
        // The form is reloaded only when entering settings from another page, so unsaved edits
        // survive a repeat visit; 4096 MB sets the slider to 4, and values under 2048 clamp to 2.
        if (name.equals("settings") && !name.equals(page)) { Profiles.Settings s = Profiles.Settings.load(engine.root); memory.setValue(s.ram / 1024); graphics.setSelectedIndex(Arrays.asList(Profiles.NAMES).indexOf(s.profile));
            resolution.setSelectedItem(s.resolution); fullscreen.setSelected(s.fullscreen); quiet.setSelected(s.quiet); }
        // Each page change rereads the last launch: recovery shows only after a failed one, and a
        // missing record shows null values.
        Properties r = LaunchSupport.last(engine.root); recovery.setVisible("failed".equals(r.getProperty("state"))); record.setText("Профиль " + r.getProperty("profile") + ", причина " + r.getProperty("cause") + ", код " + r.getProperty("code"));
        if (engine.account != null) who.setText(engine.account.get("nickname") + ", профили: " + engine.account.get("profiles"));
        page = name; ((CardLayout) host.getLayout()).show(host, name); adapt();
    }
    /**
     * Side margin is half the width beyond 640, at least 12: a 1000 px window gets 180.
     */
    void adapt() { int m = Math.max(12, (frame.getWidth() - 640) / 2); host.setBorder(BorderFactory.createEmptyBorder(12, m, 12, m)); }
    /**
     * Only controls that were enabled are switched off and returned, so restore leaves controls
     * that were already off, such as resolution in fullscreen, off.
     */
    static List<Component> disable(Container c) { List<Component> r = new ArrayList<>(); for (Component x : UiChecks.all(c)) if (x != c && x.isEnabled()) { x.setEnabled(false); r.add(x); } return r; }
    static void restore(List<Component> l) { for (Component c : l) c.setEnabled(true); }
    void submit() {
        if (register && !Arrays.equals(password.getPassword(), confirmation.getPassword())) { notice.setText("Пароли не совпадают."); return; }
        // A Map means success; otherwise background passed the exception message, shown as the
        // notice.
        background(() -> engine.auth(register, nickname.getText(), new String(password.getPassword())), r -> { if (r instanceof Map) { accountButton.setText(nickname.getText()); navigate("home"); } else notice.setText("" + r); });
    }
    void play() {
        if (engine.account == null) { navigate("login"); return; }
        // Clearing both stop flags first keeps an earlier stop from aborting this run.
        engine.cancelled = false; engine.transfer.reset(); transferring = true; transferActions.setVisible(true); pauseDownload.setText("Пауза");
        // Every 250 ms shows KB downloaded, then a running message once transferring is cleared
        // before launch.
        Timer t = new Timer(250, e -> status.setText(transferring ? "Загружено " + engine.transfer.done / 1024 + " КБ" : "Игра запущена")); t.start();
        // safeOnce is consumed here so only one launch is safe.
        background(() -> { engine.update(); if (engine.cancelled) return "Остановлено"; boolean safe = safeOnce; safeOnce = normalOnce = transferring = false;
            int code = engine.launch(Profiles.Settings.load(engine.root), safe); return code == 0 ? "Игра завершена" : "Сбой игры, код " + code; },
            r -> { t.stop(); transferring = false; transferActions.setVisible(false); status.setText("" + r); navigate("home"); });
    }
    void background(Callable<Object> work, Consumer<Object> done) {
        // Only host is disabled, so the top bar and the pause and stop buttons stay usable; an
        // exception becomes its message as the result.
        List<Component> off = disable(host); new Thread(() -> { Object r; try { r = work.call(); } catch (Exception e) { r = e.getMessage(); } Object v = r; SwingUtilities.invokeLater(() -> { restore(off); done.accept(v); }); }).start();
    }
    /**
     * On a save failure the message goes to the status line and the page stays.
     */
    void store(Profiles.Settings s) { try { s.save(engine.root); navigate("home"); } catch (Exception e) { status.setText(e.getMessage()); } }
    JButton back() { return button("back", "Назад", () -> navigate("home")); }
    JButton button(String name, String text, Runnable action) { JButton b = new JButton(text); b.setName(name); b.addActionListener(e -> action.run()); return b; }
    /**
     * Placing the grid at NORTH keeps rows at their preferred height with 8 px gaps.
     */
    static JPanel column(Component... cs) { JPanel g = new JPanel(new GridLayout(0, 1, 0, 8)), p = new JPanel(new BorderLayout()); for (Component c : cs) g.add(c); p.add(g, BorderLayout.NORTH); return p; }
}
