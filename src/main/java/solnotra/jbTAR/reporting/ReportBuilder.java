/*
 * Builds the main spreadsheet window of the report tool. It is a Swing frame with a custom title
 * bar and menu bar, a table whose columns and dropdown editors come from column definitions read
 * through Control, a quick-action sidebar and a footer. Menu items, key bindings, title-bar
 * buttons and sidebar buttons all act on the one shared table and its DefaultTableModel, handing
 * the work to Control, ReportGenerator and several dialogs. The overridden setValueAt works with
 * two model listeners: one appends a fresh row when the last row gains data, and the other turns
 * each changed cell into an undoable edit using previousValueHolder and replayingEdit. The report
 * template is read once in the constructor and reused by every report action, while openFile,
 * saveFile and the recent-files submenu keep currentFile and the title label in step.
 */
package solnotra.jbTAR.reporting;

import solnotra.HelperFunctions;
import solnotra.RecentFilesManager;
import solnotra.jbTAR.CellRenderer;
import solnotra.jbTAR.HeaderRenderer;
import solnotra.jbTAR.jbTAR;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.AboutDialog;
import solnotra.ui.BorderedRoot;
import solnotra.ui.CustomMenuBar;
import solnotra.ui.CustomTitleBar;
import solnotra.ui.FullyRoundedButton;
import solnotra.ui.JBFooter;
import solnotra.ui.RoundedButton;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.gui.ZPEMacroInterface;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.os.macos.macOS;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class ReportBuilder extends JFrame {

    /**
     * Holds the cell edits queued by the model listener in startUndoService. The Edit menu's Undo
     * and Redo items and the table's undo and redo key bindings all drive this one manager, and
     * New discards its whole history.
     */
    private final UndoManager undoManager = new UndoManager();
    // The value of a cell as it was before its latest edit. The model notes it on every write,
    // except while an undo or redo writes its own value (replayingEdit).
    private final Object[] previousValueHolder = new Object[1];
    /**
     * True only while an undo or redo makes its own setValueAt call. The model override then
     * leaves previousValueHolder alone, keeping the value that the edit placed there instead of
     * overwriting it with the cell's current value.
     */
    private boolean replayingEdit = false;
    private final JTable table;
    private final DefaultTableModel tableModel;
    BorderedRoot borderedRoot;
    RecentFilesManager recentFilesManager;
    String currentFile = null;
    Color borderColor = new Color(40, 75, 99);
    /**
     * Static and public, so they are shared by every ReportBuilder instance rather than held per
     * window; both start at -1.
     */
    public static int highlightedRow = -1;
    public static int highlightedColumn = -1;
    private final CustomTitleBar _titleBar; // Add a reference to the title bar
    /**
     * Alias for this frame that lambdas can use as a dialog parent; maximiseButtonClicked passes
     * it to maximiseToCurrentScreen.
     */
    private JFrame _frame = this;
    /**
     * Because this is false, the constructor gives both the bordered root and the title bar a
     * corner radius of 0 instead of 20.
     */
    private boolean rounded = false;

    /**
     * Opened on data.db by the constructor and kept static; the template setting is read through
     * it.
     */
    static Connection dataConn;

    /**
     * Stays null until openReportView first creates a view. Once it is set, the selection listener
     * pushes each newly selected row's report into it.
     */
    ReportView linkedReporter = null;

    ImageIcon logoFull;
    /**
     * Report template read from the settings in the constructor. It is not reread anywhere in this
     * class, and every individual report and the Word export use this copy.
     */
    String template = "";

    CustomMenuBar.CustomMenu fileMenu = new CustomMenuBar.CustomMenu("File", 0);
    /**
     * Submenu nested inside fileMenu. updateRecentFiles rebuilds its items and hides it when the
     * list is empty.
     */
    CustomMenuBar.CustomMenu recentFiles = new CustomMenuBar.CustomMenu("Recent files", 1);

    /**
     * Updates the recent files menu with the latest recent files.
     */
    private void updateRecentFiles() {
        // The old items are removed first so that repeated calls don't stack duplicate entries for
        // the same path.
        recentFiles.removeAll();

        for (String filePath : recentFilesManager.getRecentFiles()) {
            CustomMenuBar.CustomMenuItem item = new CustomMenuBar.CustomMenuItem(filePath);
            // The path is added again before it is opened. openFile also adds it and rebuilds this
            // menu, but only when loading succeeds; if loading fails, this first add is the only
            // change made.
            item.addActionListener(e -> {
                recentFilesManager.addRecentFile(filePath);
                openFile(filePath);
            });
            recentFiles.add(item);
        }

        // An empty list hides the whole submenu instead of showing one with no entries.
        recentFiles.setVisible(!recentFilesManager.getRecentFiles().isEmpty());
    }

    /**
     * The Report Builder class.
     */
    public ReportBuilder() {

        try {
            // A failure opening the database or reading the template is rethrown unchecked, so no
            // frame is built without a template value.
            dataConn = Control.getConnection("data.db");
            setTitle("jbTAR :: Report Builder");

            template = Control.getSetting(dataConn, "template");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        CustomMenuBar menuBar = new CustomMenuBar(new Color(40, 75, 99));
        // Hard-wired false, so the screen-menu-bar branch below never runs and the menu bar is
        // placed under the custom title bar through topContainer.
        boolean useMacTopBar = false;

        if(HelperFunctions.isMac() && useMacTopBar){
            // Use the macOS screen menu bar
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            this.setJMenuBar(menuBar);
        }

        // Platforms other than macOS get a black frame border; on macOS the field's initial colour
        // stays.
        if(!HelperFunctions.isMac()){
            borderColor = new Color(0, 0, 0);
        }

        // The border is 3 pixels thick, and the corner radius is 20 only when rounded is set.
        borderedRoot = new BorderedRoot(this, borderColor, 3, rounded ? 20 : 0);
        this.getContentPane().setBackground(borderColor); // Set frame background color
        this.getContentPane().setMinimumSize(new Dimension(600, 400));
        _titleBar = CustomTitleBar.generateCustomTitleBar(this, rounded ? 20 : 0);
        _titleBar.setLabelText("Untitled");
        // A double-click opens the folder that holds the current file, and does nothing when no
        // file has been saved or opened. Any other click count, including a single click, asks for
        // a new report name, and a null answer leaves the label unchanged. The label matters
        // beyond display, because saveFile stores it as the sheet's name.
        _titleBar.setTitleBarLabelListener(e ->
        {
            if(e.getClickCount() == 2){
                if(currentFile != null){
                    File f = new File(currentFile);
                    // Get the parent directory, a.k.a the folder:
                    File folder = f.getParentFile();
                    if (Desktop.isDesktopSupported()) {
                        try {
                            Desktop.getDesktop().open(folder);
                        } catch (IOException ignored) {
                            // No application knows how to open directories
                        }
                    }
                }
            }else{
                String renamed = RenameReport.showRenameDialog(this, _titleBar.getLabelText());

                if(renamed != null){
                    _titleBar.setLabelText(renamed);
                }

            }

        });

        // Set up window control buttons
        _titleBar.setMaximiseButtonListener(e -> {
            maximiseButtonClicked();
        });

        _titleBar.setCloseListener(e -> {
            // The close button exits the JVM at once, with no save prompt.
            System.exit(0);
        });
        _titleBar.attachMenu(menuBar);

        // The logo is loaded from the classpath and later becomes the icon of the About dialog.
        URL imagePath = ReportBuilder.class.getResource("/files/jbTAR_logo_big.png");
        assert imagePath != null;
        logoFull = new ImageIcon(imagePath);

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); //$NON-NLS-1$
            UIManager.put("swing.aatext", Boolean.TRUE); // Enable anti-aliasing
            System.setProperty("awt.useSystemAAFontSettings", "on"); // Use system anti-aliasing
        } catch (Exception ignored) {
        }

        // The menu shortcut mask is Command on macOS and Control elsewhere, so every accelerator
        // built with modifierKey follows the platform.
        int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        setSize(800, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        //Menus -----------------------------------------------------------------------------------------
        //File menu:
        CustomMenuBar.CustomMenuItem newItem = new CustomMenuBar.CustomMenuItem("New");
        newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));
        CustomMenuBar.CustomMenuItem openItem = new CustomMenuBar.CustomMenuItem("Open");
        openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));
        CustomMenuBar.CustomMenuItem importItem = new CustomMenuBar.CustomMenuItem("Import data from CSV");

        CustomMenuBar.CustomMenuItem saveAsItem = new CustomMenuBar.CustomMenuItem("Save As");
        saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));
        CustomMenuBar.CustomMenuItem exportToCsvItem = new CustomMenuBar.CustomMenuItem("Export to CSV");
        exportToCsvItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, modifierKey));
        CustomMenuBar.CustomMenuItem exitItem = new CustomMenuBar.CustomMenuItem("Exit");


        // This must be created before updateRecentFiles runs a few lines below, because that
        // method reads it to fill the submenu.
        recentFilesManager = new RecentFilesManager("jbtar.props", "jbTAR");

        // Add menu items
        fileMenu.add(newItem);
        fileMenu.add(new CustomMenuBar.StyledSeparator());
        fileMenu.add(openItem);
        fileMenu.add(recentFiles);
        fileMenu.add(importItem);
        fileMenu.add(new CustomMenuBar.StyledSeparator());
        fileMenu.add(saveAsItem);
        fileMenu.add(exportToCsvItem);
        fileMenu.add(new CustomMenuBar.StyledSeparator());
        fileMenu.add(exitItem);


        // Add File menu to the menu bar
        menuBar.add(fileMenu);

        // Initialize recent files menu
        updateRecentFiles();


        CustomMenuBar.CustomMenu editMenu = new CustomMenuBar.CustomMenu("Edit", 0);



        // These accelerators match the table's own key bindings. Cut, copy, paste and find are
        // bound in this constructor and undo and redo in startUndoService, and each pair calls the
        // same code.
        CustomMenuBar.CustomMenuItem undoItem = new CustomMenuBar.CustomMenuItem("Undo");
        undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey));
        CustomMenuBar.CustomMenuItem redoItem = new CustomMenuBar.CustomMenuItem("Redo");
        redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifierKey));
        CustomMenuBar.CustomMenuItem cutItem = new CustomMenuBar.CustomMenuItem("Cut");
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));
        CustomMenuBar.CustomMenuItem copyItem = new CustomMenuBar.CustomMenuItem("Copy");
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));
        CustomMenuBar.CustomMenuItem pasteItem = new CustomMenuBar.CustomMenuItem("Paste");
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));
        CustomMenuBar.CustomMenuItem findItem = new CustomMenuBar.CustomMenuItem("Find");
        findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifierKey));

        editMenu.add(undoItem);
        editMenu.add(redoItem);
        editMenu.add(new CustomMenuBar.StyledSeparator());
        editMenu.add(cutItem);
        editMenu.add(copyItem);
        editMenu.add(pasteItem);
        editMenu.add(new CustomMenuBar.StyledSeparator());
        editMenu.add(findItem);

        menuBar.add(editMenu);


        // Two outputs are offered. The list item writes one Word file covering the table through
        // generateReports, and mail merge hands a chosen Word template, a folder and the table to
        // ReportGenerator through mergeReports.
        CustomMenuBar.CustomMenu reporting = new CustomMenuBar.CustomMenu("Reporting", 0);

        CustomMenuBar.CustomMenuItem openReportTemplateItem = new CustomMenuBar.CustomMenuItem("Open Report Template Editor");

        CustomMenuBar.CustomMenuItem generateAllReportItem = new CustomMenuBar.CustomMenuItem("Generate List of Reports");
        generateAllReportItem.setToolTipText("Generate all reports. Use this feature to generate a single list of everyone's reports.");

        CustomMenuBar.CustomMenuItem mailMergeReports = new CustomMenuBar.CustomMenuItem("Mail merge Reports");
        mailMergeReports.setToolTipText("Create a mail merge of reports. Use this feature to generate an individual report for each person.");

        reporting.add(openReportTemplateItem);
        reporting.add(generateAllReportItem);
        reporting.add(new CustomMenuBar.StyledSeparator());
        reporting.add(mailMergeReports);

        menuBar.add(reporting);

        CustomMenuBar.CustomMenu viewMenu = new CustomMenuBar.CustomMenu("View", 0);


         // The listeners registered further down keep these two checkboxes mutually exclusive.
         CustomMenuBar.StyledCheckBoxMenuItem showColumnSelection = new CustomMenuBar.StyledCheckBoxMenuItem("Show column selection");

         CustomMenuBar.StyledCheckBoxMenuItem showRowSelection = new CustomMenuBar.StyledCheckBoxMenuItem("Show row selection");

         CustomMenuBar.CustomMenuItem openReportViewItem = new CustomMenuBar.CustomMenuItem("Open Report View");

         CustomMenuBar.CustomMenuItem filterMenu = new CustomMenuBar.CustomMenuItem("Filter");


        viewMenu.add(showColumnSelection);
        viewMenu.add(showRowSelection);

        viewMenu.add(new CustomMenuBar.StyledSeparator());


        viewMenu.add(openReportViewItem);
        viewMenu.add(new CustomMenuBar.StyledSeparator());

        viewMenu.add(filterMenu);

        menuBar.add(viewMenu);

        CustomMenuBar.CustomMenuItem websiteItem;
        CustomMenuBar.CustomMenu toolsMenu = new CustomMenuBar.CustomMenu("Tools", 0);

        CustomMenuBar.CustomMenuItem macroEditorItem = new CustomMenuBar.CustomMenuItem("Open ZPE Macro Interface Editor");
        toolsMenu.add(macroEditorItem);
        toolsMenu.add(new CustomMenuBar.StyledSeparator());

        CustomMenuBar.CustomMenu sheet = new CustomMenuBar.CustomMenu("Sheet", 1);

        CustomMenuBar.CustomMenuItem addNewRowItem = new CustomMenuBar.CustomMenuItem("Add new row");
        addNewRowItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, modifierKey));
        sheet.add(addNewRowItem);

        CustomMenuBar.CustomMenuItem removeRowItem = new CustomMenuBar.CustomMenuItem("Remove row");
        removeRowItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, modifierKey | InputEvent.SHIFT_DOWN_MASK));
        sheet.add(removeRowItem);


        toolsMenu.add(sheet);
        menuBar.add(toolsMenu);

        // Help menu:
        CustomMenuBar.CustomMenu helpMenu = new CustomMenuBar.CustomMenu("Help", 0);
        CustomMenuBar.CustomMenuItem aboutItem = new CustomMenuBar.CustomMenuItem("About");

        // With useMacTopBar false this condition is always true, so About always appears in the
        // Help menu. On macOS the application menu's About entry is also wired, further down.
        if(!HelperFunctions.isMac() || !useMacTopBar){
            helpMenu.add(aboutItem);
            helpMenu.add(new CustomMenuBar.StyledSeparator());
        }



        websiteItem = new CustomMenuBar.CustomMenuItem("Visit my website");

        helpMenu.add(websiteItem);

        // A failure to open the tracker page is ignored silently. Provide Feedback shows an error
        // dialog instead, and the website item rethrows.
        CustomMenuBar.CustomMenuItem mntmGoTojbTARTracker = new CustomMenuBar.CustomMenuItem("Go to jbTAR Tracker");
        mntmGoTojbTARTracker.addActionListener(e -> {
            try {
                HelperFunctions.openWebsite("https://www.author-site.example/projects/education/jbtar/tracker/");
            } catch (Exception ignored) {

            }
        });
        helpMenu.add(mntmGoTojbTARTracker);


        CustomMenuBar.CustomMenuItem provideFeedbackItem = new CustomMenuBar.CustomMenuItem("Provide Feedback");
        helpMenu.add(provideFeedbackItem);
        provideFeedbackItem.addActionListener(e -> {
            try{
                HelperFunctions.openWebsite("https://www.author-site.example/contact/?subject=jbTAR%20Feedback");
            } catch (URISyntaxException | IOException ex){
                JOptionPane.showMessageDialog(_frame, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });


        menuBar.add(helpMenu);

        // The title bar sits above the menu bar, and both go in the frame's NORTH region. The
        // panel is non-opaque so that the content pane's border-coloured background shows through.
        JPanel topContainer = new JPanel();
        topContainer.setOpaque(false);
        topContainer.setLayout(new BorderLayout());
        topContainer.add(_titleBar, BorderLayout.NORTH); // Add title bar at the top
        topContainer.add(menuBar, BorderLayout.SOUTH); // Add menu bar below the title bar
        add(topContainer, BorderLayout.NORTH);


        // Any failure registering the macOS About handler is ignored, which leaves the Help menu's
        // About item as the only way in.
        if (HelperFunctions.isMac()) {
            try {
                macOS m = new macOS();
                m.addAboutDialog(this::showAbout);
            } catch (Exception ignored) {
            }
        }

        // Headers come from Control.getColumnNames in list order. Later code assumes the same
        // order, because it indexes Control.getColumns by table column position.
        String[] columnHeaders;

        try {
            int i = 0;
            List<String> columns = Control.getColumnNames();
            columnHeaders = new String[columns.size()];
            for (String c : columns) {
                columnHeaders[i++] = c;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // The model starts with one blank row and one column per header. Its setValueAt override
        // feeds the undo service set up in startUndoService.
        tableModel = new DefaultTableModel(1, columnHeaders.length) {
            @Override
            public void setValueAt(Object aValue, int row, int column) {
                // The cell's own value is noted before each write, so a paste, a cleared block or
                // a replace records each cell's real old value for undo.
                if (!replayingEdit) {
                    previousValueHolder[0] = getValueAt(row, column);
                }
                super.setValueAt(aValue, row, column);
            }
        };
        tableModel.setColumnIdentifiers(columnHeaders);

        table = new JTable(tableModel) {
            @Override
            public boolean editCellAt(int row, int column, EventObject e) {
                // If the user is pressing Shift and trying to edit the cell,
                // check if the cell uses a JComboBox or JTextField editor. If so, return false to block editing.
                if (e instanceof MouseEvent mouseEvent) {
                    if (mouseEvent.isShiftDown()) {
                        TableCellEditor editor = getColumnModel().getColumn(column).getCellEditor();
                        if (editor instanceof DefaultCellEditor defaultEditor) {
                            Component comp = defaultEditor.getComponent();
                            if (comp instanceof JComboBox || comp instanceof JTextField) {
                                return false;
                            }
                        } else if (editor == null) {
                            // No custom editor is set: block editing as well
                            return false;
                        }
                    }
                }
                // Editing goes ahead normally for keyboard and other non-mouse starts, for clicks
                // without Shift, and for Shift-clicks on columns with some other kind of editor.
                // In the blocked cases a Shift-click only changes the selection.
                return super.editCellAt(row, column, e);
            }
        };

        // filterMenu installs its RowFilter on this sorter, so view row indexes and model row
        // indexes can differ. Any code that writes through the model by row must convert the index
        // first.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        table.setRowSorter(sorter);

        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = table.getActionMap();

        // Remove save from the table
        KeyStroke save = KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        // The keystroke is mapped to an action name that has no entry in the table's ActionMap, so
        // the table itself does nothing for Cmd/Ctrl+S.
        im.put(save, "none");


        // Map Cut to Cmd+X
        KeyStroke cut = KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        im.put(cut, "Cut");
        // The copy runs before the delete, so the clipboard holds the values that are then
        // cleared.
        am.put("Cut", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Control.copyTableSelectionToClipboard(table);
                Control.deleteSelectedCells(table);
            }
        });

        // Map Copy to Cmd+C

        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        im.put(copy, "Copy");
        am.put("Copy", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Control.copyTableSelectionToClipboard(table);
            }
        });

        // Map Paste to Cmd+V
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        im.put(paste, "Paste");
        am.put("Paste", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Control.pasteClipboardIntoTable(table);
            }
        });


        // Map Find to Cmd+F
        KeyStroke find = KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        im.put(find, "Find");
        // Cmd/Ctrl+F clicks the Find menu item, so the keystroke and the menu run the same
        // listener, which opens a new FindReplaceDialog.
        am.put("Find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                findItem.doClick();
            }
        });

        // With auto-resize off, columns keep the widths set by autoResizeColumnWidths and the
        // scroll pane scrolls sideways instead of squeezing them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Cell, row and column selection are all enabled at first. The View menu checkboxes later
        // turn either row or column selection off.
        table.setCellSelectionEnabled(true);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setIntercellSpacing(new Dimension(0, 0)); // Remove padding
        CellRenderer renderer = new CellRenderer();
        ZenithJSONParser jsonParser = new ZenithJSONParser();

        // Entry i describes table column i. Every entry is read for "type", and MAP and LIST
        // entries are also read for "data", which holds JSON.
        ArrayList<HashMap<String, String>> columnData = Control.getColumns();
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);

            // A MAP column's dropdown lists the keys of the JSON object in keySet order, with the
            // first key preselected. Any exception, including a failed decode or cast, only prints
            // a stack trace, and the column keeps its default text editor.
            if (columnData.get(i).get("type").equals("MAP")) {
                try {
                    ZPEMap z = (ZPEMap) jsonParser.jsonDecode(columnData.get(i).get("data"), false);
                    String[] dropdownOptions = new String[z.size()];
                    int j = 0;
                    if (columnData.get(i).get("type").equals("MAP")) {

                        for (ZPEType m : z.keySet()) {
                            dropdownOptions[j++] = m.toString();
                        }
                    }

                    Object selected = dropdownOptions[0];
                    table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(Control.createComboBox(dropdownOptions, selected, table)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (columnData.get(i).get("type").equals("LIST")) {
                try {
                    ZPEList z = (ZPEList) jsonParser.jsonDecode(columnData.get(i).get("data"), false);
                    String[] dropdownOptions = new String[z.size()];
                    int j = 0;

                    for (ZPEType m : z) {
                        dropdownOptions[j++] = m.toString();
                    }
                    // An empty LIST has no first item, and its dropdown starts with nothing
                    // selected.
                    Object selected = dropdownOptions.length > 0 ? dropdownOptions[0] : null;
                    table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(Control.createComboBox(dropdownOptions, selected, table)));
                } catch (MalformedJSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        Control.autoResizeColumnWidths(table);

        Font headerFont = UIManager.getFont("TableHeader.font");
        Font customFont = new Font(headerFont.getName(), Font.PLAIN, 14);
        table.setFont(customFont);
        // Row height is the font size plus 10, so 14-point text gives 24-pixel rows.
        table.setRowHeight(customFont.getSize() + 10);

        // Set font size for table header
        table.getTableHeader().setFont(new Font(headerFont.getName(), Font.BOLD, 14));
        table.getTableHeader().setPreferredSize(new Dimension(0, 50));
        // With reordering off, view column i always equals model column i. The per-index editor
        // setup above and the column-name loops in the template actions rely on that.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setBackground(new Color(128, 128, 128)); // Set header background color
        table.getTableHeader().setForeground(new Color(51, 51, 51)); // Set header foreground color
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());

        // Main content panel holding the table and the sidebar
        JPanel mainContent = new JPanel(new BorderLayout());
        // The 3-pixel black line border frames both the table and the sidebar inside the content
        // pane's CENTER.
        mainContent.setBorder(new LineBorder(Color.BLACK, 3));

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY)); // Bottom and right border only
        mainContent.add(scrollPane, BorderLayout.CENTER);

        // Add sidebar panel to the main window
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        // The preferred width is 200. The height is read from the frame as it stands now, 600
        // after setSize, although BorderLayout stretches an EAST component to the container's
        // height anyway.
        sidebar.setPreferredSize(new Dimension(200, this.getHeight()));
        sidebar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY)); // Bottom border only
        sidebar.setBackground(new Color(230, 230, 230)); // Entire background
        sidebar.setForeground(Color.BLACK); // Text colour

        JButton addRowButton = new FullyRoundedButton("Add Row");
        JButton removeRowButton = new FullyRoundedButton("Remove Row");
        JButton openReportViewButton = new FullyRoundedButton("Open Report View");

        JLabel infoLabel = new JLabel("<html><b>Quick Actions</b></html>");

        JPanel sidebarContent = new JPanel();
        sidebarContent.setBorder(BorderFactory.createEmptyBorder(20, 10, 5, 10));
        sidebarContent.add(infoLabel);
        sidebarContent.add(Box.createVerticalStrut(10)); // Add spacing
        sidebarContent.add(addRowButton);
        sidebarContent.add(Box.createVerticalStrut(5)); // Add spacing
        sidebarContent.add(removeRowButton);
        sidebarContent.add(Box.createVerticalStrut(5)); // Add spacing
        sidebarContent.add(openReportViewButton);


        sidebar.add(sidebarContent);
        mainContent.add(sidebar, BorderLayout.EAST);

        getContentPane().add(mainContent, BorderLayout.CENTER);


        // Footer with copyright information
        JLabel footerLabel = new JBFooter("<html>&copy; A N Other 2025 version "+ jbTAR.VERSION_MAJOR+"."+jbTAR.VERSION_MINOR+" (<em>"+ jbTAR.VERSION_NAME+"</em>) build "+ jbTAR.getBuildVersion()+"</html>");

        // The footer text is built once, here, from the version constants and the build number.
        getContentPane().add(footerLabel, BorderLayout.SOUTH);


        // The button appends a blank row at the end of the model and scrolls to the first cell of
        // the last row.
        addRowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tableModel.addRow(new Object[tableModel.getColumnCount()]);
                table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
            }
        });

        removeRowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getSelectedRow returns a view index, but removeRow takes a model index, so it is
                // converted: with sorting or a filter active, these can point to different rows.
                int selectedRow = table.getSelectedRow();
                if (selectedRow != -1) {
                    // The view index is converted before removal. For example, with a descending
                    // sort, view row 0 may be model row 9, and removing index 0 directly would
                    // delete a different person's row.
                    tableModel.removeRow(table.convertRowIndexToModel(selectedRow));
                } else {
                    JOptionPane.showMessageDialog(ReportBuilder.this, "You must select a row first");
                }
            }
        });

        openReportViewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openReportView();
            }
        });

        // Once a report view has been opened, each settled selection change rebuilds that row's
        // report and shows the window again if it was hidden. Before openReportView has run,
        // selection changes do nothing here.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    int selectedRow = table.getSelectedRow();
                    if (selectedRow != -1) {
                        if (linkedReporter != null) {
                            String report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table);
                            linkedReporter.setContent(report);

                            if (!linkedReporter.isVisible()) {
                                linkedReporter.setVisible(true);
                            }
                        }

                    }
                }
            }
        });

        // The chosen CSV is loaded into the model and the columns are resized to fit.
        // Control.removeToLastRow runs after the dialog closes, whether it was approved or
        // cancelled.
        importItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Import File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                String filePath = selectedFile.getAbsolutePath();

                Control.importFromCsv(filePath, tableModel);
                Control.autoResizeColumnWidths(table);
            }
            Control.removeToLastRow(tableModel);

        });



        saveAsItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("jbTAR Database Files (*.jbtardb)", "jbtardb"));
            int result = fileChooser.showSaveDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                String path = "";
                // The extension check ignores case, so "report" becomes "report.jbtardb" while
                // "Report.JBTARDB" is kept as it is.
                if (!selectedFile.getName().toLowerCase().endsWith(".jbtardb")) {
                    path = selectedFile.getAbsolutePath() + ".jbtardb";
                    selectedFile = new File(path);
                }

                // Get full path
                String fullPath = selectedFile.getAbsolutePath();

                // The sheet is saved under the title bar's text, which is the name openFile
                // restores. The saved file becomes the current one, so double-clicking the title
                // opens its folder.
                saveFile(fullPath);
                currentFile = fullPath;

                recentFilesManager.addRecentFile(fullPath);
                updateRecentFiles();
            }
        });


        // Export follows the same pattern as Save As, appending ".csv" when it is missing. A write
        // failure is reported in a dialog showing the exception's message, and the window stays as
        // it was.
        exportToCsvItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));
            int result = fileChooser.showSaveDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                String path = "";
                if (!selectedFile.getName().toLowerCase().endsWith(".csv")) {
                    path = selectedFile.getAbsolutePath() + ".csv";
                    selectedFile = new File(path);
                }

                // Get full path
                String fullPath = selectedFile.getAbsolutePath();

                // The CSV text is built from the table, which is passed to Control.toCSV, rather
                // than from the model.
                String out = Control.toCSV(table);
                try {
                    HelperFunctions.writeFile(fullPath, out, false);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error. The export was unsuccessful.", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        newItem.addActionListener(e -> {
            // Clearing the rows and adding one blank row restores the state from the constructor.
            // The undo history goes too, so older cell edits are not undone onto the new sheet.
            tableModel.setRowCount(0);
            tableModel.addRow(new Object[tableModel.getColumnCount()]);
            undoManager.discardAllEdits();
            _titleBar.setLabelText("Untitled");
            currentFile = null;
        });

        // Picking a file goes through openFile, which also updates the recent list, the title and
        // currentFile when loading succeeds.
        openItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Open File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("jbTAR Database Files (*.jbtardb)", "jbtardb"));
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                String filePath = selectedFile.getAbsolutePath();
                openFile(filePath);
            }
        });


        exitItem.addActionListener(e -> System.exit(0));

        // Each menu action checks canUndo or canRedo first, so choosing it with an empty history
        // does nothing instead of throwing.
        undoItem.addActionListener(e -> {
            if (undoManager.canUndo()) {
                undoManager.undo();
            }
        });

        redoItem.addActionListener(e -> {
            if (undoManager.canRedo()) {
                undoManager.redo();
            }
        });

        cutItem.addActionListener(e -> {
            Control.copyTableSelectionToClipboard(table);
            Control.deleteSelectedCells(table);
        });
        copyItem.addActionListener(e -> Control.copyTableSelectionToClipboard(table));
       pasteItem.addActionListener(e -> Control.pasteClipboardIntoTable(table));

        findItem.addActionListener(e -> {
            FindReplaceDialog findDialog = new FindReplaceDialog(this, table);
            findDialog.setVisible(true);
        });

        // Checking this box turns row selection off, which leaves whole-column selection, and the
        // if below is skipped. Unchecking it turns row selection back on, and the if then turns
        // column selection off and unticks the other box, so the table ends in whole-row
        // selection.
        showColumnSelection.addActionListener(e -> {
            table.setRowSelectionAllowed(!showColumnSelection.isSelected());
            if (table.getRowSelectionAllowed()) {
                table.setColumnSelectionAllowed(false);
                showRowSelection.setSelected(false);
            }
        });

        // This mirrors the column checkbox. Checking it leaves whole-row selection, and unchecking
        // it ends in whole-column selection with the column box unticked.
        showRowSelection.addActionListener(e -> {
            table.setColumnSelectionAllowed(!showRowSelection.isSelected());
            if (table.getColumnSelectionAllowed()) {
                table.setRowSelectionAllowed(false);
                showColumnSelection.setSelected(false);
            }
        });

        openReportViewItem.addActionListener(e -> openReportView());


        // The filters are read as soon as setVisible returns. A row passes only if, for every
        // filtered column index, its value's text is in that column's selected set. With filters
        // {2: {"A","B"}}, a row whose column 2 holds "C" or is empty is hidden. An empty map shows
        // every row, and each new filter replaces the previous one on the sorter.
        filterMenu.addActionListener(e -> {
            ReportFilterWindow filterWindow = new ReportFilterWindow(this, table);
            filterWindow.setVisible(true); // Show the window

            // Retrieve selected values after closing
            Map<Integer, Set<String>> filters = filterWindow.getSelectedFilters();

            // Apply filters to JTable
            RowFilter<Object, Object> filter = new RowFilter<>() {
                @Override
                public boolean include(Entry<?, ?> entry) {
                    for (Map.Entry<Integer, Set<String>> e : filters.entrySet()) {
                        Object value = entry.getValue(e.getKey());

                        // Exclude rows where the column is blank or not one of the selected values
                        if (value == null || !e.getValue().contains(value.toString())) {
                            return false;
                        }
                    }
                    return true;
                }
            };

            sorter.setRowFilter(filter);
        });

        // The template editor receives the current column names, in view order, which matches
        // model order because reordering is disabled.
        openReportTemplateItem.addActionListener(e -> {
            String[] headers = new String[table.getColumnCount()];

            for (int i = 0; i < table.getColumnCount(); i++) {
                headers[i] = table.getColumnName(i);
            }

            ReportTemplateEditor.open(this, headers);
        });


        generateAllReportItem.addActionListener(e -> generateReports());

        mailMergeReports.addActionListener(e -> mergeReports());

        // Each click builds a new ZPE runtime and macro editor. The table and this frame are
        // handed to macros wrapped as TableObject and WindowObject.
        macroEditorItem.addActionListener(e -> {

            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(1);
            ZPEMacroInterface i = new ZPEMacroInterface(runtime, new ZPEObject[]{new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table), new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), this)});
            i.setVisible(true);
            i.setLocationRelativeTo(this);
        });

        addNewRowItem.addActionListener(e -> {
            tableModel.addRow(new Object[tableModel.getColumnCount()]);
            table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
        });

        removeRowItem.addActionListener(e -> {
            int selectedRow = table.getSelectedRow();
            if (selectedRow != -1) {
                tableModel.removeRow(table.convertRowIndexToModel(selectedRow));
            } else {
                JOptionPane.showMessageDialog(ReportBuilder.this, "You must select a row first");
            }
        });


        // requireNonNull makes a missing icon resource fail construction with a
        // NullPointerException.
        CustomTitleBar.rightPanelButton generateReports = new CustomTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(this.getClass().getResource("/files/reports.png"))),
                new Color(255, 181, 0));
        generateReports.setToolTipText("Generate Reports");
        generateReports.addActionListener(e -> generateReports());

        _titleBar.addRightButton(generateReports);

        CustomTitleBar.rightPanelButton openTemplateEditor = new CustomTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(this.getClass().getResource("/files/template.png"))),
                new Color(255, 181, 0));
        openTemplateEditor.setToolTipText("Open template editor");
        openTemplateEditor.addActionListener(e -> {

            String[] headers = new String[table.getColumnCount()];

            for (int i = 0; i < table.getColumnCount(); i++) {
                headers[i] = table.getColumnName(i);
            }

            ReportTemplateEditor.open(this, headers);
        });
        _titleBar.addRightButton(openTemplateEditor);

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char keyChar = e.getKeyChar();

                // Typing a digit on a dropdown cell starts editing and selects an item counted
                // from 1, so with items A, B and C, typing 2 picks B. A 0, or a number greater
                // than the item count, only opens the editor. For cells without a dropdown the key
                // is not consumed.
                if (Character.isDigit(keyChar)) {
                    int selectedRow = table.getSelectedRow();
                    int selectedCol = table.getSelectedColumn();

                    if (selectedRow == -1 || selectedCol == -1) return;

                    table.editCellAt(selectedRow, selectedCol);

                    Component editor = table.getEditorComponent();

                    if (editor instanceof JComboBox) {
                        JComboBox comboBox = (JComboBox) editor;

                        int index = Character.getNumericValue(keyChar);
                        if (index > 0 && index <= comboBox.getItemCount()) {
                            comboBox.setSelectedIndex(index - 1);
                        }

                        comboBox.requestFocusInWindow();
                        e.consume();
                    }

                } else if (Character.isAlphabetic(keyChar)) {
                    String code = "" + keyChar;
                    code = code.toUpperCase();

                    int selectedRow = table.getSelectedRow();
                    int selectedCol = table.getSelectedColumn();

                    if (selectedRow == -1 || selectedCol == -1) return;

                    table.editCellAt(selectedRow, selectedCol);

                    Component editor = table.getEditorComponent();

                    if (editor instanceof JComboBox) {
                        JComboBox comboBox = (JComboBox) editor;

                        int index = 0;

                        // Letters select by prefix, ignoring case. The loop does not stop at the
                        // first match, so the last matching item wins: with Apple, Avocado and
                        // Banana, typing a selects Avocado. index always equals i here.
                        for (int i = 0; i < comboBox.getItemCount(); i++) {
                            Object item = comboBox.getItemAt(i);

                            String str = item.toString();

                            if (str.toLowerCase().startsWith(code.toLowerCase()))
                                comboBox.setSelectedIndex(index);
                            index++;
                        }

                        comboBox.requestFocusInWindow();
                        e.consume();
                    }
                }
            }
        });

        // Only a bare Delete or Backspace clears cells; with any modifier held, the key passes on
        // unchanged.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Check if Delete or Backspace key is pressed
                if (!e.isShiftDown() && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                        // Iterate through selected rows and columns
                        int[] selectedRows = table.getSelectedRows();
                        int[] selectedCols = table.getSelectedColumns();

                        // Every selected row is paired with every selected column, so the
                        // rectangle that spans the selection is cleared. Rows 1 and 3 with columns
                        // 0 and 2 clear four cells, including the two that were not themselves
                        // highlighted.
                        for (int row : selectedRows) {
                            for (int col : selectedCols) {
                                // The selected indexes are view indexes, so the cell is written
                                // through the table. Each cleared cell fires its own UPDATE, so the
                                // last-row listener and the undo listener both see every cell.
                                table.setValueAt(null, row, col); // Clear the cell
                            }
                        }
                        e.consume(); // Prevent default behavior
                    }
                }
            }
        });

        // This keeps a spare row at the bottom. With 5 rows, entering a value in row index 4
        // appends row 5, while a blank or whitespace-only value adds nothing. For an event that
        // covers several rows, only its first row is checked.
        tableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    int editedRow = e.getFirstRow();

                    // Check if edited row is the last row
                    if (editedRow == tableModel.getRowCount() - 1) {
                        // Check if any cell in the row has data
                        boolean rowHasData = false;
                        for (int col = 0; col < tableModel.getColumnCount(); col++) {
                            Object val = tableModel.getValueAt(editedRow, col);
                            if (val != null && !val.toString().trim().isEmpty()) {
                                rowHasData = true;
                                break;
                            }
                        }

                        // If the last row has data, add a new empty row
                        if (rowHasData) {
                            // addRow fires an INSERT event rather than an UPDATE, so this listener
                            // does not react to its own new row.
                            tableModel.addRow(new Object[tableModel.getColumnCount()]);
                        }
                    }
                }
            }
        });
        // The sidebar button and the menu item are enabled only while a row is selected, and they
        // are updated once each selection change settles.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    int selectedRow = table.getSelectedRow();
                    removeRowButton.setEnabled(selectedRow != -1);
                    removeRowItem.setEnabled(selectedRow != -1);
                }
            }
        });


        // Unlike the other website items, a failure here is rethrown unchecked from the click
        // handler.
        websiteItem.addActionListener(e -> {
            try {
                HelperFunctions.openWebsite("https://www.author-site.example/projects/education/jbtar/");
            } catch (URISyntaxException | IOException ex) {
                throw new RuntimeException(ex);
            }
        });

        aboutItem.addActionListener(e -> showAbout());

        // This runs after all the other listeners have been added.
        startUndoService();
    }

    /**
     * Starts a service that allows cell edits to be undone.
     */
    private void startUndoService() {

        // previousValueHolder also takes the selected cell's value on a key or mouse press; the
        // model's write replaces it with the written cell's own.

        // Capture old value before edit
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // getSelectedRow, getSelectedColumn and the table's getValueAt all work in view
                // coordinates, so the value read is the one in the cell the user sees, even when
                // the rows are sorted or filtered.
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();
                if (row != -1 && col != -1) {
                    previousValueHolder[0] = table.getValueAt(row, col);
                }
            }
        });

        // Also handle edits via mouse
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();
                if (row != -1 && col != -1) {
                    previousValueHolder[0] = table.getValueAt(row, col);
                }
            }
        });

        // Capture the change in value
        tableModel.addTableModelListener(e -> {
            // Only UPDATE events become edits. Inserted and removed rows, such as the spare row
            // added by the other listener, Add Row or Remove Row, cannot be undone.
            if (e.getType() != TableModelEvent.UPDATE) return;

            int row = e.getFirstRow();
            int col = e.getColumn();

            // The bounds check drops events that span the whole table or header, which report
            // TableModelEvent.ALL_COLUMNS (-1) as their column, and any event whose row is outside
            // the model.
            if (row >= 0 && col >= 0 && row < tableModel.getRowCount() && col < tableModel.getColumnCount()) {
                Object newValue = tableModel.getValueAt(row, col);
                // A single shared slot holds the "before" value, filled by the model just before
                // it wrote this cell, so a paste, find/replace, a multi-cell delete or a macro
                // records each cell's own old value.
                Object oldValue = previousValueHolder[0];

                // Undo and redo call setValueAt, which fires this listener again. They give the
                // slot the value they write first, so the values are equal and no edit is queued
                // while the UndoManager is still in the middle of undo().
                if (!Objects.equals(oldValue, newValue)) {
                    // For example, entering 7 over 5 in model cell (2,1) queues an edit with
                    // before = 5 and after = 7. Undo writes 5 back, the listener then sees old 5
                    // and new 5 as equal, and no edit is queued. The row and column are captured
                    // as model indexes.
                    final Object before = oldValue;
                    final Object after = newValue;

                    undoManager.addEdit(new AbstractUndoableEdit() {
                        @Override
                        public void undo() throws CannotUndoException {
                            // super.undo checks canUndo and updates the edit's state, throwing
                            // CannotUndoException before any cell is touched when the edit can't
                            // be undone. super.redo below works the same way.
                            super.undo();
                            previousValueHolder[0] = before;
                            replayingEdit = true;
                            tableModel.setValueAt(before, row, col);
                            replayingEdit = false;
                        }

                        @Override
                        public void redo() throws CannotRedoException {
                            super.redo();
                            previousValueHolder[0] = after;
                            replayingEdit = true;
                            tableModel.setValueAt(after, row, col);
                            replayingEdit = false;
                        }

                        @Override
                        public String getPresentationName() {
                            // UndoManager builds its undo and redo presentation names from this
                            // label.
                            return "Cell Edit";
                        }
                    });
                }
            }
        });

        // These sit in the same input map as the constructor's cut, copy, paste and find bindings,
        // and they match the Edit menu's accelerators.
        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = table.getActionMap();

        // Undo
        KeyStroke undo = KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        im.put(undo, "Undo");
        am.put("Undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canUndo()) undoManager.undo();
            }
        });

        // Redo
        KeyStroke redo = KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        im.put(redo, "Redo");
        am.put("Redo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canRedo()) undoManager.redo();
            }
        });
    }

    /**
     * Shows the about window.
     */
    private void showAbout() {
        // The message is plain text built from the jbTAR and ZPE build constants each time the
        // dialog opens.
        String msg = "";
        msg += "jbTAR version "+ jbTAR.VERSION_MAJOR+"."+ jbTAR.VERSION_MINOR +"."+jbTAR.getBuildVersion()+" ["+ jbTAR.VERSION_NAME +"]\n";
        msg += "Built on: "+ jbTAR.getBuildDate()+" at "+ jbTAR.getBuildTime()+"\n";
        msg += "Copyright A N Other 2025\n";
        msg += "\n";
        msg += "Powered by: \n";
        msg += "ZPE version 1.13.6."+ ZPE.getBuildVersion()+" [Goodramgate]\n";
        msg += "Built on: "+ ZPE.getBuildDate()+" at "+ZPE.getBuildTime()+"\n";
        msg += "Copyright A N Other 2011 - 2025";
        msg += "\n\nFor more information visit\nhttps://www.author-site.example/projects/education/jbtar/";

        RoundedButton btnVisitWebsiteButton = new RoundedButton("Visit website");
        btnVisitWebsiteButton.addActionListener(e -> {
            try{
                HelperFunctions.openWebsite("https://www.author-site.example/projects/education/jbtar/");
            }
            catch (Exception ex){
                JOptionPane.showMessageDialog(getContentPane(), "Could not open the solnotra.tracking.ReportBuilder website", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        // The generated about panel is hosted in an option pane with the logo as its icon. The
        // empty options array means the pane shows no buttons of its own.
        JOptionPane op = new JOptionPane(AboutDialog.generateAboutDialog("jbTAR", msg, btnVisitWebsiteButton).getContentPane(),
                JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, logoFull, new String[0]);

        // 2. Create a dialog from that option pane.
        JDialog dlg = op.createDialog(this, "About jbTAR");
        // 3. Set the dialog modal so that it blocks until the user closes it.
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setVisible(true);

    }

    /**
     * Starts the process to generate a single list of all reports.
     */
    void generateReports() {
        // The output path is chosen before the columns, so cancelling the column dialog after
        // picking a path writes nothing. ".docx" is appended when the chosen name lacks it,
        // ignoring case.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save File");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));
        int result = fileChooser.showSaveDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            if (!selectedFile.getName().toLowerCase().endsWith(".docx")) {
                selectedFile = new File(selectedFile.getAbsolutePath() + ".docx");
            }

            String fullPath = selectedFile.getAbsolutePath();

            ColumnSelectionDialog dialog = new ColumnSelectionDialog(this, table);
            dialog.setVisible(true); // Open modal dialog
            // A null result means the selection was cancelled. Otherwise the map of column indexes
            // to strings is passed unchanged to exportTableToWord, along with the stored template.
            Map<Integer, String> selectedColumns = dialog.getSelectedColumns();

            if (selectedColumns != null) {
                ReportGenerator.exportTableToWord(template, table, new File(fullPath), selectedColumns);
                // The new document is opened in the desktop's default application when possible,
                // and a failure to open it is ignored.
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(new File(fullPath));
                    } catch (IOException ignored) {
                    }
                }
            } else {
                System.out.println("Selection was cancelled.");
            }
        }
    }


    /**
     * Starts the process to mail merge reports.
     */
    void mergeReports() {

        // The first dialog picks the Word template to merge.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open template");

        fileChooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));
        int result = fileChooser.showOpenDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // A name that doesn't end in ".docx" ends the method silently, whereas generateReports
            // appends the extension instead.
            if (!selectedFile.getName().toLowerCase().endsWith(".docx")) {
                // Not a Word document
                return;
            }

            String fullPath = selectedFile.getAbsolutePath();

            // The second chooser allows only directories and turns off the all-files filter.
            JFileChooser templateChooser = new JFileChooser();
            templateChooser.setDialogTitle("Choose save location");
            templateChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            templateChooser.setAcceptAllFileFilterUsed(false);

            int result2 = templateChooser.showOpenDialog(this);
            if (result2 == JFileChooser.APPROVE_OPTION) {
                File dir = templateChooser.getSelectedFile();
                if (dir != null) {


                    try {
                        // An IOException is rethrown unchecked, so the output folder is not opened
                        // after a failed merge.
                        ReportGenerator.generateIndividualReports(fullPath, dir.getAbsolutePath(), table);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                    if (Desktop.isDesktopSupported()) {
                        try {
                            Desktop.getDesktop().open(new File(dir.getAbsolutePath()));
                        } catch (IOException ignored) {
                        }
                    }

                }
            }


        }
    }

    /**
     * Only maximiseButtonClicked flips this, once per click; it starts false.
     */
    private boolean isMaximised = false; // Keeps track of the state

    /**
     * Handles the maximize button click.
     */
    private void maximiseButtonClicked() {
        // Restoring always returns the frame to a fixed, centred 800 by 600, not to the size it
        // had before it was maximised.
        if (isMaximised) {
            this.setExtendedState(JFrame.NORMAL);
            this.setSize(800, 600); // Set preferred size on the JFrame
            this.setLocationRelativeTo(null); // Center on the screen
            this.getContentPane().setPreferredSize(new Dimension(800, 600)); // For Swing components
            this.getContentPane().revalidate(); // Revalidate to apply size changes
            this.getContentPane().repaint();
        } else {
            // A null preferred size lets the content pane compute its own size again to fill the
            // maximised frame.
            maximiseToCurrentScreen(_frame);
            this.getContentPane().setPreferredSize(null);
            this.getContentPane().revalidate();
            this.getContentPane().repaint();
        }
        isMaximised = !isMaximised; // Toggle state
    }

    /**
     * Maximises a given frame to the screen it is found on.
     * @param frame The frame to maximise.
     */
    public void maximiseToCurrentScreen(JFrame frame) {
        GraphicsConfiguration gc = frame.getGraphicsConfiguration();
        Rectangle screenBounds = gc.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        // The usable area is the screen bounds minus insets such as a taskbar. A 1920 by 1080
        // screen at origin (0,0) with a 40-pixel bottom inset gives bounds of (0, 0, 1920, 1040).
        // The frame's GraphicsConfiguration picks the monitor the frame is on now.
        int x = screenBounds.x + screenInsets.left;
        int y = screenBounds.y + screenInsets.top;
        int width = screenBounds.width - screenInsets.left - screenInsets.right;
        int height = screenBounds.height - screenInsets.top - screenInsets.bottom;

        frame.setBounds(x, y, width, height); // Resize manually
        // The native maximise is requested after the bounds have been set by hand.
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH); // Fallback/native maximize
    }

    /**
     * Opens the report view.
     */
    private void openReportView(){
        // With no selected row, the view shows the placeholder text instead of a report.
        String report = "No row selected";

        if (table.getSelectedRow() > -1) {
            report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table);
        }

        // The first call creates the single ReportView kept in linkedReporter, and later calls
        // reuse it and refresh its content.
        if (linkedReporter == null) {
            linkedReporter = new ReportView(report);
            linkedReporter.setVisible(true);
        } else {
            linkedReporter.setContent(report);
            linkedReporter.setVisible(true);
        }
    }

    /**
     * Opens a file located at a path.
     * @param filePath The path of the file to open.
     */
    void openFile(String filePath){

        try {
            // loadGenericTableData returns the stored sheet name or null, and a null keeps the
            // current title label.
            String name = Control.loadGenericTableData(tableModel, table, filePath);
            Control.autoResizeColumnWidths(table);

            if(name != null){
                _titleBar.setLabelText(name);
            }

            // These steps run only after a successful load. On SQLException the recent list, the
            // title and currentFile stay as they were, and an error dialog is shown.
            recentFilesManager.addRecentFile(filePath);
            updateRecentFiles();
            currentFile = filePath;
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, "Error. Opening this file was unsuccessful. This file could have a different format to the data format (error 0x1).", "Error opening file.", JOptionPane.ERROR_MESSAGE);

        }

    }

    /**
     * Saves a file somewhere on disk.
     * @param fullPath The full path to save the file to.
     */
    void saveFile(String fullPath) {
            // The title bar label is stored as the sheet's name along with the model's rows.
            // Updating currentFile and the recent list is left to the caller.
            Control.saveCellsTableWithDynamicColumns(_titleBar.getLabelText(), tableModel, fullPath);
    }
}
