/*
 * Pulls app crash records out of an Elasticsearch index and merges them into relational crash
 * tables through MyBatis-Plus mappers. There are two entry points, and both feed the same
 * saveCrash routine. saveAppCrashInfo reads one batch over a direct ES SQL connection, taking
 * records whose storeTime is at or after a threshold. saveAppCrashInfoForPage refreshes the index
 * and then pages through an HTTP management service between two timestamps. For each record,
 * saveCrash resolves the app, version and device ids, then either updates a matching crash row or
 * inserts a new one, and adds a per-hour version/device relation row when none exists.
 */
package com.ai.ipu.server.contract.job.service.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.es.sql.query.EsConnection;
import com.ai.ipu.es.sql.query.EsDriver;
import com.ai.ipu.es.sql.query.EsResultSet;
import com.ai.ipu.es.sql.util.EsUtils;
import com.ai.ipu.server.contract.job.constants.JobConstant;
import com.ai.ipu.server.contract.job.mapper.IpuAppDeviceInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppVersionInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuCrashInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuCrashVersionDevRelaMapper;
import com.ai.ipu.server.contract.job.mapper.IpuDeviceInstanceMapper;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.IpuCrashInfo;
import com.ai.ipu.server.contract.job.model.IpuCrashVersionDevRela;
import com.ai.ipu.server.contract.job.service.AppCrashService;
import com.ai.ipu.server.contract.job.util.CommonUtil;
import com.ai.ipu.server.contract.job.util.HttpServiceUtil;
import com.ai.ipu.server.contract.job.util.VersionUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 处理App端的崩溃数据
 */
@Service
public class AppCrashServiceImpl implements AppCrashService {
    private Logger log = LoggerFactory.getLogger(AppCrashServiceImpl.class);

    @Value("${elastic.search.server}")
    private String esServer;

    @Value("${elastic.search.user}")
    private String esUserName;

    @Value("${elastic.search.pwd}")
    private String esUserPwd;

    /**
     * URL of the HTTP service that saveAppCrashInfoForPage posts both its refresh and its page
     * requests to.
     */
    @Value("${es.manage.service}")
    private String esManageService;

    @Value("${elastic.index.app.crash}")
    private String esIndexAppCrash;

    /**
     * Defaults to 10000 and serves two roles: the SQL limit of the single-batch path and the page
     * size of the paged path.
     */
    @Value("${elastic.search.limit.count:10000}")
    private int limitCount;

    @Autowired
    IpuCrashInfoMapper ipuCrashInfoMapper;

    @Autowired
    IpuAppInfoMapper ipuAppInfoMapper;

    @Autowired
    IpuAppDeviceInfoMapper ipuAppDeviceInfoMapper;

    @Autowired
    IpuAppVersionInfoMapper ipuAppVersionInfoMapper;

    @Autowired
    IpuCrashVersionDevRelaMapper ipuCrashVersionDevRelaMapper;

    @Autowired
    IpuDeviceInstanceMapper ipuDeviceInstanceMapper;

    @Override
    @Transactional
    public void saveAppCrashInfo(Long storeTime) {
        // getAppCrash returns an empty list rather than throwing on read errors, so a failed read
        // simply saves nothing here.
        List<JSONObject> list = getAppCrash(storeTime);
        if (list != null && list.size() > 0) {
            // The summary string that saveCrash returns is not used on this path.
            saveCrash(list);
        }
    }

    /**
     * 查询崩溃数据（旧Api）
     */
    private List<JSONObject> getAppCrash(Long storeTime) {
        // Every exit path, including the catch block, returns this list, so a failure to read
        // shows up to the caller only as an empty result.
        List<JSONObject> listJson = new ArrayList<>();
        EsConnection esConnection = null;
        try {
            // 创建数据库连接
            EsDriver esDriver = EsDriver.getINSTANCE();
            Properties properties = new Properties();
            properties.setProperty("esUserName", esUserName);
            properties.setProperty("esPassword", esUserPwd);
            // A new connection is opened on each call and closed in the finally block through its
            // REST client.
            esConnection = (EsConnection) esDriver
                    .connect("jdbc:es://" + esServer, properties);
            log.debug("getAppCrash connect success========" + esServer);

            // 刷新数据库
            RefreshRequest refreshRequest = new RefreshRequest(esIndexAppCrash);
            // Refreshing the index first makes documents indexed just before this run visible to
            // the query that follows.
            esConnection.getRestHighLevelClient().indices().refresh(refreshRequest, RequestOptions.DEFAULT);
            log.debug("刷新数据库：" + esIndexAppCrash);

            // 拼接sql
            StringBuffer stringBuffer = new StringBuffer();
            // With an index named crash, storeTime 5000 and limitCount 10000, this builds "select
            // * from crash where storeTime >= 5000 limit 10000". Matching records beyond the limit
            // are not read by this call.
            stringBuffer.append("select * from ").append(esIndexAppCrash);
            stringBuffer.append(" where storeTime >= ").append(storeTime);
            stringBuffer.append(" limit ").append(limitCount);
            log.debug("getAppCrash sql========" + stringBuffer);

            // 执行查询
            EsResultSet esResultSet = EsUtils.query(esConnection, stringBuffer.toString());

            // 解析返回的结果
            List<List<Object>> list = esResultSet.getRows();
            log.debug("getAppCrash list1========" + list.size());
            if (list == null || list.isEmpty()) {
                return listJson;
            }
            List<String> listHeads = esResultSet.getHeaders();
            if (listHeads == null) {
                return listJson;
            }

            // Each row becomes a JSONObject that maps header i to column i. This produces the same
            // keyed shape (appId, appVersion, brand and so on) that saveCrash reads from the paged
            // API.
            for (List<Object> obj : list) {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < listHeads.size(); i++) {
                    jsonObject.put(listHeads.get(i), obj.get(i));
                }
                listJson.add(jsonObject);
            }
            return listJson;
        } catch (Exception ex) {
            log.error("getAppCrash error=" + ex.getMessage());
            ex.printStackTrace();
            return listJson;
        } finally {
            // Closing the high-level client is what releases the connection; a close failure is
            // only logged, so it never replaces the result.
            if (esConnection != null) {
                try {
                    esConnection.getRestHighLevelClient().close();
                } catch (Exception ex) {
                    log.error("getAppCrash close error=" + ex.getMessage());
                }
            }
        }
    }

    /**
     * 查询崩溃数据（新Api）
     */
    @Override
    @Transactional
    public void saveAppCrashInfoForPage(long startTimestamp, long endTimestamp, List<String> queryLogList) {
        // The outcome is reported only through logs and the queryLogList entries. Every failure
        // ends up in the catch block below, which stops paging without rethrowing.
        try {
            // 刷新数据库
            log.debug("getAppCrash start========");
            // The refresh is a form POST whose response is ignored, so paging proceeds even if the
            // refresh did not take effect.
            Map<String, String> refreshMap = new HashMap<>(2);
            refreshMap.put("tableName", esIndexAppCrash);
            refreshMap.put("methods", JobConstant.ES_METHOD_REFRESH);
            HttpServiceUtil.sendPost(esManageService, refreshMap, Charset.forName("UTF-8"));
            log.debug("刷新崩溃的ES数据库：" + esIndexAppCrash);

            // 组装查询参数
            Map<String, Object> queryMap = new HashMap<>(9);
            queryMap.put("tableName", esIndexAppCrash);
            queryMap.put("methods", JobConstant.ES_METHOD_PAGE);
            queryMap.put("startTime", startTimestamp);
            queryMap.put("endTime", endTimestamp);
            queryMap.put("timeFieldName", "storeTime");
            queryMap.put("sortFieldName", "storeTime");
            queryMap.put("sortType", "asc");

            // 查询数据
            int queryCount = 0;
            int totalSize = 0;// 查询总数量
            int queryTotalSize = 0;// 目前已查询到的个数
            // Pages are requested from startNumber 0, 10000, 20000, ... (the records read so far)
            // with pageSize limitCount. Paging stops when the running count reaches x_RECORDNUM or
            // a page comes back empty. With 25000 records and a page size of 10000 it makes three
            // calls.
            do {
                log.debug("第" + (queryCount + 1) + "次查询崩溃数据");
                queryMap.put("startNumber", queryTotalSize);
                queryMap.put("pageSize", limitCount);
                String queryResponse = HttpServiceUtil.sendPostRequest(esManageService, queryMap,
                        Charset.forName("UTF-8"));
                // A response that parses to null ends the whole method, and any pages already
                // saved stay saved.
                JSONObject jsonObject = JSON.parseObject(queryResponse);
                if (jsonObject == null) {
                    log.error("getAppCrash is error ======== -1");
                    return;
                }
                // getIntValue yields 0 when x_RECORDNUM is missing, so a missing total is handled
                // the same way as an empty result. The total is re-read on every page.
                totalSize = jsonObject.getIntValue("x_RECORDNUM");
                if (totalSize <= 0) {
                    log.info("getAppCrash is empty ======== 0");
                    return;
                }

                // 解析API的返回结果
                JSONArray responseResultList = jsonObject.getJSONArray("x_RESULDATA");
                List<JSONObject> dataList = new ArrayList<>();
                for (Object obj : responseResultList) {
                    dataList.add((JSONObject) obj);
                }
                int currentSize = dataList.size();// 当前页总共个数
                String queryLog = "崩溃数据总共" + totalSize + "条，第" + (queryCount + 1) + "次查询有 " + currentSize + " 条";
                log.info(queryLog);
                // Ending on an empty page keeps the loop from spinning forever when the service
                // returns fewer records than its reported total.
                if (currentSize == 0) {
                    break;
                }

                // 保存数据
                String saveLog = saveCrash(dataList);
                log.info("第" + (queryCount + 1) + "次" + saveLog);

                // 累加
                queryLogList.add(queryLog + "，" + saveLog);
                queryTotalSize += currentSize;
                ++queryCount;
            } while (queryTotalSize < totalSize);

        } catch (Exception e) {
            log.error("getAppCrash error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Processes records one by one. A record that fails any lookup or check is skipped with
     * continue, and skipped or failed records are counted neither as new nor as repeated, so
     * totalNum can be smaller than the input size.
     */
    private String saveCrash(List<JSONObject> list) {
        log.debug(" ==================== execute saveCrash :" + list.size());
        int insertNum = 0;
        int repeatNum = 0;
        for (JSONObject jsonObject : list) {
            try {
                // 应用id不能为空
                String appId = jsonObject.getString("appId");
                // A null result means the appId matched no known app; the record cannot be tied to
                // an app, so it is dropped.
                IpuAppInfo ipuAppInfo = CommonUtil.getIpuAppInfo(ipuAppInfoMapper, appId);
                if (ipuAppInfo == null) {
                    log.error("getAppInfo信息为空，jsonObject=" + jsonObject.toJSONString());
                    continue;
                }

                // 应用版本不能为空
                Long ipuAppRecId = ipuAppInfo.getAppRecId();
                String appVersionName = jsonObject.getString("appVersion");
                // An id of 0 is the not-found signal for the app and version-name pair.
                Long appVersionId = CommonUtil.getIpuAppVersionId(ipuAppVersionInfoMapper, ipuAppRecId,
                        appVersionName);
                if (appVersionId == 0) {
                    log.error("getIpuAppVersionId信息为空，jsonObject=" + jsonObject.toJSONString());
                    continue;
                }

                // 设备id不能为空
                String brand = jsonObject.getString("brand");
                String model = jsonObject.getString("model");
                // Devices are looked up by model and brand, and 0 again means no match.
                long devId = CommonUtil.getIpuAppDeviceId(ipuAppDeviceInfoMapper, model, brand);
                if (devId == 0) {
                    log.error("getIpuAppDeviceId信息为空，jsonObject=" + jsonObject.toJSONString());
                    continue;
                }

                // 崩溃聚合不能为空
                String crashInfoAggs = jsonObject.getString("crashInfoAggs");
                if (StringUtil.isEmpty(crashInfoAggs)) {
                    log.error("崩溃聚合crashInfoAggs信息为空，jsonObject=" + jsonObject.toJSONString());
                    continue;
                }

                // 崩溃时间不能为空
                Long storeTime = jsonObject.getLong("storeTime");
                if (storeTime == null || storeTime < 1) {
                    log.error("崩溃时间storeTime为空，jsonObject=" + jsonObject.toJSONString());
                    continue;
                }
                // Truncates to whole seconds. For example, 1234567 becomes 1234000, so the first
                // time and the relation date both use the second-aligned value.
                storeTime = storeTime - storeTime % 1000;// 去掉毫秒，秒之后补零

                // 保存崩溃基础信息
                IpuCrashInfo ipuCrashInfoQuery = getCrashInfoByInfoAggs(jsonObject, crashInfoAggs, ipuAppRecId);
                // A row with crshId 0 is handled like no row at all, which sends the record down
                // the insert branch.
                if (ipuCrashInfoQuery != null && ipuCrashInfoQuery.getCrshId() != 0) {
                    boolean isUpdateCrashInfo = false;// 是否修改崩溃基础信息

                    // The last-seen version moves forward only when compareVersion ranks the
                    // stored version name below the incoming one. An empty stored name leaves the
                    // version unchanged.
                    if (appVersionId != ipuCrashInfoQuery.getCrshLastVersionId()) {
                        // 原来此崩溃的最新版本
                        String lastVersionName = CommonUtil.getIpuAppVersionName(ipuAppVersionInfoMapper, ipuAppRecId,
                                ipuCrashInfoQuery.getCrshLastVersionId());
                        // 崩溃的最新版本
                        if (StringUtils.isNotEmpty(lastVersionName)
                                && VersionUtil.compareVersion(lastVersionName, appVersionName) < 0) {
                            ipuCrashInfoQuery.setCrshLastVersionId(appVersionId);
                            isUpdateCrashInfo = true;
                            log.debug("修改崩溃最新发生版本");
                        }
                    }
                    // The first-seen version is checked only when the last version did not change
                    // for this record. It moves back only when the stored first version ranks
                    // above the incoming one.
                    if (!isUpdateCrashInfo && appVersionId != ipuCrashInfoQuery.getCrshFirstVersionId()) {
                        // 原来此崩溃的首次版本
                        String firstVersionName = CommonUtil.getIpuAppVersionName(ipuAppVersionInfoMapper, ipuAppRecId,
                                ipuCrashInfoQuery.getCrshFirstVersionId());
                        // 崩溃的首次版本
                        if (StringUtils.isNotEmpty(firstVersionName)
                                && VersionUtil.compareVersion(firstVersionName, appVersionName) > 0) {
                            ipuCrashInfoQuery.setCrshFirstVersionId(appVersionId);
                            isUpdateCrashInfo = true;
                            log.debug("修改崩溃首次发生版本");
                        }
                    }
                    // The first-occurrence time only ever moves earlier; a null time is filled in
                    // from this record.
                    if (ipuCrashInfoQuery.getCrshFirstTime() == null
                            || storeTime < ipuCrashInfoQuery.getCrshFirstTime().getTime()) {
                        ipuCrashInfoQuery.setCrshFirstTime(CommonUtil.transLongToDate(storeTime));
                        isUpdateCrashInfo = true;
                        log.debug("修改首次发生崩溃的时间");
                    }
                    // 问题复现
                    if (ipuCrashInfoQuery.getCrshStatus() == JobConstant.APP_CRASH_DEAL_STATUS_RESOLVE) {
                        ipuCrashInfoQuery.setCrshStatus(JobConstant.APP_CRASH_DEAL_STATUS_REPETITION);
                        ipuCrashInfoQuery.setRepetitionTime(new Date());// 修改复现时间
                        isUpdateCrashInfo = true;
                        log.info("修改崩溃的处理状态：问题复现");
                    }
                    // All the changes above are written back with one update, and only if at least
                    // one of them applied.
                    if (isUpdateCrashInfo) {
                        ipuCrashInfoMapper.updateById(ipuCrashInfoQuery);
                    }

                    // 保存崩溃关联信息
                    String crshDateString = CommonUtil.transLongToDateString(storeTime);
                    int crshHour = jsonObject.getIntValue("storeTimeHour");
                    IpuCrashVersionDevRela ipuCrashVersionDevRela = getCrashVersionDevRela(
                            ipuCrashInfoQuery.getCrshId(), appVersionId, devId, crshDateString, crshHour);
                    // A relation row that already exists is left untouched, so its counts are not
                    // raised by repeated records.
                    if (ipuCrashVersionDevRela == null || ipuCrashVersionDevRela.getRelaId() == 0) {
                        insertCrashVersionDevRela(ipuCrashInfoQuery.getCrshId(), devId, appVersionId, jsonObject,
                                storeTime);
                    }
                    // Counted as repeated even when no crash field changed and no relation row was
                    // added.
                    repeatNum++;
                } else {
                    // The new crash's id must be present on the returned object, because the
                    // relation insert that follows reads it.
                    ipuCrashInfoQuery = insertIpuCrashInfo(jsonObject, ipuAppRecId, appVersionId, crashInfoAggs,
                            storeTime);
                    insertCrashVersionDevRela(ipuCrashInfoQuery.getCrshId(), devId, appVersionId, jsonObject, storeTime);
                    insertNum++;
                }
            } catch (Exception e) {
                log.error("保存崩溃明细数据异常:" + e.getMessage());
            }
        }
        int totalNum = insertNum + repeatNum;
        return "处理了" + totalNum + "条崩溃数据 (其中新增" + insertNum + "条，重复" + repeatNum + "条)";
    }

    /**
     * 查询崩溃信息（去重字段为 崩溃聚合+应用+崩溃名称 ）
     */
    private IpuCrashInfo getCrashInfoByInfoAggs(JSONObject jsonObject, String crashInfoAggs, Long ipuAppRecId) {
        // Returns the first matching row. When crashName is empty, the name is left out of the
        // filter, so crashes with any name under the same key and app can match. Exceptions are
        // rethrown, which makes saveCrash skip the record.
        try {
            QueryWrapper<IpuCrashInfo> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("CRSH_INFO_AGGS", crashInfoAggs);
            queryWrapper.eq("APP_REC_ID", ipuAppRecId);
            String crashName = jsonObject.getString("crashName");
            if (StringUtils.isNotEmpty(crashName)) {
                queryWrapper.eq("CRSH_NAME", crashName);
            }
            List<IpuCrashInfo> list = ipuCrashInfoMapper.selectList(queryWrapper);
            log.debug("getCrashByStackMsg list========" + list.size());
            if (list == null || list.isEmpty() || list.get(0) == null) {
                return null;
            } else {
                return list.get(0);
            }
        } catch (Exception ex) {
            log.error("getCrashInfoByInfoAggs query error, msg=" + ex.getMessage());
            throw ex;
        }
    }

    /**
     * 处理崩溃基础信息
     */
    private IpuCrashInfo insertIpuCrashInfo(JSONObject jsonObject, Long ipuAppRecId, Long appVersionId,
            String crashInfoAggs, Long storeTime) {
        // A new crash starts with counts of 1, the undealt status, and both its first and last
        // version set to the incoming version.
        IpuCrashInfo ipuCrashInfo = new IpuCrashInfo();
        ipuCrashInfo.setCrshName(jsonObject.getString("crashName"));
        ipuCrashInfo.setCrshStackMsg(jsonObject.getString("crashInfo"));
        ipuCrashInfo.setCrshStackRealMsg(jsonObject.getString("crashStackRealMsg"));
        ipuCrashInfo.setCrshMsg(jsonObject.getString("crashMessage"));
        ipuCrashInfo.setCrshInfoAggs(crashInfoAggs);
        ipuCrashInfo.setAppRecId(ipuAppRecId);

        // The second-truncated storeTime from saveCrash becomes the first-occurrence time.
        Date storeDate = CommonUtil.transLongToDate(storeTime);
        ipuCrashInfo.setCrshFirstTime(storeDate);
        ipuCrashInfo.setCrshCount(1L);
        ipuCrashInfo.setCrshDevCount(1L);
        ipuCrashInfo.setCrshStatus(JobConstant.APP_CRASH_DEAL_STATUS_UNDEAL);// 未处理
        ipuCrashInfo.setStatus(JobConstant.APP_CRASH_STATUS_NORMAL);
        ipuCrashInfo.setCrshLastVersionId(appVersionId);
        ipuCrashInfo.setCrshFirstVersionId(appVersionId);

        ipuCrashInfoMapper.insert(ipuCrashInfo);
        return ipuCrashInfo;
    }

    /**
     * 处理崩溃版本设备关联信息
     */
    private void insertCrashVersionDevRela(Long crashId, Long devId, Long appVersionId, JSONObject jsonObject,
            Long storeTime) {
        IpuCrashVersionDevRela ipuCrashVersionDevRela = new IpuCrashVersionDevRela();
        ipuCrashVersionDevRela.setCrshId(crashId);
        ipuCrashVersionDevRela.setStatus(JobConstant.APP_CRASH_STATUS_NORMAL);
        ipuCrashVersionDevRela.setDevId(devId);
        ipuCrashVersionDevRela.setAppVersionId(appVersionId);
        // Both counts start at 1 for a new bucket and are not raised later by this class.
        ipuCrashVersionDevRela.setCrshCount(1L);
        ipuCrashVersionDevRela.setCrshDevCount(1L);
        // The date is stored at day granularity, and the hour is kept separately in crshHour.
        Date storeDay = CommonUtil.transLongToDayDate(storeTime);
        ipuCrashVersionDevRela.setCrshDate(storeDay);
        ipuCrashVersionDevRela.setCrshHour(jsonObject.getIntValue("storeTimeHour"));

        ipuCrashVersionDevRelaMapper.insert(ipuCrashVersionDevRela);
    }

    /**
     * 获取崩溃关联信息
     *
     * @param crshHour:发生的小时，0-23
     */
    private IpuCrashVersionDevRela getCrashVersionDevRela(Long crshId, Long appVersionId, Long devId, String crshDate,
            int crshHour) {
        log.debug("getCrashVersionDevRela start========");
        IpuCrashVersionDevRela ipuCrashVersionDevRela = null;
        // Any zero id short-circuits to null; saveCrash treats null as "no relation yet" and
        // inserts one.
        if (crshId == 0 || appVersionId == 0 || devId == 0) {
            return null;
        }
        try {
            QueryWrapper<IpuCrashVersionDevRela> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("crsh_id", crshId);
            queryWrapper.eq("app_version_id", appVersionId);
            queryWrapper.eq("dev_id", devId);
            queryWrapper.eq("crsh_date", crshDate);
            queryWrapper.eq("crsh_hour", crshHour);

            List<IpuCrashVersionDevRela> list = ipuCrashVersionDevRelaMapper.selectList(queryWrapper);
            log.debug("getCrashVersionDevRela list========" + list.size());
            // Returns null when no row matches, otherwise the first matching row.
            if (list == null || list.isEmpty()) {
                return ipuCrashVersionDevRela;
            }
            ipuCrashVersionDevRela = list.get(0);
            return ipuCrashVersionDevRela;
        } catch (Exception ex) {
            log.error("getCrashVersionDevRela query error, msg=" + ex.getMessage());
            throw ex;
        }
    }

}
