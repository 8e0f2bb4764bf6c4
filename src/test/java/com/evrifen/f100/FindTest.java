package com.evrifen.f100;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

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
        dir = data.resolve("findtest");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.frq"), "duty 40\n728\n");
        Files.writeString(dir.resolve("Beta.frq"), "DUTY 40\n880\n");
        Files.writeString(dir.resolve("sub/Alpha2.frq"), "880\n");
        Files.writeString(dir.resolve("alpha.txt"), "880\n");
    }

    @BeforeEach
    void open() throws Exception {
        onEdt(() -> {
            chooser = new JFileChooser(dir.toFile());
            find = new FindAccessory(chooser);
            return null;
        });
    }

    /** Fills the Name and Content fields, searches and returns the listed files' names. */
    List<String> search(String name, String content) throws Exception {
        return onEdt(() -> {
            ((FindByContent) find.searchTabs.getComponentAt(1)).contentField.setText(content);
            FindByName byName = (FindByName) find.searchTabs.getComponentAt(0);
            byName.nameField.setText(name);
            byName.nameField.postActionEvent();
            List<String> names = new ArrayList<>();
            for (Object f : find.resultsSection.resultsPanel.model.toArray()) names.add(((File) f).getName());
            names.sort(null);
            return names;
        });
    }

    @Test
    void byNameIgnoresCaseAndCountsMatchesOfAll() throws Exception {
        assertEquals(List.of("Alpha2.frq"), search("ALPHA", ""));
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
        search("a", "");
        assertEquals(List.of(), search("", ""));
        assertEquals("0/0", find.controlPanel.progress.getText());
    }

    @Test
    void aClickedResultIsSelectedInTheChooser() throws Exception {
        search("alpha", "");
        File selected = onEdt(() -> {
            javax.swing.JList<File> list = find.resultsSection.resultsPanel.fileList;
            list.setSize(300, 200);
            Rectangle cell = list.getCellBounds(0, 0);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 1, false));
            return chooser.getSelectedFile();
        });
        assertEquals(dir.resolve("sub/Alpha2.frq").toFile(), selected);
        assertEquals(dir.resolve("sub").toFile(), chooser.getCurrentDirectory());
    }
}
