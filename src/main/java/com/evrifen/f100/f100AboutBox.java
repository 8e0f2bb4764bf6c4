/*
 * Builds a modal About dialog owned by the given frame. The text comes from the resource map of
 * this class, looked up through the running f100App. One label sits on each row. A Close button is
 * also the default button, so Enter closes the dialog too.
 */
package com.evrifen.f100;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The About dialog: title, version, vendor and homepage from the application resources.
 */
public class f100AboutBox extends JDialog {

    public f100AboutBox(JFrame parent) {
        super(parent, true);
        // Application.getInstance returns the launched f100App, so the dialog can only be built
        // while the application runs.
        ResourceMap resourceMap = Application.getInstance(f100App.class).getContext().getResourceMap(f100AboutBox.class);
        setTitle("About " + resourceMap.getString("Application.title"));

        // Zero rows and one column put each label on its own row, six pixels apart.
        JPanel info = new JPanel(new GridLayout(0, 1, 0, 6));
        info.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        info.add(new JLabel(resourceMap.getString("Application.title")));
        info.add(new JLabel("Version: " + resourceMap.getString("Application.version")));
        info.add(new JLabel("Vendor: " + resourceMap.getString("Application.vendor")));
        info.add(new JLabel("Homepage: " + resourceMap.getString("Application.homepage")));

        JButton closeButton = new JButton("Close");
        closeButton.setName("closeButton");
        // With the dialog modal, the call that showed it returns once dispose has closed it.
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(closeButton);

        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(closeButton);
        // pack sizes the dialog to fit the labels and the button.
        pack();
    }
}
