/*
 * Wraps a symmetric session key with RSA-OAEP (SHA-256) under the recipient's public key and signs
 * the wrapped bytes with SHA256withRSA under the sender's private key. The constructor wraps first
 * and then signs. decrypt checks the signature first and unwraps only if it verifies, so a key
 * from the wrong signer never reaches the cipher.
 */
package net.alvono.core.crypto;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * A session key wrapped with the recipient's public key and signed with the sender's private key.
 */
public class EncryptedSecretKey implements Serializable {
    private static final String WRAP_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String SIGNATURE = "SHA256withRSA";

    private final byte[] wrappedKey;
    private final byte[] signature;
    private final String algorithm;

    public EncryptedSecretKey(SecretKey key, PublicKey recipientKey, PrivateKey signerKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, SignatureException {
        Cipher cipher = Cipher.getInstance(WRAP_CIPHER);
        cipher.init(Cipher.WRAP_MODE, recipientKey);
        wrappedKey = cipher.wrap(key);
        // Kept alongside the wrapped bytes because Cipher.unwrap needs the algorithm name, for
        // example "AES", to rebuild the right key type.
        algorithm = key.getAlgorithm();

        Signature signer = Signature.getInstance(SIGNATURE);
        signer.initSign(signerKey);
        // The signature covers only the wrapped bytes, and decrypt feeds exactly these bytes to
        // its verifier.
        signer.update(wrappedKey);
        signature = signer.sign();
    }

    /**
     * @throws SignatureException when the key was not signed by the owner of signerKey
     */
    public SecretKey decrypt(PrivateKey recipientKey, PublicKey signerKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, SignatureException {
        Signature verifier = Signature.getInstance(SIGNATURE);
        verifier.initVerify(signerKey);
        verifier.update(wrappedKey);
        if(!verifier.verify(signature))
            throw new SignatureException("The session key was not signed by the expected server key.");

        Cipher cipher = Cipher.getInstance(WRAP_CIPHER);
        cipher.init(Cipher.UNWRAP_MODE, recipientKey);
        return (SecretKey) cipher.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY);
    }
}
