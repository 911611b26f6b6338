/*
 * Tests the contact job's loop around the three imports: which records fall in the window, how the
 * lastTime in the job row moves or stays, what an empty parameter turns into, and the queryLimit 1
 * path. Each test sets the row itself, since runs of the job rewrite it.
 */
package com.ai.ipu.server.contract.job.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.ai.ipu.server.contract.job.JobServerTestBase;
import com.ai.ipu.server.contract.job.mapper.IpuAnrInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuCrashInfoMapper;
import com.ai.ipu.server.contract.job.model.IpuAnrInfo;
import com.ai.ipu.server.contract.job.model.IpuCrashInfo;
import com.ai.ipu.server.contract.job.service.AppCrashService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class AppContactServiceImplTest extends JobServerTestBase {

    @Autowired
    IpuCrashInfoMapper ipuCrashInfoMapper;
    @Autowired
    IpuAnrInfoMapper ipuAnrInfoMapper;

    @Test
    void thePagedWindowRunsFromLastTimeToNowAndNowBecomesTheNextLastTime() throws Exception {
        String appId = unique("window");
        Long app = registerApp(appId);
        long lastTime = System.currentTimeMillis();
        // One record before the window, one just inside it, and one two seconds later, past the
        // end the run takes from the current time; only 1.0 must get a version.
        feed(START, record(appId, "0.9", "b", lastTime - 1000));
        feed(START, record(appId, "1.0", "b", lastTime + 1));
        feed(START, record(appId, "1.1", "b", lastTime + 2000));

        runContactJob(lastTime, 0);
        long end = System.currentTimeMillis();

        assertNull(versionId(app, "0.9"));
        assertNotNull(versionId(app, "1.0"));
        assertNull(versionId(app, "1.1"));
        JSONObject jobParam = JSON.parseObject(contactJob().getJobParam());
        assertEquals(0, jobParam.getIntValue("queryLimit"));
        // The new lastTime is the end of the run's window: after the old one and no later than the
        // moment the run returned.
        assertTrue(jobParam.getLongValue("lastTime") > lastTime && jobParam.getLongValue("lastTime") <= end);
    }

    @Test
    void aSaveThatThrowsLeavesTheWindowToTheNextRun() {
        long lastTime = System.currentTimeMillis();
        setJobParam("{\"queryLimit\":0,\"lastTime\":" + lastTime + "}");
        // The real bean is kept so the finally block can put it back; the Spring context is shared
        // by the test classes, and a mock left in place would break them.
        Object crashService = ReflectionTestUtils.getField(appContactService, "appCrashService");
        AppCrashService failing = mock(AppCrashService.class);
        // Any crash page save throws, whatever its window and records.
        doThrow(new IllegalStateException("no database")).when(failing)
                .saveAppCrashInfoForPage(anyLong(), anyLong(), anyList());
        ReflectionTestUtils.setField(appContactService, "appCrashService", failing);
        try {
            assertThrows(IllegalStateException.class, appContactService::consumeElasticsearchData);
        } finally {
            ReflectionTestUtils.setField(appContactService, "appCrashService", crashService);
        }

        // A throwing import leaves lastTime as it was, so the next run reads the same window
        // again.
        assertEquals(lastTime, JSON.parseObject(contactJob().getJobParam()).getLongValue("lastTime"));
    }

    @Test
    void anEmptyJobParamGetsOnlyTheLastTime() {
        // With empty parameters the run must still write a lastTime, and it does not add
        // queryLimit.
        setJobParam("");
        long before = System.currentTimeMillis();
        appContactService.consumeElasticsearchData();

        JSONObject jobParam = JSON.parseObject(contactJob().getJobParam());
        assertEquals(Collections.singleton("lastTime"), jobParam.keySet());
        assertTrue(jobParam.getLongValue("lastTime") >= before);
    }

    @Test
    void queryLimitOneImportsThroughTheSqlDriverWithNoEnd() throws Exception {
        String appId = unique("limited");
        Long app = registerApp(appId);
        long lastTime = System.currentTimeMillis();
        // Two seconds after lastTime, past the end a queryLimit 0 run would use (see the first
        // test); with queryLimit 1 the window has no end, so these records are still imported.
        long later = lastTime + 2000;
        feed(START, record(appId, "1.0", "b", later));
        feed(CRASH, record(appId, "1.0", "b", later, "crashInfoAggs", "agg", "crashName", "NPE"));
        feed(ANR, record(appId, "1.0", "b", later, "anrInfoAggs", "agg", "anrName", "ANR"));

        runContactJob(lastTime, 1);

        assertNotNull(versionId(app, "1.0"));
        // One crash and one ANR for the app show that all three indexes are read on this path.
        assertEquals(1, ipuCrashInfoMapper.selectCount(new QueryWrapper<IpuCrashInfo>().eq("app_rec_id", app)));
        assertEquals(1, ipuAnrInfoMapper.selectCount(new QueryWrapper<IpuAnrInfo>().eq("app_rec_id", app)));
    }
}
