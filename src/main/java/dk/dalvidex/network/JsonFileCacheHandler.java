/*
 * Reads the whole response as UTF-8 text, parses it into the given class with Gson and keeps that
 * object in parsed. It then writes the object back to filePath as a JSON string. The string goes
 * out through Java object serialization, so the file holds a serialized String rather than plain
 * JSON text.
 */
package dk.dalvidex.network;

import com.google.gson.Gson;

import dk.dalvidex.util.FileObjectLoader;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;

public final class JsonFileCacheHandler implements ResponseHandler {

    private Object parsed;
    private Class<?> type;
    private String filePath;

    public JsonFileCacheHandler(Class<?> type, String filePath) {
        this.type = type;
        this.filePath = filePath;
    }

    @Override
    public void consume(InputStream input) {
        final FileObjectLoader fileObjectLoader = new FileObjectLoader();
        String contents = "";

        try {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            parsed = new Gson().fromJson(responseStrBuilder.toString(), type);

            // Re-serializing the parsed object keeps only the fields the target type declares, so
            // the cached JSON can be smaller than the response.
            contents = new Gson().toJson(parsed);

            try {
                fileObjectLoader.filePath = filePath;
                fileObjectLoader.fileOutputStream = new FileOutputStream(fileObjectLoader.filePath);
                fileObjectLoader.objectOutputStream = new ObjectOutputStream(fileObjectLoader.fileOutputStream);
                fileObjectLoader.objectOutputStream.writeObject(contents);
                // sync forces the written bytes to the storage device before the stream is closed.
                fileObjectLoader.fileOutputStream.getFD().sync();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the ObjectOutputStream also closes the FileOutputStream beneath it.
                if (fileObjectLoader.objectOutputStream != null) {
                    try {
                        fileObjectLoader.objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
