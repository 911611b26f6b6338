/*
 * Checks that runAllJob registers tasks from the job rows of the server named by its jobServerName
 * field, and that a registered task really fires.
 */
package com.ai.ipu.server.contract.job.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.uncode.schedule.ConsoleManager;
import cn.uncode.schedule.core.TaskDefine;

import com.ai.ipu.server.contract.job.JobServerTestBase;
import com.ai.ipu.server.contract.job.model.IpuJobInfo;
import com.ai.ipu.server.contract.job.service.IpuScheduleService;
import com.alibaba.fastjson.JSON;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class IpuScheduleServiceImplTest extends JobServerTestBase {

    @Autowired
    IpuScheduleService ipuScheduleService;

    private static List<TaskDefine> heldTasks() {
        return ConsoleManager.getScheduleManager().getScheduleDataManager().selectTask();
    }

    @Test
    void runAllJobRegistersTheEnabledJobsOfItsServerOnly() throws Exception {
        // A task held before the call, on a cron that fires once a year; it must be gone
        // afterwards, leaving only the contact job.
        TaskDefine before = new TaskDefine();
        before.setTargetBean("ipuScheduleServiceImpl");
        before.setTargetMethod("runAllJob");
        before.setCronExpression("0 0 0 1 1 ?");
        ConsoleManager.addScheduleTask(before);
        // An enabled row of the same server with an empty cron, which must not become a task; it
        // is deleted in finally so it does not stay in the shared database.
        IpuJobInfo noCron = new IpuJobInfo();
        noCron.setJobServerId(contactJob().getJobServerId());
        noCron.setJobName(unique("no-cron"));
        noCron.setJobBean("appContactServiceImpl");
        noCron.setJobMethod("consumeElasticsearchData");
        noCron.setJobCron("");
        noCron.setStatus(1);
        ipuJobInfoMapper.insert(noCron);
        try {
            ipuScheduleService.runAllJob();
        } finally {
            ipuJobInfoMapper.deleteById(noCron.getJobId());
        }

        List<TaskDefine> tasks = heldTasks();
        assertEquals(1, tasks.size());
        assertEquals("appContactServiceImpl", tasks.get(0).getTargetBean());
        assertEquals("consumeElasticsearchData", tasks.get(0).getTargetMethod());
        assertEquals("0 0/15 * * * ?", tasks.get(0).getCronExpression());

        holdNoTasks();
        // A name with no server row must register nothing; the real name is put back for the other
        // tests.
        ReflectionTestUtils.setField(ipuScheduleService, "jobServerName", "no-such-server");
        try {
            ipuScheduleService.runAllJob();
        } finally {
            ReflectionTestUtils.setField(ipuScheduleService, "jobServerName", "ipu-contact-job");
        }
        assertTrue(heldTasks().isEmpty());
    }

    @Test
    void theContactJobFiresOnTheCronOfItsRow() throws Exception {
        IpuJobInfo job = contactJob();
        // The job fires every second with lastTime 0, so any run of the job writes a lastTime
        // above 0.
        job.setJobCron("* * * * * ?");
        job.setJobParam("{\"queryLimit\":0,\"lastTime\":0}");
        ipuJobInfoMapper.updateById(job);
        try {
            ipuScheduleService.runAllJob();
            long lastTime = 0;
            // Polls up to 50 times at 100 ms, about five seconds, for the first run.
            for (int i = 0; i < 50 && lastTime == 0; i++) {
                Thread.sleep(100);
                lastTime = JSON.parseObject(contactJob().getJobParam()).getLongValue("lastTime");
            }
            assertTrue(lastTime > 0, "the job did not fire");
        } finally {
            holdNoTasks();
            // Gives a run that has already started a second to end before the row is changed back.
            Thread.sleep(1000);
            job = contactJob();
            // Restores the 15-minute cron the other tests expect.
            job.setJobCron("0 0/15 * * * ?");
            ipuJobInfoMapper.updateById(job);
        }
    }
}
