/*
 * Checks what start records create: version rows, device rows, version-device links, and start
 * rows counted per version, device, day and hour. It also checks that paging brings in every
 * record of a window.
 */
package com.ai.ipu.server.contract.job.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ai.ipu.server.contract.job.JobServerTestBase;
import com.ai.ipu.server.contract.job.mapper.IpuAppDeviceInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuStartVersionDevRelaMapper;
import com.ai.ipu.server.contract.job.mapper.IpuVersionDeviceRelaMapper;
import com.ai.ipu.server.contract.job.model.IpuAppDeviceInfo;
import com.ai.ipu.server.contract.job.model.IpuStartVersionDevRela;
import com.ai.ipu.server.contract.job.model.IpuVersionDeviceRela;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AppStartServiceImplTest extends JobServerTestBase {

    @Autowired
    IpuAppDeviceInfoMapper ipuAppDeviceInfoMapper;
    @Autowired
    IpuVersionDeviceRelaMapper ipuVersionDeviceRelaMapper;
    @Autowired
    IpuStartVersionDevRelaMapper ipuStartVersionDevRelaMapper;

    /**
     * Devices are found by brand, which unique() keeps apart between runs.
     */
    private List<IpuAppDeviceInfo> devices(String brand) {
        return ipuAppDeviceInfoMapper.selectList(new QueryWrapper<IpuAppDeviceInfo>().eq("dev_brand", brand));
    }

    private List<IpuStartVersionDevRela> starts(Long versionId) {
        return ipuStartVersionDevRelaMapper.selectList(
                new QueryWrapper<IpuStartVersionDevRela>().eq("app_version_id", versionId));
    }

    @Test
    void startRecordsCreateVersionsDevicesLinksAndOneRowPerVersionDeviceDayAndHour() throws Exception {
        String appId = unique("start");
        String brand = unique("brand");
        String unknownBrand = unique("unknown");
        Long app = registerApp(appId);
        long t = System.currentTimeMillis();
        // Two 1.0 starts a millisecond apart share version, device, day and hour, so they must
        // fold into one row with count 2.
        feed(START, record(appId, "1.0", brand, t));
        feed(START, record(appId, "1.0", brand, t + 1));
        feed(START, record(appId, "2.0", brand, t + 2));
        // An app with no app row: its record must create no device, so its brand finds nothing.
        feed(START, record(unique("unregistered"), "1.0", unknownBrand, t + 3));

        runContactJob(t, 0);

        Long v1 = versionId(app, "1.0");
        Long v2 = versionId(app, "2.0");
        assertNotNull(v1);
        assertNotNull(v2);
        // One device for the brand, although three records carry it.
        assertEquals(1, devices(brand).size());
        assertEquals("M1", devices(brand).get(0).getDevModel());
        assertEquals(0, devices(unknownBrand).size());
        Long devId = devices(brand).get(0).getDevId();
        for (Long versionId : Arrays.asList(v1, v2)) {
            assertEquals(1, ipuVersionDeviceRelaMapper.selectCount(new QueryWrapper<IpuVersionDeviceRela>()
                    .eq("app_version_id", versionId).eq("dev_id", devId)));
            assertEquals(1, starts(versionId).size());
        }
        assertEquals(2L, starts(v1).get(0).getStartCount());
    }

    @Test
    void moreRecordsThanAPageAreImportedPageByPage() throws Exception {
        String appId = unique("paging");
        Long app = registerApp(appId);
        long t = System.currentTimeMillis();
        for (int hour = 0; hour < 7; hour++) {
            // Each record overrides storeTimeHour with its own hour, so the seven records make
            // seven start rows instead of one.
            feed(START, record(appId, "1.0", "b", t + hour, "storeTimeHour", hour));
        }

        // With pages of three this takes three pages, 3 + 3 + 1; a lost page would show as fewer
        // than seven rows.
        runContactJob(t, 0);

        assertEquals(7, starts(versionId(app, "1.0")).size());
    }
}
