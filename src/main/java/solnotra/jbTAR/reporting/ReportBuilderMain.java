package solnotra.jbTAR.reporting;

import solnotra.RecentFilesManager;
import solnotra.jbTAR.FileWatcherThread;
import solnotra.jbTAR.jbTAR;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfAboutDialog;
import solnotra.ui.BalfContextMenu;
import solnotra.ui.BalfLabel;
import solnotra.ui.BalfLafManager;
import solnotra.ui.BalfMenuBar;
import solnotra.ui.BalfMenuBar.CheckBoxMenuItem;
import solnotra.ui.BalfMenuBar.Menu;
import solnotra.ui.BalfMenuBar.MenuItem;
import solnotra.ui.BalfMenuBar.Separator;
import solnotra.ui.BalfPanel;
import solnotra.ui.BalfRoundedButton;
import solnotra.ui.BalfScrollbar;
import solnotra.ui.BalfTitleBar;
import solnotra.ui.BalfWindow;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.gui.ZPEMacroInterface;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.os.macos.macOS;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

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
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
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
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class ReportBuilderMain extends BalfWindow {

    private static final List<String> outputLines = new ArrayList<>();
    static OutputViewer outputViewer;

    private final BalfMenuBar menuBar;
    private final UndoManager undoManager = new UndoManager();
    // The value of a cell as it was before its latest edit. The model notes it on every write,
    // except while an undo or redo writes its own value (replayingEdit).
    private final Object[] previousValueHolder = new Object[1];
    private boolean replayingEdit = false;
    private final DataTable table;
    private final DefaultTableModel tableModel;
    private final BalfWindow _frame = this;

    final BalfMenuBar.CheckBoxMenuItem showMapPreview;

    private final BalfMenuBar.CheckBoxMenuItem darkModeItem;
    private final BalfContextMenu.MenuItem hideColumnContextItem;

    private final BalfMenuBar.MenuItem cutItem;
    private final BalfMenuBar.MenuItem copyItem;
    private final BalfContextMenu.MenuItem cutItemContextItem;
    private final BalfContextMenu.MenuItem copyItemContextItem;
    private final BalfMenuBar.MenuItem hideColumnItem;

    private final BalfMenuBar.MenuItem unhideColumnItem;
    RecentFilesManager recentFilesManager;
    String currentFile = null;
    Color borderColor = new Color(30, 60, 80);

    MapViewSelector floatingOptionsWindow;
    ReportView linkedReporter = null;
    ImageIcon logoFull;
    String template = "";

BalfMenuBar.Menu fileMenu;
    BalfMenuBar.Menu recentFiles;
    Properties mainProperties;
    boolean propertiesChanged = false;
    BalfScrollbar scrollPane;
    BalfMenuBar.CheckBoxMenuItem useMacMenuBarMenuItem;
    boolean useMacMenuBar;
    private boolean isMaximised = false;

    /**
     * This function starts the user interface system.
     *
     */
    public ReportBuilderMain() {
        super("jbTAR :: Report Builder", 0, new Color(40, 75, 99), new Color(30, 60, 80), Color.white);
        String path = jbTAR.INSTALL_PATH + "gui.properties";
        File f = new File(path);
        if (!f.exists()) {
            // The first start writes an empty settings file, so that it can be read below.
            propertiesChanged = true;
            saveGUISettings(new Properties());
            propertiesChanged = false;
        }
        try {
            mainProperties = solnotra.HelperFunctions.readProperties(jbTAR.INSTALL_PATH + "/gui.properties");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        boolean useSimpleUI = false;
        if (mainProperties.containsKey("USE_SIMPLE_UI")) {
            useSimpleUI = mainProperties.get("USE_SIMPLE_UI").toString().equals("true");
        }
        // Screen-menu-bar requests are applied only on macOS.
        if (solnotra.HelperFunctions.isMac() && useMacMenuBar) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        if (!useSimpleUI) {
            initialise();
        }
        this.setTitle("jbTAR :: Report Builder");
        redirectSystemOut();

        menuBar = new BalfMenuBar(new Color(40, 75, 99), new Color(30, 60, 80), Color.white, new Color(60, 100, 130), Color.white);

        fileMenu = new BalfMenuBar.Menu("File", menuBar);
        recentFiles = new BalfMenuBar.Menu("Recent files", menuBar);

        this.getContentPane().setBackground(borderColor);
        this.getContentPane().setMinimumSize(new Dimension(600, 400));

        // USE_MAC_SIMPLEBAR uses inverted sense: "true" turns the screen menu bar off, and any
        // other value turns it on.
        if(mainProperties.containsKey("USE_MAC_SIMPLEBAR")){
            useMacMenuBar = !mainProperties.get("USE_MAC_SIMPLEBAR").toString().equals("true");
        }

        // On macOS, Swing's menu bar is used only when enabled. Otherwise the custom in-window
        // menu is used.
        if(solnotra.HelperFunctions.isMac() && useMacMenuBar){
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            JMenuBar newMenu = menuBar.toJMenuBar();
            this.setJMenuBar(newMenu);
        }else{
            this.setMenu(menuBar);
            this.getMenu().setPaneColour(new Color(17, 127, 251));
        }

        if (!useSimpleUI) {
            this.setTitleBarText("Untitled");
            this.getTitleBar().setTitleBarLabelListener(e -> {
                if (e.getClickCount() == 2) {
                    // A double-click opens the folder of the current file. An untitled sheet has
                    // no folder to open.
                    if(currentFile != null){
                        File folder = new File(currentFile).getParentFile();

                        // Check if Desktop is supported
                        if (Desktop.isDesktopSupported()) {
                            try {
                                Desktop.getDesktop().open(folder);
                            } catch (IOException ex) {
                            }
                        }
                    }
                } else {
                    // Any other click offers a rename, and cancelling, which returns null, keeps
                    // the old title.
                    String renamed = RenameReport.showRenameDialog(this, getTitleBar().getLabelText());
                    if (renamed != null) {
                        getTitleBar().setLabelText(renamed);
                    }
                }
            });
            this.getTitleBar().setMaximiseButtonListener(e -> maximiseButtonClicked());
            this.getTitleBar().setCloseListener(e -> {
                closeUp();
                // closeUp runs before exit so that the window geometry is stored first.
                System.exit(0);
            });
        }

        URL imagePath = ReportBuilderMain.class.getResource("/files/jbTAR_logo_big.png");
        // The logo path is checked only when assertions are enabled, and otherwise a missing logo
        // reaches the ImageIcon constructor as null.
        assert imagePath != null;
        logoFull = new ImageIcon(imagePath);

        if(solnotra.HelperFunctions.isMac()){
            this.setIconImage(jbTAR.macIcon.getImage());
        }else{
            this.setIconImage(jbTAR.icon.getImage());
        }
        try {
            if (Taskbar.isTaskbarSupported()) {
                Taskbar taskbar = Taskbar.getTaskbar();
                if(solnotra.HelperFunctions.isMac()){
                    taskbar.setIconImage(jbTAR.macIcon.getImage());
                }else{
                    taskbar.setIconImage(jbTAR.icon.getImage());
                }
            }
        } catch (Exception e) {
        }
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.put("swing.aatext", true);
            System.setProperty("awt.useSystemAAFontSettings", "on");
        } catch (Exception e) {
        }


        int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        this.setSize(800, 600);

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null);
        try {
            mainProperties = solnotra.HelperFunctions.readProperties(path);
            // DARK_MODE is applied before the menus are built, so the Dark Mode item below starts
            // in the saved state.
            if (mainProperties.containsKey("DARK_MODE")) {
                BalfLafManager.getInstance().toggleDarkMode(mainProperties.get("DARK_MODE").equals("true"));
            }
            readStandardProperties(mainProperties);
            // A window opened maximised restores on the first click and is stored as maximised.
            isMaximised = "true".equals(mainProperties.getProperty("MAXIMISED"));

        } catch (IOException e) {
            // Do nothing
        }

        MenuItem newItem = new MenuItem("New", menuBar);
        newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));

        MenuItem openItem = new MenuItem("Open", menuBar);
        openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));

        MenuItem importDataFromCsv = new MenuItem("Import Data from CSV", menuBar);

        MenuItem importColumnTemplate = new MenuItem("Import Columns from Configuration File", menuBar);

        MenuItem importStructureFromExistingDatabaseFile = new MenuItem("Import Structure from Existing Database File", menuBar);

        MenuItem saveAsItem = new MenuItem("Save As", menuBar);
        saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));

        MenuItem exportDataToCsv = new MenuItem("Export Data to CSV", menuBar);
        exportDataToCsv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, modifierKey));

        MenuItem exportStructureToConfigurationFile = new MenuItem("Export Columns to Configuration File", menuBar);

        MenuItem exitItem = new MenuItem("Exit", menuBar);
        if (solnotra.HelperFunctions.isMac()) {
            exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, modifierKey));
        } else {
            exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK));
        }

        recentFilesManager = new RecentFilesManager(jbTAR.INSTALL_PATH+"/jbtar.props", "jbTAR");

        Menu importMenu = new Menu("Import", menuBar);
        importMenu.add(importDataFromCsv);
        importMenu.add(importColumnTemplate);

        importMenu.add(importStructureFromExistingDatabaseFile);

        Menu exportMenu = new Menu("Export", menuBar);
        exportMenu.add(exportDataToCsv);
        exportMenu.add(exportStructureToConfigurationFile);


        fileMenu.add(newItem);
        fileMenu.add(new Separator(menuBar));
        fileMenu.add(openItem);
        fileMenu.add(recentFiles);
        fileMenu.add(importMenu);
        fileMenu.add(new Separator(menuBar));
        fileMenu.add(saveAsItem);
        fileMenu.add(exportMenu);
        fileMenu.add(new Separator(menuBar));
        fileMenu.add(exitItem);
        menuBar.add(fileMenu);

        updateRecentFiles();

        Menu editMenu = new Menu("Edit", menuBar);
        MenuItem undoItem = new MenuItem("Undo", menuBar);
        undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey));

        MenuItem redoItem = new MenuItem("Redo", menuBar);
        redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifierKey));

        cutItem = new MenuItem("Cut", menuBar);
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));

        copyItem = new MenuItem("Copy", menuBar);
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));

        MenuItem pasteItem = new MenuItem("Paste", menuBar);
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));

        MenuItem findItem = new MenuItem("Find", menuBar);
        findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifierKey));

        editMenu.add(undoItem);
        editMenu.add(redoItem);
        editMenu.add(new Separator(menuBar));
        editMenu.add(cutItem);
        editMenu.add(copyItem);
        editMenu.add(pasteItem);
        editMenu.add(new Separator(menuBar));
        editMenu.add(findItem);

        menuBar.add(editMenu);

        Menu reporting = new Menu("Reporting", menuBar);
        MenuItem openReportTemplateItem = new MenuItem("Open Report Template Editor", menuBar);

        MenuItem generateAllReportItem = new MenuItem("Generate List of Reports", menuBar);
        generateAllReportItem.setToolTipText("Generate all reports. Use this feature to generate a single list of everyone's reports.");
        MenuItem mailMergeReports = new MenuItem("Mail Merge Reports", menuBar);
        mailMergeReports.setToolTipText("Create a mail merge of reports. Use this feature to generate an individual report for each person.");
        reporting.add(openReportTemplateItem);
        reporting.add(generateAllReportItem);

        reporting.add(new Separator(menuBar));
        reporting.add(mailMergeReports);

        menuBar.add(reporting);

        // Menu Bar and Sub-Menus
        Menu viewMenu = new Menu("View", menuBar);
        CheckBoxMenuItem showRowSelection = new CheckBoxMenuItem("Show Row Selection", menuBar);

        CheckBoxMenuItem showColumnSelection = new CheckBoxMenuItem("Show Column Selection", menuBar);

        showMapPreview = new CheckBoxMenuItem("Show Map Previews", menuBar);
        darkModeItem = new CheckBoxMenuItem("Dark Mode", menuBar);
        if (BalfLafManager.getInstance().isDarkModeEnabled()) {
            darkModeItem.setSelected(true);
        }

        CheckBoxMenuItem useSimpleUIMenuItem = new CheckBoxMenuItem("Use Simple UI", menuBar);
        if (useSimpleUI) {
            useSimpleUIMenuItem.setSelected(true);
        }
        BalfContextMenu popupMenu = new BalfContextMenu(new Color(244, 244, 244), new Color(50, 50, 50), new Color(230, 230, 230), new Color(174, 174, 174));
        cutItemContextItem = new BalfContextMenu.MenuItem("Cut", popupMenu);
        copyItemContextItem = new BalfContextMenu.MenuItem("Copy", popupMenu);
        popupMenu.add(cutItemContextItem);
        popupMenu.add(copyItemContextItem);
        popupMenu.add(new BalfContextMenu.Separator(popupMenu));
        BalfContextMenu.MenuItem deleteItemContextItem = new BalfContextMenu.MenuItem("Delete Row", popupMenu);
        hideColumnContextItem = new BalfContextMenu.MenuItem("Hide column", popupMenu);
        popupMenu.add(deleteItemContextItem);
        popupMenu.add(hideColumnContextItem);


        hideColumnItem = new MenuItem("Hide Column(s)", menuBar);
        hideColumnItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, modifierKey | InputEvent.SHIFT_DOWN_MASK));
        hideColumnItem.setEnabled(false);

        unhideColumnItem = new MenuItem("Unhide all Column(s)", menuBar);
        unhideColumnItem.setEnabled(false);

        MenuItem filterMenu = new MenuItem("Filter", menuBar);

        viewMenu.add(showRowSelection);
        viewMenu.add(showColumnSelection);
        viewMenu.add(new Separator(menuBar));
        viewMenu.add(showMapPreview);
        viewMenu.add(new Separator(menuBar));
        viewMenu.add(darkModeItem);
        viewMenu.add(useSimpleUIMenuItem);

        if(solnotra.HelperFunctions.isMac()){
            useMacMenuBarMenuItem = new CheckBoxMenuItem("Use Mac Menubar", menuBar);
            if(useMacMenuBar){
                useMacMenuBarMenuItem.setSelected(true);
            }
        }

        if(solnotra.HelperFunctions.isMac()) {
            viewMenu.add(useMacMenuBarMenuItem);
        }
        viewMenu.add(new Separator(menuBar));
        viewMenu.add(hideColumnItem);
        viewMenu.add(unhideColumnItem);
        viewMenu.add(new Separator(menuBar));
        viewMenu.add(filterMenu);

        menuBar.add(viewMenu);

        Menu sheetMenu = new Menu("Sheet", menuBar);
        MenuItem editColumnData = new MenuItem("Edit Column Data", menuBar);
        editColumnData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, modifierKey));
        sheetMenu.add(editColumnData);

        MenuItem insertColumn = new MenuItem("Insert Column", menuBar);
        insertColumn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifierKey));
        sheetMenu.add(insertColumn);

        MenuItem deleteColumn = new MenuItem("Delete Column", menuBar);
        sheetMenu.add(deleteColumn);

        sheetMenu.add(new Separator(menuBar));
        MenuItem addNewEntryItem = new MenuItem("Add New Entry", menuBar);
        addNewEntryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, modifierKey));

        sheetMenu.add(addNewEntryItem);
        MenuItem removeEntryItem = new MenuItem("Remove Entry", menuBar);
        removeEntryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.SHIFT_DOWN_MASK | modifierKey));
        sheetMenu.add(removeEntryItem);

        menuBar.add(sheetMenu);
        Menu toolsMenu = new Menu("Tools", menuBar);

        MenuItem macroEditorItem = new MenuItem("Open ZPE Macro Interface Editor", menuBar);
        toolsMenu.add(macroEditorItem);

        toolsMenu.add(new Separator(menuBar));
        Menu usefulTools = new Menu("Useful tools", menuBar);
        MenuItem sexToPronoun = new MenuItem("Convert sex to pronoun", menuBar);
        usefulTools.add(sexToPronoun);

        MenuItem subjectPronounToObjectPronoun = new MenuItem("Convert subject pronoun to object pronoun", menuBar);
        usefulTools.add(subjectPronounToObjectPronoun);
        toolsMenu.add(usefulTools);

        toolsMenu.add(new Separator(menuBar));

        MenuItem generateChartOnColumnDataItem = new MenuItem("Generate Chart on Column Data", menuBar);
        MenuItem generateChartOnRowDataItem = new MenuItem("Generate Chart on Row Data", menuBar);

        toolsMenu.add(generateChartOnColumnDataItem);
        toolsMenu.add(generateChartOnRowDataItem);

        menuBar.add(toolsMenu);

        Menu windowMenu = new Menu("Window", menuBar);

        MenuItem openReportView = new MenuItem("Open Report View", menuBar);
        MenuItem pupilViewMenuItem = new MenuItem("Open Pupil View", menuBar);

        Menu dock = new Menu("Dock", menuBar);
        MenuItem dockToTheTop = new MenuItem("Dock to the Top", menuBar);
        dockToTheTop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, modifierKey));
        MenuItem dockToTheLeft = new MenuItem("Dock to the Left", menuBar);
        dockToTheLeft.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, modifierKey));
        MenuItem dockToTheRight = new MenuItem("Dock to the Right", menuBar);
        dockToTheRight.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, modifierKey));
        MenuItem dockToTheBottom = new MenuItem("Dock to the Bottom", menuBar);
        dockToTheBottom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, modifierKey));

        windowMenu.add(openReportView);
        windowMenu.add(pupilViewMenuItem);
        windowMenu.add(new Separator(menuBar));
        windowMenu.add(dock);
        dock.add(dockToTheTop);
        dock.add(dockToTheLeft);
        dock.add(dockToTheRight);
        dock.add(dockToTheBottom);

        dockToTheTop.addActionListener(e -> {
            _frame.dockTop();
        });
        dockToTheLeft.addActionListener(e -> {
            _frame.dockLeft();
        });
        dockToTheRight.addActionListener(e -> {
            _frame.dockRight();
        });
        dockToTheBottom.addActionListener(e -> {
            _frame.dockBottom();
        });

        menuBar.add(windowMenu);
        Menu helpMenu = new Menu("Help", menuBar);

        MenuItem showOutputViewerItem = new  MenuItem("Show Output Viewer", menuBar);

        helpMenu.add(showOutputViewerItem);

        helpMenu.add(new Separator(menuBar));
        MenuItem aboutItem = new MenuItem("About", menuBar);

        // When the macOS menu bar is used, About is left out of Help because it is registered with
        // the system About handler below.
        if((!solnotra.HelperFunctions.isMac() || !useMacMenuBar)) {
            helpMenu.add(aboutItem);
            helpMenu.add(new Separator(menuBar));
        }

        MenuItem websiteItem = new MenuItem("Visit my website", menuBar);
        helpMenu.add(websiteItem);

        MenuItem goTojbTARTrackerMenuItem = new MenuItem("Go to jbTAR Tracker", menuBar);
        goTojbTARTrackerMenuItem.addActionListener(e -> {
            try {
                solnotra.HelperFunctions.openWebsite("https://www.tar-reports.example/projects/education/jbtar/tracker/");
            } catch (Exception ex) {
                // Do nothing
            }
        });

        helpMenu.add(goTojbTARTrackerMenuItem);

        MenuItem provideFeedbackItem = new MenuItem("Provide Feedback", menuBar);
        helpMenu.add(provideFeedbackItem);
        provideFeedbackItem.addActionListener(e -> {
            try{
                solnotra.HelperFunctions.openWebsite("https://www.tar-reports.example/contact/?subject=jbTAR%20Feedback");
            }catch (URISyntaxException | IOException ex) {
                JOptionPane.showMessageDialog(_frame, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        helpMenu.add(new Separator(menuBar));
        MenuItem saveDemoConfigItem = new MenuItem("Save demo config", menuBar);
        saveDemoConfigItem.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("JSON files (*.json)", "json"));
            if (fc.showSaveDialog(_frame) == JFileChooser.APPROVE_OPTION) {
                String selectedFile =  fc.getSelectedFile().getAbsolutePath();
                if (!selectedFile.endsWith(".json")) {
                    selectedFile += ".json";
                }

                String data = "";

                try {
                    data = solnotra.HelperFunctions.getResource("/files/demoConfig.config");
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(_frame, "Could not load the demo config file.", "Failure", JOptionPane.ERROR_MESSAGE);
                }

                try {
                    solnotra.HelperFunctions.writeFile(selectedFile, data, false);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(_frame, "Could not save the demo config file.", "Failure", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        helpMenu.add(saveDemoConfigItem);

        menuBar.add(helpMenu);

        if(solnotra.HelperFunctions.isMac()) {
            try {
                macOS mac = new macOS();
                mac.addAboutDialog(this::showAbout);
            }catch(Exception e){
                // Do nothing
            }
        }


        String[] columnHeaders = {}; // Empty for now
        // The sheet starts with a single row and no columns.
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

        table = new DataTable(tableModel);
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        table.setRowSorter(sorter);

        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = table.getActionMap();

        // Ctrl/Cmd+S is mapped to "none" so the table does not consume it, leaving the keystroke
        // for the Save As menu accelerator.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "none");
        // The table's own Ctrl/Cmd+arrow bindings are replaced by the Dock items. A key mapped to
        // "none" would start a cell editor, whose text field takes Ctrl+Left/Right itself.
        for (MenuItem dockItem : new MenuItem[]{dockToTheTop, dockToTheLeft, dockToTheRight, dockToTheBottom}) {
            im.put(dockItem.getAccelerator(), dockItem.getText());
            am.put(dockItem.getText(), new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    dockItem.doClick(0);
                }
            });
        }

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "Cut");
        // Cut is copy followed by clear. Reversing the order would put emptied cells on the
        // clipboard.
        am.put("Cut", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                table.copyTableSelectionToClipboard();
                table.deleteSelectedCells();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "Copy");
        am.put("Copy", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                table.copyTableSelectionToClipboard();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "Paste");
        am.put("Paste", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                HelperFunctions.pasteClipboardIntoTable(table);
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "Find");
        am.put("Find", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                findItem.doClick();
            }
        });

        // Auto-resize is off so wide sheets scroll horizontally instead of squeezing their
        // columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setCellSelectionEnabled(true);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setIntercellSpacing(new Dimension(0, 0));
        Font headerFont = UIManager.getFont("TableHeader.font");
        Font customFont = new Font(headerFont.getName(), Font.PLAIN, 14);
        table.setFont(customFont);
        // Row height is the font size plus 10 pixels, which is 24 here.
        table.setRowHeight(customFont.getSize() + 10);
        table.getTableHeader().setFont(new Font(headerFont.getName(), Font.BOLD, 14));
        // The header width is 0 so the layout decides it. Only the 50-pixel height is fixed.
        table.getTableHeader().setPreferredSize(new Dimension(0, 50));
        // Reordering is off, which keeps the header positions matching the column data list.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setDefaultRenderer(new DataTable.HeaderRenderer(table));


       BalfPanel mainContent = new BalfPanel(new BorderLayout());
        scrollPane = new BalfScrollbar();
        scrollPane.setViewportView(table);
        scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));
        mainContent.add(scrollPane, BorderLayout.CENTER);

        BalfPanel sidebar = new BalfPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setPreferredSize(new Dimension(200, getHeight()));
        sidebar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

        JButton addColumn = new BalfRoundedButton("Add Column", 15);
        addColumn.setAlignmentX(JButton.CENTER_ALIGNMENT);
        addColumn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        JButton addEntry = new BalfRoundedButton("Add Entry", 15);
        addEntry.setAlignmentX(JButton.CENTER_ALIGNMENT);
        addEntry.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        JButton removeEntry = new BalfRoundedButton("Remove Entry", 15);
        removeEntry.setAlignmentX(JButton.CENTER_ALIGNMENT);
        removeEntry.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        JButton openReportViewButton = new BalfRoundedButton("Open Report View", 15);
        openReportViewButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        openReportViewButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        BalfPanel sidebarContent = new BalfPanel();
        sidebarContent.setLayout(new BoxLayout(sidebarContent, BoxLayout.Y_AXIS));
        sidebarContent.setBorder(BorderFactory.createEmptyBorder(20, 10, 5, 10));

        BalfPanel sidebarButtons = new BalfPanel();
        sidebarButtons.setLayout(new BoxLayout(sidebarButtons, BoxLayout.Y_AXIS));
        sidebarButtons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));


        BalfLabel l = new BalfLabel("<html><b>Quick Actions</b></html>", Color.black);
        l.setAlignmentX(JButton.CENTER_ALIGNMENT);
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        sidebarButtons.add(l);
        sidebarButtons.add(Box.createVerticalStrut(5));
        sidebarButtons.add(addColumn);
        sidebarButtons.add(addEntry);
        sidebarButtons.add(removeEntry);
        sidebarButtons.add(openReportViewButton);

        sidebarContent.add(sidebarButtons, BorderLayout.CENTER);

        sidebar.add(sidebarContent);
        mainContent.add(sidebar, BorderLayout.EAST);
        add(mainContent, BorderLayout.CENTER);

        // Saved highlight preferences are applied only when present, and otherwise the table
        // defaults are kept.
        if (mainProperties.containsKey("ROW_SELECTION")) {
            showRowSelection.setSelected(mainProperties.get("ROW_SELECTION").equals("true"));
            table.setRowHighlight(showRowSelection.isSelected());
        }

        if (mainProperties.containsKey("COLUMN_SELECTION")) {
            showColumnSelection.setSelected(mainProperties.get("COLUMN_SELECTION").equals("true"));
            table.setColumnHighlight(showColumnSelection.isSelected());
        }

        if (!useSimpleUI) {
            this.getFooter().setText("<html>&copy; R Fenwick 2025 version " + jbTAR.VERSION_MAJOR + "." + jbTAR.VERSION_MINOR + " (<em>" + jbTAR.VERSION_NAME + "</em>) " +
                    "build " + jbTAR.getBuildVersion() + "</html>");

        }

        addColumn.addActionListener(e -> {
            NewColumnEditorDialog c = new NewColumnEditorDialog(this, table, table.getColumnData());
            c.setVisible(true);
        });

        addEntry.addActionListener(e -> {
            // The new row holds one null per current column.
            tableModel.addRow(new Object[tableModel.getColumnCount()]);
            // The scroll target is row count minus one, which is the row just added in model
            // order.
            table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
        });

        removeEntry.addActionListener(e -> {
            int selectedRow = table.getSelectedRow();
            // -1 means no row is selected, so the user is asked to pick one instead.
            if (selectedRow != -1) {
                tableModel.removeRow(table.convertRowIndexToModel(selectedRow));
            } else {
                JOptionPane.showMessageDialog(this, "You must select an entry first");
            }
        });

        openReportViewButton.addActionListener(e -> {
            openReportView();
        });

        // The hide, cut and copy actions follow the column selection and are enabled only while at
        // least one column is selected.
        table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateReporter();
                hideColumnItem.setEnabled(table.getSelectedColumnCount() > 0);
                hideColumnContextItem.setEnabled(table.getSelectedColumnCount() > 0);
                cutItem.setEnabled(table.getSelectedColumnCount() > 0);
                copyItem.setEnabled(table.getSelectedColumnCount() > 0);

                cutItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);
                copyItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);
            }
        });

        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow != -1) {
                    updateReporter();
                }
            }
        });

        table.getSelectionModel().addListSelectionListener(e -> {
        });

        newItem.addActionListener(e -> {
            tableModel.setDataVector(new Object[0][], new Object[0]);
            // The old sheet's columns, row ids and undo steps go with its table.
            table.updateColumns(new ArrayList<>());
            table.clearRowIds();
            undoManager.discardAllEdits();
            getTitleBar().setLabelText("Untitled");
            currentFile = null;
        });

        openItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Open File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("jbTAR Database Files (*.db)", "db"));
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                String filePath = selectedFile.getAbsolutePath();
                openFile(filePath);
            }
        });

        importDataFromCsv.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Import from CSV");
            fileChooser.setFileFilter(new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                String filePath = selectedFile.getAbsolutePath();
                HelperFunctions.importFromCsv(filePath, tableModel);
                table.autoResizeColumnWidths();
            }
            // This runs even when the chooser was cancelled.
            table.removeToLastRow();
        });

        importStructureFromExistingDatabaseFile.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Open File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("jbTAR Database Files (*.db)", "db"));
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                String filePath = selectedFile.getAbsolutePath();
                // A typed name that does not exist is rejected here, before any connection is
                // opened on the path.
                if (!new File(filePath).exists()) {
                    JOptionPane.showMessageDialog(this, "File not found.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The try-with-resources block closes the connection even when reading the columns
                // or the setting fails.
                try (Connection conn = HelperFunctions.getConnection(filePath)) {
                    ArrayList<HashMap<String, String>> cols = HelperFunctions.getColumns(conn);
                    String t = HelperFunctions.getSetting(conn, "template");
                    // The table is emptied before the imported columns are added, so the structure
                    // replaces the old sheet rather than merging with it.
                    tableModel.setDataVector(new Object[0][], new Object[0]);
                    table.updateColumns(new ArrayList<>());
                    table.clearRowIds();
                    getTitleBar().setLabelText("Untitled");
                    for (HashMap<String, String> c : cols) {
                        table.addColumnData(c);
                    }
                    // The template is taken from the database only after every column has been
                    // added.
                    template = t;
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });

        importColumnTemplate.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Open File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("JSON files (*.json)", "json"));
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                try {
                    String s = solnotra.HelperFunctions.readFileAsString(fileChooser.getSelectedFile().getAbsolutePath(), "utf-8");
                    // The casts assume a top-level object with a "columns" array of objects. Any
                    // other shape throws ClassCastException, which the catch below does not
                    // handle.
                    ZPEMap map = (ZPEMap) ZPEKit.jsonDecode(s, false);
                    ZPEList columnData = (ZPEList) map.get(new ZPEString("columns"));
                    if (map.containsKey(new ZPEString("report"))) {
                        // A "report" entry replaces the current template, and without it the
                        // template is kept.
                        template = map.get(new ZPEString("report")).toString();
                    }
                    int pos = 0;
                    for (ZPEType key : columnData) {
                        HashMap<String, String> data = new HashMap<>();
                        ZPEMap d = (ZPEMap) key;
                        // The id is the name lowercased with spaces removed. For example, "First
                        // Name" becomes "firstname".
                        data.put("id", d.get(new ZPEString("name")).toString().toLowerCase().replace(" ", ""));
                        data.put("name", d.get(new ZPEString("name")).toString());
                        data.put("type", d.get(new ZPEString("type")).toString());
                        // display_order follows the order of columns in the file, starting at 0.
                        data.put("display_order", "" + pos);
                        // "data" is optional, and a key that is present but null is treated the
                        // same as a missing one.
                        if (d.containsKey(new ZPEString("data")) && d.get(new ZPEString("data")) != null) {
                            data.put("data", d.get(new ZPEString("data")).toString());
                        }
                        table.addColumnData(data);
                        pos++;
                    }
                    // Reload and resize run once after all columns are added, not per column.
                    table.reload();
                    table.autoResizeColumnWidths();
                } catch (IOException | MalformedJSONException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        saveAsItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("jbTAR Database Files (*.db)", "db"));
            int result = fileChooser.showSaveDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                // The extension test ignores case. For example, "report" becomes "report.db",
                // while "Report.DB" is kept as it is.
                if (!selectedFile.getName().toLowerCase().endsWith(".db")) {
                    selectedFile = new File(selectedFile.getAbsolutePath() + ".db");
                }
                String fullPath = selectedFile.getAbsolutePath();
                // The path is recorded in the recent list only when saveFile wrote the file, and
                // it showed an error otherwise.
                if (saveFile(fullPath)) {
                    recentFilesManager.addRecentFile(fullPath);
                    updateRecentFiles();
                    JOptionPane.showMessageDialog(this, "Successfully saved file.");
                }
            }
        });

        exportDataToCsv.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Export Data to CSV");
            fileChooser.setFileFilter(new FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));
            int result = fileChooser.showSaveDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                if (!selectedFile.getName().toLowerCase().endsWith(".csv")) {
                    selectedFile = new File(selectedFile.getAbsolutePath() + ".csv");
                }
                String fullPath = selectedFile.getAbsolutePath();
                String out = HelperFunctions.toCSV(table);
                try {
                    solnotra.HelperFunctions.writeFile(fullPath, out, false);
                    JOptionPane.showMessageDialog(this, "Successfully exported data to CSV.");
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error. The export was unsuccessful.", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        exportStructureToConfigurationFile.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Export Structure to File");
            fileChooser.setFileFilter(new FileNameExtensionFilter("JSON files (*.json)", "json"));
            int result = fileChooser.showSaveDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                if (!selectedFile.getName().toLowerCase().endsWith(".json")) {
                    selectedFile = new File(selectedFile.getAbsolutePath() + ".json");
                }

                ZenithJSONParser parser = new ZenithJSONParser();

                HashMap<String, ArrayList<HashMap<String,String>>> configuration = new HashMap<>();
                configuration.put("columns", table.getColumnData());

                String output = parser.jsonEncode(configuration);
                try {
                    solnotra.HelperFunctions.writeFile(selectedFile.getAbsolutePath(), output, false);
                    JOptionPane.showMessageDialog(this, "Exported to JSON File", "Success",  JOptionPane.INFORMATION_MESSAGE);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });

        exitItem.addActionListener(e -> System.exit(0));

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
            table.copyTableSelectionToClipboard();
            table.deleteSelectedCells();
        });

        cutItemContextItem.addActionListener(e -> {
            table.copyTableSelectionToClipboard();
            table.deleteSelectedCells();
        });

        copyItem.addActionListener(e -> table.copyTableSelectionToClipboard());

        copyItemContextItem.addActionListener(e -> table.copyTableSelectionToClipboard());

        pasteItem.addActionListener(e -> HelperFunctions.pasteClipboardIntoTable(table));

        findItem.addActionListener(e -> {
            FindReplaceDialog findDialog = new FindReplaceDialog(this, table);
            findDialog.setVisible(true);
        });

        showColumnSelection.addActionListener(e -> {
            table.setColumnHighlight(showColumnSelection.isSelected());
            setProperty("COLUMN_SELECTION", "" + showColumnSelection.isSelected());
            saveGUISettings(mainProperties);
        });

        showRowSelection.addActionListener(e -> {
            table.setRowHighlight(showRowSelection.isSelected());
            setProperty("ROW_SELECTION", "" + showRowSelection.isSelected());
            saveGUISettings(mainProperties);
        });

        darkModeItem.addActionListener(e -> {
            BalfLafManager.getInstance().toggleDarkMode(darkModeItem.isSelected());
            setProperty("DARK_MODE", "" + darkModeItem.isSelected());
            saveGUISettings(mainProperties);
        });

        useSimpleUIMenuItem.addActionListener(e -> {
            setProperty("USE_SIMPLE_UI", "" + useSimpleUIMenuItem.isSelected());
            saveGUISettings(mainProperties);
            // The simple UI setting is only saved here and takes effect on the next start.
            JOptionPane.showMessageDialog(this, "This will happen on the next start.", "Simple UI", JOptionPane.WARNING_MESSAGE);
        });

        if(solnotra.HelperFunctions.isMac()) {
            // The current setting is copied here, at construction time. The saved value is stored
            // as USE_MAC_SIMPLEBAR, which is read back negated on the next start. If the Mac menu
            // bar is on, "true" is written, and the next start reads useMacMenuBar = !true =
            // false, so each click flips the choice for the next launch.
            boolean macMenuBarEnabled = useMacMenuBar;
            useMacMenuBarMenuItem.addActionListener(e -> {
                setProperty("USE_MAC_SIMPLEBAR", Boolean.toString(macMenuBarEnabled));
                // The item is disabled after one click because the stored value is fixed at
                // construction. A second click would write the same value again rather than flip
                // it back.
                useMacMenuBarMenuItem.setEnabled(false);
                saveGUISettings(mainProperties);
                JOptionPane.showMessageDialog(this, "This will happen on the next start.", "macOS Menubar", JOptionPane.WARNING_MESSAGE);
            });
        }

        hideColumnItem.addActionListener(e -> {
            if (table.getSelectedColumnCount() > 0) {
                table.hideSelectedColumns();
                unhideColumnItem.setEnabled(true);
            } else {
                JOptionPane.showMessageDialog(this,
                        "You must selected at least one column.",
                        "Invalid column selection",
                        JOptionPane.WARNING_MESSAGE);
            }
        });

        unhideColumnItem.addActionListener(e -> table.showAllHiddenColumns());

        filterMenu.addActionListener(e -> {
            ReportFilterWindow filterWindow = new ReportFilterWindow(this, table);
            filterWindow.setVisible(true);
            // The filters are read as soon as setVisible returns, so they reflect the choices made
            // in the filter window by that point.
            Map<Integer, Set<String>> filters = filterWindow.getSelectedFilters();
            // A row is shown only when, for every filtered column, its value's string form is in
            // that column's allowed set. A null cell fails any filter on its column, and an empty
            // filter map shows every row.
            RowFilter<Object, Object> filter = new RowFilter<>() {
                @Override
                public boolean include(Entry<?, ?> entry) {
                    for (Map.Entry<Integer, Set<String>> f : filters.entrySet()) {
                        Object value = entry.getValue(f.getKey());
                        if (value != null && f.getValue().contains(value.toString())) {
                            continue;
                        }
                        return false;
                    }
                    return true;
                }
            };
            // The filter is applied through the sorter, so it hides rows only in the view. The
            // model keeps every row.
            sorter.setRowFilter(filter);
            if (this.getFooter() != null) {
                // The footer can be absent in simple UI mode, hence the null check before the
                // status text is set.
                if (!filters.keySet().isEmpty()) {
                    getFooter().setStatusText("Filter applied");
                } else {
                    getFooter().setStatusText("");
                }
            }
        });

        editColumnData.addActionListener(e -> {
            if (table.getSelectedColumn() > -1) {
                ColumnInfoEditorDialog c = new ColumnInfoEditorDialog(this, table, table.getColumnName(table.getSelectedColumn()), table.getSelectedColumn(), table.getColumnData().get(table.getSelectedColumn()));
                c.setVisible(true);
            } else {
                JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
            }

        });

        insertColumn.addActionListener(e -> {
            NewColumnEditorDialog c = new NewColumnEditorDialog(this, table, table.getColumnData());
            c.setVisible(true);
        });

        deleteColumn.addActionListener(e -> {
            // The column name is read from the selected column before confirming, so a column
            // must be selected first, as Edit Column Data asks.
            if (table.getSelectedColumn() == -1) {
                JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            int result = JOptionPane.showConfirmDialog(_frame, "Are you sure that you want to delete the column " + table.getColumnData().get(table.getSelectedColumn()).get("name") + "?", "Confirm column deletion", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // JOptionPane.YES_OPTION and OK_OPTION are both 0, so pressing OK in this OK/Cancel
            // dialog passes this check.
            if (result == JOptionPane.YES_OPTION) {
                table.deleteColumn(table.getSelectedColumn());
            }
        });

        addNewEntryItem.addActionListener(e -> {
            tableModel.addRow(new Object[tableModel.getColumnCount()]);
            table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
        });

        removeEntryItem.addActionListener(e -> {
            int selectedRow = table.getSelectedRow();
            if (selectedRow != -1) {
                tableModel.removeRow(table.convertRowIndexToModel(selectedRow));
            } else {
                JOptionPane.showMessageDialog(this, "You must select an entry first");
            }
        });

        openReportTemplateItem.addActionListener(e -> {
            String[] headers = new String[table.getColumnCount()];
            for (int i = 0; i < table.getColumnCount(); i++) {
                headers[i] = table.getColumnName(i);
            }
            ReportTemplateEditor.open(this, headers);
        });

        generateAllReportItem.addActionListener(e -> this.generateReports());

        mailMergeReports.addActionListener(e -> this.mergeReports());

        macroEditorItem.addActionListener(e->{
            // Each macro editor gets a fresh runtime environment, with the table and this window
            // passed in as objects.
            ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(1);
            ZPEMacroInterface i = new ZPEMacroInterface(z, new ZPEObject[]{
                    new TableObject(z, ZPEKit.getGlobalFunction(z), table),
                    new WindowObject(z, ZPEKit.getGlobalFunction(z), this)
            });
            i.setVisible(true);
            i.setLocationRelativeTo(this);
        });

        sexToPronoun.addActionListener(e->{
            // With no column selected, col is -1, and there is no column to convert.
            int col = table.getSelectedColumn();
            if (col == -1) {
                JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            for(int i=0; i<table.getRowCount(); i++){
                Object v = table.getValueAt(i, col);
                if(v != null) {
                    // "m"/"male" and "f"/"female" are matched ignoring case and replaced with
                    // lowercase pronouns. Any other value is left as it is.
                    if (v.toString().equalsIgnoreCase("m") || v.toString().equalsIgnoreCase("male")) {
                        table.setValueAt("he", i, col);
                    } else if (v.toString().equalsIgnoreCase("f") || v.toString().equalsIgnoreCase("female")) {
                        table.setValueAt("she", i, col);
                    }
                }
            }
        });

        subjectPronounToObjectPronoun.addActionListener(e->{
            int col = table.getSelectedColumn();
            if (col == -1) {
                JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            for(int i=0; i<table.getRowCount(); i++){
                Object v = table.getValueAt(i, col);
                if(v != null) {
                    // The match ignores case, and the replacement is always lowercase. For
                    // example, "She" becomes "her".
                    if (v.toString().equalsIgnoreCase("he")) {
                        table.setValueAt("him", i, col);
                    } else if (v.toString().equalsIgnoreCase("she")) {
                        table.setValueAt("her", i, col);
                    } else if (v.toString().equalsIgnoreCase("they")) {
                        table.setValueAt("them", i, col);
                    }
                }
            }
        });

        generateChartOnColumnDataItem.addActionListener(e -> {
            ColumnChartView.showChart(table, table.getSelectedColumn(), table.getColumnName(table.getSelectedColumn()));
        });


        generateChartOnRowDataItem.addActionListener(e -> {
            ColumnSelectionDialog dialog = new ColumnSelectionDialog(this, table);
            dialog.setVisible(true);
            // The chart is drawn from whatever the dialog returns once setVisible returns.
            Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
            RowChartView.showChart(table, selectedColumns);
        });

        openReportView.addActionListener(e -> openReportView());

        pupilViewMenuItem.addActionListener(e -> {
            if(table.getSelectedRow() > -1) {
                new PupilViewDialog(this, table).setVisible(true);
            }else{
                JOptionPane.showMessageDialog(this.getContentPane(), "Select a row before trying to open the pupil view", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        websiteItem.addActionListener(e -> {
            try {
                solnotra.HelperFunctions.openWebsite("https://www.tar-reports.example/projects/education/jbtar/");
            } catch (URISyntaxException | IOException ex) {
                throw new RuntimeException(ex);
            }
        });

        showOutputViewerItem.addActionListener(e -> {
            outputViewer = new OutputViewer(outputLines);
            outputViewer.setVisible(true);
        });

        aboutItem.addActionListener(e -> {
            showAbout();
        });

        if (!useSimpleUI) {
            // requireNonNull throws straight away if the icon resource is missing from the build.
            BalfTitleBar.rightPanelButton generateReports = new BalfTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/reports.png"))), new Color(255, 181, 0));
            generateReports.setToolTipText("Generate Reports");
            generateReports.addActionListener(e -> this.generateReports());
            this.getTitleBar().addRightButton(generateReports);

            BalfTitleBar.rightPanelButton openTemplateEditor = new BalfTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(getClass().getResource("/files/template.png"))), new Color(255, 181, 0));
            openTemplateEditor.setToolTipText("Open template editor");

            openTemplateEditor.addActionListener(e -> {
                String[] headers = new String[table.getColumnCount()];
                for (int i = 0; i < table.getColumnCount(); i++) {
                    headers[i] = table.getColumnName(i);
                }
                ReportTemplateEditor.open(this, headers);
            });

            this.getTitleBar().addRightButton(openTemplateEditor);
        }

        deleteItemContextItem.addActionListener(e -> {
            int selectedRow = table.getSelectedRow();
            if (selectedRow != -1) {
                ((DefaultTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(selectedRow));
            }
        });

        hideColumnContextItem.addActionListener(e -> {
            if (table.getSelectedColumnCount() > 0) {
                table.hideSelectedColumn();
                unhideColumnItem.setEnabled(true);
            } else {
                JOptionPane.showMessageDialog(this, "You must selected a column.", "Invalid column selection", JOptionPane.WARNING_MESSAGE);
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            // The popup check runs on both press and release because platforms differ in which of
            // the two reports isPopupTrigger.
            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    // Right-clicking a row selects it first, so "Delete Row" acts on the row under
                    // the pointer, and "Hide column" on its column unless that is selected already.
                    // Clicking below the last row clears the selection, which leaves that action
                    // with nothing to delete.
                    if (row >= 0 && row < table.getRowCount()) {
                        table.setRowSelectionInterval(row, row);
                        int column = table.columnAtPoint(e.getPoint());
                        if (column >= 0 && !table.isColumnSelected(column)) {
                            table.setColumnSelectionInterval(column, column);
                        }
                    } else {
                        table.clearSelection();
                    }
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char keyChar = e.getKeyChar();
                if (Character.isDigit(keyChar)) {
                    int selectedRow = table.getSelectedRow();
                    int selectedCol = table.getSelectedColumn();

                    if (selectedRow != -1 && selectedCol != -1) {
                        table.editCellAt(selectedRow, selectedCol);

                        Component editor = table.getEditorComponent();
                        if (editor instanceof JComboBox<?> comboBox) {
                            // A typed digit picks a combo item counting from 1. Pressing "3"
                            // selects index 2, while "0" or a digit greater than the item count
                            // leaves the selection unchanged.
                            int index = Character.getNumericValue(keyChar);
                            if (index > 0 && index <= comboBox.getItemCount()) {
                                comboBox.setSelectedIndex(index - 1); // minus 1 because index 0 is usually 1 in keys
                            }
                            // Focus and consume are applied even when no item changed, so the
                            // digit is never typed into the cell as text.
                            comboBox.requestFocusInWindow();
                            e.consume();
                        }
                    }
                } else if (Character.isAlphabetic(keyChar)) {
                    String code = ("" + keyChar).toUpperCase();

                    int selectedRow = table.getSelectedRow();
                    int selectedCol = table.getSelectedColumn();

                    if (selectedRow != -1 && selectedCol != -1) {
                        table.editCellAt(selectedRow, selectedCol);

                        Component editor = table.getEditorComponent();
                        if (editor instanceof JComboBox<?> comboBox) {
                            int index = 0;
                            int match = -1;
                            // There is no break, so the last item starting with the typed letter
                            // wins. With "Apple" and "Avocado", pressing "a" selects "Avocado". It
                            // is selected once, after the loop, as selecting commits the cell.
                            for (int i = 0; i < comboBox.getItemCount(); i++) {
                                Object item = comboBox.getItemAt(i);
                                if (item != null) {
                                    String str = item.toString();
                                    if (str.toLowerCase().startsWith(code.toLowerCase())) {
                                        match = index;
                                    }
                                }
                                index++;
                            }
                            if (match >= 0) {
                                comboBox.setSelectedIndex(match);
                            }

                            comboBox.requestFocusInWindow();
                            e.consume();
                        }
                    }
                }

            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // While a cell editor is open, Delete and Backspace go to the editor instead of
                // clearing cells.
                if (table.isEditing()) return; // Don't intercept if editing

                // Delete or Backspace with Meta held is left alone, so Meta-combinations pass
                // through to other bindings.
                if (!e.isMetaDown() && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
                    int[] selectedRows = table.getSelectedRows();
                    int[] selectedCols = table.getSelectedColumns();

                    // Every cell in the cross product of the selected rows and columns is set to
                    // null, which for a rectangular selection means the whole block.
                    for (int row : selectedRows) {
                        for (int col : selectedCols) {
                            table.setValueAt(null, row, col);
                        }
                    }

                    e.consume();
                }
            }
        });

        // Both remove-entry controls are enabled only while a row is selected.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int selectedRow = table.getSelectedRow();

                removeEntry.setEnabled(selectedRow != -1);

                removeEntryItem.setEnabled(selectedRow != -1);
            }
        });

        startUndoService();

        // The menu bar is attached again here, after all menus are filled, using the same choice
        // as above.
        if(solnotra.HelperFunctions.isMac() && useMacMenuBar){
            this.setJMenuBar(menuBar.toJMenuBar());
        }else{
            this.setMenu(menuBar);
        }
        
        pack();
    }

    private static void redirectSystemOut() {
        OutputStream customOut = new OutputStream() {
            // Bytes are kept until the line ends and decoded then, so a character of several
            // bytes, such as an accented letter, reaches the viewer whole.
            private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The real stdout is captured when this stream is built, before System.setOut replaces
            // it. Each character is therefore echoed to the console rather than written back into
            // this stream forever.
            private final OutputStream orgOut = System.out;

            @Override
            public void write(int b) throws IOException {
                // Every byte goes to the console immediately. Only the copy kept for the
                // viewer waits for a complete line.
                orgOut.write(b);
                buffer.write(b);

                // Check if we reached the end of a line
                if (b == '\n') {
                    // A newline ends a line. Text with no trailing newline stays in the buffer
                    // until flush or close is called.
                    flushBuffer();
                }
            }

            private void flushBuffer() {
                // The regex strips one trailing "\n" or "\r\n". For example, "done\r\n" is stored
                // as "done".
                String line = buffer.toString().replaceAll("\\r?\\n$", ""); // Remove trailing line breaks
                // Blank lines are dropped, so the viewer never shows empty entries.
                if (!line.isEmpty()) {
                    outputLines.add(line);
                    // outputLines keeps everything from start-up, and a viewer that is already
                    // open also receives the line as it arrives.
                    if(outputViewer != null){
                        outputViewer.addLine(line);
                    }
                }
                buffer.reset(); // Reset buffer
            }

            @Override
            public void flush() {
                flushBuffer();
            }

            @Override
            public void close() {
                flush();
            }
        };

        // Autoflush is on, so println and any written newline call flush(). That pushes the
        // finished line into outputLines without waiting.
        PrintStream ps = new PrintStream(customOut, true);
        System.setOut(ps);
        // stderr shares the same stream, so error output also reaches the console echo and the
        // output viewer.
        System.setErr(ps);
    }
    /**
     * The menu is rebuilt from scratch each time. Choosing an entry also re-adds that path to the
     * recent list before opening it.
     */
    private void updateRecentFiles() {
        recentFiles.removeAll();
        for (String filePath : recentFilesManager.getRecentFiles()) {
            MenuItem item = new MenuItem(filePath, menuBar);
            item.addActionListener(e -> {
                // Re-adding the path before opening keeps its place in the list current even if
                // the open fails.
                recentFilesManager.addRecentFile(filePath);
                openFile(filePath);
            });
            recentFiles.add(item);
        }
        // The submenu is hidden while the list is empty.
        recentFiles.setVisible(!recentFilesManager.getRecentFiles().isEmpty());
    }

    private void startUndoService() {
        // Edits are recorded in the undoManager field, which both the Ctrl+Z and Ctrl+Y key
        // bindings registered below and the Edit menu's Undo and Redo items use.
        // previousValueHolder also holds the value of the selected cell as it was when the last
        // key or mouse press happened; the model's write replaces it with the written cell's own.

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The value is captured on key press, before the table model changes; the model's
                // write then notes the value of the cell it actually changes.
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();
                if (row != -1 && col != -1) {
                    previousValueHolder[0] = table.getValueAt(row, col);
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();
                if (row != -1 && col != -1) {
                    previousValueHolder[0] = table.getValueAt(row, col);
                }
            }
        });

        // Only UPDATE events become undo steps, so inserted and deleted rows or columns can never
        // be undone.
        tableModel.addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.UPDATE) {
                int row = e.getFirstRow();
                int col = e.getColumn();

                // A row or column of -1 means the event covers the header or all columns, and
                // indices past the end can arrive after rows are removed. Both cases are skipped
                // rather than recorded.
                if (row >= 0 && col >= 0 && row < tableModel.getRowCount() && col < tableModel.getColumnCount()) {
                    final Object newValue = tableModel.getValueAt(row, col);
                    final Object oldValue = previousValueHolder[0];

                    // An unchanged value produces no undo step. For example, retyping "A" over "A"
                    // adds nothing to the history.
                    if (!Objects.equals(oldValue, newValue)) {
                        undoManager.addEdit(new AbstractUndoableEdit() {
                            // The before and after values are frozen into the edit, so later
                            // changes to the holder do not alter this step.
                            final Object before = oldValue;
                            final Object after = newValue;

                            @Override
                            public void undo() throws CannotUndoException {
                                // The superclass calls come first because they throw when the edit
                                // is not in an undoable or redoable state. That exception stops
                                // the cell from being written in that case.
                                super.undo();
                                // The holder is given the value being written, and the model
                                // leaves it while replayingEdit, so this write is not recorded as
                                // a new edit that would drop the redo step.
                                previousValueHolder[0] = before;
                                replayingEdit = true;
                                try {
                                    tableModel.setValueAt(before, row, col);
                                } finally {
                                    replayingEdit = false;
                                }
                            }

                            @Override
                            public void redo() throws CannotRedoException {
                                super.redo();
                                previousValueHolder[0] = after;
                                replayingEdit = true;
                                try {
                                    tableModel.setValueAt(after, row, col);
                                } finally {
                                    replayingEdit = false;
                                }
                            }

                            @Override
                            public String getPresentationName() {
                                return "Cell Edit";
                            }
                        });
                    }
                }
            }
        });

// Bind undo
        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = table.getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "Undo");

        am.put("Undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canUndo()) {
                    undoManager.undo();
                }
            }
        });

// Bind redo
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "Redo");

        am.put("Redo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            }
        });

    }

    private void showAbout() {
        String msg = "";
        msg += "jbTAR version " + jbTAR.VERSION_MAJOR + "." + jbTAR.VERSION_MINOR + "." + jbTAR.getBuildVersion() + " [" + jbTAR.VERSION_NAME + "]\n";
        msg += "Built on: " + jbTAR.getBuildDate() + " at " + jbTAR.getBuildTime() + "\n";
        msg += "Copyright R Fenwick 2025\n";
        msg += "\n";
        msg += "Powered by: \n";
        msg += "ZPE version 1.13.8." + ZPE.getBuildVersion() + " [Colliergate]\n";
        msg += "Built on: " + ZPE.getBuildDate() + " at " + ZPE.getBuildTime() + "\n";
        msg += "Copyright Robin R Fenwick 2011 - 2025";

        msg += "\n\nFor more information visit\nhttps://www.tar-reports.example/projects/education/jbtar/";

        BalfRoundedButton btnVisitWebsiteButton = new BalfRoundedButton("Visit website", 15);
        btnVisitWebsiteButton.addActionListener(e -> {
            try {
                solnotra.HelperFunctions.openWebsite("https://www.tar-reports.example/projects/education/jbtar/");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this.getContentPane(), "Could not open the solnotra.tracking.ReportBuilderMain website", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });
        JOptionPane op = new JOptionPane(new BalfAboutDialog("jbTAR", msg, btnVisitWebsiteButton).getContentPane(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, this.logoFull, new String[]{});
        JDialog dlg = op.createDialog(this, "About jbTAR");
        // The dialog is application-modal, so it blocks every window of the application until it
        // is closed.
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setVisible(true);
    }

    void generateReports() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save File");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));
        int result = fileChooser.showSaveDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            if (!selectedFile.getName().toLowerCase().endsWith(".docx")) {
                // ".docx" is appended when missing, ignoring case. For example, "term1" becomes
                // "term1.docx".
                selectedFile = new File(selectedFile.getAbsolutePath() + ".docx");
            }
            String fullPath = selectedFile.getAbsolutePath();
            ColumnSelectionDialog dialog = new ColumnSelectionDialog(this, table);
            dialog.setVisible(true);
            Map<Integer, String> selectedColumns = dialog.getSelectedColumns();

            // A null map means the column dialog closed without a choice, so no document is
            // written.
            if(selectedColumns != null) {
                ReportGenerator.exportTableToWord(template, table, new File(fullPath), selectedColumns, table.getColumnData());
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(new File(fullPath));
                    } catch (IOException ex) {
                        // Do nothing
                    }
                }
            }else{
                JOptionPane.showMessageDialog(_frame, "No columns were picked.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    void mergeReports() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open template");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));
        int result = fileChooser.showOpenDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // A chosen template that is not ".docx" ends the action without any message.
            if (!selectedFile.getName().toLowerCase().endsWith(".docx")) {
                return;
            }
            String fullPath = selectedFile.getAbsolutePath();
            JFileChooser templateChooser = new JFileChooser();
            templateChooser.setDialogTitle("Choose save location");
            templateChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            templateChooser.setAcceptAllFileFilterUsed(false);

            if (templateChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File dir = templateChooser.getSelectedFile();

                if (dir != null) {
                    try {
                        ReportGenerator.generateIndividualReports(fullPath, dir.getAbsolutePath(), table, table.getColumnData());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                    if (Desktop.isDesktopSupported()) {
                        try {
                            Desktop.getDesktop().open(new File(dir.getAbsolutePath()));
                        } catch (IOException ex) {
                            // Do nothing
                        }
                    }
                }
            }
        }
    }

    private void maximiseButtonClicked() {
        if (isMaximised) {
            setExtendedState(JFrame.NORMAL);
            this.setSize(800, 600);
            this.setLocationRelativeTo(null);
            // Restoring resets to the fixed 800x600 size centred on the screen, not to the size
            // the window had before maximising.
            getContentPane().setPreferredSize(new Dimension(800, 600));
        } else {
            maximiseToCurrentScreen(_frame);
            getContentPane().setPreferredSize(null);
        }
        getContentPane().revalidate();
        getContentPane().repaint();
        // The flag is flipped only after the resize, so it records the state just applied.
        isMaximised = !isMaximised;

    }

    public void maximiseToCurrentScreen(JFrame frame) {
        try {
            GraphicsConfiguration gc = frame.getGraphicsConfiguration();
            Rectangle screenBounds = gc.getBounds();

            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

            // Insets remove taskbars and docks from the usable area. A 1920x1080 screen at 0,0
            // with a 40-pixel bottom taskbar gives bounds 0,0,1920,1040.
            int x = screenBounds.x + screenInsets.left;
            int y = screenBounds.y + screenInsets.top;
            int width = screenBounds.width - screenInsets.left - screenInsets.right;
            int height = screenBounds.height - screenInsets.top - screenInsets.bottom;

            frame.setBounds(x, y, width, height);
            // The explicit bounds are set first, so the frame already fills the usable area even
            // where MAXIMIZED_BOTH has no effect.
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, "Could not maximise the window. " + e.getMessage(), "Failure", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openReportView() {
        // With no selected row, the view shows this placeholder instead of a generated report.
        String report = "No row selected";
        if (table.getSelectedRow() > -1) {
            report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
        }

        // Only one report view is created, and later calls reuse it by replacing its content.
        if (linkedReporter == null) {
            linkedReporter = new ReportView(this, report);
            linkedReporter.setVisible(true);
        } else {
            linkedReporter.setContent(report);
            linkedReporter.setVisible(true);
        }
    }

    void openFile(String filePath) {
        try {

            String name = HelperFunctions.loadGenericTableData(this, tableModel, table, filePath);
            table.autoResizeColumnWidths();
            table.removeToLastRow();
            // The title bar is absent in simple UI mode, and a null name leaves the current title
            // as it is.
            if (name != null && this.getTitleBar() != null) {
                this.getTitleBar().setLabelText(name);
            }

            // A new watcher thread starts on the file's folder each time a file is opened.
            FileWatcherThread watcher = new FileWatcherThread(Paths.get(new File(filePath).getParent()), filePath);
            watcher.start();

            recentFilesManager.addRecentFile(filePath);
            updateRecentFiles();

            // Hidden columns are cleared for the new file, so the hide and unhide actions are
            // disabled until a column is selected again.
            hideColumnContextItem.setEnabled(false);
            hideColumnItem.setEnabled(false);
            unhideColumnItem.setEnabled(false);

            table.clearHiddenColumns();

            table.reload();
            // Undo steps of the sheet shown before belong to its cells, not to this file's.
            undoManager.discardAllEdits();

            currentFile = filePath;
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, "Error. Opening this file was unsuccessful. This file could have a different format to the data format (error 0x1).", "Error opening file.", JOptionPane.ERROR_MESSAGE);
        }
    }

    boolean saveFile(String fullPath) {
        boolean saved = false;
        // A sheet with no column definitions is never written, and the user is told instead.
        if (!table.getColumnData().isEmpty()) {
            try (Connection conn = HelperFunctions.getConnection(fullPath)) {
                // The final argument is true when the target differs from the file currently open,
                // which includes every save while the sheet is untitled.
                HelperFunctions.saveCellsTableWithDynamicColumns(getTitleBar().getLabelText(), table, tableModel, conn, table.getFullColumnData(), (!fullPath.equals(currentFile)));
                HelperFunctions.saveSetting(conn, "template", template);
                saved = true;
            } catch (SQLException e) {
                JOptionPane.showMessageDialog(this, "SQL exception " + e.getMessage(), "Error saving file.", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this, "Error saving the file as there is nothing in it.", "Error saving file", JOptionPane.ERROR_MESSAGE);
        }
        // currentFile moves to this path whether or not anything was written, so later saves to
        // the same path pass false above.
        currentFile = fullPath;
        return saved;
    }

    private void updateReporter() {

        int selectedRow = table.getSelectedRow();
        int selectedCol = table.getSelectedColumn();
        // Map previews need a selected cell and the "Show Map Previews" option. Any other case
        // hides the floating selector.
        if (selectedRow != -1 && selectedCol != -1 && showMapPreview != null && showMapPreview.isSelected()) {
            TableColumn column = table.getColumnModel().getColumn(selectedCol);
            // Get the cell editor for the selected column
            TableCellEditor editor = column.getCellEditor();
            // If the editor wraps a component
            if (editor instanceof DefaultCellEditor) {
                Component comp = ((DefaultCellEditor) editor).getComponent();
                // Only columns edited through a MapComboBox get the floating selector.
                if (comp instanceof DataTable.MapComboBox) {
                    JComboBox<String> comboBox = (JComboBox<String>) comp;
                    ZenithJSONParser parser = new ZenithJSONParser();


                    HashMap<String, String> d = table.getColumnData().get(selectedCol);

                    ZPEMap data;
                    try {
                        // The column's "data" string is parsed as a JSON map whose keys are the
                        // option labels.
                        data = (ZPEMap) parser.jsonDecode(d.get("data"), false);
                    } catch (MalformedJSONException ex) {
                        throw new RuntimeException(ex);
                    }


                    int selected = -1;
                    // This finds the index of the combo item matching the cell's current text, or
                    // leaves -1 when none matches. A null cell throws inside the try and is
                    // treated as no match.
                    for (int i = 0; i < data.size(); i++) {
                        try {
                            String v = table.getValueAt(selectedRow, selectedCol).toString();
                            if (comboBox.getItemAt(i).equals(v)) {
                                selected = i;
                                break;
                            }
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                    HashMap<String, String> options = new HashMap<>();
                    HashMap<Integer, ZPEType> columnDataMap = ReportGenerator.parseColumnData(table.getColumnData());


                    // Each option value is rendered as a template against the selected row, so the
                    // preview shows the text that would be produced for that row.
                    for (ZPEType s : data) {
                        options.put(s.toString(), ReportGenerator.parseTemplate(data.get(s).toString(), table, table.getSelectedRow(), columnDataMap));
                    }
                    // A single selector window is created once and then reused with new options.
                    if (floatingOptionsWindow == null) {
                        floatingOptionsWindow = new MapViewSelector(this, table, options, selected);
                    } else {
                        floatingOptionsWindow.setOptions(options, selected);
                    }
                    floatingOptionsWindow.setVisible(true);
                    // Always-on-top keeps the selector above the main window while cells are being
                    // chosen.
                    floatingOptionsWindow.setAlwaysOnTop(true);
                } else {
                    if (floatingOptionsWindow != null) {
                        floatingOptionsWindow.setVisible(false);
                    }
                }
            } else {
                if (floatingOptionsWindow != null) {
                    floatingOptionsWindow.setVisible(false);
                }
            }
        } else {
            if (floatingOptionsWindow != null) {
                floatingOptionsWindow.setVisible(false);
            }
        }

        if (linkedReporter != null) {
            // The linked report view tracks the current row, and it is reopened if it was closed.
            String report = ReportGenerator.produceIndividualReport(template, this.table.getSelectedRow(), table, table.getColumnData());
            if (linkedReporter != null) {
                linkedReporter.setContent(report);
                if (!linkedReporter.isVisible()) {
                    linkedReporter.setVisible(true);
                }
            }
        }
    }

    public void saveGUISettings(Properties props) {
        // Nothing is written unless setProperty has run since start-up, except the empty file of
        // the first start. Values set directly on a Properties object without setProperty are not
        // saved.
        if (propertiesChanged) {
            String path = jbTAR.INSTALL_PATH + "gui.properties";
            try (OutputStream output = new FileOutputStream(path)) {
                // The stream is opened on every save, and Properties.store writes the full set
                // each time, replacing the file.
                props.store(output, "This is a list of properties for the ZPE GUI editor and can be modified manually.");
            } catch (Exception e) {
                ZPE.log("Error saving GUI settings. " + e.getMessage());
            }
        }
    }

    public void closeUp() {
        // The window size and position are stored as strings, for example "600" for the height.
        setProperty("HEIGHT", "" + _frame.getHeight());
        setProperty("WIDTH", "" + _frame.getWidth());
        setProperty("XPOS", "" + _frame.getX());
        setProperty("YPOS", "" + _frame.getY());
        if (isMaximised) {
            setProperty("MAXIMISED", "true");
        } else {
            setProperty("MAXIMISED", "false");
        }
        saveGUISettings(mainProperties);
    }

    public void setProperty(String name, String value) {
        mainProperties.setProperty(name, value);
        // This marks the settings dirty so that saveGUISettings will actually write them.
        propertiesChanged = true;
    }
}
