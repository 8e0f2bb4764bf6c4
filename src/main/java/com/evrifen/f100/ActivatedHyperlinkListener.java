/*
 * Loads the target of a clicked hyperlink into the editor pane passed to the constructor. Hover
 * events are ignored. When a page cannot be read, the URL is printed to standard output.
 */
package com.evrifen.f100;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens an activated link in the editor pane it was clicked in.
 */
public class ActivatedHyperlinkListener implements HyperlinkListener {

    private final JEditorPane editorPane;

    public ActivatedHyperlinkListener(JEditorPane editorPane) {
        this.editorPane = editorPane;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only ACTIVATED means a click; ENTERED and EXITED also reach this method while the mouse
        // moves over a link.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        try {
            editorPane.setPage(e.getURL());
        } catch (IOException ex) {
            System.out.println("error reading html file: " + e.getURL());
        }
    }
}
