package com.evrifen.f100;

import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Find tab that matches files whose text contains the given text, ignoring case.
 */
public class FindByContent extends JPanel implements FindFilterFactory {

    protected JTextField contentField = new JTextField(15);

    public FindByContent() {
        add(new JLabel("Text contains:"));
        contentField.setName("contentField");
        add(contentField);
    }

    /**
     * @return null when the field is empty, so this tab adds no filter
     */
    @Override
    public FindFilter createFindFilter() {
        // Both the text and the file content are lowercased, so "ABC" matches a file that contains
        // "abc".
        String text = contentField.getText().toLowerCase();
        if (text.isEmpty()) {
            return null;
        }
        return (file, callback) -> {
            try {
                // The whole file is read into memory and decoded with the platform charset.
                return new String(Files.readAllBytes(file.toPath())).toLowerCase().contains(text);
            } catch (Exception e) {
                // A directory or an unreadable file counts as no match, so it does not stop the
                // search.
                return false;
            }
        };
    }
}
