// Stand-in for the TightDB embedded database (native, not served): the column types the app uses.
package com.tightdb;

public enum ColumnType {
    BOOLEAN(false), INTEGER(0L), FLOAT(0f), DOUBLE(0d), STRING(""), BINARY(new byte[0]);

    /** What a cell of this type reads as before anything is written to it. */
    final Object emptyValue;

    ColumnType(Object emptyValue) {
        this.emptyValue = emptyValue;
    }
}
