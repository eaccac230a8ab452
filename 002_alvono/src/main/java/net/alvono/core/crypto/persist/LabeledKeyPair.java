/*
 * Pairs a KeyPair with a changeable label and saves it as a serialized object in a file named
 * after the label plus ".keypair", for example "home.keypair". loadKeyPairsInDir reads back every
 * such file in a directory. The file name follows the current label, so saving after setLabel
 * writes a new file and leaves the old one in place.
 */
package net.alvono.core.crypto.persist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;
import java.util.List;

/**
 * An identity: a key pair under a label chosen by its owner.
 */
public class LabeledKeyPair implements Serializable {
    private static final String EXTENSION = ".keypair";

    private String label;
    private final KeyPair keypair;

    public LabeledKeyPair(String label, KeyPair keypair) {
        this.label = label;
        this.keypair = keypair;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public KeyPair getKeypair() {
        return keypair;
    }

    public String getFilename() {
        return label + EXTENSION;
    }

    public void writeToFileInDir(File dir) throws IOException {
        SerializedFiles.write(this, new File(dir, getFilename()));
    }

    public static List<LabeledKeyPair> loadKeyPairsInDir(File dir) throws FileNotFoundException {
        return SerializedFiles.readAllInDir(dir, EXTENSION, LabeledKeyPair.class);
    }

    @Override
    public String toString() {
        return label;
    }
}
