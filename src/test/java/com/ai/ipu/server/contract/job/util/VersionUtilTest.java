/*
 * Checks that VersionUtil.compareVersion orders dotted versions by numeric segments, asserting
 * only the sign except for equal inputs.
 */
package com.ai.ipu.server.contract.job.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilTest {

    @Test
    void comparesDottedVersionsPartByPartAsNumbers() {
        // Numeric, not textual: segment 10 beats 9, though "1.10" sorts before "1.9" as text.
        assertTrue(VersionUtil.compareVersion("1.10", "1.9") > 0);
        assertTrue(VersionUtil.compareVersion("1.9", "1.10") < 0);
        assertEquals(0, VersionUtil.compareVersion("2.3.1", "2.3.1"));
        assertTrue(VersionUtil.compareVersion("1.2", "1.2.1") < 0);
        assertEquals(0, VersionUtil.compareVersion("1.2", "1.2.0"));
    }
}
