// Stand-in for the TightDB embedded database (native, not served): a write transaction, committed to the file.
package com.tightdb;

import java.util.LinkedHashMap;

public class WriteTransaction extends ReadTransaction {
    private final SharedGroup group;

    WriteTransaction(SharedGroup group, LinkedHashMap<String, Table.Data> tables) {
        super(tables, false);
        this.group = group;
    }

    public void commit() {
        checkActive();
        group.save(tables);
        ended = true;
    }

    /** Drops the changes; the file keeps its last commit. Rolling back an ended transaction does nothing. */
    public void rollback() {
        ended = true;
    }
}
