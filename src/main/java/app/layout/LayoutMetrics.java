/*
 * Holds four layout values, row and column counts, a start offset and a scale, through plain
 * getters and setters with no checks.
 */
package app.layout;

public final class LayoutMetrics {
    private int rowCount;
    private int columnCount;
    private int startOffset;
    /**
     * Every field starts at zero until its setter is called, so an unset scale reads as 0.0.
     */
    private double scale;

    public final double getScale() {
        return this.scale;
    }

    public final int getStartOffset() {
        return this.startOffset;
    }

    public final int getColumnCount() {
        return this.columnCount;
    }

    public final int getRowCount() {
        return this.rowCount;
    }

    public final void setScale(double scale) {
        this.scale = scale;
    }

    public final void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public final void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
