package com.ai.ipu.server.contract.job.util;

import java.math.BigInteger;

public class VersionUtil {

    /**
     * Compares two dotted versions part by part: negative, zero or positive as version1 is older,
     * equal or newer. Numeric parts compare as numbers (1.10 is newer than 1.9), other parts as
     * text, and a missing part counts as 0 (1.0 equals 1.0.0).
     */
    public static int compareVersion(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            int result = part1.matches("\\d+") && part2.matches("\\d+")
                    ? new BigInteger(part1).compareTo(new BigInteger(part2)) : part1.compareTo(part2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
