/*
 * Checks the device instance helpers against the database, and the cron window helper against the
 * clock.
 */
package com.ai.ipu.server.contract.job.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.server.contract.job.JobServerTestBase;
import com.ai.ipu.server.contract.job.constants.JobConstant;
import com.ai.ipu.server.contract.job.mapper.IpuDeviceInstanceMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CommonUtilTest extends JobServerTestBase {

    @Autowired
    IpuDeviceInstanceMapper ipuDeviceInstanceMapper;

    @Test
    void anInsertedDeviceInstanceIsFoundForItsTypeOnly() {
        String code = unique("device");
        // The unique code keeps rows from earlier runs from matching.
        CommonUtil.insertDeviceInstance(ipuDeviceInstanceMapper, 7L, 8L, code,
                JobConstant.DEVICE_INSTANCE_DEVICE_TYPE_START);

        assertTrue(CommonUtil.getIpuDeviceInstance(ipuDeviceInstanceMapper, 7L, 8L, code,
                JobConstant.DEVICE_INSTANCE_DEVICE_TYPE_START));
        // The same ids and code under the crash type are not found, so the type is part of the
        // lookup.
        assertFalse(CommonUtil.getIpuDeviceInstance(ipuDeviceInstanceMapper, 7L, 8L, code,
                JobConstant.DEVICE_INSTANCE_DEVICE_TYPE_CRASH));
    }

    @Test
    void theCronWindowIsThePeriodBeforeTheCurrentOne() {
        long period = 15 * 60 * 1000L;
        long now = System.currentTimeMillis();
        // The window is the full period before the latest trigger: at 10:37:12 it runs from
        // 10:15:00 to 10:30:00, with the end on a whole minute.
        long[] window = CommonUtil.getCronLastTriggerTimestamp("0 0/15 * * * ?");
        assertEquals(period, window[1] - window[0]);
        assertTrue(window[1] <= now && now < window[1] + period);
        assertEquals(0, window[1] % 60_000);

        // A text that does not parse gives the 15 minutes ending at the current time.
        long[] fallback = CommonUtil.getCronLastTriggerTimestamp("not a cron");
        assertEquals(period, fallback[1] - fallback[0]);
        assertTrue(Math.abs(fallback[1] - System.currentTimeMillis()) < 1000);
    }
}
