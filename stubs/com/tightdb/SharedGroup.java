// Stand-in for the TightDB embedded database (native, not served): the group of tables lives in one file.
package com.tightdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

/**
 * Each transaction works on its own copy of the tables read from the file; a commit writes the
 * copy back through a temporary file that replaces the old one, so readers always see a whole
 * commit. The last commit wins.
 */
public class SharedGroup implements Closeable {
    private static final Object FILE_LOCK = new Object();

    private final File file;
    private boolean closed;

    public SharedGroup(String databaseFile) {
        // Opens no file, unlike the real SharedGroup; a bad path fails only at the first
        // transaction.
        this.file = new File(databaseFile);
    }

    public ReadTransaction beginRead() {
        return new ReadTransaction(load(), true);
    }

    /**
     * Does not wait for an open writer as real TightDB does; concurrent writers both load the same
     * state.
     */
    public WriteTransaction beginWrite() {
        return new WriteTransaction(this, load());
    }

    @Override
    public void close() {
        closed = true;
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Table.Data> load() {
        checkOpen();
        synchronized (FILE_LOCK) {
            if (!file.exists() || file.length() == 0) {
                return new LinkedHashMap<String, Table.Data>();
            }
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                return (LinkedHashMap<String, Table.Data>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                throw new IllegalStateException("Cannot read database " + file + ": " + e, e);
            }
        }
    }

    void save(LinkedHashMap<String, Table.Data> tables) {
        checkOpen();
        synchronized (FILE_LOCK) {
            File tmp = new File(file.getPath() + ".tmp");
            try {
                try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                    out.writeObject(tables);
                }
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                tmp.delete();
                throw new IllegalStateException("Cannot write database " + file + ": " + e, e);
            }
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("SharedGroup " + file + " is closed");
        }
    }
}
