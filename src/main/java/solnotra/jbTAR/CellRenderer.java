package solnotra.jbTAR;

import solnotra.jbTAR.reporting.ReportBuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders table cells with one shared highlighted cell, zebra striping, a selection colour and a
 * grid border that closes only on the table's outer edges.
 */
public class CellRenderer extends DefaultTableCellRenderer {
    
    // Shared borders for the different cell positions
    private static final Border LAST_CELL_BORDER = new LineBorder(Color.LIGHT_GRAY, 1);
    /**
     * Each inner cell draws only its top and left edges, so neighbours never double a line;
     * last-column cells add the right edge and last-row cells add the bottom.
     */
    private static final Border LAST_COLUMN_CELL_BORDER = new MatteBorder(1, 1, 0, 1, Color.LIGHT_GRAY);
    private static final Border LAST_ROW_CELL_BORDER = new MatteBorder(1, 1, 1, 0, Color.LIGHT_GRAY);
    private static final Border CELL_BORDER = new MatteBorder(1, 1, 0, 0, Color.LIGHT_GRAY);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // The base renderer reuses one component for every cell, so every branch below must reset
        // both colours or the previous cell's colours carry over.
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Highlight specific cell
        if (row == ReportBuilder.highlightedRow && column == ReportBuilder.highlightedColumn) {
            comp.setBackground(new Color(40, 75, 99));
            comp.setForeground(Color.WHITE);
        } else if (!isSelected) {
            // Zebra striping
            comp.setBackground(row % 2 == 0 ? Color.WHITE : new Color(245, 245, 245));
            comp.setForeground(table.getForeground());
        } else if (isSelected) {
            comp.setBackground(new Color(97, 46, 110));
            comp.setForeground(Color.WHITE);
        }
        //Init last row and last column
        final boolean isLastColumn = column == table.getColumnCount() - 1;
        // With an empty table no row equals -1, so no cell is treated as last.
        final boolean isLastRow = row == table.getRowCount() - 1;
        //If the rendered Object is classified as JComponent
        
        if (comp instanceof JComponent) {
            //Cast to JComponent so component methods can be called
            final JComponent jcomp = (JComponent) comp;
            //if last column and last row
            if (isLastColumn && isLastRow) {
                //set Border from constant LAST_CELL_BORDER
                jcomp.setBorder(LAST_CELL_BORDER);
            //This part is if just the column is last
            } else if (isLastColumn) {
                //Set border from constant LAST_COLUMN_CELL_BORDER
                jcomp.setBorder(LAST_COLUMN_CELL_BORDER);
            //This part is if just the row is last
            } else if (isLastRow) {
                //Set border from constant LAST_ROW_CELL_BORDER
                jcomp.setBorder(LAST_ROW_CELL_BORDER);
            //This part is for all other cells
            } else {
                // Set default border for cells
                jcomp.setBorder(CELL_BORDER);
            }
        }

        // Returned component is the shared one, so borders set here persist until the next call
        // resets them.
        return comp;
    }
}
