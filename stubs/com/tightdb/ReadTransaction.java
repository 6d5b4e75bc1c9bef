// Stand-in for the TightDB embedded database (native, not served): a read transaction over a snapshot.
package com.tightdb;

import java.io.Closeable;
import java.util.LinkedHashMap;

public class ReadTransaction implements Closeable {
    final LinkedHashMap<String, Table.Data> tables;
    private final boolean readOnly;
    boolean ended;

    ReadTransaction(LinkedHashMap<String, Table.Data> tables, boolean readOnly) {
        this.tables = tables;
        this.readOnly = readOnly;
    }

    public boolean hasTable(String name) {
        checkActive();
        return tables.containsKey(name);
    }

    /** A write transaction creates a missing table; a read transaction cannot. */
    public Table getTable(String name) {
        checkActive();
        Table.Data data = tables.get(name);
        if (data == null) {
            if (readOnly) {
                throw new IllegalStateException("No table named " + name + " in this read transaction");
            }
            data = new Table.Data();
            tables.put(name, data);
        }
        return new Table(data, readOnly);
    }

    /** Ends the transaction; in a write transaction that was not committed, the changes are dropped. */
    @Override
    public void close() {
        ended = true;
    }

    /** The tables and their row counts, e.g. "{Root=1, Stationer=12}". */
    @Override
    public String toString() {
        StringBuilder info = new StringBuilder("{");
        for (String name : tables.keySet()) {
            info.append(info.length() > 1 ? ", " : "").append(name).append('=').append(tables.get(name).rows);
        }
        return info.append('}').toString();
    }

    void checkActive() {
        if (ended) {
            throw new IllegalStateException("The transaction has ended");
        }
    }
}
