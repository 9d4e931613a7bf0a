/*
 * Rebuilds login details from a parcel whose four strings are hex-encoded AES ciphertexts. The
 * parcel constructor hex-decodes each one, decrypts it with a fixed class-level key and keeps the
 * plaintext for the getters. A string that cannot be decoded or decrypted becomes null rather than
 * failing the whole object.
 */
package com.ixvoza.setupwizard;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Credentials passed in a parcel as AES-encrypted hex strings.
 */
public class Credentials implements Parcelable {
    /**
     * Built once at class load through hexToBytes and shared by every decrypt call.
     */
    private static final SecretKeySpec secretKey = new SecretKeySpec(hexToBytes("53422544ccee684badbfb66bc3112fca"), "AES");

    private String msisdn;
    private String email;
    private String password;
    private String token;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(msisdn);
        parcel.writeString(email);
        parcel.writeString(password);
        parcel.writeString(token);
    }

    public static final Creator CREATOR = new CredentialsCreator();

    /**
     * Reads must follow the order msisdn, email, password, token; a swapped pair would silently
     * put one field's text into another.
     */
    Credentials(Parcel parcel) {
        msisdn = decrypt(parcel.readString());
        email = decrypt(parcel.readString());
        password = decrypt(parcel.readString());
        token = decrypt(parcel.readString());
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    /**
     * Null input, a bad length, wrong padding or a wrong key all land in the catch, so the result
     * is either plaintext or null. new String uses the platform default charset.
     */
    private String decrypt(String input) {
        String msg = null;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
            c.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decodedMsg = c.doFinal(hexToBytes(input));
            msg = new String(decodedMsg);
        } catch (Exception e) {
            Log.d("Credentials", "Failed to decrypt");
            Log.d("Credentials", e.toString());
        }
        return msg;
    }

    /**
     * Given a hex string, returns the bytes it encodes; non-hex characters are skipped.
     * @param s a string consisting of hex characters
     * @return the decoded bytes
     */
    private static byte[] hexToBytes(String s){
        // Lowercasing lets indexOf match 'A'-'F' against the lowercase charSet.
        s = s.toLowerCase();
        // Sized for the case where every character is hex, rounded up for an odd count.
        byte[] b = new byte[(s.length()+1)/2];
        final String charSet = "0123456789abcdef";

        // abyte marks that acc holds a high nibble waiting for its low nibble.
        boolean abyte = false;
        int acc = -1;
        int k = 0;
        int h;

        for (int i = 0; i < s.length(); i++) {
            h = charSet.indexOf(s.charAt(i));
            if (h >= 0) {
                if (!abyte) {
                    acc = h;
                    abyte = true;
                } else {
                    b[k] = (byte) ((acc << 4) + h);
                    abyte = false;
                    k++;
                }
            }
        }

        // A dangling nibble becomes the high half of a final byte; for example, "a1f" yields 0xA1,
        // 0xF0.
        if (abyte) {
            b[k] = (byte) (acc << 4);
            k++;
        }

        // Skipped characters leave b oversized, so it is trimmed: "a-1" allocates 2 bytes, fills 1
        // (0xA1) and returns 1.
        if (k < b.length){
            byte[] bb = new byte[k];
            System.arraycopy(b, 0, bb, 0, k);
            b = bb;
        }

        return b;
    }
}
