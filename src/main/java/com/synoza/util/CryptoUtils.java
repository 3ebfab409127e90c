package com.synoza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for encrypted sync packages: AES/CBC/PKCS5Padding with the first 16 bytes of the SHA-256 of
 * the secret as key.
 */
public class CryptoUtils {

    /**
     * Encrypts or decrypts (mode Cipher.ENCRYPT_MODE or DECRYPT_MODE) the input file into the
     * output file, which may be the same file.
     */
    public static void doCryptoInAES(int mode, String secret, File inputFile, File outputFile, byte[] iv) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] result = cipher.doFinal(JSONParser.readAll(new FileInputStream(inputFile)));
        FileOutputStream out = new FileOutputStream(outputFile, false);
        try {
            out.write(result);
        } finally {
            out.close();
        }
    }
}
