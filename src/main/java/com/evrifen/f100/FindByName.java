package com.evrifen.f100;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Find tab that matches files whose name contains the given text, ignoring case.
 */
public class FindByName extends JPanel implements FindFilterFactory {

    protected JTextField nameField = new JTextField(15);

    public FindByName(FindAccessory parent) {
        add(new JLabel("Name contains:"));
        nameField.setName("nameField");
        // Enter in the field starts the search.
        nameField.addActionListener(e -> parent.search());
        add(nameField);
    }

    /**
     * @return null when the field is empty, so this tab adds no filter
     */
    @Override
    public FindFilter createFindFilter() {
        // Lowercased once here; the filter lowercases each name, so the match ignores case.
        String text = nameField.getText().toLowerCase();
        if (text.isEmpty()) {
            return null;
        }
        // Only the last name of the file is tested, not its directories; the callback is not used.
        return (file, callback) -> file.getName().toLowerCase().contains(text);
    }
}
