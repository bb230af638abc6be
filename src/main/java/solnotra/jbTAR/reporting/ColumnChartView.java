package solnotra.jbTAR.reporting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Bar chart of how often each value occurs in one column of the sheet.
 */
public class ColumnChartView extends JFrame {

    /**
     * Built only through showChart, on the event thread.
     */
    private ColumnChartView(Map<String, Integer> counts, String chartTitle) {
        setTitle(chartTitle);
        setSize(600, 450);
        // Closing releases this chart window without ending the program.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // One series, "Count", with one category per distinct value, in the map's order. For
            // A, B, A the bars are A = 2 and B = 1.
            dataset.addValue(entry.getValue(), "Count", entry.getKey());
        }

        JFreeChart chart = ChartFactory.createBarChart(
                chartTitle,
                "Value",
                "Count",
                dataset
        );
        CategoryPlot plot = chart.getCategoryPlot();
        // Counts are whole numbers, so the axis never shows steps such as 0.5.
        ((NumberAxis) plot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        // Bars are drawn as plain fills without outlines, in the colour set below for series 0,
        // the only series.
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setDrawBarOutline(false);

        // Show the count on each bar. The labels only appear once a generator is set.
        renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setDefaultItemLabelsVisible(true);
        renderer.setSeriesPaint(0, new Color(94, 14, 143));

        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(new Dimension(580, 370));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(chartPanel, BorderLayout.CENTER);
    }

    /**
     * Counts each value in the column (view indices), in the order the values first appear. Empty
     * cells, null or only spaces, are skipped. Values are compared by their exact text.
     */
    static Map<String, Integer> countValues(JTable table, int column) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            Object value = table.getValueAt(row, column);
            // The trim only decides emptiness. The value kept is untrimmed, so "A" and "A " are
            // counted apart: for "A", " ", null, "A ", "A" the counts are A = 2 and "A " = 1.
            if (value == null || value.toString().trim().isEmpty()) continue;
            counts.merge(value.toString(), 1, Integer::sum);
        }
        return counts;
    }

    public static void showChart(JTable table, int column, String title) {
        // The frame is built on the event thread because Swing components must be created there.
        SwingUtilities.invokeLater(() -> {
            // The column is checked when the task runs. A sheet with no selected column passes -1
            // here.
            if (column < 0 || column >= table.getColumnCount()) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(table), "Select a column before trying to generate a chart", "Failure", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The counts are taken from the table as it is when the task runs, not when showChart
            // was called.
            ColumnChartView frame = new ColumnChartView(countValues(table, column), title);
            frame.setLocationRelativeTo(SwingUtilities.getWindowAncestor(table));
            frame.setVisible(true);
        });
    }
}
