package com.evrifen.f100;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.spi.ToolProvider;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Application;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the one application the tests share, in a temporary home that holds the stand-in data
 * and a config, and drives its window as a user would.
 */
final class Gui {

    static Path home;
    static Path data;
    static Path zip;
    static f100View view;
    static JFrame frame;

    /** Starts the application once; the tests' classes call it first. */
    static synchronized void start() throws Exception {
        // One application per JVM: later callers reuse it.
        if (view != null) return;
        home = Files.createTempDirectory("f100home");
        // Set before launch, so the config and files the application reads come from the temporary
        // home.
        System.setProperty("user.home", home.toString());
        data = AppConstants.frequenciesDirectory;
        zip = home.resolve("data.zip");
        // Packs stubs/data into data.zip, which the config's updateurl points at as a file URI.
        ToolProvider.findFirst("jar").get().run(System.out, System.err,
                "--create", "--no-manifest", "--file", zip.toString(), "-C", "stubs/data", ".");
        layData();
        Files.createDirectories(home.resolve(".f100"));
        Files.writeString(home.resolve(".f100/f100.cfg"), "lastfile=" + data.resolve("Programs/Example.frq")
                + "\neditfontsize=20\nrepeat=2\nupdateurl=" + zip.toUri() + "\n");
        Application.launch(f100App.class, new String[0]);
        AtomicReference<f100View> started = new AtomicReference<>();
        waitFor(() -> {
            SwingUtilities.invokeAndWait(() -> started.set(
                    (f100View) Application.getInstance(f100App.class).getMainView()));
            return started.get().getFrame().isShowing();
        });
        frame = started.get().getFrame();
        view = started.get();
    }

    /** Lays the stand-in data into the data folder. */
    static void layData() throws Exception {
        for (Path p : Files.walk(Paths.get("stubs/data")).filter(Files::isRegularFile).toList()) {
            Path target = data.resolve(Paths.get("stubs/data").relativize(p).toString());
            Files.createDirectories(target.getParent());
            Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static devThread dt() {
        return (devThread) field(view, "dt");
    }

    static Object field(Object owner, String name) {
        try {
            // Looked up on f100View only, so this reads fields of the view and nothing else.
            Field f = f100View.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must not be called on the event thread, since invokeAndWait throws there. Checked exceptions
     * come back wrapped.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Polls every 50 ms for up to 15 s. An exception from the check ends the wait at once.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (check.holds()) return;
        }
        fail("timed out");
    }

    /** The named component below root; the items of a menu count as below it. */
    static Component find(Container root, String name) {
        // A menu's items are not its components, so getMenuComponents is used to reach them.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            // Matching a button's text also finds items that have no name.
            if (name.equals(c.getName()) || c instanceof AbstractButton && name.equals(((AbstractButton) c).getText())) return c;
            if (c instanceof Container) {
                Component found = find((Container) c, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            // Exact class only: a subclass of type is not found.
            if (c.getClass() == type) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a button or menu item of the main window, later, so that a dialog it opens can be answered. */
    static void click(String name) {
        // Nothing waits for the click. Callers follow it with sync, waitFor or a dialog wait, and
        // an unknown name fails on the event thread.
        SwingUtilities.invokeLater(() -> ((AbstractButton) find(frame, name)).doClick());
    }

    static String text(String name) throws Exception {
        return onEdt(() -> ((JTextComponent) find(frame, name)).getText());
    }

    static void setText(String text) throws Exception {
        setText("textArea", text);
    }

    static void setText(String name, String text) throws Exception {
        onEdt(() -> {
            ((JTextComponent) find(frame, name)).setText(text);
            return null;
        });
    }

    /** The component of the given type in the dialog that shows next. */
    static <T> T dialog(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> onEdt(() -> {
            for (Window w : Window.getWindows()) {
                T inside = type.isInstance(w) ? type.cast(w) : find((Container) w, type);
                // Takes any showing dialog holding the type, so one still open from earlier would
                // match too.
                if (w instanceof JDialog && w.isShowing() && inside != null) {
                    found.set(inside);
                    return true;
                }
            }
            return false;
        }));
        return found.get();
    }

    /** Answers the option pane that shows next with the value; returns its message. */
    static String answer(Object value) throws Exception {
        JOptionPane pane = dialog(JOptionPane.class);
        return onEdt(() -> {
            // Setting the value closes a pane shown by JOptionPane's show methods. The value is an
            // option constant or the text of an option button.
            pane.setValue(value);
            return String.valueOf(pane.getMessage());
        });
    }

    /** Chooses the files in the file chooser that shows next. */
    static void choose(File... files) throws Exception {
        JFileChooser chooser = dialog(JFileChooser.class);
        onEdt(() -> {
            // A single-selection chooser takes only the first file.
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            else chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
            return null;
        });
    }

    /** Waits until the event queue has run what was put on it. */
    static void sync() throws Exception {
        // Only what was queued before this call is waited for. Events queued while those run may
        // still follow.
        onEdt(() -> null);
    }

    /** Puts the stand-in generator back as it was and waits for a run to stop. */
    static void stopRun() throws Exception {
        System.clearProperty("f101.unplugged");
        System.clearProperty("f101.grs");
        if (dt().running) click("stopButton");
        idle();
    }

    /** Waits until the view is idle and the generator stopped. */
    static void idle() throws Exception {
        // Idle needs all three: the thread not running, no command pending and the view back in
        // state 0.
        waitFor(() -> !dt().running && dt().cmd == 0 && onEdt(() -> (int) field(view, "curstate") == 0));
    }
}
