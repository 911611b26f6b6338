/*
 * Runs the same flow for crash records: the first window makes one crash from the record at t + 1
 * and skips three others, and the second window's repeats update that crash.
 */
package com.ai.ipu.server.contract.job.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ai.ipu.server.contract.job.JobServerTestBase;
import com.ai.ipu.server.contract.job.mapper.IpuCrashInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuCrashVersionDevRelaMapper;
import com.ai.ipu.server.contract.job.model.IpuCrashInfo;
import com.ai.ipu.server.contract.job.model.IpuCrashVersionDevRela;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AppCrashServiceImplTest extends JobServerTestBase {

    @Autowired
    IpuCrashInfoMapper ipuCrashInfoMapper;
    @Autowired
    IpuCrashVersionDevRelaMapper ipuCrashVersionDevRelaMapper;

    @Test
    void aNewCrashIsCreatedAndItsRepeatsMoveVersionsFirstTimeAndDealStatus() throws Exception {
        String appId = unique("crash");
        String brand = unique("brand");
        Long app = registerApp(appId);
        // A whole second, one second ahead (now 12345 gives 13000), which the sleep puts in the
        // past; the first time is stored at whole seconds, so t + 1 reads back as t.
        long t = System.currentTimeMillis() / 1000 * 1000 + 1000;
        Thread.sleep(1000);
        for (String version : new String[] {"1.0", "2.0", "10.0"}) {
            feed(START, record(appId, version, brand, t));
        }
        // The valid record; its crashInfo field is what ends up as the stack message.
        feed(CRASH, record(appId, "2.0", brand, t + 1, "crashInfoAggs", "agg", "crashName", "NPE",
                "crashInfo", "stack", "crashMessage", "message"));
        // Skipped: version 9.9 has no version row, the new brand has no device, and the last
        // aggregate is empty.
        feed(CRASH, record(appId, "9.9", brand, t + 2, "crashInfoAggs", "unknown version", "crashName", "NPE"));
        feed(CRASH, record(appId, "2.0", unique("brand"), t + 3, "crashInfoAggs", "unknown device", "crashName", "NPE"));
        feed(CRASH, record(appId, "2.0", brand, t + 4, "crashInfoAggs", "", "crashName", "NPE"));

        runContactJob(t, 0);

        List<IpuCrashInfo> crashes = ipuCrashInfoMapper.selectList(
                new QueryWrapper<IpuCrashInfo>().eq("app_rec_id", app));
        assertEquals(1, crashes.size());
        IpuCrashInfo crash = crashes.get(0);
        assertEquals("agg", crash.getCrshInfoAggs());
        assertEquals("stack", crash.getCrshStackMsg());
        assertEquals(versionId(app, "2.0"), crash.getCrshFirstVersionId());
        assertEquals(versionId(app, "2.0"), crash.getCrshLastVersionId());
        // Count and device count stay at 1, since only one record was taken.
        assertEquals(1L, crash.getCrshCount());
        assertEquals(1L, crash.getCrshDevCount());
        assertEquals(1, crash.getCrshStatus());
        assertEquals(new Date(t), crash.getCrshFirstTime());
        assertEquals(1, relations(crash).size());

        // Status 3 and a first time an hour ahead are set so the next run can be seen to change
        // both.
        crash.setCrshStatus(3);
        crash.setCrshFirstTime(new Date(t + 3600_000));
        ipuCrashInfoMapper.updateById(crash);
        long t2 = System.currentTimeMillis();
        feed(CRASH, record(appId, "1.0", brand, t2, "crashInfoAggs", "agg", "crashName", "NPE"));
        // 1.0 and 10.0 move the first and last version; 10.0 is newer than 2.0 because the parts
        // compare as numbers, not as text.
        feed(CRASH, record(appId, "10.0", brand, t2 + 1, "crashInfoAggs", "agg", "crashName", "NPE"));

        runContactJob(t2, 0);

        crash = ipuCrashInfoMapper.selectById(crash.getCrshId());
        assertEquals(versionId(app, "1.0"), crash.getCrshFirstVersionId());
        assertEquals(versionId(app, "10.0"), crash.getCrshLastVersionId());
        // t2 at whole seconds is earlier than the hour-ahead first time, so it replaces it.
        assertEquals(new Date(t2 / 1000 * 1000), crash.getCrshFirstTime());
        // A repeat of a crash with status 3 sets it to 4 and stamps the repetition time.
        assertEquals(4, crash.getCrshStatus());
        assertNotNull(crash.getRepetitionTime());
        // One link per version on the single device: 2.0, 1.0 and 10.0.
        assertEquals(3, relations(crash).size());
    }

    private List<IpuCrashVersionDevRela> relations(IpuCrashInfo crash) {
        return ipuCrashVersionDevRelaMapper.selectList(
                new QueryWrapper<IpuCrashVersionDevRela>().eq("crsh_id", crash.getCrshId()));
    }
}
