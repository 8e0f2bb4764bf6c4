/*
 * Tests the Find panel that FindAccessory attaches to a JFileChooser, using a small folder of
 * files made once under the data folder. Each test gets a fresh chooser and panel on the event
 * thread. A search fills the content tab (index 1) and the name tab (index 0), fires the name
 * field's action, joins the search thread and then reads the result list model. Further tests
 * check that searching runs off the event thread and stops promptly, that the results fill a tall
 * panel, and that clicking a result selects it in the chooser.
 */
package com.evrifen.f100;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.evrifen.f100.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Find panel of the Open and Add dialogs, on a chooser whose folder holds a few programs. */
class FindTest {

    static Path dir;
    JFileChooser chooser;
    FindAccessory find;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        // alpha.txt holds 880 and its name contains alpha, yet the expected lists never include
        // it. Alpha2.frq lies in a subfolder, so it is listed only if the search walks into
        // folders.
        dir = data.resolve("findtest");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.frq"), "duty 40\n728\n");
        Files.writeString(dir.resolve("Beta.frq"), "DUTY 40\n880\n");
        Files.writeString(dir.resolve("sub/Alpha2.frq"), "880\n");
        Files.writeString(dir.resolve("alpha.txt"), "880\n");
    }

    @BeforeEach
    void open() throws Exception {
        // A new chooser and panel for each test keep results and progress from one test out of the
        // next.
        onEdt(() -> {
            chooser = new JFileChooser(dir.toFile());
            find = new FindAccessory(chooser);
            return null;
        });
    }

    /** Fills the Name and Content fields, searches and returns the listed files' names. */
    List<String> search(String name, String content) throws Exception {
        onEdt(() -> {
            ((FindByContent) find.searchTabs.getComponentAt(1)).contentField.setText(content);
            // The content is set before the name field's action fires, so both values are in place
            // when the search starts.
            FindByName byName = (FindByName) find.searchTabs.getComponentAt(0);
            byName.nameField.setText(name);
            byName.nameField.postActionEvent();
            return null;
        });
        // The search thread is joined outside the event thread, and the results are read back on
        // it afterwards.
        find.searchThread.join();
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (Object f : find.resultsSection.resultsPanel.model.toArray()) names.add(((File) f).getName());
            // Sorting by natural order makes the checks independent of walk order. Capitals sort
            // first, so "Beta.frq" comes before "a.frq".
            names.sort(null);
            return names;
        });
    }

    @Test
    void byNameIgnoresCaseAndCountsMatchesOfAll() throws Exception {
        assertEquals(List.of("Alpha2.frq"), search("ALPHA", ""));
        // One file is listed and the total shown is three, although the folder tree holds four
        // files.
        assertEquals("1/3", find.controlPanel.progress.getText());
    }

    @Test
    void byContentIgnoresCase() throws Exception {
        assertEquals(List.of("Alpha2.frq", "Beta.frq"), search("", "880"));
        assertEquals(List.of("Beta.frq", "a.frq"), search("", "duty"));
    }

    @Test
    void bothMustPass() throws Exception {
        assertEquals(List.of("Beta.frq"), search("b", "880"));
    }

    @Test
    void bothEmptyListsNothing() throws Exception {
        // Searches once first so the list has entries. The empty search must then clear them and
        // reset progress to 0/0.
        search("a", "");
        assertEquals(List.of(), search("", ""));
        assertEquals("0/0", find.controlPanel.progress.getText());
    }

    /** A tab whose filter notes whether it runs on the event thread, then takes its time. */
    static class SlowTab extends JPanel implements FindFilterFactory {
        final List<Boolean> onEventThread = new CopyOnWriteArrayList<>();

        @Override
        public FindFilter createFindFilter() {
            // Each file it checks is recorded, then held for 3 seconds. An interrupt just ends the
            // sleep early.
            return (file, callback) -> {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                return true;
            };
        }
    }

    @Test
    void theWalkRunsOffTheEventThreadAndStopEndsIt() throws Exception {
        SlowTab slow = new SlowTab();
        onEdt(() -> {
            find.searchTabs.addTab("Slow", slow);
            find.search();
            return null;
        });
        // Waits until the filter has started on a file before stopping the search.
        waitFor(() -> !slow.onEventThread.isEmpty());
        long start = System.currentTimeMillis();
        onEdt(() -> {
            find.stop();
            return null;
        });
        // Stop must return within 2 seconds, less than one 3-second filter call, so it does not
        // wait for that call to finish.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // Exactly one entry, false: the filter ran on one file, off the event thread, and no file
        // was checked after the stop.
        assertEquals(List.of(false), slow.onEventThread);
    }

    @Test
    void theResultsListFillsTheGrownChooser() throws Exception {
        int[] heights = onEdt(() -> {
            // Grown to 900 pixels tall, the results section must take more than 500 of them, and
            // its scroller all of the section.
            find.setSize(400, 900);
            find.doLayout();
            find.resultsSection.doLayout();
            return new int[] {find.resultsSection.getHeight(), find.resultsSection.resultsScroller.getHeight()};
        });
        assertTrue(heights[0] > 500, "" + heights[0]);
        assertEquals(heights[0], heights[1]);
    }

    @Test
    void aClickedResultIsSelectedInTheChooser() throws Exception {
        search("alpha", "");
        File selected = onEdt(() -> {
            javax.swing.JList<File> list = find.resultsSection.resultsPanel.fileList;
            // The list is given a size so that getCellBounds returns a cell, and the click lands 2
            // pixels inside the first one.
            list.setSize(300, 200);
            Rectangle cell = list.getCellBounds(0, 0);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 1, false));
            return chooser.getSelectedFile();
        });
        assertEquals(dir.resolve("sub/Alpha2.frq").toFile(), selected);
        // Choosing a file in a subfolder also moves the chooser into that folder.
        assertEquals(dir.resolve("sub").toFile(), chooser.getCurrentDirectory());
    }
}
