/*
 * Decrypts RSA-OAEP data using SHA-256 for both the digest and MGF1, and generates 2048-bit RSA
 * key pairs. Decryption failures surface as an undeclared WmsException.
 */
package security;

import packet.WmsException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public abstract class RsaCrypto {
    private static final Logger logger = Logger.getLogger( RsaCrypto.class.getName() );

    public static byte[] decrypt(byte[] encryptedData,PrivateKey privateKey)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
            // MGF1 is set to SHA-256 explicitly because providers may default it to SHA-1 for this
            // transformation, which would not match a sender using SHA-256 for both.
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
            return cipher.doFinal(encryptedData);

        } catch (Exception e)
        {
            // Any failure becomes a WmsException that keeps only the original message. sneakyThrow
            // never returns, and the outer throw only satisfies the compiler.
            throw sneakyThrow(new WmsException(WmsException.Code.WMS_SEC_204, e.getMessage()));
        }
    }

    /*
    Generate RSA key pair
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key gives 256-byte ciphertexts; with SHA-256 OAEP the plaintext limit is 256
        // - 2*32 - 2 = 190 bytes.
        keyPairGen.initialize(2048);
        return keyPairGen.generateKeyPair();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception escapes without a throws
        // clause.
        throw (T) thrown;
    }

}
