// Stand-in for the TightDB embedded database (native, not served): a query on one table.
package com.tightdb;

import java.util.ArrayList;

public class TableQuery {
    private final Table table;
    private final ArrayList<long[]> conditions = new ArrayList<long[]>();

    TableQuery(Table table) {
        this.table = table;
    }

    /** Keeps the rows whose integer column holds value; conditions added in a row must all hold. */
    public TableQuery equalTo(long columnIndex, long value) {
        table.checkType(columnIndex, ColumnType.INTEGER);
        conditions.add(new long[] {columnIndex, value});
        return this;
    }

    public TableView findAll() {
        ArrayList<Long> rows = new ArrayList<Long>();
        for (long row = 0; row < table.size(); row++) {
            boolean match = true;
            for (long[] condition : conditions) {
                match &= table.getLong(condition[0], row) == condition[1];
            }
            if (match) {
                rows.add(row);
            }
        }
        return new TableView(table, rows);
    }
}
