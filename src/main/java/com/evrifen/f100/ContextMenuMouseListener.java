/*
 * Shows one Cut, Copy, Paste and Select All popup, built once in the constructor, over whichever
 * text component raised a popup-trigger mouse event. That component is stored so the menu actions
 * work on it, which lets the same listener serve several text components.
 */
package com.evrifen.f100;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The right-click menu of a text component: Cut, Copy, Paste and Select All.
 */
public class ContextMenuMouseListener extends MouseAdapter {

    private final JPopupMenu popup = new JPopupMenu();
    /**
     * The actions dereference this field, so they rely on showPopup having stored a component
     * before the menu is shown.
     */
    private JTextComponent textComponent;

    public ContextMenuMouseListener() {
        popup.add(new AbstractAction("Cut") {
            public void actionPerformed(ActionEvent e) {
                textComponent.cut();
            }
        });
        popup.add(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                textComponent.copy();
            }
        });
        popup.add(new AbstractAction("Paste") {
            public void actionPerformed(ActionEvent e) {
                textComponent.paste();
            }
        });
        popup.addSeparator();
        popup.add(new AbstractAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                textComponent.selectAll();
            }
        });
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    // The popup trigger comes with the press on some systems and with the release on others.
    private void showPopup(MouseEvent e) {
        // Events from non-text sources are dropped, since the actions need a JTextComponent.
        if (!e.isPopupTrigger() || !(e.getSource() instanceof JTextComponent)) {
            return;
        }
        // Remembering the source on each trigger is what lets one popup follow whichever component
        // was last right-clicked.
        textComponent = (JTextComponent) e.getSource();
        textComponent.requestFocus();
        popup.show(e.getComponent(), e.getX(), e.getY());
    }
}
