/*
 * Writes one object per file with Java serialization, and reads back every file in a directory
 * whose name ends with a given extension, casting each one to the requested type.
 */
package net.alvono.core.crypto.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Labeled keys are kept one serialized object a file, the file named from the label.
 */
final class SerializedFiles {

    private SerializedFiles() {
    }

    static void write(Object o, File f) throws IOException {
        // FileOutputStream truncates an existing file, so writing under the same name replaces the
        // earlier object.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
            oos.writeObject(o);
        }
    }

    /**
     * Files that can't be read are logged and left out.
     */
    static <T> List<T> readAllInDir(File dir, String extension, Class<T> type) throws FileNotFoundException {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is missing, is not a directory or can't be read; that case
        // is thrown, unlike failures of single files.
        if(files == null)
            throw new FileNotFoundException("Not a readable directory: " + dir);
        // Sorting by path gives a stable order, for example a.pubkey before b.pubkey.
        Arrays.sort(files);
        List<T> ret = new ArrayList<>();
        for(File f : files) {
            if(!f.getName().endsWith(extension))
                continue;
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
                ret.add(type.cast(ois.readObject()));
            } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                Logger.getLogger(SerializedFiles.class.getName()).log(Level.SEVERE, "Could not read " + f, ex);
            }
        }
        return ret;
    }
}
