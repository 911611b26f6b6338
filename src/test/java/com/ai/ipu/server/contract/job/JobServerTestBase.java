/*
 * Tests built on this go feed, run, read: records are posted to the search server over HTTP, the
 * contact job's parameters are written into its row, the job is called directly, and the results
 * are read back through the mappers. Rows stay in the test database between runs, so names are
 * made unique instead of removed.
 */
package com.ai.ipu.server.contract.job;

import cn.uncode.schedule.ConsoleManager;
import cn.uncode.schedule.core.TaskDefine;

import com.ai.ipu.server.contract.job.mapper.IpuAppInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppVersionInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuJobInfoMapper;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.IpuAppVersionInfo;
import com.ai.ipu.server.contract.job.model.IpuJobInfo;
import com.ai.ipu.server.contract.job.service.AppContactService;
import com.ai.ipu.server.contract.job.util.CommonUtil;
import com.ai.ipu.server.contract.job.util.HttpServiceUtil;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs the program's own context against the test database on this machine's MariaDB and the
 * Elasticsearch stand-in (stubs/es-server.js on port 9200), with pages of three records.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://localhost:3306/ipu_contact_job_test",
        "elastic.search.limit.count=3"})
public abstract class JobServerTestBase {

    // Base URL that feed appends an index name and _doc to; the three names below are the indexes
    // for start, crash and ANR records.
    protected static final String ES = "http://localhost:9200/";
    protected static final String START = "app_start";
    protected static final String CRASH = "app_crash";
    protected static final String ANR = "app_anr";

    @Autowired
    protected AppContactService appContactService;
    @Autowired
    protected IpuJobInfoMapper ipuJobInfoMapper;
    @Autowired
    protected IpuAppInfoMapper ipuAppInfoMapper;
    @Autowired
    protected IpuAppVersionInfoMapper ipuAppVersionInfoMapper;

    /** The program registers its jobs at start; no test lets them fire on their own. */
    @BeforeEach
    protected void holdNoTasks() {
        // This also removes the tasks runAllJob registered at start, so no cron run changes the
        // job row or the data during a test.
        for (TaskDefine task : ConsoleManager.getScheduleManager().getScheduleDataManager().selectTask()) {
            ConsoleManager.delScheduleTask(task);
        }
    }

    protected static String unique(String prefix) {
        // nanoTime in base 36 keeps names from earlier runs apart; a nanoTime of 1000 gives
        // prefix-rs.
        return prefix + "-" + Long.toString(System.nanoTime(), 36);
    }

    protected IpuJobInfo contactJob() {
        // selectOne needs exactly one row named appContactTask; with none, callers fail on the
        // null.
        return ipuJobInfoMapper.selectOne(new QueryWrapper<IpuJobInfo>().eq("job_name", "appContactTask"));
    }

    protected void setJobParam(String jobParam) {
        IpuJobInfo job = contactJob();
        job.setJobParam(jobParam);
        ipuJobInfoMapper.updateById(job);
    }

    /** Runs the contact job as its cron would, on the window that starts at lastTime. */
    protected void runContactJob(long lastTime, int queryLimit) throws InterruptedException {
        // With lastTime 5000 and queryLimit 0 this writes {"queryLimit":0,"lastTime":5000}.
        setJobParam("{\"queryLimit\":" + queryLimit + ",\"lastTime\":" + lastTime + "}");
        // Lets the clock pass the storeTime of records fed just before, so a window ending at the
        // current time takes them in.
        Thread.sleep(20);
        appContactService.consumeElasticsearchData();
    }

    protected Long registerApp(String appId) {
        IpuAppInfo app = new IpuAppInfo();
        app.setAppId(appId);
        app.setAppName(appId);
        app.setStatus(1);
        // IdType.AUTO makes the insert fill appRecId into the object, which is then returned.
        ipuAppInfoMapper.insert(app);
        return app.getAppRecId();
    }

    protected Long versionId(Long appRecId, String versionName) {
        IpuAppVersionInfo version = ipuAppVersionInfoMapper.selectOne(new QueryWrapper<IpuAppVersionInfo>()
                .eq("app_rec_id", appRecId).eq("version_name", versionName));
        // Null when the import made no version row, which some tests assert.
        return version == null ? null : version.getAppVersionId();
    }

    /** A record as the apps store it; extra fields come as name, value pairs. */
    protected static Map<String, Object> record(String appId, String version, String brand, long storeTime,
            Object... fields) {
        Map<String, Object> record = new HashMap<>();
        record.put("appId", appId);
        record.put("appVersion", version);
        record.put("brand", brand);
        record.put("model", "M1");
        record.put("storeTime", storeTime);
        // The extra fields are put afterwards, so they can override storeTimeHour, as the paging
        // test does.
        record.put("storeTimeHour", CommonUtil.getHourOfTime(storeTime));
        // Fields come in pairs: an odd count throws ArrayIndexOutOfBoundsException, and a name
        // that is not a String throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        return record;
    }

    protected static void feed(String index, Map<String, Object> record) {
        // The response is not read, so a failed feed only shows up later as missing rows.
        HttpServiceUtil.sendPostRequest(ES + index + "/_doc", record, StandardCharsets.UTF_8);
    }
}
