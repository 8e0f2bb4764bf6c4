package com.evrifen.f100;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * <p>Provides the GUI for finding frequency files.</p>
 */

public class FindAccessory extends JPanel implements PropertyChangeListener, ActionListener, FindProgressCallback {

    //**********************
    //* Constants ********************************************************************
    //**********************

    /**
     * The name of this file management accessory
     */
    public static final String ACCESSORY_NAME = " Find ";

    /**
     * Default bound on the number of files to list
     */
    public static final int DEFAULT_MAX_SEARCH_HITS = 5000;

    //*~ Actions
    /**
     * Trigger a file search
     */
    public static final String ACTION_SEARCH = "Search";
    /**
     * Trigger an interrupt of the file search
     */
    public static final String ACTION_STOP = "Stop";

    //*~ Member Data

    /**
     * Enclosing file chooser
     */
    protected JFileChooser chooser = null;
    /**
     * The "search" action
     */
    protected FindAction actionSearch;
    /**
     * The find type tabbed panes
     */
    protected FindTabs searchTabs;
    /**
     * Top controls panel
     */
    protected FindControls controlPanel;
    /**
     * The results
     */
    protected ResultsSection resultsSection;

    /**
     * The number of files tested thus far
     */
    protected int total = 0;
    /**
     * The number of files that match thus far
     */
    protected int matches = 0;
    /**
     * Maximum number of matches to list
     */
    protected int maxMatches = DEFAULT_MAX_SEARCH_HITS;
    /**
     * The thread walking the folder; stop() clears it
     */
    protected volatile Thread searchThread = null;

    /**
     * Constructs a Find file management accessory
     */
    public FindAccessory() {
        //set the border of this panel
        setBorder(new TitledBorder(ACCESSORY_NAME));
        setLayout(new GridBagLayout());

        //create the search action
        actionSearch = new FindAction(ACTION_SEARCH, null);

        //construct components
        controlPanel = new FindControls();
        // Must exist before FindTabs, which keeps it to append and clear results.
        resultsSection = new ResultsSection();
        searchTabs = new FindTabs(this, resultsSection);

        // BoxLayout ignores the BorderLayout constraints passed to add, so only the order of the
        // two adds sets top and bottom.
        JPanel jp = new JPanel();
        jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
        jp.add(controlPanel, BorderLayout.PAGE_START);
        jp.add(searchTabs, BorderLayout.PAGE_END);

        //tile together the accessory
        GridBagConstraints c = new GridBagConstraints();

        // Row 0 holds controls and tabs at their natural size. The same constraints object is
        // reused, so the fill and weights set below apply only to the results row.
        c.gridx = 0;
        c.gridy = 0;
        add(jp, c);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;

        c.gridx = 0;
        c.gridy = 1;
        // Only the results row gets extra vertical space, so resizing the chooser grows the list,
        // not the tabs.
        c.weighty = 1;
        c.anchor = GridBagConstraints.PAGE_END;
        add(resultsSection, c);

        //show the current search directory
        updateFindDirectory();
    }

    /**
     * Constructs a Find file management accessory
     *
     * @param parent Parent component
     */
    public FindAccessory(JFileChooser parent) {
        this();

        // The this() call above ran updateFindDirectory while chooser was still null. The
        // directory label stays empty until the chooser reports a directory change or a search
        // starts.
        chooser = parent;
        register(chooser);
    }


    // propertyChange -- PropertyChangeListener function
    //
    // if the directory has changed, be sure to change the new search location

    /**
     * property change method
     */

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        // Keeps the shown search directory in step with the chooser's current directory.
        if (prop.equals(
                JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
            updateFindDirectory();
        }
    }

    // actionPerformed -- ActionListener function

    @Override
    public void actionPerformed(ActionEvent e) {

        String command = e.getActionCommand();
        if (command == null) {
            return;
        }

        // Approve and cancel both close the chooser, so listeners are removed in either case.
        if (command.equals("ApproveSelection")) {
            quit();
        } else if (command.equals("CancelSelection")) {
            quit();
        }
    }

    /**
     * Updates the find directory (in response to setCurrentDirectory()) if it
     * changes so that searchs are "local" to that directory
     */

    public void updateFindDirectory() {
        // Also called from the no-argument constructor, where chooser is still null.
        if (chooser == null) {
            return;
        }

        if (controlPanel == null) {
            return;
        }

        File f = chooser.getCurrentDirectory();
        controlPanel.setFindDirectory(f);
    }

    /**
     * Shows/selects explicitly the specified file within the file chooser
     * directory pane
     *
     * @param f File to select
     */

    public void goTo(File f) {
        if (f == null) {
            return;
        }
        if (!f.exists()) {
            return;
        }
        if (chooser == null) {
            return;
        }

        // We may set this more than once, but the option is more reliable
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        // Compare it to the file filter, if compatible, great, otherwise
        // we are in trouble, so guess we better go back to All
        {

            FileFilter filter = chooser.getFileFilter();
            // If the active filter hides the file, switch to accept-all so the selection stays
            // visible.
            if (filter != null && !filter.accept(f)) {
                FileFilter all = chooser.getAcceptAllFileFilter();
                chooser.setFileFilter(all);
            }
        }

        File parentFolder = f.getParentFile();
        if (parentFolder != null) {
            // Shows the file's folder first. A file with no parent keeps the current directory.
            chooser.setCurrentDirectory(parentFolder);
        }
        // Clearing first means a property change still fires when f equals the current selection.
        chooser.setSelectedFile(null);
        chooser.setSelectedFile(f);
        chooser.invalidate();
        chooser.repaint();
    }

    /**
     * Search for the specified name/content
     */
    public synchronized void search() {
        // Refreshes the label in case the directory changed without an event.
        updateFindDirectory();
        {
            // A search still running is stopped first.
            stop();
            actionSearch.setEnabled(false);
            // newFind() runs before the walk, on the calling thread. It resets counters, clears
            // the old results and builds filters. The walk runs on a thread of its own, so the
            // chooser stays responsive and stop() can end it.
            File base = chooser.getCurrentDirectory();
            FindFilter[] filters = newFind();
            searchThread = new Thread(() -> {
                try {
                    runFind(base, filters);
                } catch (InterruptedException ee) {
                    System.err.println("error 1");
                }
                // Re-enabled even after an InterruptedException.
                SwingUtilities.invokeLater(() -> actionSearch.setEnabled(true));
            }, "find");
            searchThread.start();
        }

    }

    /**
     * Interrupt a running search
     */
    public synchronized void stop() {
        Thread walker = searchThread;
        searchThread = null;
        if (walker != null) {
            walker.interrupt();
            try {
                // so that its counters are not touched by the next search
                walker.join();
            } catch (InterruptedException e) {
            }
        }
        searchTabs.invalidate();
        searchTabs.repaint();
        invalidate();
        repaint();
    }

    /**
     * Executes the specified find
     *
     * @param base    Base to start the search in.
     * @param filters Array of file find filters
     * @throws InterruptedException Thread shutting down
     */
    protected void runFind(File base, FindFilter[] filters)
            throws InterruptedException {
        if (base == null) {
            return;
        }
        if (!base.exists()) {
            return;
        }
        // Null means no tab produced a filter, so nothing is searched and the list stays cleared.
        if (filters == null) {
            return;
        }

        // Only regular files whose names end in ".frq" are considered, and the match is
        // case-sensitive. try-with-resources closes the directory handles held by the walk, which
        // ends early once stop() clears searchThread.
        Thread walker = Thread.currentThread();
        try (Stream<Path> results = Files.walk(base.toPath())
                .takeWhile(p -> searchThread == walker)
                .filter(Files::isRegularFile)
                .filter(p -> p.toString().endsWith(".frq"));) {
            results.forEach(path -> {
                // Counts every .frq file, including those skipped once the match cap is reached.
                total++;

                // After maxMatches hits, the rest are counted but not tested. A value of 0 or less
                // means no cap.
                if (maxMatches > 0 && matches >= maxMatches) return;
                try {
                    if (accept(path.toFile(), filters)) {
                        matches++;
                        // Listed on the event thread, unless a newer search took over.
                        SwingUtilities.invokeLater(() -> {
                            if (searchThread == walker) searchTabs.addFoundFile(new File(path.toString()));
                        });
                    }
                } catch (Exception e) {
                    // A failure on one file is printed and the walk goes on to the next.
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            // An error in the walk itself ends the search early. Results already listed remain.
            System.err.println("Error:");
            e.printStackTrace();
        }

        // Progress is shown only once, after the walk, not per file.
        SwingUtilities.invokeLater(this::updateProgress);
    }

    /**
     * Tests whether the specified file passes the criteria of the specified
     * finds
     *
     * @param file    File to check
     * @param filters Finds
     * @return Did file pass all finds?
     */
    protected boolean accept(File file, FindFilter[] filters) {
        if (file == null) {
            return false;
        }
        if (filters == null) {
            return false;
        }

        // Test each
        for (FindFilter filter : filters) {
            // Every filter must pass, and the check stops at the first failure. An empty array
            // accepts every file.
            if (!filter.accept(file, this)) {
                return false;
            }
        }

        return true;
    }

    // reportProgress -- FindProgressCallback method
    @Override
    public boolean reportProgress(FindFilter filter, File file,
                                  long current, long total) {
        // Currently not used.
        return true;
    }

    /**
     * Construct a set of file finds based upon the current recommendations
     *
     * @return Array of find objects
     */
    protected FindFilter[] newFind() {
        matches = 0;
        total = 0;

        updateProgress();

        // Returns null when the tabs are not built yet.
        return searchTabs != null ? searchTabs.newFind() : null;
    }

    /**
     * Updates the progress indicator
     */
    protected void updateProgress() {
        // controlPanel must already exist, or this throws a NullPointerException.
        controlPanel.showProgress(matches, total);
    }

    /**
     * Register with the enclosing JFileChooser for appropriate file system
     * events
     *
     * @param c File chooser
     */
    protected void register(JFileChooser c) {
        if (c == null) {
            return;
        }

        // Calling this twice registers twice, so each event is handled twice until unregister runs
        // twice.
        c.addPropertyChangeListener(this);
        c.addActionListener(this);
    }

    /**
     * Unregister with the enclosing JFileChooser for appropriate file system
     * events
     *
     * @param c JFileChooser
     */
    protected void unregister(JFileChooser c) {
        if (c == null) {
            return;
        }

        c.removeActionListener(this);
        c.removePropertyChangeListener(this);
    }

    /**
     * Quit the hosting file chooser shutting down this accessory
     */
    public void quit() {
        stop();
        unregister(chooser);
    }

    /**
     * Perform the specified command
     *
     * @param command Command to perform
     */
    public void action(String command) {
        System.err.println(command);
        if (command == null) {
            return;
        }

        // Matches the button text, which serves as the action command.
        if (command.equals(ACTION_SEARCH)) {
            search();
        } else if (command.equals(ACTION_STOP)) {
            stop();
        }
    }

    //**********************
    //* Inner Classes ********************************************************************
    //**********************

////////////////////////////////////////////////////////////////////
// class FindAction
//
//    Extends AbstractAction to create special background action
    ////////////////////////////////////////////////////////////////////

    class FindAction extends AbstractAction {
        // FindAction constructors
        //    same as AbstractAction

        FindAction(String text, Icon icon) {
            super(text, icon);
        }

        // actionPerformed -- inherited from AbstractAction

        @Override
        public void actionPerformed(ActionEvent e) {
            // Get the action command, and perform the task
            action(e.getActionCommand());
        }
    }

    //
    // class FindControls
    //
    // Provides top controls for initiating the search!
//
    class FindControls extends JPanel {

        protected JLabel searchDirectory, progress;

        FindControls() {

            // create new layout and set border
            setLayout(new BorderLayout());
            setBorder(
                    BorderFactory.createEmptyBorder(5, 3, 10, 10));

            // add "search" button
            JButton searchButton = new JButton();
            searchButton.setFont(new Font("Arial", Font.PLAIN, 12));
            // Overwrites the action made in the outer constructor. From here on, actionSearch is
            // the button's action.
            searchButton.setAction(
                    actionSearch = new FindAction(ACTION_SEARCH, null));
            searchButton.setFocusable(false);
            searchButton.setHorizontalTextPosition(SwingConstants.CENTER);
            searchButton.setName("searchButton");
            // The action has no ACTION_COMMAND_KEY, so the button reports this text as its
            // command. It must equal ACTION_SEARCH for action() to start a search.
            searchButton.setText(ACTION_SEARCH);
            searchButton.setVerticalTextPosition(SwingConstants.BOTTOM);
            add(searchButton, BorderLayout.WEST);

            // add name of directory searched in
            searchDirectory = new JLabel();
            searchDirectory.setForeground(Color.black);
            searchDirectory.setFont(new Font("Arial", Font.PLAIN, 12));
            searchDirectory.setBorder(
                    BorderFactory.createEmptyBorder(0, 7, 0, 0));
            add(searchDirectory);

            // add status indicator at EAST
            progress = new JLabel("", SwingConstants.RIGHT);
            progress.setDoubleBuffered(true);
            progress.setForeground(Color.black);
            progress.setFont(new Font("Helvetica", Font.PLAIN, 9));
            add(progress, BorderLayout.EAST);
        }

        //setFindDirectory -- only called by FindAccessory
        //    sets the find directory text

        public void setFindDirectory(File f) {
            if (searchDirectory == null) {
                return;
            }

            // Null clears the label instead of showing stale text.
            if (f != null) {
                searchDirectory.setText(f.getAbsolutePath());
            } else {
                searchDirectory.setText(null);
            }
        }

        //showProgress -- only called by FindAccessory
        //    sets status label text

        public void showProgress(int matches, int total) {
            if (progress == null) {
                return;
            }
            // Shown as matches over files tested, e.g. "3/120".
            progress.setText(Integer.toString(matches) + "/" + Integer.toString(total));
        }

    }

    //
    // class ResultsSection
    //
    // Overall window for displaying results
//
    class ResultsSection extends JPanel {

        protected FindResults resultsPanel;
        protected JScrollPane resultsScroller;

        public ResultsSection() {

            // The results list sits inside a scroll pane, so long result sets scroll within the
            // section.
            resultsScroller = new JScrollPane(resultsPanel = new FindResults());

            resultsPanel.setDoubleBuffered(true);
            resultsScroller.setDoubleBuffered(true);
            // BorderLayout lets the scroller fill the section as the chooser grows.
            setLayout(new BorderLayout());
            add(resultsScroller);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // class FindTabs
//
    // Provide search types (event triggered)
    ////////////////////////////////////////////////////////////////////

    class FindTabs extends JTabbedPane {

        protected String TAB_NAME = "Name";
        protected String TAB_CONTENT = "Content";
        private ResultsSection resultsSection;

        FindTabs(FindAccessory parent, ResultsSection results) {

            // set default colors, font
            setForeground(Color.black);
            setFont(new Font("Helvetica", Font.BOLD, 10));

            // Add the FindTypePanels
            addTab(TAB_NAME, new FindByName(parent));
            addTab(TAB_CONTENT, new FindByContent());

            resultsSection = results;
        }

        public void addFoundFile(File f) {
            if (resultsSection != null) {
                resultsSection.resultsPanel.append(f);
            }
        }

        public FindFilter[] newFind() {
            if (resultsSection != null) {
                // Building a new find also wipes the previous results.
                resultsSection.resultsPanel.clear();
            }
            Vector<FindFilter> filters = new java.util.Vector<>();
            FindFilter f;
            FindFilterFactory fac;
            for (int i = 0; i < getTabCount(); i++) {
                try {
                    // A tab that is not a FindFilterFactory, or whose factory throws, is skipped
                    // without notice. A tab returning null adds no filter.
                    fac = (FindFilterFactory) getComponentAt(i);
                    f = fac.createFindFilter();
                    if (f != null) {
                        filters.addElement(f);
                    }
                } catch (Throwable exc) {
                }
            }
            // No filters yields null, which runFind treats as nothing to search.
            if (filters.size() == 0) {
                return null;
            }
            FindFilter[] filterArray = new FindFilter[filters.size()];
            for (int j = 0; j < filterArray.length; j++) {
                filterArray[j] = filters.elementAt(j);
            }
            return filterArray;
        }
    }

    ////////////////////////////////////////////////////////////////////
    // class FindResults
//
    // sets layout, this panel simply adds a JList to list the files that
    // passed the criteria
    ////////////////////////////////////////////////////////////////////

    class FindResults extends JPanel {

        protected DefaultListModel<File> model;
        protected JList<File> fileList;

        // FindResults constructor
        //    create list and description.

        FindResults() {
            setLayout(new BorderLayout());

            // set the data model
            model = new DefaultListModel<>();
            fileList = new JList<>(
                    model
            );
            fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            fileList.setCellRenderer(new FindResultsCellRenderer());
            add(fileList, BorderLayout.CENTER);

            // Add a MouseListener to look for clicks on the list
            MouseListener mouseListener = new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // perform appropriate action
                        if (e.getClickCount() > 2) {
                        } else {
                            // For a point below the last row, JList gives the nearest index. On an
                            // empty list it gives -1, and elementAt throws, which the catch below
                            // prints.
                            int index = fileList.locationToIndex(e.getPoint());
                            File f = model.elementAt(index);
                            goTo(f);
                        }
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                }
            };
            fileList.addMouseListener(mouseListener);

        }

        public void append(File f) {
            if (f == null) {
                return;
            }
            model.addElement(f);
        }

        /**
         * Clear all results from list.
         */
        public void clear() {
            if (model != null) {
                model.removeAllElements();
                invalidate();
                repaint();
            }
        }

        /**
         * Refresh, settle visuals
         */
        public void refresh() {
            invalidate();
            repaint();
        }

        //////////////////////////////////////////////////////////////////////
        // class FindResultsCellRenderer
        //
        // Provides desired visual appearance for results items
        //////////////////////////////////////////////////////////////////////

        class FindResultsCellRenderer extends JLabel implements ListCellRenderer<File> {

            FindResultsCellRenderer() {
                setOpaque(true);
            }

            @Override
            public FindResultsCellRenderer getListCellRendererComponent(
                    JList list, File value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Use selected index if index is unspecified
                if (index == -1) {
                    // Index -1 means no row was given, so the selected row is drawn. With no
                    // selection the label is returned unchanged.
                    int selected = list.getSelectedIndex();
                    if (selected == -1) {
                        return this;
                    }
                    index = selected;
                }

                // set border and font
                setBorder(
                        new EmptyBorder(1, 2, 1, 2));
                setFont(new Font("Helvetica", Font.PLAIN, 10));

                // set the name of the file directly
                File file = model.elementAt(index);
                // Shortened by the frequencies directory length, so listed files are expected to
                // lie beneath that directory.
                setText(AppConstants.relativeFileName(file.getAbsolutePath()));

                // handle selection coloring
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                } else {
                    setBackground(Color.white);
                    setForeground(Color.black);
                }

                // done -- return
                return this;
            }

        }

    }

}
