package com.ixvoza.cloud.service.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.DeviceType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {
    public static String charset = "UTF-8";
    /**
     * For example "<manufacturer>/<model>/vodafone".
     */
    public static final String clientIdentifier = Build.MANUFACTURER + "/" + Build.MODEL + "/vodafone";

    public static final String userAgent;

    static {
        // Built once when the class loads, so CloudApplication must already be available. Result
        // looks like "VFCloud/<versionName> (en_US; Android) <manufacturer>/<model>".
        StringBuffer agent = new StringBuffer(256);
        agent.append("VFCloud/");
        try {
            Context context = CloudApplication.getInstance().getApplicationContext();
            PackageManager manager = context.getPackageManager();
            String applicationName = context.getPackageName();
            agent.append(manager.getPackageInfo(applicationName, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback version used when the package info cannot be found.
            agent.append("2.0");
        }
        agent.append(" (").append(Locale.getDefault().toString()).append("; Android) ");
        agent.append(Build.MANUFACTURER).append("/").append(Build.MODEL);
        userAgent = agent.toString();
        AppLogger.verbose("UserAgent is " + userAgent);
    }

    public static HeaderList createDefaultHeaders() {
        String applicationIdentifier = CloudApplication.getInstance().getPreferences().getApplicationId();
        // Header values may be null, as HeaderList allows, for example when no application
        // identifier is stored.
        return new HeaderList(
                "X-Scope-Service"             , "cbs", // Scope
                "X-Client-Platform"           , "handset",
                "X-Client-Identifier"         , clientIdentifier,
                "X-Application-Identifier"    , applicationIdentifier,
                "user-agent"                  , userAgent,
                "Accept-Encoding"             , "gzip,deflate"
        );
    }

    /**
     * DV authentication method.
     * @return the value for Authorization headers
     */
    public static final String getAuthorizationHeader() {
        String token = CloudApplication.getInstance().getPreferences().getAccessToken();
        // The token is inserted verbatim between quotes; a null token becomes the text "null".
        return new StringBuffer()
                .append("NWB token=\"")
                .append(token)
                .append("\"; authVersion=\"1.0\"")
                .toString();
    }

    /**
     * Adds the DV XML namespaces ("dvi", "$" and "a") to the payload under
     * "@xmlns" and wraps the payload in an object under the given name.
     * @param payloadName the name of the payload (eg. dvcmd, or appProperty)
     * @param payload a JSON object
     * @return formated JSON object
     * @throws JSONException
     */
    public static final String buildDvRequestJson(String payloadName, JSONObject payload) throws JSONException {
        final JSONObject xmlns = new JSONObject();
        xmlns.put("dvi", "http://internal.dv.bridato.com/ns/1.0");
        xmlns.put("$", "http://dv.bridato.com/ns/1.0");
        xmlns.put("a", "http://alternate.bridato.com/ns/1.0");
        // This mutates the caller's payload and replaces any existing "@xmlns". Result shape:
        // {"<payloadName>":{...,"@xmlns":{...}}}.
        payload.put("@xmlns", xmlns);

        final JSONObject root = new JSONObject();
        root.put(payloadName, payload);

        return root.toString();
    }

    /**
     * Adds the playlist XML namespaces ("$" and "a") to the payload under
     * "@xmlns" and wraps the payload in an object under the given name.
     * @param payloadName the name of the payload
     * @param payload a JSON object
     * @return formated JSON object
     * @throws JSONException
     */
    public static final String buildPlaylistRequestJson(String payloadName, JSONObject payload) throws JSONException {
        final JSONObject xmlns = new JSONObject();
        xmlns.put("$", "http://playlist.dv.bridato.com/ns/1.0");
        xmlns.put("a", "http://alternate.bridato.com/ns/1.0");
        // Same mutation and result shape as buildDvRequestJson, with the playlist namespaces.
        payload.put("@xmlns", xmlns);

        final JSONObject root = new JSONObject();
        root.put(payloadName, payload);

        return root.toString();
    }

    /**
     * @param fileToBeHashed A file which content is to be hashed
     * @return hash of the file contents in hex
     * @throws IOException if file reading fails
     * @throws NoSuchAlgorithmException if SHA-256 is not found in system
     */
    public static final String sha256OfFile(File fileToBeHashed) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        BufferedInputStream bin = null;

        try {
            bin = new BufferedInputStream(new FileInputStream(fileToBeHashed));
            final byte[] buffer = new byte[4096];
            int bytesRead = 0;
            while((bytesRead = bin.read(buffer)) != -1) digest.update(buffer, 0, bytesRead);
        } finally {
            // A close failure is logged rather than thrown, so it cannot mask an earlier read
            // exception.
            if (null != bin) try { bin.close(); } catch (IOException e) {
                AppLogger.error("Closing input stream failed", e);
            }
        }

        final byte[] hash = digest.digest();
        // BigInteger drops leading zeros; a digest starting with byte 0x0f yields 63 digits, and
        // the loop pads it back to 64.
        String hex = new BigInteger(1, hash).toString(16);
        while (hex.length() < 64) hex = "0" + hex;
        return hex;
    }

    /**
     * @param byteForm A byte[] of the file which content is to be hashed
     * @return hash of the file contents (in byte[]) in hex
     * @throws NoSuchAlgorithmException if SHA-256 is not found in system
     */
    public static final String sha256Hex(byte[] byteForm) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] hash = digest.digest(byteForm);
        // Padded to 64 hex digits for the same leading-zero reason as sha256OfFile.
        String hex = new BigInteger(1, hash).toString(16);
        while (hex.length() < 64) hex = "0" + hex;
        return hex;
    }

    /**
     * @param fileToBeHashed A file which content is to be hashed
     * @param salt Salt to be prepended to the hashed part of the file
     * @param offset A number of bytes to skip from the beginning of the file
     * @param length Number of bytes included in the hashing starting from offset
     * @return hash of salt + hash of offset + length bytes of the file
     * @throws IOException if file reading fails
     * @throws NoSuchAlgorithmException if SHA-256 is not found in system
     */
    public static final String computeSaltedHash(File fileToBeHashed, String salt, long offset, int length) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A negative length throws here; a length of 0 hashes an empty array without opening the
        // file.
        final byte[] buffer = new byte[length];
        // File may have 0 bytes length, in that case just use an empty byte array
        if (length > 0) {
            RandomAccessFile fileAccessor = null;

            try {
                fileAccessor = new RandomAccessFile(fileToBeHashed, "r");
                fileAccessor.seek(offset);
                fileAccessor.read(buffer);
            } finally {
                if (null != fileAccessor) try {
                    fileAccessor.close();
                } catch (IOException e) {
                    AppLogger.error("Closing file failed", e);
                }
            }
        }

        // Result is hex SHA-256(salt bytes followed by SHA-256(file slice)).
        final byte[] hashOfBytes = digest.digest(buffer);
        // Uses the platform default charset, so salts outside ASCII may hash differently across
        // devices.
        final byte[] saltBytes = salt.getBytes();
        final byte[] saltedHash = new byte[saltBytes.length + hashOfBytes.length];
        System.arraycopy(saltBytes, 0, saltedHash, 0, saltBytes.length);
        System.arraycopy(hashOfBytes, 0, saltedHash, saltBytes.length, hashOfBytes.length);

        return sha256Hex(saltedHash);
    }

    /**
     * @return the tablet device type when the tablet layout is used, else the handset device type
     */
    public static final String getDeviceType() {
        return CloudApplication.getInstance().getResources().getBoolean(R.bool.tabletLayout)
                ? DeviceType.ANDROID_TABLET.toString()
                : DeviceType.ANDROID_HANDSET.toString();
    }
    
    /**
     * Escapes the query syntax special characters with a backslash.
     */
    public static final String escapeQuery(String text) {

            // Each special character gets a backslash, and "||" and "&&" get one in front of the
            // pair; for example "a+b" becomes "a\+b" and "x&&y" becomes "x\&&y". A single & or |
            // is left unchanged.
            return text.replaceAll(
                          "([^\\\\\"\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^~\\*\\?:\\|\\&]*)(([\\\\\"\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^~\\*\\?:])|(\\|\\|)|(\\&\\&))"
                   ,"$1\\\\$2");
    }
}
