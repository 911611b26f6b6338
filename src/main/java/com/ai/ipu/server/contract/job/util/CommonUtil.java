/*
 * Converts epoch-millisecond timestamps into dates, day-start dates, date strings and hours, all
 * in the JVM default time zone. It also resolves app, version and device identifiers through
 * MyBatis-Plus mappers. Each lookup first checks a static map on AppStartInfo and queries the
 * database only on a miss, storing a successful result so later calls skip the query; misses and
 * failures are not stored, so they are queried again on every call. The cron helpers build a
 * Quartz trigger that is never scheduled, use it to estimate the window of the most recent firing,
 * and fall back to the last fifteen minutes on error.
 */
package com.ai.ipu.server.contract.job.util;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.contract.job.constants.AppStartInfo;
import com.ai.ipu.server.contract.job.mapper.IpuAppDeviceInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppVersionInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuDeviceInstanceMapper;
import com.ai.ipu.server.contract.job.model.IpuAppDeviceInfo;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.IpuAppVersionInfo;
import com.ai.ipu.server.contract.job.model.IpuDeviceInstance;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtil {

    private static Logger log = LoggerFactory.getLogger(CommonUtil.class);


    /**
     * 时间戳转换为标准日期
     * */
    public static Date transLongToDate(Long timestamp){
        // A null timestamp throws NullPointerException when unboxed; the same holds for the other
        // timestamp helpers.
        return new Date(timestamp);
    }

    /**
     * 时间戳转换为标准日期-天
     * 去除小时、分、秒、毫秒
     * */
    public static Date transLongToDayDate(Long timestamp){
        // Calendar.getInstance uses the default time zone, so the result is local midnight; for
        // example 14:35:20.123 local time becomes 00:00:00.000 of the same local day.
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        //24小时制
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTime();
    }

    /**
     * 时间戳转yyyy-MM-dd字符串
     */
    public static String transLongToDateString(Long timestamp){
        // A new SimpleDateFormat is built on every call because instances are not thread-safe and
        // must not be shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(timestamp));
    }

    /**
     * 获取时间戳的时（24小时制）
     */
    public static int getHourOfTime(Long timestamp){
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // HOUR_OF_DAY is 0 to 23 in the default time zone, so 23:10 local gives 23 and 00:05 gives
        // 0.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns null when no row matches or the query fails, and null is not cached, so a missing
     * app is queried again on every call.
     */
    public static Long getIpuAppRecId(IpuAppInfoMapper ipuAppInfoMapper, String appId){
        if(AppStartInfo.mapAppId.containsKey(appId)){
            return  AppStartInfo.mapAppId.get(appId);
        }
        IpuAppInfo ipuAppInfo = getIpuAppInfo(ipuAppInfoMapper, appId);
        if(ipuAppInfo == null){
            return null;
        }
        AppStartInfo.mapAppId.put(appId, ipuAppInfo.getAppRecId());
        return ipuAppInfo.getAppRecId();
    }

    /**
     * selectList is used instead of selectOne so that several rows with the same app_id do not
     * cause an error; the first row returned is used. Query exceptions are logged and turned into
     * null.
     */
    public static IpuAppInfo getIpuAppInfo(IpuAppInfoMapper ipuAppInfoMapper, String appId){
        try {
            QueryWrapper<IpuAppInfo> queryWrapper = new QueryWrapper<IpuAppInfo>();
            queryWrapper.eq("app_id", appId);
            List<IpuAppInfo> list = ipuAppInfoMapper.selectList(queryWrapper);
            if(list == null || list.isEmpty() || list.get(0) == null){
                return null;
            }
            return list.get(0);
        } catch(Exception ex){
            log.error("getIpuAppRecId query error, msg=" + ex.getMessage());
            return null;
        }
    }

    /**
     * The cache key joins the record id and version name with an underscore, so 12 and "1.0.3"
     * give "12_1.0.3". A miss or an error returns 0 rather than null, and that 0 is not cached.
     */
    public static Long getIpuAppVersionId(IpuAppVersionInfoMapper ipuAppVersionInfoMapper, Long appRecId, String versionName){
        String key = appRecId+ "_" + versionName;
        if(AppStartInfo.mapAppVersionId.containsKey(key)){
            return  AppStartInfo.mapAppVersionId.get(key);
        }

        IpuAppVersionInfo ipuAppVersionInfo = null;
        try {
            QueryWrapper<IpuAppVersionInfo> queryWrapper = new QueryWrapper<IpuAppVersionInfo>();
            queryWrapper.eq("app_rec_id", appRecId);
            queryWrapper.eq("version_name", versionName);
            // MyBatis-Plus selectOne throws when more than one row matches; the catch below then
            // returns 0.
            ipuAppVersionInfo = ipuAppVersionInfoMapper.selectOne(queryWrapper);
            if(ipuAppVersionInfo == null || StringUtil.isEmpty(ipuAppVersionInfo.getVersionName())){
                return 0l;
            }
            AppStartInfo.mapAppVersionId.put(key, ipuAppVersionInfo.getAppVersionId());
        } catch(Exception ex){
            log.error("getIpuAppVersionId query error, msg=" + ex.getMessage());
            return 0l;
        }
        return ipuAppVersionInfo.getAppVersionId();
    }

    /**
     * Does the reverse of getIpuAppVersionId, finding the version name from a record id and
     * version id. It is cached under "recId_versionId" and returns null, uncached, when no row
     * matches, the name is empty or the query fails.
     */
    public static String getIpuAppVersionName(IpuAppVersionInfoMapper ipuAppVersionInfoMapper, Long appRecId, Long appVersionId){
        String key = appRecId+ "_" + appVersionId;
        if(AppStartInfo.mapAppVersionName.containsKey(key)){
            return  AppStartInfo.mapAppVersionName.get(key);
        }

        try {
            QueryWrapper<IpuAppVersionInfo> queryWrapper = new QueryWrapper<IpuAppVersionInfo>();
            queryWrapper.eq("app_rec_id", appRecId);
            queryWrapper.eq("app_version_id", appVersionId);
            IpuAppVersionInfo ipuAppVersionInfo = ipuAppVersionInfoMapper.selectOne(queryWrapper);
            if(ipuAppVersionInfo == null || StringUtil.isEmpty(ipuAppVersionInfo.getVersionName())){
                return null;
            }
            AppStartInfo.mapAppVersionName.put(key, ipuAppVersionInfo.getVersionName());
            return ipuAppVersionInfo.getVersionName();
        } catch(Exception ex){
            log.error("getIpuAppVersionId query error, msg=" + ex.getMessage());
            return null;
        }
    }

    /**
     * Cached under "model_brand". The first matching device row supplies the id, and 0 is returned
     * without caching when nothing matches or the query fails.
     */
    public static Long getIpuAppDeviceId(IpuAppDeviceInfoMapper ipuAppDeviceInfoMapper, String model, String brand){

        String key = model+ "_" + brand;
        if(AppStartInfo.mapAppDeviceId.containsKey(key)){
            return  AppStartInfo.mapAppDeviceId.get(key);
        }

        IpuAppDeviceInfo ipuAppDeviceInfo = null;
        try {
            QueryWrapper<IpuAppDeviceInfo> queryWrapper = new QueryWrapper<IpuAppDeviceInfo>();
            queryWrapper.eq("dev_model", model);
            queryWrapper.eq("dev_brand", brand);
            List<IpuAppDeviceInfo> list = ipuAppDeviceInfoMapper.selectList(queryWrapper);
            if(list == null || list.size() == 0 || list.get(0) == null){
                return 0l;
            }
            ipuAppDeviceInfo = list.get(0);
            AppStartInfo.mapAppDeviceId.put(key, ipuAppDeviceInfo.getDevId());
        } catch(Exception ex){
            log.error("getIpuAppDeviceId query error, msg=" + ex.getMessage());
            return 0l;
        }
        return ipuAppDeviceInfo.getDevId();
    }

    /**
     * Returns true when at least one instance row matches all four columns. A query failure
     * returns false, so a failure cannot be told apart from a missing row.
     */
    public static boolean getIpuDeviceInstance(IpuDeviceInstanceMapper ipuDeviceInstanceMapper,long businessId, long deviceId, String deviceCode, int type){
        try {
            QueryWrapper<IpuDeviceInstance> queryWrapper = new QueryWrapper<IpuDeviceInstance>();
            queryWrapper.eq("dev_id", deviceId);
            queryWrapper.eq("device_code", deviceCode);
            queryWrapper.eq("device_type", type);
            queryWrapper.eq("business_id", businessId);
            int count = ipuDeviceInstanceMapper.selectCount(queryWrapper);
            if(count != 0){
                return true;
            }
            return false;
        } catch(Exception ex){
            log.error("getIpuAppDeviceId query error, msg=" + ex.getMessage());
            return false;
        }
    }

    /**
     * Always inserts with status 1 and does not check for an existing row; getIpuDeviceInstance
     * checks existence over the same four columns. Insert exceptions propagate to the caller.
     */
    public static void insertDeviceInstance(IpuDeviceInstanceMapper ipuDeviceInstanceMapper,long businessId, long deviceId, String deviceCode, int type){
        IpuDeviceInstance ipuDeviceInstance = new IpuDeviceInstance();
        ipuDeviceInstance.setDevId(deviceId);
        ipuDeviceInstance.setDeviceCode(deviceCode);
        ipuDeviceInstance.setDeviceType(type);
        ipuDeviceInstance.setBusinessId(businessId);
        ipuDeviceInstance.setStatus(1);
        ipuDeviceInstanceMapper.insert(ipuDeviceInstance);
    }

    /**
     * Estimates the period before the current one. The trigger starts now, so time1 is the next
     * firing and the gap time3 - time2 is taken as the period. For example, with a cron that fires
     * every 15 minutes called at 10:07, time1 is 10:15, time2 is 10:30 and time3 is 10:45. The
     * period is then 15 minutes, so the result is [09:45, 10:00]. If the cron yields no further
     * firing, the null date throws and the catch applies.
     */
    public static long[] getCronLastTriggerTimestamp(String cron) {
        try {
            // The identity is only a label, because the trigger is built for its schedule and
            // never registered with a scheduler.
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity("Caclulate Date").withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
            Date time0 = trigger.getStartTime();
            Date time1 = trigger.getFireTimeAfter(time0);
            Date time2 = trigger.getFireTimeAfter(time1);
            Date time3 = trigger.getFireTimeAfter(time2);
            long distance = time3.getTime() - time2.getTime();
            long endTimestamp = time1.getTime() - distance;
            long startTimestamp = endTimestamp - distance;
            return new long[]{startTimestamp, endTimestamp};
        }
        catch (Exception e) {
            // 15 * 60 * 1000 is 900000 ms, so the fallback window is the last fifteen minutes up
            // to now.
            return new long[]{System.currentTimeMillis() - 15 * 60 * 1000, System.currentTimeMillis()};
        }
    }


    /**
     * Returns only the end of the window from getCronLastTriggerTimestamp, which is the start of
     * the current period. With the 15-minute example at 10:07 it returns 10:00. An empty cron or a
     * failure gives now minus 900000 ms.
     */
    public static long getCronLastTriggerTime(String cron) {
        if(StringUtils.isEmpty(cron)) {
            log.error("未配置cron表达式");
            return System.currentTimeMillis() - 15 * 60 * 1000;
        }
        try {
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity("Caclulate Date").withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
            Date time0 = trigger.getStartTime();
            Date time1 = trigger.getFireTimeAfter(time0);
            Date time2 = trigger.getFireTimeAfter(time1);
            Date time3 = trigger.getFireTimeAfter(time2);
            long distance = time3.getTime() - time2.getTime();
            return time1.getTime() - distance;
        }
        catch (Exception e) {
            return System.currentTimeMillis() - 15 * 60 * 1000;
        }
    }

}
