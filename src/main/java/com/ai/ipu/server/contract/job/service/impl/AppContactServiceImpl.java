/*
 * Consumes Elasticsearch data into the start, crash and ANR save services over one time window per
 * run. consumeElasticsearchData loads the active job row named by contactJobName. It then calls
 * getLastTriggerTimeByJobName, which returns the window start, sets isQueryLimit and writes the
 * new lastTime into the row's JSON param. Next it calls the three services in a fixed order and
 * finally persists the row with updateById. The window end is the current time, so the next run
 * starts where this one's stored lastTime points. isQueryLimit is instance state that carries over
 * between calls on the same Spring bean.
 */
package com.ai.ipu.server.contract.job.service.impl;

import com.ai.ipu.server.contract.job.constants.JobConstant;
import com.ai.ipu.server.contract.job.mapper.IpuJobInfoMapper;
import com.ai.ipu.server.contract.job.model.IpuJobInfo;
import com.ai.ipu.server.contract.job.service.AppAnrService;
import com.ai.ipu.server.contract.job.service.AppContactService;
import com.ai.ipu.server.contract.job.service.AppCrashService;
import com.ai.ipu.server.contract.job.service.AppStartService;
import com.ai.ipu.server.contract.job.util.CommonUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppContactServiceImpl implements AppContactService {
    private Logger log = LoggerFactory.getLogger(AppContactServiceImpl.class);

    @Autowired
    private IpuJobInfoMapper ipuJobInfoMapper;

    @Autowired
    private AppStartService appStartService;
    @Autowired
    private AppCrashService appCrashService;
    @Autowired
    private AppAnrService appAnrService;

    /**
     * Job name used to look up the configuration row in the job table; defaults to appContactTask.
     */
    @Value("${app.job.name.contact:appContactTask}")
    private String contactJobName;

    @Value("${elastic.search.limit.count:10000}")
    private int limitCount;

    /**
     * 消费限量的开关
     */
    private boolean isQueryLimit = false;

    @Override
    public void consumeElasticsearchData() {
        //获取jobName=appContactTask的任务
        IpuJobInfo jobInfo = getIpuJobInfoByName(contactJobName);
        // Without an active row that has a cron, there is no window to compute, so the run ends
        // before any save and the stored lastTime stays unchanged.
        if(jobInfo == null){
            log.error("\u6d88\u8d39ES\u4efb\u52a1\u67e5\u8be2\u5931\u8d25\uff0c\u4efb\u52a1\u4e0d\u5b58\u5728\uff1a"+contactJobName);
            return;
        }
        // Captured before the start is computed, so this one instant is both this run's upper
        // bound and the lastTime written for the next run.
        long endTimestamp = System.currentTimeMillis();
        //联系人任务启始时间:找统计任务最后一次执行时间,以及是否消费限量
        long startTimestamp = this.getLastTriggerTimeByJobName(jobInfo, endTimestamp);

        // 消费限量
        if(isQueryLimit){
            // isQueryLimit was just set by getLastTriggerTimeByJobName; in this branch the
            // services receive only the start, not endTimestamp.
            log.debug("\u6d88\u8d39\u9650\u91cf(limit "+limitCount+")ES\u7684\u5f00\u59cb\u65f6\u95f4\uff1a"+startTimestamp);
            //保存启动数据
            log.debug("AppStartTask runTask start");
            appStartService.saveAppStart(startTimestamp);
            log.debug("AppStartTask runTask success");
            //保存崩溃数据
            log.debug("AppCrashTask runTask start");
            appCrashService.saveAppCrashInfo(startTimestamp);
            log.debug("AppCrashTask runTask success");
            //保存ANR数据
            log.debug("AppAnrTask runTask start");
            appAnrService.saveAppAnrInfo(startTimestamp);
            log.debug("AppAnrTask runTask success");
        }else{
            // 消费所有
            log.info("\u6d88\u8d39\u5168\u90e8ES\u7684\u67e5\u8be2\u65f6\u95f4\uff1a[ "+startTimestamp+" , "+endTimestamp +" ]");
            // Shared by all three page saves, which append to it; its size and JSON form are
            // logged afterwards as the count of save operations.
            List<String> queryLogList = new ArrayList<>();
            long beginTaskTime = System.currentTimeMillis();
            //保存启动数据
            log.info("AppStartTask runTask start");
            appStartService.saveAppStartForPage(startTimestamp,endTimestamp,queryLogList);
            log.info("AppStartTask runTask success");
            //保存崩溃数据
            log.info("AppCrashTask runTask start");
            appCrashService.saveAppCrashInfoForPage(startTimestamp,endTimestamp,queryLogList);
            log.info("AppCrashTask runTask success");
            //保存ANR数据
            log.info("AppAnrTask runTask start");
            appAnrService.saveAppAnrInfoForPage(startTimestamp,endTimestamp,queryLogList);
            log.info("AppAnrTask runTask success");
            long endTaskTime = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // The duration is divided by 1000 with truncation, so 2,499 ms logs as 2 seconds.
            log.info("\u5df2\u5b8c\u6210\u6d88\u8d39ES\u7684\u65f6\u95f4\u8303\u56f4\uff1a[ {}\uff0c{} }\uff0c\u603b\u8017\u65f6{}\u79d2\uff0c\u5171\u6267\u884c\u4e86{}\u6b21\u4fdd\u5b58\u64cd\u4f5c\uff1a {}",sdf.format(new Date(startTimestamp)),sdf.format(new Date(endTimestamp)), (endTaskTime - beginTaskTime) / 1000,queryLogList.size(), JSON.toJSONString(queryLogList));
        }
        // The window's end becomes the next lastTime only once its data is saved, so a save that
        // throws leaves the window to the next run.
        ipuJobInfoMapper.updateById(jobInfo);
    }

    /**
     * Reads the polling distance from the row's param under JobConstant.JOB_INFO_PARAM_DISTANCE.
     * It falls back to 3,600,000 ms (one hour) when the row is missing, when the param parses to
     * null, or when the value is not positive.
     */
    private long getCronTriggerTimeDistance() {
        long defaultDistance = 60 * 60 * 1000L;//定时间隔
        //job_name=appContactTask任务作为联系人任务的配置项
        QueryWrapper<IpuJobInfo> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("job_name", contactJobName);
        queryWrapper.eq("status", 1);
        List<IpuJobInfo> jobInfoList = ipuJobInfoMapper.selectList(queryWrapper);
        if(CollectionUtils.isEmpty(jobInfoList) || jobInfoList.get(0) == null) {
            log.error("\u6d88\u8d39ES\u4efb\u52a1\u7684\u914d\u7f6e\u4e0d\u5b58\u5728");
            return defaultDistance;
        }
        // 获取任务的配置参数
        JSONObject jsonObject = JSONObject.parseObject(jobInfoList.get(0).getJobParam());
        if(jsonObject == null) {
            log.error("\u6d88\u8d39ES\u4efb\u52a1\u914d\u7f6e\u7684\u53c2\u6570\u4e3a\u7a7a");
            return defaultDistance;
        }
        // 获取配置中的两次轮询时间间隔
        long distance = jsonObject.getLongValue(JobConstant.JOB_INFO_PARAM_DISTANCE);
        // fastjson's getLongValue yields 0 for an absent key, so a param without the distance key
        // also ends up at the one-hour default.
        log.debug("\u6d88\u8d39ES\u4efb\u52a1\u914d\u7f6e\u53c2\u6570\u4e2d\u7684\u6267\u884c\u65f6\u95f4\u95f4\u9694\uff1a"+distance);
        // 未配置则用默认值1个小时
        return distance <= 0 ? defaultDistance : distance;
    }


    /**
     * 获取配置的定时任务表达式
     *
     * @return 定时任务表达式
     */
    private String getJobCronString() {
        //job_name=appContactTask任务作为联系人任务的配置项
        QueryWrapper<IpuJobInfo> queryWrapper = new QueryWrapper<>();
        // Same lookup as getIpuJobInfoByName; a missing row or empty cron gives the Quartz
        // expression that fires at second 0 of every 15th minute.
        queryWrapper.eq("job_name", contactJobName);
        queryWrapper.eq("status", 1);
        List<IpuJobInfo> jobInfoList = ipuJobInfoMapper.selectList(queryWrapper);
        if(CollectionUtils.isEmpty(jobInfoList) || jobInfoList.get(0) == null || StringUtils.isEmpty(jobInfoList.get(0).getJobCron())) {
            log.error("\u6d88\u8d39ES\u4efb\u52a1\u8f6e\u8be2\u7684\u914d\u7f6e\u4e0d\u5b58\u5728\uff1a\u4f7f\u7528\u9ed8\u8ba415\u5206\u949f");
            return "0 0/15 * * * ?";
        }
        String jobCron = jobInfoList.get(0).getJobCron();
        log.debug("\u4ece\u6570\u636e\u5e93\u4e2d\u83b7\u53d6\u6d88\u8d39ES\u4efb\u52a1\u8f6e\u8be2\u5468\u671f\u4e3a\uff1a"+jobCron);
        // Checks the text against Quartz cron syntax, so an unparsable stored cron returns the
        // same 15-minute default instead of the stored text.
        if(!CronExpression.isValidExpression(jobCron)){
            log.error("\u6d88\u8d39ES\u4efb\u52a1\u8f6e\u8be2\u5468\u671f\u4e0d\u5408\u6cd5\uff1a\u4f7f\u7528\u9ed8\u8ba415\u5206\u949f");
            return "0 0/15 * * * ?";
        }
        return jobCron;
    }

    /**
     * Returns the first active row with this name; if several match, only the first from
     * selectList is used. A row with an empty cron counts as absent, and any exception is logged
     * and turned into null, which consumeElasticsearchData treats as the end of the run.
     */
    public IpuJobInfo getIpuJobInfoByName(String  jobName) {
        try{
            QueryWrapper<IpuJobInfo> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("job_name", jobName);
            queryWrapper.eq("status", 1);
            List<IpuJobInfo> jobInfoList = ipuJobInfoMapper.selectList(queryWrapper);
            if(CollectionUtils.isEmpty(jobInfoList) || jobInfoList.get(0) == null || StringUtils.isEmpty(jobInfoList.get(0).getJobCron())) {
                log.error("\u6d88\u8d39ES\u4efb\u52a1\u8f6e\u8be2\u7684\u914d\u7f6e\u4e0d\u5b58\u5728");
                return null;
            }
            return jobInfoList.get(0);
        }catch (Exception e){
            log.error("\u6d88\u8d39ES\u4efb\u52a1\u8f6e\u8be2\u7684\u914d\u7f6e\u5f02\u5e38\uff1a"+e.getMessage());
            return null;
        }
    }

    /**
     * Returns the start of the consume window and, as a side effect, sets isQueryLimit and puts
     * currentTime as "lastTime" into the job's param, which consumeElasticsearchData stores after
     * the saves. The start is the stored "lastTime" when positive, otherwise the cron's last
     * trigger time.
     */
    private long getLastTriggerTimeByJobName(IpuJobInfo jobInfo, long currentTime) {
        try{
            //job执行的参数 {"queryLimit":0, "lastTime":0}
            if(StringUtils.isEmpty(jobInfo.getJobParam())) {
                log.debug("\u6d88\u8d39ES\u4efb\u52a1\u8f6e\u8be2\u7684\u914d\u7f6e jobParam is empty");
                // An empty param becomes {"lastTime":currentTime}. isQueryLimit is not touched on
                // this path, so it keeps the previous run's value (false on the first run).
                updateJobInfoForParam(jobInfo, new HashMap<>(1), currentTime);
                return CommonUtil.getCronLastTriggerTime(jobInfo.getJobCron());
            }
            // 获取任务的配置参数
            JSONObject jobParam = JSONObject.parseObject(jobInfo.getJobParam());
            // A null, zero or negative stored lastTime falls back to the cron's last trigger time.
            // For example, lastTime 0 uses the cron time, while lastTime 1,700,000 starts the
            // window at 1,700,000.
            Long beforeTimeLong = jobParam.getLong(JobConstant.JOB_INFO_PARAM_LASTTIME);
            //开始时间
            long beforeTime = (beforeTimeLong != null && beforeTimeLong > 0) ? beforeTimeLong : CommonUtil.getCronLastTriggerTime(jobInfo.getJobCron());
            //是否消费限量
            Integer queryLimitInteger = jobParam.getInteger(JobConstant.JOB_INFO_PARAM_QUERYLIMIT);
            // Only exactly 1 switches on the limited branch; 0, 2 or a missing key consume the
            // full window.
            this.isQueryLimit = queryLimitInteger != null && queryLimitInteger == 1;
            //更新执行时间:结束时间
            updateJobInfoForParam(jobInfo, jobParam, currentTime);
            return beforeTime;
        }catch (Exception e){
            log.error("\u6d88\u8d39ES\u4efb\u52a1\u8f6e\u8be2\u7684\u914d\u7f6e\u5f02\u5e38\uff1a"+e.getMessage());
            // Any failure yields a 15-minute window ending at currentTime; for example,
            // currentTime 1,000,000 gives 100,000. If the failure comes before the param is
            // rewritten, updateById later stores the old lastTime again.
            return currentTime - (15 * 60 * 1000L);
        }
    }

    /**
     * 更新配置的 jobParam
     * @param jobInfo 配置job
     * @param jobParamMap job执行参数
     * @param currentTime 更新消费ES的endTimestamp
     */
    private void updateJobInfoForParam(IpuJobInfo jobInfo, Map<String, Object> jobParamMap, long currentTime) {
        // Overwrites only lastTime and keeps other keys such as queryLimit. It changes only the
        // in-memory entity, which consumeElasticsearchData persists with updateById.
        jobParamMap.put(JobConstant.JOB_INFO_PARAM_LASTTIME, currentTime);
        jobInfo.setJobParam(JSON.toJSONString(jobParamMap));
    }

}
