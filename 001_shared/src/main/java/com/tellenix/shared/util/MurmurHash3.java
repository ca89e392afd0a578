package com.tellenix.shared.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * MurmurHash3 of strings, computed by Guava.
 */
public final class MurmurHash3 {

    private MurmurHash3() {
    }

    /**
     * @param value string to hash
     * @return the 128-bit hash of the UTF-8 bytes as 32 hex characters
     */
    public static String getStringHash(String value) {
        return Hashing.murmur3_128().hashString(value, StandardCharsets.UTF_8).toString();
    }
}
