/*
 * Decrypts a whole file with AES in CBC mode with PKCS5 padding and writes the plaintext to a
 * second path. The key and IV both come from the seed: AESInterface returns a string for it,
 * unshuffle reorders its characters according to the seed's parity, and hexToBytes turns the
 * result into bytes. The file is read fully into memory, decrypted in one doFinal call and written
 * in one write.
 */
package d.c.a.e0.crypto;

import android.util.Log;

import com.en.creative.video.editing.util.aes.AESInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Gates the timing logs in decryptFile.
     */
    public static final Boolean DEBUG = false;

    /**
     *
     * @param encryptedFilePath must be the full path of the file(including path and filename)
     * @param decryptedFilePath must be the full path of the file(including path and filename)
     * @param seed value used to derive the key and the IV
     */
    public static void decryptFile(String encryptedFilePath, String decryptedFilePath, int seed) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        long t0 = 0;
        if (DEBUG) {
            Log.d("AESUtil", "Start decrypt.");
            t0 = System.currentTimeMillis();
        }
        // The whole encrypted file is held in memory at once.
        byte[] secretEncryptedBytes = readFile(encryptedFilePath);
        byte[] key = createKey(seed);
        IvParameterSpec iv = createIv(seed);

        byte[] decryptedBytes = decryptBytes(key, iv, secretEncryptedBytes);
        writeFile(decryptedBytes, decryptedFilePath);
        if (DEBUG) {
            long t1 = System.currentTimeMillis();
            Log.d("AESUtil", "Decrypt success: " + decryptedFilePath + ", time: " + (t1 - t0) + " ms.");
        }
    }

    public static byte[] decryptBytes(byte[] key, IvParameterSpec iv, byte[] secretEncryptedBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher aesCipherForEncryption = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipherForEncryption.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
        // Throws BadPaddingException when the key, IV or data do not match.
        byte[] decryptBytes = aesCipherForEncryption.doFinal(secretEncryptedBytes);
        return decryptBytes;
    }

    public static byte[] readFile(String encryptedFilePath) throws IOException {
        File file = new File(encryptedFilePath);

        // The array is sized from file.length() cast to int; if the stream ends early the loop
        // stops and the remaining bytes stay zero.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            int offset = 0;
            while (offset < bytes.length) {
                int n = fileInputStream.read(bytes, offset, bytes.length - offset);
                if (n < 0) break;
                offset += n;
            }
        } finally {
            fileInputStream.close();
        }
        return bytes;
    }

    public static void writeFile(byte[] secretEncryptedBytes, String decryptedFilePath) throws IOException {
        // Creates the output file or replaces its content.
        FileOutputStream fileOutputStream = new FileOutputStream(decryptedFilePath);
        try {
            fileOutputStream.write(secretEncryptedBytes);
        } finally {
            fileOutputStream.close();
        }


    }

    public static IvParameterSpec createIv(int seed) {
        // Uses the same seed as createKey, so one seed fixes both key and IV.
        String partOfKey = AESInterface.getImages(seed);
        final String decryptIndexes = unshuffle(seed, partOfKey);
        return new IvParameterSpec(hexToBytes(decryptIndexes));
    }

    public static byte[] createKey(int seed) {
        String partOfKey = AESInterface.getKindles(seed);
        String keyHexLower = unshuffle(seed, partOfKey);
        return hexToBytes(keyHexLower);
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first. Example: "a1" gives 10 << 4 plus
     * 1, which is 161, stored as the byte -95. An odd-length string makes the last iteration read
     * past the end and throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String hexStr) {
        int len = hexStr.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Moves every character of data to a position derived from its index,
     * using the odd or the even layout depending on the seed's parity.
     */
    public static String unshuffle(int seed, String data) {
        char[] keyRaw = new char[data.length()];

        for (int i = 0; i < data.length(); i++) {
            int idx;
            // Odd seed with "abcd": indexes 0..3 map to 1, 3, 0 and 2, giving "cadb". Even seed
            // with "abcd": they map to 0, 2, 1 and 3, giving "acbd".
            if ((seed % 2) != 0) {
                idx = (i * 2) + 1;
                if (idx >= data.length())
                    idx = (i * 2) % data.length();
            } else {
                idx = i * 2;
                if (idx >= data.length())
                    idx = idx - (data.length() - 1);
            }

            keyRaw[idx] = data.charAt(i);
        }

        return String.valueOf(keyRaw);
    }
}
