package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (AES/CBC, the app's own key, Base64 text) and decrypts them back: values
 * that the app keeps in its preferences or passes as a query value.
 */
public class CryptoHelper {

    private static final CryptoHelper INSTANCE = new CryptoHelper();
    private static final byte[] KEY = "tw.com.ischool.n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "ntpc-schapp-iv16".getBytes(StandardCharsets.UTF_8);

    public static CryptoHelper getInstance() { return INSTANCE; }

    public String encrypt(String text) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
