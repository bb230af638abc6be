/*
 * Shows one table row as a bar chart, with one category per chosen column and the cell's integer
 * value as the bar height. The constructor builds the chart once from the table's selected row.
 * The Previous and Next buttons, and the Alt+Left and Alt+Right shortcuts, move currentRow through
 * the table's view rows, keep the table's selection in step and swap in a new dataset through
 * updateChart. showChart is the entry point: it builds the frame on the event thread only when a
 * column choice was made and a row is selected.
 */
package solnotra.jbTAR.reporting;

import solnotra.HelperFunctions;
import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class RowChartView extends JFrame {
    private JTable table;
    private Map<Integer, String> columns;
    private JFreeChart chart;
    private ChartPanel chartPanel;
    /**
     * This is a view row index shared by the buttons and updateChart, and the button guards keep
     * it within 0 to rowCount-1. It is not updated if the user selects a different row in the
     * table directly.
     */
    private int currentRow;
    BalfRoundedButton backButton = new BalfRoundedButton("Previous", 15);
    BalfRoundedButton nextButton = new BalfRoundedButton("Next", 15);

    public RowChartView(JTable table, Map<Integer, String> columns, String chartTitle) {
        this.table = table;
        this.columns = columns;
        // The starting row is the table's selected row; showChart opens no chart without one.
        this.currentRow = table.getSelectedRow();

        // WHEN_IN_FOCUSED_WINDOW lets the shortcuts work whichever component in the frame has
        // focus. They call doClick, so the buttons' bounds checks also apply to key presses.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK), "Next");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), "Back");
        actionMap.put("Next", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextButton.doClick();
            }
        });
        actionMap.put("Back", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                backButton.doClick();
            }
        });

        setTitle(chartTitle);
        setSize(600, 450);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Initialize chart
        DefaultCategoryDataset dataset = buildDataset(currentRow);
        chart = ChartFactory.createBarChart(
                chartTitle,
                "Category",
                "",
                dataset
        );
        CategoryPlot plot = chart.getCategoryPlot();
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setDrawBarOutline(false);

        // Show value labels on each bar. The labels only appear once a generator is set.
        renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setDefaultItemLabelsVisible(true);
        Color[] colours = new Color[]{
                new Color(94, 14, 143),
                new Color(255, 128, 0),
                new Color(40, 75, 99),
                new Color(120, 120, 120),
                new Color(72, 213, 253)
        };

        // All values go into the single series "Count", so the dataset has one row, or none if
        // every cell was blank, and the bars are painted with colours[0].
        for (int i = 0; i < dataset.getRowCount(); i++) {
            renderer.setSeriesPaint(i, colours[i % colours.length]);
        }

        chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(580, 370));

        // Buttons
        backButton.addActionListener(e -> {
            // At row 0 this does nothing. Otherwise it moves up one row and selects that row in
            // the table before redrawing.
            if (currentRow > 0) {
                currentRow--;
                table.setRowSelectionInterval(currentRow, currentRow);
                updateChart();
            }
        });

        nextButton.addActionListener(e -> {
            // At the last view row this does nothing, so Next never reads past the table.
            if (currentRow < table.getRowCount() - 1) {
                currentRow++;
                table.setRowSelectionInterval(currentRow, currentRow);
                updateChart();
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(backButton);
        buttonPanel.add(nextButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(chartPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    private DefaultCategoryDataset buildDataset(int rowIndex) {
        Map<String, Integer> valueCounts = new HashMap<>();
        // JTable.getValueAt takes view indices, so the map's keys are treated as view column
        // indices and its values as bar labels.
        for (int i : columns.keySet()) {
            Object value = table.getValueAt(rowIndex, i);
            // Null or whitespace-only cells produce no bar rather than a zero bar.
            if (value == null || value.toString().trim().isEmpty()) continue;

            // Values are keyed by label, so two columns with the same label share one bar and the
            // later column's value replaces the earlier one. Because this is a HashMap, bar order
            // does not follow column order.
            valueCounts.put(columns.get(i), HelperFunctions.stringToInteger(value.toString()));
        }

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (Map.Entry<String, Integer> entry : valueCounts.entrySet()) {
            dataset.addValue(entry.getValue(), "Count", entry.getKey());
        }

        return dataset;
    }

    private void updateChart() {
        DefaultCategoryDataset newDataset = buildDataset(currentRow);
        chart.getCategoryPlot().setDataset(newDataset);
        // Titles use the zero-based view row index, so moving from the first row to the second
        // shows "Row 1", matching the title showChart sets at the start.
        chart.setTitle("Row " + currentRow); // update chart title
        setTitle("Row " + currentRow);       // update window title
    }

    public static void showChart(JTable table, Map<Integer, String> selectedRowData) {
        // invokeLater defers the checks and frame creation to the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            // Null means the column choice was cancelled.
            if (selectedRowData == null) {
                return;
            }
            // getSelectedRow returns -1 when no row is selected. Without this check, the
            // constructor would pass -1 to getValueAt.
            if (table.getSelectedRow() < 0) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(table), "Select a row before trying to generate a chart", "Failure", JOptionPane.ERROR_MESSAGE);
                return;
            }
            RowChartView frame = new RowChartView(table, selectedRowData, "Row " + table.getSelectedRow());
            frame.setVisible(true);
        });
    }
}
