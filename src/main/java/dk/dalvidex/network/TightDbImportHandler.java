/*
 * Imports a JSON response into a table of a TightDB SharedGroup inside a single write transaction,
 * using JsonTableImporter to walk the document. Either the whole import is committed and succeeded
 * is set to true, or any exception rolls it back. The shared group is closed on both paths.
 */
package dk.dalvidex.network;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.tightdb.ColumnType;
import com.tightdb.SharedGroup;
import com.tightdb.Table;
import com.tightdb.WriteTransaction;
import dk.dalvidex.util.JsonTableImporter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class TightDbImportHandler implements ResponseHandler {

    private boolean clearOnImport;
    private String tableName;
    private SharedGroup sharedGroup;
    /**
     * False until a commit completes, and reset at the start of each consume.
     */
    public boolean succeeded;

    public TightDbImportHandler(SharedGroup sharedGroup, boolean clearOnImport) {
        this.clearOnImport = clearOnImport;
        this.sharedGroup = sharedGroup;
    }

    @Override
    public void consume(InputStream input) {

        succeeded = false;

        WriteTransaction transaction = sharedGroup.beginWrite();

        try {
            JsonTableImporter importer = new JsonTableImporter(clearOnImport);
            // Falls back to a table named Root when tableName is null.
            Table table = transaction.getTable(tableName != null ? tableName : "Root");
            importer.database = transaction;
            importer.depth = 0;
            importer.rowIds = new ArrayList<>();
            importer.pathSegments = new ArrayList<>();
            importer.currentKey = null;

            JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
            try {
                // The rowId integer column is added on first use, so maximumLong below has a
                // column to read.
                if (table.getColumnIndex("rowId") == -1)
                    table.addColumn(ColumnType.INTEGER, "rowId");

                if (importer.clearOnImport)
                    table.clear();

                // New row ids continue after the largest existing one; a negative maximum is
                // clamped, so the counter then starts at 0.
                long rowId = table.maximumLong(table.getColumnIndex("rowId"));
                if (rowId < 0)
                    rowId = 0L;
                importer.setCurrentRowId(rowId);

                JsonToken rootToken = reader.peek();
                // Only an array or object root is imported; any other root token imports nothing,
                // yet the transaction, including any clear, is still committed.
                switch (rootToken) {
                    case BEGIN_ARRAY:
                        importer.importTable(reader, table, 0L);
                        break;

                    case BEGIN_OBJECT:
                        importer.readObjectAt(reader, table, 0L, "");
                        break;
                }

            } finally {
                reader.close();
            }

            transaction.commit();
            transaction.close();
            sharedGroup.close();

            succeeded = true;

        } catch (Exception ex) {
            transaction.rollback();
            transaction.close();
            sharedGroup.close();

            ex.printStackTrace();
        }
    }
}
