package com.alreria.partyline;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS#7 padding. The key is zero-padded or cut to 32 bytes and the iv is
 * zero-padded or cut to 16 bytes; a null or empty iv is all zeros.
 */
public class FBEncryptorAES {

    public byte[] encryptData(byte[] data, byte[] key, byte[] iv) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] decryptData(byte[] data, byte[] key, byte[] iv) throws IllegalBlockSizeException, BadPaddingException {
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    private Cipher cipher(int mode, byte[] key, byte[] iv) {
        byte[] k = Arrays.copyOf(key, 32);
        byte[] v = (iv == null) ? new byte[16] : Arrays.copyOf(iv, 16);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(v));
            return c;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
