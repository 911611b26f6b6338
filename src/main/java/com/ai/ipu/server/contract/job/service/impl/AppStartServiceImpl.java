/*
 * Reads app start events from an Elasticsearch index and folds them into relational tables: app
 * versions, devices, version-device links and per-hour start counts. There are two entry points.
 * saveAppStart queries Elasticsearch directly through its SQL driver in one capped query.
 * saveAppStartForPage goes through an HTTP manage service, refreshing the index and then paging by
 * row offset. Both pass rows as JSONObject to saveStart, which for each record resolves the app,
 * creates the version if needed, then finds or creates the device, the link and the hourly record.
 * A record that fails is logged and skipped, so the rest of the batch still runs.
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
import com.ai.ipu.server.contract.job.mapper.IpuDeviceInstanceMapper;
import com.ai.ipu.server.contract.job.mapper.IpuStartVersionDevRelaMapper;
import com.ai.ipu.server.contract.job.mapper.IpuVersionDeviceRelaMapper;
import com.ai.ipu.server.contract.job.model.IpuAppDeviceInfo;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.IpuAppVersionInfo;
import com.ai.ipu.server.contract.job.model.IpuStartVersionDevRela;
import com.ai.ipu.server.contract.job.model.IpuVersionDeviceRela;
import com.ai.ipu.server.contract.job.service.AppStartService;
import com.ai.ipu.server.contract.job.util.CommonUtil;
import com.ai.ipu.server.contract.job.util.HttpServiceUtil;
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

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * app启动数据保存表
 */
@Service
public class AppStartServiceImpl implements AppStartService {
	
	private Logger log = LoggerFactory.getLogger(AppStartServiceImpl.class);
	
	@Value("${elastic.search.server}")
    private String esServer;
	
	@Value("${elastic.search.user}")
    private String esUserName;
	
	@Value("${elastic.search.pwd}")
    private String esUserPwd;
	
	@Value("${es.manage.service}")
    private String esManageService;
	
	@Value("${elastic.index.app.start}")
	private String esIndexAppStart;
	
	/**
	 * Defaults to 10000 when the property is absent; it is the SQL LIMIT in getAppStart and the
	 * page size in saveAppStartForPage.
	 */
	@Value("${elastic.search.limit.count:10000}")
    private int limitCount;
	
	@Autowired
	IpuAppInfoMapper ipuAppInfoMapper;
	
	@Autowired
	IpuStartVersionDevRelaMapper ipuStartVersionDevRelaMapper;
	
	@Autowired
	IpuAppVersionInfoMapper ipuAppVersionInfoMapper;
	
	@Autowired
	IpuAppDeviceInfoMapper ipuAppDeviceInfoMapper;
	
	@Autowired
	IpuVersionDeviceRelaMapper ipuVersionDeviceRelaMapper;
	
	@Autowired
	IpuDeviceInstanceMapper ipuDeviceInstanceMapper;
	
	/**
	 * 保存APP启动数据
	 * saveAppStart
	 */
	@Override
	@Transactional
	@Deprecated
	public void saveAppStart(Long storeTime) {
		// getAppStart returns an empty list rather than null on failure, so the size check is what
		// decides whether anything is saved.
		List<JSONObject> list = getAppStart(storeTime);
		if (list != null && list.size() > 0) {
			saveStart(list);
		}
	}
	
	/**
	 * 获取APP启动数据
	 * getAppStart
	 */
	@Deprecated
	private List<JSONObject> getAppStart(Long storeTime) {
		// Fetches at most limitCount rows with storeTime at or after the given value; rows past
		// that cap are not read. Any exception is logged and whatever rows were built so far are
		// returned.
		log.debug("getAppStart start========");
		List<JSONObject> listJson = new ArrayList<JSONObject>();
		EsConnection esConnection = null;
		try {
			EsDriver esDriver = EsDriver.getINSTANCE();
			Properties properties = new Properties();
			properties.setProperty("esUserName", esUserName);
			properties.setProperty("esPassword", esUserPwd);
			esConnection = (EsConnection) esDriver.connect("jdbc:es://" + esServer,
			    properties);
			
			// 刷新Es
			RefreshRequest refreshRequest = new RefreshRequest(esIndexAppStart);
			// Refreshing first makes documents indexed since the last refresh visible to the query
			// that follows.
			esConnection.getRestHighLevelClient().indices().refresh(refreshRequest, RequestOptions.DEFAULT);
			log.debug("刷新数据库：" + esIndexAppStart);
			
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("select * from ").append(esIndexAppStart);
			stringBuffer.append(" where storeTime >= ").append(storeTime);
			stringBuffer.append(" limit ").append(limitCount);
			
			log.debug("getAppStart sql========" + stringBuffer);
			
			EsResultSet esResultSet = EsUtils.query(esConnection, stringBuffer.toString());
			List<List<Object>> list = esResultSet.getRows();
			
			log.debug("getAppStart list1========" + list.size());
			
			if (list != null && !list.isEmpty()) {
				// 获取查询结果头
				List<String> listHeads = esResultSet.getHeaders();
				if (listHeads == null)
					return listJson;
				
				JSONObject jsonObject;
				for (List<Object> obj : list) {
					jsonObject = new JSONObject();
					for (int i = 0; i < listHeads.size(); i++) {
						// Columns are matched to headers by position. For example, headers [appId,
						// brand] and row [a, b] give {"appId":"a","brand":"b"}.
						jsonObject.put(listHeads.get(i), obj.get(i));
					}
					
					listJson.add(jsonObject);
				}
			}
			
		} catch (Exception ex) {
			log.error("getAppStart error=" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (esConnection != null) {
				try {
					// Closing the RestHighLevelClient releases the connection. A failure here is
					// only logged so the collected rows are still returned.
					esConnection.getRestHighLevelClient().close();
				} catch (Exception ex) {
					log.error("getAppStart close error=" + ex.getMessage());
				}
			}
		}
		
		return listJson;
	}

	/**
	 * 分页选择启动数据
	 * saveAppStartForPage
	 * @see com.ai.ipu.server.contract.job.service.AppStartService#saveAppStartForPage(long, long, java.util.List)
	 */
	@Override
	@Transactional
	public void saveAppStartForPage(long startTimestamp, long endTimestamp,
	    List<String> queryLogList) {
		
		// Exceptions are caught and logged here, so the method returns normally and the
		// transaction is not rolled back by them.
		try {
			log.debug("getAppStart start========");
			
			// 先刷新ES库
			Map<String, String> refreshMap = new HashMap<>(2);
			refreshMap.put("tableName", esIndexAppStart);
			refreshMap.put("methods", JobConstant.ES_METHOD_REFRESH);
			// The refresh is posted before any page query so recently indexed records are
			// included; its response is not read.
			HttpServiceUtil.sendPost(esManageService, refreshMap, Charset.forName("UTF-8"));
			
			log.debug("刷新启动的ES数据库：" + esIndexAppStart);
			
			// Selects records whose storeTime lies in the given window, sorted ascending on
			// storeTime, so successive offsets walk one consistent order.
			Map<String, Object> queryMap = new HashMap<>(9);
			queryMap.put("tableName", esIndexAppStart);
			queryMap.put("methods", JobConstant.ES_METHOD_PAGE);
			queryMap.put("startTime", startTimestamp);
			queryMap.put("endTime", endTimestamp);
			queryMap.put("timeFieldName", "storeTime");
			queryMap.put("sortFieldName", "storeTime");
			queryMap.put("sortType", "asc");
			
			// Example: with x_RECORDNUM 25000 and limitCount 10000, pages start at offsets 0,
			// 10000 and 20000. After the third page queryTotalSize is 25000 and the loop ends.
			int queryCount = 0;
			int totalSize = 0;
			int queryTotalSize = 0;
			
			// Pages are requested by row offset: startNumber takes the number of rows read so far
			// and pageSize stays limitCount. The loop ends once the rows saved so far reach the
			// x_RECORDNUM total from the latest response.
			do {
				log.debug("第" + (queryCount + 1) + "次查询启动数据");
				
				queryMap.put("startNumber", queryTotalSize);
				queryMap.put("pageSize", limitCount);
				
				String queryResponse = HttpServiceUtil.sendPostRequest(esManageService, queryMap,
				    Charset.forName("UTF-8"));
				JSONObject jsonObject = JSON.parseObject(queryResponse);
				
				// fastjson parseObject gives null for a null or empty response, which ends the
				// run.
				if (jsonObject == null) {
					log.error("getAppStart is error ======== -1");
		
					return;
				}
				
				// 启动数据总量
				totalSize = jsonObject.getIntValue("x_RECORDNUM");
				// getIntValue yields 0 when x_RECORDNUM is missing, so a response without a total
				// also ends the run here.
				if (totalSize <= 0) {
					log.info("getAppStart is empty ======== 0");
		
					return;
				}
				
				JSONArray responseResultList = jsonObject.getJSONArray("x_RESULDATA");
				
				List<JSONObject> dataList = new ArrayList<>();
				for (Object obj : responseResultList) {
					// Each element is cast to JSONObject; a non-object element throws, which the
					// outer catch turns into the end of the whole run.
					dataList.add((JSONObject) obj);
				}
				
				// 本次查询数据量
				int currentSize = dataList.size();
				
				String queryLog = "启动数据总共" + totalSize + "条，第" + (queryCount + 1) + "次查询有 " + currentSize
				        + " 条";
				
				log.info(queryLog);
				// An empty page stops the loop even when the total is not reached, so a server
				// returning fewer rows than it reports cannot loop forever.
				if (currentSize == 0) {
					return;
				}
				
				String saveLog = saveStart(dataList);
				
				log.info("第" + (queryCount + 1) + "次" + saveLog);
				
				// The caller's list receives one summary line per processed page.
				queryLogList.add(queryLog + "，" + saveLog);
				
				// This counts rows received, including any that saveStart skipped, so skipped
				// records do not cause a page to be fetched again.
				queryTotalSize += currentSize;
				
				queryCount++;
			} while (queryTotalSize < totalSize);
			
		} catch (Exception ex) {
			log.error("getAppStart error=" + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * 保存APP启动数据
	 * @param list
	 */
	private String saveStart(List<JSONObject> list) {
		
		// Returns a summary line carrying the number of records that passed every step; skipped
		// records are not counted.
		log.debug(" ==================== execute saveStart :" + list.size());
		
		int totalNum = 0;
		
		for (JSONObject jsonObject : list) {
			
			try {
				String appId = jsonObject.getString("appId");
				// Apps are never created here: an unknown appId skips the record.
				Long ipuAppRecId = CommonUtil.getIpuAppRecId(ipuAppInfoMapper, appId);
				if (ipuAppRecId == null) {
					log.debug("getAppInfo信息为空，appId=" + appId);
		
					continue;
				}
				
				String appVersionName = jsonObject.getString("appVersion");
				Long ipuAppVersionId = CommonUtil.getIpuAppVersionId(ipuAppVersionInfoMapper,
				    ipuAppRecId, appVersionName);
				// A version id of 0 means the version does not exist yet, so it is inserted and
				// its new id used.
				if (ipuAppVersionId == 0) {
					log.info("版本信息不存在，新增版本：" + appVersionName);
					ipuAppVersionId = saveAppVersionInfo(ipuAppRecId, appVersionName);
				}
				
				// Device and version ids must exist before the link and the hourly record that
				// refer to them are written.
				long devId = saveAppDeviceInfo(jsonObject);
				saveVersionDeviceRela(devId, ipuAppVersionId);
				saveStartVersionDevRela(jsonObject, ipuAppVersionId, devId);
				totalNum++;
			} catch (Exception e) {
				log.error("保存启动数据异常:" + e.getMessage());
		
				continue;
			}
		}
		return "处理了" + totalNum + "条启动数据";
	}
	
	/**
	 * 保存启动信息
	 * saveStartVersionDevRela
	 */
	private void saveStartVersionDevRela(JSONObject jsonObject, long appVersionId, long devId) {
		// The hourly record is keyed by version, device, the day string of storeTime and
		// storeTimeHour, which is taken from the record as is rather than derived from storeTime.
		Date storeTime = CommonUtil.transLongToDate(jsonObject.getLong("storeTime"));
		
		int storeTimeHour = jsonObject.getInteger("storeTimeHour");
		IpuStartVersionDevRela ipuStartVersionDevRelaQuery = getStartVersionDevRela(appVersionId,
		    devId, CommonUtil.transLongToDateString(jsonObject.getLong("storeTime")),
		    storeTimeHour);
		// A record with relaId 0 is treated the same as no record.
		if (ipuStartVersionDevRelaQuery == null
		    || ipuStartVersionDevRelaQuery.getRelaId() == 0) {
			// 新增分析记录维度
			IpuStartVersionDevRela ipuStartVersionDevRela = new IpuStartVersionDevRela();
			ipuStartVersionDevRela.setStartDate(storeTime);
			ipuStartVersionDevRela.setAppVersionId(appVersionId);
			ipuStartVersionDevRela.setDevId(devId);
			ipuStartVersionDevRela.setStartHour(storeTimeHour);
			// A new hour starts with one start and one device. Later starts only raise startCount,
			// so startDevCount stays 1 for this version, device and hour.
			ipuStartVersionDevRela.setStartCount(1l);
			ipuStartVersionDevRela.setStartDevCount(1l);
			ipuStartVersionDevRela.setStatus(1);
			ipuStartVersionDevRelaMapper.insert(ipuStartVersionDevRela);
		} else {
			// The same device started this version again in this hour: one more start.
			ipuStartVersionDevRelaQuery.setStartCount(ipuStartVersionDevRelaQuery.getStartCount() + 1);
			ipuStartVersionDevRelaMapper.updateById(ipuStartVersionDevRelaQuery);
		}
	}
	
	/**
	 * 添加app信息
	 */
	private Long saveAppInfo(String appId, String appName, String appPackageId, String appType,
	    String appKey) {
		// Empty package id, type and key fall back to app, 1 and A.
		IpuAppInfo ipuAppInfo = new IpuAppInfo();
		ipuAppInfo.setAppId(appId);
		ipuAppInfo.setAppName(appName);
		if (StringUtil.isEmpty(appPackageId)) {
			ipuAppInfo.setAppPackageId("app");
		} else {
			ipuAppInfo.setAppPackageId(appPackageId);
		}
		
		if (StringUtil.isEmpty(appType)) {
			ipuAppInfo.setAppType("1");
		} else {
			ipuAppInfo.setAppType(appType);
		}
		
		if (StringUtil.isEmpty(appKey)) {
			ipuAppInfo.setAppKey("A");
		} else {
			ipuAppInfo.setAppKey(appKey);
		}
		
		ipuAppInfo.setStatus(1);
		ipuAppInfoMapper.insert(ipuAppInfo);
		// The generated id is read from the entity after insert, where the mapper fills it.
		return ipuAppInfo.getAppRecId();
	}
	
	/**
	 * 添加app版本信息
	 */
	private Long saveAppVersionInfo(Long ipuAppRecId, String versionName) {
		IpuAppVersionInfo ipuAppVersionInfo = new IpuAppVersionInfo();
		ipuAppVersionInfo.setAppRecId(ipuAppRecId);
		ipuAppVersionInfo.setVersionName(versionName);
		// Versions created from start data are marked as not the newest.
		ipuAppVersionInfo.setVersionStatus(JobConstant.APP_VERSION_VERSION_STATUS_NOT_NEWEST);
		ipuAppVersionInfo.setStatus(1);
		
		// An insert failure is logged and thrown on, so the record is skipped.
		try {
			ipuAppVersionInfoMapper.insert(ipuAppVersionInfo);
		} catch (Exception ex) {
			log.error("saveAppVersionInfo error, msg=" + ex.getMessage());
			throw ex;
		}
		
		return ipuAppVersionInfo.getAppVersionId();
	}
	
	/**
	 * 保存app设备基础信息
	 * saveAppDeviceInfo
	 */
	private Long saveAppDeviceInfo(JSONObject jsonObject) {
		String brand = jsonObject.getString("brand");
		String model = jsonObject.getString("model");
		
		// The name joins brand and model, e.g. brand X and model Y give X@Y. Lookup is by model
		// and brand, and the first match is reused.
		String deviceName = brand + "@" + model;
		QueryWrapper<IpuAppDeviceInfo> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("dev_model", model);
		queryWrapper.eq("dev_brand", brand);
		List<IpuAppDeviceInfo> list = ipuAppDeviceInfoMapper.selectList(queryWrapper);
		if (list != null && list.size() > 0 && list.get(0) != null) {
			return list.get(0).getDevId();
		}
		
		log.debug("新增设备基本信息");
		IpuAppDeviceInfo appDeviceInfo = new IpuAppDeviceInfo();
		appDeviceInfo.setDevName(deviceName);
		appDeviceInfo.setDevBrand(brand);
		appDeviceInfo.setDevModel(model);
		appDeviceInfo.setStatus(1);
		ipuAppDeviceInfoMapper.insert(appDeviceInfo);
		return appDeviceInfo.getDevId();
	}
	
	/**
	 * 保存app版本设备关系信息信息
	 * saveVersionDeviceRela
	 */
	private void saveVersionDeviceRela(Long deviceId, Long appVersionId) {
		QueryWrapper<IpuVersionDeviceRela> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("dev_id", deviceId);
		queryWrapper.eq("app_version_id", appVersionId);
		List<IpuVersionDeviceRela> ipuVersionDeviceRelaList = ipuVersionDeviceRelaMapper
		    .selectList(queryWrapper);
		// A link is inserted only when none exists for this device and version, so repeated starts
		// add no duplicates.
		if (ipuVersionDeviceRelaList != null && ipuVersionDeviceRelaList.size() > 0) {
			return;
		}
		
		log.debug("新增设备的版本信息");
		IpuVersionDeviceRela versionDeviceRela = new IpuVersionDeviceRela();
		versionDeviceRela.setDevId(deviceId);
		versionDeviceRela.setAppVersionId(appVersionId);
		versionDeviceRela.setStatus(1);
		ipuVersionDeviceRelaMapper.insert(versionDeviceRela);
	}
	
	/**
	 * 获取版本、设备、日期和小时对应的启动记录
	 */
	private IpuStartVersionDevRela getStartVersionDevRela(long appVersionId, long devId,
	    String startDate, int startHour) {
		IpuStartVersionDevRela ipuStartVersionDevRela = null;
		try {
			log.debug("getStartVersionDevRela appVersionId========" + appVersionId);
			QueryWrapper<IpuStartVersionDevRela> queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("app_version_id", appVersionId);
			queryWrapper.eq("dev_id", devId);
			// The date is matched as the string made by transLongToDateString. If several rows
			// match, the first is used.
			queryWrapper.eq("start_date", startDate);
			queryWrapper.eq("start_hour", startHour);
			
			List<IpuStartVersionDevRela> list = ipuStartVersionDevRelaMapper.selectList(queryWrapper);
			
			log.debug("getStartVersionDevRela list========" + list.size());
			if (list != null && !list.isEmpty()) {
				ipuStartVersionDevRela = list.get(0);
			}
			
		} catch (Exception ex) {
			log.error("getStartVersionDevRela query error, msg=" + ex.getMessage());
			// Rethrown so saveStart skips the record instead of inserting a duplicate hourly row.
			throw ex;
		}
		
		return ipuStartVersionDevRela;
	}
}
