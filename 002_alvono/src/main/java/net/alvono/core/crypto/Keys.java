/*
 * Creates RSA key pairs and AES keys, saves RSA keys to a text file as one Base64 line and loads
 * them back, and opens object streams encrypted with AES in CTR mode. The file loaders return null
 * on any read, decode or key-spec failure and only log the cause, so callers must check for null.
 * The encrypted streams come in pairs: the output side sends a 16-byte random IV and then the
 * object stream header, and the input side reads them in that order.
 */
package net.alvono.core.crypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.alvono.core.io.LFSeparatedFile;

/**
 * RSA identities, AES session keys and the encrypted object streams built on them. Keys are kept
 * on disk as one Base64 line of their encoded form (X.509 for public keys, PKCS#8 for private ones).
 */
public class Keys {
    /**
     * CTR needs no padding, so output length equals input length and a flush pushes every written
     * byte through the cipher.
     */
    private static final String STREAM_CIPHER = "AES/CTR/NoPadding";
    /**
     * One AES block; CTR uses it as the initial counter.
     */
    private static final int IV_LENGTH = 16;

    private Keys() {
    }

    /**
     * NoSuchAlgorithmException becomes unchecked because every Java platform must provide RSA key
     * pair generation.
     */
    public static KeyPair newRSAKeyPair(int keyLength) {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(keyLength);
            return gen.generateKeyPair();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Unlike newRSAKeyPair, this passes NoSuchAlgorithmException to the caller; keyLength must be
     * a size AES accepts, such as 128 or 256, or init throws.
     */
    public static SecretKey newAESKey(int keyLength) throws NoSuchAlgorithmException {
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(keyLength);
        return gen.generateKey();
    }

    /**
     * Reads the first line of f as Base64 PKCS#8. A missing or empty file, bad Base64 or a key
     * that is not RSA gives null, logged only at FINE.
     */
    public static PrivateKey loadPrivateKey(File f) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readEncodedKey(f)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
            Logger.getLogger(Keys.class.getName()).log(Level.FINE, "Could not load private key from " + f, ex);
            return null;
        }
    }

    /**
     * Same as loadPrivateKey but for an X.509 public key; failures also give null.
     */
    public static PublicKey loadPubKey(File f) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readEncodedKey(f)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
            Logger.getLogger(Keys.class.getName()).log(Level.FINE, "Could not load public key from " + f, ex);
            return null;
        }
    }

    /**
     * Overwrites f with one Base64 line; a write failure is only logged, so the caller gets no
     * exception.
     */
    public static void storeKey(File f, Key key) {
        try {
            LFSeparatedFile.writeLinesToFile(Collections.singletonList(getBASE64ForKey(key)), f);
        } catch (IOException ex) {
            Logger.getLogger(Keys.class.getName()).log(Level.SEVERE, "Could not store key to " + f, ex);
        }
    }

    /**
     * @return the key, or null when the line is not a Base64 X.509 RSA public key
     */
    public static PublicKey getPublicKeyFromBASE64X509Encoded(String base64) {
        try {
            // Surrounding whitespace, such as a line end, is trimmed before decoding.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64.trim())));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            Logger.getLogger(Keys.class.getName()).log(Level.WARNING, "Not a public key: " + base64, ex);
            return null;
        }
    }

    public static String getBASE64ForKey(Key key) {
        // Uses standard Base64 with no line breaks, so the result fits the single line that
        // storeKey writes and readEncodedKey reads back.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * Writes a fresh IV ahead of the encrypted data and flushes the object stream header at once,
     * so the other end can build its input stream straight away.
     */
    public static ObjectOutputStream getEncryptedObjectOutputStream(SecretKey key, OutputStream os) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for each stream keeps two streams under the same key from sharing a
        // keystream, which CTR depends on.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(STREAM_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // The IV goes out unencrypted, ahead of the cipher stream, so
        // getEncryptedObjectInputStream can read exactly 16 raw bytes first.
        os.write(iv);
        ObjectOutputStream oos = new ObjectOutputStream(new CipherOutputStream(os, cipher));
        // Without this flush the header would stay buffered, and the peer's ObjectInputStream
        // constructor, which reads the header, would block.
        oos.flush();
        return oos;
    }

    public static ObjectInputStream getEncryptedObjectInputStream(SecretKey key, InputStream is) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] iv = new byte[IV_LENGTH];
        // readFully waits for all 16 bytes and throws EOFException if the stream ends first;
        // DataInputStream does no buffering, so it reads no encrypted bytes here.
        new DataInputStream(is).readFully(iv);
        Cipher cipher = Cipher.getInstance(STREAM_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // The ObjectInputStream constructor reads and checks the header at once, so it blocks
        // until the writer has flushed it.
        return new ObjectInputStream(new CipherInputStream(is, cipher));
    }

    private static byte[] readEncodedKey(File f) throws IOException {
        List<String> lines = LFSeparatedFile.getLinesFromFile(f);
        // Without this check an empty file would fail on get(0); the IOException makes the loaders
        // return null instead.
        if(lines.isEmpty())
            throw new IOException("Empty key file: " + f);
        // Only the first line counts; any later lines are ignored.
        return Base64.getDecoder().decode(lines.get(0).trim());
    }
}
