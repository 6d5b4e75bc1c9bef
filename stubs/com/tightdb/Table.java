// Stand-in for the TightDB embedded database (native, not served): a table of typed columns.
package com.tightdb;

import java.io.Closeable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A handle on one table of a transaction. Column and row indexes are longs, as in TightDB; a cell
 * never written reads as its column type's empty value ("", 0, false, no bytes).
 */
public class Table implements Closeable {

    /** The stored table: column names and types, and one list of cells per column. */
    static final class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<ColumnType> types = new ArrayList<ColumnType>();
        final ArrayList<ArrayList<Object>> columns = new ArrayList<ArrayList<Object>>();
        int rows;
    }

    private Data data;
    private final boolean readOnly;

    Table(Data data, boolean readOnly) {
        this.data = data;
        this.readOnly = readOnly;
    }

    /** Returns -1 when there is no column of that name. */
    public long getColumnIndex(String name) {
        return data().names.indexOf(name);
    }

    public long addColumn(ColumnType type, String name) {
        Data d = mutable();
        d.names.add(name);
        d.types.add(type);
        d.columns.add(new ArrayList<Object>(Collections.nCopies(d.rows, null)));
        return d.names.size() - 1;
    }

    public long size() {
        return data().rows;
    }

    /** Removes every row; the columns stay. */
    public void clear() {
        Data d = mutable();
        for (ArrayList<Object> column : d.columns) {
            column.clear();
        }
        d.rows = 0;
    }

    /** Returns the index of the new row. */
    public long addEmptyRow() {
        Data d = mutable();
        for (ArrayList<Object> column : d.columns) {
            column.add(null);
        }
        return d.rows++;
    }

    public TableQuery where() {
        data();
        return new TableQuery(this);
    }

    /** The largest value of an integer column; 0 for an empty table. */
    public long maximumLong(long columnIndex) {
        checkType(columnIndex, ColumnType.INTEGER);
        long max = 0;
        for (long row = 0; row < size(); row++) {
            long value = getLong(columnIndex, row);
            max = row == 0 ? value : Math.max(max, value);
        }
        return max;
    }

    public void setLong(long columnIndex, long rowIndex, long value) {
        set(columnIndex, rowIndex, ColumnType.INTEGER, value);
    }

    public void setDouble(long columnIndex, long rowIndex, double value) {
        set(columnIndex, rowIndex, ColumnType.DOUBLE, value);
    }

    public void setFloat(long columnIndex, long rowIndex, float value) {
        set(columnIndex, rowIndex, ColumnType.FLOAT, value);
    }

    public void setBoolean(long columnIndex, long rowIndex, boolean value) {
        set(columnIndex, rowIndex, ColumnType.BOOLEAN, value);
    }

    public void setString(long columnIndex, long rowIndex, String value) {
        set(columnIndex, rowIndex, ColumnType.STRING, value);
    }

    public void setBinaryByteArray(long columnIndex, long rowIndex, byte[] value) {
        set(columnIndex, rowIndex, ColumnType.BINARY, value == null ? null : value.clone());
    }

    public long getLong(long columnIndex, long rowIndex) {
        return (Long) get(columnIndex, rowIndex, ColumnType.INTEGER);
    }

    public double getDouble(long columnIndex, long rowIndex) {
        return (Double) get(columnIndex, rowIndex, ColumnType.DOUBLE);
    }

    public float getFloat(long columnIndex, long rowIndex) {
        return (Float) get(columnIndex, rowIndex, ColumnType.FLOAT);
    }

    public boolean getBoolean(long columnIndex, long rowIndex) {
        return (Boolean) get(columnIndex, rowIndex, ColumnType.BOOLEAN);
    }

    public String getString(long columnIndex, long rowIndex) {
        return (String) get(columnIndex, rowIndex, ColumnType.STRING);
    }

    public byte[] getBinaryByteArray(long columnIndex, long rowIndex) {
        return ((byte[]) get(columnIndex, rowIndex, ColumnType.BINARY)).clone();
    }

    /** Releases this handle; the table itself stays in its transaction. */
    @Override
    public void close() {
        data = null;
    }

    void checkType(long columnIndex, ColumnType type) {
        ColumnType actual = data().types.get((int) columnIndex);
        if (actual != type) {
            throw new IllegalArgumentException("Column " + columnIndex + " is " + actual + ", not " + type);
        }
    }

    private Object get(long columnIndex, long rowIndex, ColumnType type) {
        checkType(columnIndex, type);
        Object value = data.columns.get((int) columnIndex).get(row(rowIndex));
        return value != null ? value : type.emptyValue;
    }

    private void set(long columnIndex, long rowIndex, ColumnType type, Object value) {
        mutable();
        checkType(columnIndex, type);
        data.columns.get((int) columnIndex).set(row(rowIndex), value);
    }

    private int row(long rowIndex) {
        if (rowIndex < 0 || rowIndex >= data.rows) {
            throw new IndexOutOfBoundsException("Row " + rowIndex + " of " + data.rows);
        }
        return (int) rowIndex;
    }

    private Data mutable() {
        if (readOnly) {
            throw new IllegalStateException("A table of a read transaction cannot be changed");
        }
        return data();
    }

    private Data data() {
        if (data == null) {
            throw new IllegalStateException("The table has been closed");
        }
        return data;
    }
}
