// Stand-in for the TightDB embedded database (native, not served): the rows a query found.
package com.tightdb;

import java.io.Closeable;
import java.util.List;

/** Row indexes here count within the view; columns are those of the table. */
public class TableView implements Closeable {
    private Table table;
    private List<Long> rows;

    TableView(Table table, List<Long> rows) {
        this.table = table;
        this.rows = rows;
    }

    public long getColumnIndex(String name) {
        return table().getColumnIndex(name);
    }

    public long size() {
        table();
        return rows.size();
    }

    public long getLong(long columnIndex, long rowIndex) {
        return table().getLong(columnIndex, tableRow(rowIndex));
    }

    public double getDouble(long columnIndex, long rowIndex) {
        return table().getDouble(columnIndex, tableRow(rowIndex));
    }

    public String getString(long columnIndex, long rowIndex) {
        return table().getString(columnIndex, tableRow(rowIndex));
    }

    @Override
    public void close() {
        table = null;
        rows = null;
    }

    private long tableRow(long rowIndex) {
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("Row " + rowIndex + " of " + rows.size());
        }
        return rows.get((int) rowIndex);
    }

    private Table table() {
        if (table == null) {
            throw new IllegalStateException("The view has been closed");
        }
        return table;
    }
}
