/*
 * Pairs a changeable label with a public key that may be null and saves them as one serialized
 * file named after the label plus ".pubkey". loadKeysInDir reads back every such file, so a key
 * saved while pubkey was null loads with pubkey still null, and callers must check.
 */
package net.alvono.core.crypto.persist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.security.PublicKey;
import java.util.List;

/**
 * A public key under a label, such as a server's key cached under its hostname. The key may be
 * null until it is known.
 */
public class LabeledPublicKey implements Serializable {
    private static final String EXTENSION = ".pubkey";

    private String label;
    private PublicKey pubkey;

    public LabeledPublicKey(String label) {
        this(label, null);
    }

    public LabeledPublicKey(String label, PublicKey pubkey) {
        this.label = label;
        this.pubkey = pubkey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public PublicKey getPubkey() {
        return pubkey;
    }

    public void setPubkey(PublicKey pubkey) {
        this.pubkey = pubkey;
    }

    /**
     * An instance method that returns the shared constant, so every object gives ".pubkey".
     */
    public String getExtension() {
        return EXTENSION;
    }

    public void writeToFileInDir(File dir) throws IOException {
        // Builds the name from the label and EXTENSION directly, just as
        // LabeledKeyPair.getFilename does.
        SerializedFiles.write(this, new File(dir, label + EXTENSION));
    }

    public static List<LabeledPublicKey> loadKeysInDir(File dir) throws FileNotFoundException {
        return SerializedFiles.readAllInDir(dir, EXTENSION, LabeledPublicKey.class);
    }
}
