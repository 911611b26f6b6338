/*
 * Checks how ANR records become ANR rows: one window holds a valid record and four that must be
 * skipped, then a second window's repeats of the same aggregate update that row instead of adding
 * one.
 */
package com.ai.ipu.server.contract.job.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ai.ipu.server.contract.job.JobServerTestBase;
import com.ai.ipu.server.contract.job.mapper.IpuAnrInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAnrVersionDevRelaMapper;
import com.ai.ipu.server.contract.job.model.IpuAnrInfo;
import com.ai.ipu.server.contract.job.model.IpuAnrVersionDevRela;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AppAnrServiceImplTest extends JobServerTestBase {

    @Autowired
    IpuAnrInfoMapper ipuAnrInfoMapper;
    @Autowired
    IpuAnrVersionDevRelaMapper ipuAnrVersionDevRelaMapper;

    @Test
    void aNewAnrIsCreatedAndItsRepeatsMoveVersionsFirstTimeAndDealStatus() throws Exception {
        String appId = unique("anr");
        String brand = unique("brand");
        Long app = registerApp(appId);
        // A whole second, one second ahead: now 12345 gives 13000, and the sleep puts it in the
        // past. The first time is stored at whole seconds, so the valid record at t + 5 reads back
        // as exactly t.
        long t = System.currentTimeMillis() / 1000 * 1000 + 1000;
        Thread.sleep(1000);
        // Start records create the three versions and link this brand's device to them.
        for (String version : new String[] {"1.0", "2.0", "10.0"}) {
            feed(START, record(appId, version, brand, t));
        }
        // Four records that must not create an ANR: an app with no app row, version 9.9 with no
        // version row, a brand with no device, and an empty aggregate.
        feed(ANR, record(unique("unregistered"), "2.0", brand, t + 1, "anrInfoAggs", "unknown app"));
        feed(ANR, record(appId, "9.9", brand, t + 2, "anrInfoAggs", "unknown version", "anrName", "ANR"));
        feed(ANR, record(appId, "2.0", unique("brand"), t + 3, "anrInfoAggs", "unknown device", "anrName", "ANR"));
        feed(ANR, record(appId, "2.0", brand, t + 4, "anrInfoAggs", "", "anrName", "ANR"));
        // the fifth record of the window, on the second page of three
        feed(ANR, record(appId, "2.0", brand, t + 5, "anrInfoAggs", "agg", "anrName", "ANR",
                "anrStackMsg", "stack", "anrMessage", "message"));

        runContactJob(t, 0);

        List<IpuAnrInfo> anres = ipuAnrInfoMapper.selectList(
                new QueryWrapper<IpuAnrInfo>().eq("app_rec_id", app));
        assertEquals(1, anres.size());
        IpuAnrInfo anr = anres.get(0);
        assertEquals("agg", anr.getAnrInfoAggs());
        assertEquals("stack", anr.getAnrStackMsg());
        assertEquals(versionId(app, "2.0"), anr.getAnrFirstVersionId());
        assertEquals(versionId(app, "2.0"), anr.getAnrLastVersionId());
        assertEquals(1L, anr.getAnrCount());
        assertEquals(1L, anr.getAnrDevCount());
        assertEquals(1, anr.getAnrStatus());
        assertEquals(new Date(t), anr.getAnrFirstTime());
        assertEquals(1, relations(anr).size());

        // Status 3 and a first time one hour ahead let the next run show that a repeat changes the
        // status and moves the first time back.
        anr.setAnrStatus(3);
        anr.setAnrFirstTime(new Date(t + 3600_000));
        ipuAnrInfoMapper.updateById(anr);
        long t2 = System.currentTimeMillis();
        feed(ANR, record(appId, "1.0", brand, t2, "anrInfoAggs", "agg", "anrName", "ANR"));
        // 10.0 must come out as the last version and 1.0 as the first: versions compare part by
        // part as numbers, so 10.0 is newer than 2.0 although it sorts before it as text.
        feed(ANR, record(appId, "10.0", brand, t2 + 1, "anrInfoAggs", "agg", "anrName", "ANR"));

        runContactJob(t2, 0);

        anr = ipuAnrInfoMapper.selectById(anr.getAnrId());
        assertEquals(versionId(app, "1.0"), anr.getAnrFirstVersionId());
        assertEquals(versionId(app, "10.0"), anr.getAnrLastVersionId());
        // t2 truncated to whole seconds, which is earlier than the hour-ahead first time, so it
        // replaces it.
        assertEquals(new Date(t2 / 1000 * 1000), anr.getAnrFirstTime());
        assertEquals(4, anr.getAnrStatus());
        assertNotNull(anr.getRepetitionTime());
        // One relation per version and device pair: 2.0, then 1.0 and 10.0, all on the same
        // device.
        assertEquals(3, relations(anr).size());
    }

    /**
     * Reads the version-device links of one ANR by its id.
     */
    private List<IpuAnrVersionDevRela> relations(IpuAnrInfo anr) {
        return ipuAnrVersionDevRelaMapper.selectList(
                new QueryWrapper<IpuAnrVersionDevRela>().eq("anr_id", anr.getAnrId()));
    }
}
