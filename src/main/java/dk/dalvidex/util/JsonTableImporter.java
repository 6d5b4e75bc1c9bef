/*
 * Streams JSON from a Gson JsonReader into tightdb tables of a WriteTransaction. Each named array
 * becomes a table named by the keys of its enclosing arrays joined with "_", such as
 * Stationer_Afdelinger for an Afdelinger array inside a Stationer array; each object or bare value
 * in an array becomes a row, with object fields as columns. Rows get a rowId from a counter per
 * nesting depth and a parentRowId pointing at the enclosing row. database, rowIds and pathSegments
 * have no initializer and must be set before importTable; depth and currentKey carry state between
 * the recursive calls.
 */
package dk.dalvidex.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.tightdb.ColumnType;
import com.tightdb.Table;
import com.tightdb.WriteTransaction;

import java.io.IOException;
import java.util.ArrayList;

public final class JsonTableImporter {

    /**
     * Paths of tables that did not yet exist in the database when first reached.
     */
    public ArrayList<String> tableNames = new ArrayList<String>();
    /**
     * Paths already met by this importer, so clearOnImport wipes each table only on first contact
     * and later arrays with the same path append.
     */
    private ArrayList<String> knownTables = new ArrayList<String>();
    /**
     * Last rowId handed out at each depth; slot depth belongs to the table being filled.
     */
    public ArrayList<Long> rowIds;
    public WriteTransaction database;
    /**
     * Number of named arrays currently open; importTable restores it on return.
     */
    public int depth = 0;
    public ArrayList<String> pathSegments;
    public boolean clearOnImport = false;
    /**
     * Last JSON key read, including any object prefix; it names the next table or column.
     */
    public String currentKey;

    public JsonTableImporter() {
    }

    public JsonTableImporter(boolean clearOnImport) {
        this.clearOnImport = clearOnImport;
    }

    // Simple state getters/setters
    private long getCurrentRowId() {
        return rowIds.get(depth);
    }


    public void setCurrentRowId(long rowId) {
        // Pads the list with copies of rowId until slot depth exists, e.g. size 1 at depth 2 adds
        // two entries, then sets that slot.
        while (depth >= rowIds.size()) {
            rowIds.add(rowId);
        }
        rowIds.set(depth, rowId);
    }

    // JSON-read level - reading next data from JsonReader
    public void importTable(final JsonReader reader, Table table, long parentRowId) throws IOException {
        int oldDepth = depth;

        // Only a named array opens a new table; without a key the current table and depth are
        // kept.
        if (currentKey != null) {
            // expecting and retrieving tableName

            String tableName = currentKey;

            // Add to pathsegment (only now we know exactly at what level this table occurs)
            while (depth >= pathSegments.size()) {
                pathSegments.add("Unknown");
            }
            pathSegments.set(depth, tableName);
            depth++;
            // With segments Stationer and Afdelinger at depth 2 this gives "Stationer_Afdelinger".
            tableName = buildTablePath();

            if (!database.hasTable(tableName)) {
                tableNames.add(tableName);
            }
            table = database.getTable(tableName);
            // The link columns are added once per table, before any row is inserted.
            if (table.getColumnIndex("rowId") == -1) {
                table.addColumn(ColumnType.INTEGER, "rowId");
            }
            if (table.getColumnIndex("parentRowId") == -1) {
                table.addColumn(ColumnType.INTEGER, "parentRowId");
            }
            if (!knownTables.contains(tableName)) {
                knownTables.add(tableName);
                if (this.clearOnImport) {
                    table.clear();
                }
            }

            // Continue numbering from the value read from the rowId column, never below 0
            long rowIdByIndex = table.maximumLong(table.getColumnIndex("rowId"));

            if (rowIdByIndex < 0) {
                rowIdByIndex = 0;
            }
            // Stored at the new depth, so the first row inserted here gets the maximum plus one,
            // e.g. 8 after an existing 7.
            setCurrentRowId(rowIdByIndex);
        }

        reader.beginArray(); // Process tables are arrays

        while (reader.hasNext()) {
            final JsonToken token = reader.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    // Rows of a nested array point at the row last inserted at this depth.
                    importTable(reader, table, getCurrentRowId());
                    break;
                case END_ARRAY:
                    break;
                case BEGIN_OBJECT:
                    readObjectAt(reader, table, parentRowId, "");
                    break;
                case END_OBJECT:
                    break;
                case END_DOCUMENT:
                    break;
                case NAME:
                    readName(reader);
                    break;
                case STRING:
                    // A bare value in an array becomes its own row, stored in the column named by
                    // currentKey.
                    writeString(reader, table, insertRow(table, parentRowId));
                    break;
                case NUMBER:
                    writeNumber(reader, table, insertRow(table, parentRowId));
                    break;
                case BOOLEAN:
                    writeBoolean(reader, table, insertRow(table, parentRowId));
                    break;
                case NULL:
                    // A null still takes a row and a rowId but writes no column.
                    insertRow(table, parentRowId);
                    reader.nextNull();
                    break;
            }
        }
        reader.endArray(); // Roll up for in-depth imports
        // Restore depth
        depth = oldDepth;
    }


    // Called when this element began with a { instead of [
    public long readObjectAt(final JsonReader reader, final Table table, final long parentRowId, final String columnPrefix) throws IOException {
        // The row is created before the fields are read, so arrays inside the object can use its
        // rowId as their parent.
        long rowIndex = insertRow(table, parentRowId);

        return readObject(reader, table, parentRowId, columnPrefix, rowIndex);
    }

    // Writes the fields of an object into the row rowIndex; nested objects get prefixed column names
    private long readObject(final JsonReader reader, final Table table, final long parentRowId, final String columnPrefix, final long rowIndex) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            final JsonToken token = reader.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    // getCurrentRowId here is this object's rowId, since nested imports work one
                    // depth deeper and leave this slot unchanged.
                    importTable(reader, table, getCurrentRowId());
                    break;
                case BEGIN_OBJECT:
                    // Nested object fields go into the same row with the key as prefix:
                    // {"Adresse":{"By":..}} fills column Adresse_By, and deeper nesting adds
                    // further prefixes.
                    readObject(reader, table, parentRowId, currentKey + "_", rowIndex);
                    break;
                case NAME:
                    readName(reader);
                    currentKey = columnPrefix + currentKey;
                    break;
                case STRING:
                    writeString(reader, table, rowIndex);
                    break;
                case NUMBER:
                    writeNumber(reader, table, rowIndex);
                    break;
                case BOOLEAN:
                    writeBoolean(reader, table, rowIndex);
                    break;
                case NULL:
                    // A null field writes nothing, leaving that column unset for this row.
                    reader.nextNull();
                    break;
            }
        }

        reader.endObject();
        return rowIndex;
    }

    private long insertRow(final Table table, final long parentRowId) {
        if (table == null) {
            // -1 stands for no row when table is null.
            return -1;
        }

        // Adds an empty row, gives it the next rowId and links it to the parent row
        setCurrentRowId(getCurrentRowId() + 1);
        final long rowIndex = table.addEmptyRow();

        table.setLong(table.getColumnIndex("rowId"), rowIndex, getCurrentRowId());

        // parentRowId is written only for positive parents; rows read with parent 0 keep the
        // column's default.
        if (parentRowId > 0) {
            table.setLong(table.getColumnIndex("parentRowId"), rowIndex, parentRowId);
        }

        return rowIndex;
    }

    // Returns the index of the column named currentKey, creating the column when it does not exist
    private long getColumnIndex(Table table, final ColumnType dataType) {
        if (table == null) {
            currentKey = "";
        }

        long columnIndex = table.getColumnIndex(currentKey);

        // The first value under a key fixes the column type; later values under that key reuse the
        // column whatever their JSON type.
        return (columnIndex == -1) ? table.addColumn(dataType, currentKey) : columnIndex;
    }

    private void readName(final JsonReader reader) throws IOException {
        currentKey = reader.nextName();
    }

    private String buildTablePath() {
        // Joins pathSegments 0 to depth-1 with "_"; depth 0 gives "".
        String tPath = "";
        String sep = "";
        for (int i = 0; i < depth; i++) {
            tPath += sep + pathSegments.get(i);
            sep = "_";
        }

        return tPath;
    }

    // Writes a boolean to the current row
    private void writeBoolean(final JsonReader reader, final Table table, final long rowIndex) throws IOException {
        table.setBoolean(getColumnIndex(table, ColumnType.BOOLEAN), rowIndex, reader.nextBoolean());
    }

    // Writes a number and handles this depending on whether it is int/float
    private void writeNumber(final JsonReader reader, final Table table, final long rowIndex) throws IOException {
        // A '.' or an exponent marks a double: "3.0" and "1e5" become doubles, "42" a long.
        final String sNumber = reader.nextString();

        try {
            if (sNumber.indexOf('.') < 0 && sNumber.indexOf('e') < 0 && sNumber.indexOf('E') < 0) {
                // Integer
                table.setLong(getColumnIndex(table, ColumnType.INTEGER), rowIndex, Long.valueOf(sNumber));
            } else {
                // Double
                table.setDouble(getColumnIndex(table, ColumnType.DOUBLE), rowIndex, Double.valueOf(sNumber));
            }
        } catch (Exception e) {
            // Long.valueOf rejects integers outside the long range with NumberFormatException,
            // which is passed on unchanged.
            throw e;
        }
    }

    // Writes string from json reader to the database row rowIndex
    private void writeString(final JsonReader reader, final Table table, final long rowIndex) throws IOException {
        table.setString(getColumnIndex(table, ColumnType.STRING), rowIndex, reader.nextString());
    }
}
