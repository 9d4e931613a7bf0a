/*
 * Computes a file's SHA-256 as 64 lowercase hex digits. It reads the file in 4 KB chunks and stops
 * with InterruptedException when the thread is interrupted.
 */
package com.ixvoza.cloud.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {

    public static String computeSha256(File file) throws IOException, InterruptedException, NoSuchAlgorithmException {
        String checksumString = null;
        // A missing file gives null rather than an exception.
        if (file.exists()) {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            RandomAccessFile inputStream = null;
            try {
                inputStream = new RandomAccessFile(file, "r");
                byte[] buffer = new byte[4 * 1024];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                    // Checked after each chunk so a long hash can be stopped early; the flag is
                    // not cleared, and finally still closes the file.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        AppLogger.error("Closing input stream failed", e);
                    }
                }
            }

            byte[] hash = digest.digest();
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            BigInteger bi = new BigInteger(1, hash);
            checksumString = bi.toString(16);
            // BigInteger drops leading zero digits, so they are added back here. For example, a
            // hash starting with bytes 00 0a prints as 61 digits and gets three zeros in front.
            int delta = (32 * 2) - checksumString.length();
            for (int i = 0; i < delta; i++) {
                checksumString = "0" + checksumString;
            }
        }
        return checksumString;
    }
}
