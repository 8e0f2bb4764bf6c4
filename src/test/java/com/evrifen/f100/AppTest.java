/*
 * Drives the launched application through the shared Gui helpers. Each test clicks named
 * components, picks files in the chooser and answers dialogs, then waits for the editor text, the
 * help page, the window title or the saved config to change. All tests share one frame and one
 * home folder, so each one sets the text it needs instead of relying on a fresh state.
 */
package com.evrifen.f100;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.evrifen.f100.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

/** The editor's jobs through the running program: start, files, editing, About, links, exit. */
class AppTest {

    /**
     * Two program files from the data folder, opened by several tests.
     */
    static File example, relax;

    @BeforeAll
    static void setUp() throws Exception {
        // Runs once for the class, so the application stays open across all its tests.
        start();
        example = data.resolve("Programs/Example.frq").toFile();
        relax = data.resolve("Programs/Relax.frq").toFile();
    }

    static String page() throws Exception {
        // Swing state is read on the event dispatch thread.
        return onEdt(() -> find(frame, JEditorPane.class).getPage().toString());
    }

    static Properties cfg() throws Exception {
        Properties p = new Properties();
        // The config the application writes in the test home; tests read path0 and lastfile from
        // it to check the recent list and last file.
        p.load(Files.newBufferedReader(home.resolve(".f100/f100.cfg")));
        return p;
    }

    static void open(File... files) throws Exception {
        // Opens the file chooser from the toolbar and picks the given files in it.
        click("openHomeButton");
        choose(files);
    }

    @Test
    void startShowsMenusAndTheLastFileWithTheConfiguredFont() throws Exception {
        JMenuBar bar = frame.getJMenuBar();
        assertEquals("File", bar.getMenu(0).getText());
        assertEquals("Edit", bar.getMenu(1).getText());
        assertEquals("Tools", bar.getMenu(2).getText());
        assertEquals("Help", bar.getMenu(3).getText());
        for (int i = 0; i < 4; i++) {
            for (java.awt.Component c : bar.getMenu(i).getMenuComponents()) {
                // Every plain item in the four menus must have a label; the item's component name
                // is the failure message.
                if (c instanceof JMenuItem) assertFalse(((JMenuItem) c).getText().isBlank(), c.getName());
            }
        }
        assertNotNull(find(frame, "runButton"));
        Font font = onEdt(() -> find(frame, "textArea").getFont());
        // The text area font is expected at size 20, as configured.
        assertEquals(20f, font.getSize2D());
        open(example);
        // The file is loaded in the background, so the test waits for a line it contains before
        // comparing the whole text.
        waitFor(() -> text("textArea").contains("728"));
        assertEquals(Files.readString(example.toPath()), text("textArea"));
        assertTrue(frame.getTitle().startsWith("Example.frq - "));
    }

    @Test
    void newGivesAnEmptyUntitledProgram() throws Exception {
        setText("728\n");
        click("newMenuItem");
        sync();
        assertEquals("", text("textArea"));
        assertTrue(frame.getTitle().startsWith("untitled.frq"));
    }

    @Test
    void openOneFileShowsItsPageAndJoinsTheRecentList() throws Exception {
        open(relax);
        // Each program shows a help page: Relax.frq its own page, Example.frq example.html, and a
        // file with no matching page the disclaimer.
        waitFor(() -> page().endsWith("html/Programs/Relax.html"));
        assertEquals(Files.readString(relax.toPath()), text("textArea"));
        assertEquals(relax.getAbsolutePath(), cfg().getProperty("path0"));
        assertEquals(relax.getAbsolutePath(), cfg().getProperty("lastfile"));
        open(example);
        waitFor(() -> page().endsWith("html/example.html"));
        File plain = data.resolve("Programs/Plain.frq").toFile();
        // Written just before opening, so this file has no page of its own.
        Files.writeString(plain.toPath(), "880\n");
        open(plain);
        waitFor(() -> page().endsWith("html/Disclaimer.html"));
    }

    @Test
    void openSeveralJoinsThemIntoOneUntitledProgram() throws Exception {
        open(example, relax);
        // Several files are joined, each preceded by a "# File <name> starts here" header line.
        waitFor(() -> text("textArea").contains("# File Relax.frq starts here"));
        String text = text("textArea");
        assertTrue(text.startsWith("# File Example.frq starts here ----\n\n" + Files.readString(example.toPath())));
        assertTrue(frame.getTitle().startsWith("untitled.frq"));
    }

    @Test
    void addAppendsTheFilesToTheEditorText() throws Exception {
        setText("duty 10\n");
        click("appendHomeButton");
        choose(relax);
        waitFor(() -> text("textArea").contains("# File Relax.frq starts here"));
        // The added files come after the text already in the editor, which stays as it was.
        assertTrue(text("textArea").startsWith("duty 10\n# File Relax.frq"));
    }

    @Test
    void openRecentLoadsTheChosenPath() throws Exception {
        open(relax);
        waitFor(() -> text("textArea").contains("program b"));
        click("newMenuItem");
        sync();
        // The recent-file item is named after the absolute path, so a click by name picks it.
        click(relax.getAbsolutePath());
        waitFor(() -> text("textArea").contains("program b"));
        assertEquals(relax.getAbsolutePath(), cfg().getProperty("lastfile"));
        File gone = home.resolve("gone.frq").toFile();
        Files.writeString(gone.toPath(), "728\n");
        open(gone);
        waitFor(() -> text("textArea").equals("728\n"));
        // Deleting the file after it joined the recent list makes the next recent click fail with
        // the message checked below.
        Files.delete(gone.toPath());
        click(gone.getAbsolutePath());
        assertEquals("Could not open file:" + gone.getAbsolutePath(), answer(JOptionPane.OK_OPTION));
    }

    @Test
    void saveAsAddsFrqAndSaveWritesTheText() throws Exception {
        click("newMenuItem");
        setText("duty 20\n728\n");
        click("saveAsMenuItem");
        Files.createDirectories(home.resolve("my.programs"));
        // Given without an extension; the saved file gets .frq even though the folder name has a
        // dot.
        choose(home.resolve("my.programs/mine").toFile());
        Path saved = home.resolve("my.programs/mine.frq");
        waitFor(() -> Files.exists(saved) && saved.toString().equals(cfg().getProperty("lastfile")));
        assertEquals("duty 20\n728\n", Files.readString(saved));
        assertEquals(saved.toString(), cfg().getProperty("path0"));
        setText("duty 20\n880\n");
        click("saveToolBarButton");
        waitFor(() -> Files.readString(saved).equals("duty 20\n880\n"));
        // Saving clears the modified state, which disables the save button again.
        waitFor(() -> !find(frame, "saveToolBarButton").isEnabled());
    }

    @Test
    void goToLineMovesTheCaretAndTheStatusBarShowsTheLine() throws Exception {
        setText("a\nbb\nccc\n");
        click("gotoLineMenuItem");
        JOptionPane input = dialog(JOptionPane.class);
        onEdt(() -> {
            input.setInputValue("3");
            input.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        waitFor(() -> onEdt(() -> ((JTextComponent) find(frame, "textArea")).getCaretPosition()) == 5);
        assertEquals("Line number: 3", onEdt(() -> ((JLabel) find(frame, "statusMessageLabel")).getText()).trim());
    }

    static void popup(String item) throws Exception {
        onEdt(() -> {
            JTextComponent area = (JTextComponent) find(frame, "textArea");
            // Only the press is flagged as a popup trigger, so the menu opens on it and the
            // release is ignored.
            area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
            // The open popup is the first element of the menu selection path.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            ((JMenuItem) find(menu, item)).doClick();
            // Hidden so the next call starts with no popup open.
            menu.setVisible(false);
            return null;
        });
    }

    @Test
    void rightClickMenuCutsCopiesAndPastes() throws Exception {
        setText("hello world");
        JTextComponent area = (JTextComponent) find(frame, "textArea");
        // Copy "hello" (0 to 5) and paste it at 11 to get "hello worldhello", then cut " world" (5
        // to 11), leaving "hellohello".
        onEdt(() -> { area.select(0, 5); return null; });
        popup("Copy");
        onEdt(() -> { area.setCaretPosition(11); return null; });
        popup("Paste");
        assertEquals("hello worldhello", text("textArea"));
        onEdt(() -> { area.select(5, 11); return null; });
        popup("Cut");
        assertEquals("hellohello", text("textArea"));
        popup("Select All");
        assertEquals("hellohello", onEdt(area::getSelectedText));
    }

    @Test
    void aboutShowsVersionAndCloses() throws Exception {
        click("aboutMenuItem");
        f100AboutBox box = dialog(f100AboutBox.class);
        String labels = onEdt(() -> {
            StringBuilder s = new StringBuilder();
            // The first child of the content pane is the label panel; each label's text goes on
            // its own line.
            for (java.awt.Component c : ((java.awt.Container) box.getContentPane().getComponent(0)).getComponents()) s.append(((JLabel) c).getText()).append('\n');
            return s.toString();
        });
        assertTrue(labels.contains("Version: 1.0"), labels);
        assertTrue(labels.contains("Vendor: EvriFen"), labels);
        onEdt(() -> { ((javax.swing.JButton) find(box, "closeButton")).doClick(); return null; });
        assertFalse(box.isShowing());
    }

    @Test
    void aClickedLinkOpensInThePane() throws Exception {
        java.net.URL target = data.resolve("html/example.html").toUri().toURL();
        onEdt(() -> {
            JEditorPane pane = find(frame, JEditorPane.class);
            // Fires the event the pane raises on a link click, which ActivatedHyperlinkListener
            // handles by loading the target.
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, target));
            return null;
        });
        waitFor(() -> page().endsWith("html/example.html"));
    }

    @Test
    void closingTheWindowAsksFirstWhenModified() throws Exception {
        setText("changed\n");
        // Posted with invokeLater because the close prompt is modal and would block the calling
        // thread; the test thread answers it below.
        javax.swing.SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertTrue(answer(JOptionPane.NO_OPTION).contains("modified"));
        sync();
        assertTrue(frame.isShowing());
    }
}
