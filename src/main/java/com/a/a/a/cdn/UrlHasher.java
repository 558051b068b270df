/*
 * Derives CDN URLs from a video URL by hashing it with SHA-1 and writing the digest in hex.
 * sha1Hex drops everything from the first "?", so URLs that differ only in their query map to the
 * same path; the manifest and info URLs embed the lowercased hash.
 */
package com.a.a.a.cdn;

import android.net.Uri;
import android.text.TextUtils;

import java.security.MessageDigest;

public class UrlHasher {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns null for null or empty input or when hashing throws; otherwise it returns the
     * uppercase hex from toHex.
     */
    public static String sha1Hex(String urlInput) {
        String sha1 = null;
        if (!TextUtils.isEmpty(urlInput)) {
            String url = urlInput.split("\\?")[0];
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                byte[] bytes = url.getBytes("UTF-8");
                sha.update(bytes, 0, bytes.length);
                sha1 = toHex(sha.digest());
                sha1.toLowerCase();
            } catch (Exception e) {
            }
        }
        return sha1;
    }

    private static String toHex(byte[] buffer) {
        char[] hexChars = new char[buffer.length * 2];
        for (int j = 0; j < buffer.length; j++) {
            // Masking with 255 turns a signed byte into 0 to 255, so byte -1 becomes 255 and is
            // written as "FF".
            int v = buffer[j] & 255;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[(j * 2) + 1] = HEX_DIGITS[v & 15];
        }
        return new String(hexChars);
    }

    static String buildManifestUrl(Uri videoUri) {
        return "https://media.video-cdn.example/player/cdn/0.0.1/" + sha1Hex(videoUri.toString()).toLowerCase() + "/dash/manifest.mpd";
    }

    public static String manifestUrl(String videoUrl) {
        return buildManifestUrl(Uri.parse(videoUrl));
    }

    public static String infoUrl(String videoUrl) {
        // Forces http before hashing so that the https and http forms of a URL give the same info
        // path.
        String url = videoUrl.replace("https://", "http://");
        return "http://media.video-cdn.example/resource-maps/" + sha1Hex(url.split("\\?")[0]).toLowerCase() + "/info.json";
    }
}
