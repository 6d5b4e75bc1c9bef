package dk.dalvidex.util;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stream and result fields are kept on the instance, so each call overwrites what the previous one
 * left.
 */
public final class FileObjectLoader {
    public FileOutputStream fileOutputStream;
    public ObjectOutputStream objectOutputStream;
    public String filePath;
    private FileInputStream fileInput;
    private ObjectInputStream objectInput;
    private Object loadedValue;

    // Reads a serialized object from the file and converts its string form to the given class
    public Object loadObject(final String aFilePath, Class<?> clazz) {

        try {
            filePath = aFilePath;
            // Cleared first so a failed read gives null rather than an earlier file's object.
            loadedValue = null;
            fileInput = null;
            objectInput = null;
            fileInput = new FileInputStream(filePath);
            objectInput = new ObjectInputStream(fileInput);
            loadedValue = objectInput.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally{
            // Closing the object stream also closes the file stream under it; without an object
            // stream (a bad header) the file stream is closed on its own.
            if(objectInput != null){
                try{
                    objectInput.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            } else if(fileInput != null){
                try{
                    fileInput.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        // The stored object must print as JSON text, which Gson then maps onto clazz. Nothing read
        // gives null.
        return loadedValue == null ? null : new Gson().fromJson(loadedValue.toString(), clazz);
    }
}
