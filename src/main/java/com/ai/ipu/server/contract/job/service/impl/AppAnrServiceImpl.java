/*
 * Loads ANR records from Elasticsearch and merges them into database tables through MyBatis-Plus
 * mappers. saveAppAnrInfo reads every row at or after a store time with one capped query through
 * the ES SQL driver. saveAppAnrInfoForPage instead asks an HTTP management service to refresh the
 * index, then pages through a time window and saves each page as it arrives. Both paths feed
 * saveAnr, which resolves the app, version and device record IDs. It then either inserts a new ANR
 * row, keyed by app and aggregation string, or updates the existing one, and adds a
 * version/device/date/hour relation row when none matches. Records that fail a lookup or throw are
 * skipped, so one bad record does not stop the batch.
 */
package com.ai.ipu.server.contract.job.service.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.es.sql.query.EsConnection;
import com.ai.ipu.es.sql.query.EsDriver;
import com.ai.ipu.es.sql.query.EsResultSet;
import com.ai.ipu.es.sql.util.EsUtils;
import com.ai.ipu.server.contract.job.constants.JobConstant;
import com.ai.ipu.server.contract.job.mapper.IpuAnrInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAnrVersionDevRelaMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppDeviceInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppVersionInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuDeviceInstanceMapper;
import com.ai.ipu.server.contract.job.model.IpuAnrInfo;
import com.ai.ipu.server.contract.job.model.IpuAnrVersionDevRela;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.service.AppAnrService;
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

@Service
public class AppAnrServiceImpl implements AppAnrService {

	private Logger log = LoggerFactory.getLogger(AppAnrServiceImpl.class);

	@Value("${elastic.search.server}")
	private String esServer;

	@Value("${elastic.search.user}")
	private String esUserName;

	@Value("${elastic.search.pwd}")
	private String esUserPwd;

	/**
	 * URL of the HTTP management service that the paging path uses for both the refresh call and
	 * the page queries.
	 */
	@Value("${es.manage.service}")
	private String esManageService;

	@Value("${elastic.index.app.anr}")
	private String esIndexAppAnr;

	/**
	 * Row cap for the single SQL query and page size for the paged path; it is 10000 when the
	 * property is absent.
	 */
	@Value("${elastic.search.limit.count:10000}")
	private int limitCount;

	@Autowired
	IpuAnrInfoMapper ipuAnrInfoMapper;
	@Autowired
	IpuAnrVersionDevRelaMapper ipuAnrVersionDevRelaMapper;
	@Autowired
	IpuAppInfoMapper ipuAppInfoMapper;
	@Autowired
	IpuAppDeviceInfoMapper ipuAppDeviceInfoMapper;
	@Autowired
	IpuAppVersionInfoMapper ipuAppVersionInfoMapper;
	@Autowired
	IpuDeviceInstanceMapper ipuDeviceInstanceMapper;

	@Override
	@Transactional
	public void saveAppAnrInfo(Long storeTime) {
		List<JSONObject> list = getAppAnr(storeTime);
		// getAppAnr swallows its own errors and returns an empty list, so a failed read also ends
		// here without saving or throwing.
		if (list != null && list.size() > 0) {
			saveAnr(list);
		}
	}

	/**
	 * 根据存储时间，查询卡顿数据
	 */
	private List<JSONObject> getAppAnr(Long storeTime) {
		// Starts empty and is returned as is on any exception or when rows or headers are missing,
		// so the caller never receives null.
		List<JSONObject> listJson = new ArrayList<JSONObject>();
		EsConnection esConnection = null;
		try {
			EsDriver esDriver = EsDriver.getINSTANCE();
			Properties properties = new Properties();
			properties.setProperty("esUserName", esUserName);
			properties.setProperty("esPassword", esUserPwd);
			// Each call opens its own connection through the SQL driver, using the configured user
			// and password as driver properties, and closes its client when done.
			esConnection = (EsConnection) esDriver.connect("jdbc:es://" + esServer, properties);
			log.debug("getAppAnr connect success========" + esServer);

			// 刷新ES数据库
			RefreshRequest refreshRequest = new RefreshRequest(esIndexAppAnr);
			// Refreshing the index makes documents indexed moments ago visible to the query below.
			esConnection.getRestHighLevelClient().indices().refresh(refreshRequest, RequestOptions.DEFAULT);
			log.debug("刷新数据库：" + esIndexAppAnr);

			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("select * from ").append(esIndexAppAnr);
			// The time bound is inclusive, and the limit caps the result at limitCount rows (10000
			// by default). This path has no paging, so rows beyond the cap are not read in this
			// call.
			stringBuffer.append(" where storeTime >= ").append(storeTime);
			stringBuffer.append(" limit ").append(limitCount);
			log.debug("getAppAnr sql========" + stringBuffer);

			EsResultSet esResultSet = EsUtils.query(esConnection, stringBuffer.toString());
			List<List<Object>> list = esResultSet.getRows();
			log.debug("getAppAnr list1========" + list.size());
			if (list == null || list.isEmpty()) {
				return listJson;
			}
			List<String> listHeads = esResultSet.getHeaders();
			if (listHeads == null) {
				return listJson;
			}
			for (List<Object> obj : list) {
				JSONObject jsonObject = new JSONObject();
				for (int i = 0; i < listHeads.size(); i++) {
					// Pairs each header with the column at the same index, turning every row into
					// a JSON object keyed by field name, which is the shape saveAnr reads.
					jsonObject.put(listHeads.get(i), obj.get(i));
				}
				listJson.add(jsonObject);
			}
			return listJson;
		} catch (Exception ex) {
			log.error("getAppAnr error=" + ex.getMessage());
			ex.printStackTrace();
			return listJson;
		} finally {
			if (esConnection != null) {
				try {
					// Closing the underlying REST client releases the connection. A close failure
					// is only logged, so it cannot replace the list already being returned.
					esConnection.getRestHighLevelClient().close();
				} catch (Exception ex) {
					log.error("getAppAnr close error=" + ex.getMessage());
				}
			}
		}
	}

	@Override
	@Transactional
	public void saveAppAnrInfoForPage(long startTimestamp, long endTimestamp, List<String> queryLogList) {
		// Any exception in the refresh or the loop is logged and swallowed, so no exception leaves
		// this method, and pages saved earlier keep their entries in queryLogList.
		try {
			log.debug("getAppAnr start========");

			// 刷新es中数据
			Map<String, String> refreshMap = new HashMap<>(2);
			refreshMap.put("tableName", esIndexAppAnr);
			refreshMap.put("methods", JobConstant.ES_METHOD_REFRESH);
			// The refresh goes through the management service with the index name and the refresh
			// method constant; its response is not read.
			HttpServiceUtil.sendPost(esManageService, refreshMap, Charset.forName("UTF-8"));
			log.debug("刷新卡顿的ES数据库：" + esIndexAppAnr);

			Map<String, Object> queryMap = new HashMap<>(9);
			queryMap.put("tableName", esIndexAppAnr);
			queryMap.put("methods", JobConstant.ES_METHOD_PAGE);
			queryMap.put("startTime", startTimestamp);
			queryMap.put("endTime", endTimestamp);
			queryMap.put("timeFieldName", "storeTime");
			queryMap.put("sortFieldName", "storeTime");
			queryMap.put("sortType", "asc");
			String queryResponse;
			// queryTotalSize counts the rows consumed so far and doubles as the next page's start
			// offset, while totalSize is re-read from each response.
			int queryCount = 0;
			int totalSize = 0;
			int queryTotalSize = 0;
			// Pages advance by the number of rows actually returned. With 25000 matches and
			// limitCount 10000, startNumber goes 0, 10000, 20000; the last page brings 5000,
			// queryTotalSize reaches 25000 and the loop ends.
			do {
				log.debug("第" + (queryCount + 1) + "次查询卡顿数据");
				// 每次查询的开始记录
				queryMap.put("startNumber", queryTotalSize);
				// 每次查询记录数
				queryMap.put("pageSize", limitCount);

				queryResponse = HttpServiceUtil.sendPostRequest(esManageService, queryMap, Charset.forName("UTF-8"));
				JSONObject jsonObject = JSON.parseObject(queryResponse);
				if (jsonObject == null) {
					log.error("getAppAnr is error ======== -1");
					return;
				}
				// x_RECORDNUM is the total match count reported by the service; zero or less means
				// there is nothing to save, and the run ends.
				totalSize = jsonObject.getIntValue("x_RECORDNUM");
				if (totalSize <= 0) {
					log.info("getAppAnr is empty ======== 0");
					return;
				}

				JSONArray responseResultList = jsonObject.getJSONArray("x_RESULDATA");

				List<JSONObject> dataList = new ArrayList<>();
				for (Object obj : responseResultList) {
					dataList.add((JSONObject) obj);
				}
				int currentSize = dataList.size();
				String queryLog = "卡顿数据总共" + totalSize + "条，第" + (queryCount + 1) + "次查询有 " + currentSize + " 条";
				log.info(queryLog);

				// An empty page stops the loop early, so the loop cannot keep requesting when the
				// service returns fewer rows than its reported total.
				if (currentSize == 0) {
					return; // 查询数据为0
				}
				// 保存数据
				String saveLog = saveAnr(dataList);
				log.info("第" + (queryCount + 1) + "次" + saveLog);
				// Each saved page adds one summary line to the caller's list, so that list must be
				// mutable.
				queryLogList.add(queryLog + "，" + saveLog);
				// 统计查询的总条数
				queryTotalSize += currentSize;
				// 查询次数加1
				queryCount++;
			} while (queryTotalSize < totalSize);
		} catch (Exception e) {
			log.error("getAppAnr error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 保存卡顿数据，返回处理结果说明
	 */
	private String saveAnr(List<JSONObject> list) {
		log.debug(" ==================== execute saveAnr :" + list.size());
		// Only records that reach the insert branch or the existing-row branch are counted.
		// Skipped or failing records appear in neither count, so the total can be lower than
		// list.size().
		int insertNum = 0; // 新增的卡顿个数
		int repeatNum = 0; // 重复的卡顿个数
		for (JSONObject jsonObject : list) {
			// Each record has its own try block, so an exception, including those rethrown by the
			// lookup helpers, skips only that record.
			try {
				// 根据app的标识获取记录ID
				String appId = jsonObject.getString("appId");
				IpuAppInfo ipuAppInfo = CommonUtil.getIpuAppInfo(ipuAppInfoMapper, appId);
				if (ipuAppInfo == null) {
					log.error("getAppInfo信息为空，jsonObject=" + jsonObject.toJSONString());
					continue;
				}
				Long ipuAppRecId = ipuAppInfo.getAppRecId();

				// 根据version id获取记录ID
				String appVersionName = jsonObject.getString("appVersion");
				Long appVersionId = CommonUtil.getIpuAppVersionId(ipuAppVersionInfoMapper, ipuAppRecId, appVersionName);
				// A zero ID from the CommonUtil lookups marks a missing version or device, and the
				// record is skipped.
				if (appVersionId == 0) {
					log.error("getIpuAppVersionId信息为空，jsonObject=" + jsonObject.toJSONString());
					continue;
				}

				// 根据device id获取记录ID
				String brand = jsonObject.getString("brand");
				String model = jsonObject.getString("model");
				long devId = CommonUtil.getIpuAppDeviceId(ipuAppDeviceInfoMapper, model, brand);
				if (devId == 0) {
					log.error("getIpuAppDeviceId信息为空，jsonObject=" + jsonObject.toJSONString());
					continue;
				}

				// 卡顿聚合信息
				String anrInfoAggs = jsonObject.getString("anrInfoAggs");
				if (StringUtil.isEmpty(anrInfoAggs)) {
					log.error("卡顿聚合anrInfoAggs信息为空，jsonObject=" + jsonObject.toJSONString());
					continue;
				}

				// 卡顿发生时间,时间戳格式，毫秒(13位)
				Long storeTime = jsonObject.getLong("storeTime");
				if (storeTime == null || storeTime < 1) {
					log.error("卡顿时间storeTime为空，jsonObject=" + jsonObject.toJSONString());
					continue;
				}
				// Truncates to whole seconds, so 12345 ms becomes 12000 ms before it is stored or
				// compared.
				storeTime = storeTime - storeTime % 1000;

				// An existing ANR matches on aggregation string plus app record ID, so the same
				// aggregation under two apps gives two rows. A returned anrId of 0 is treated as
				// not found.
				IpuAnrInfo ipuAnrInfoQuery = getAnrInfoByInfoAggs(jsonObject, anrInfoAggs, ipuAppRecId);
				if (ipuAnrInfoQuery == null || ipuAnrInfoQuery.getAnrId() == 0) {
					// 新增卡顿信息
					ipuAnrInfoQuery = insertIpuAnrInfo(jsonObject, ipuAppRecId, appVersionId, anrInfoAggs, storeTime);
					// A new ANR always gets its first relation row, with counts of 1.
					insertAnrVersionDevRela(ipuAnrInfoQuery.getAnrId(), devId, appVersionId, jsonObject, storeTime);
					insertNum++;
				} else {
					// 卡顿信息已存在
					// 修改卡顿首次或最新发生版本
					boolean isUpdateAnrInfo = false;
					// Raises the last version only when the stored last version's name can be
					// found and compareVersion of that name against the incoming name is negative.
					if (appVersionId != ipuAnrInfoQuery.getAnrLastVersionId()) {
						String lastVersionName = CommonUtil.getIpuAppVersionName(ipuAppVersionInfoMapper, ipuAppRecId, ipuAnrInfoQuery.getAnrLastVersionId());
						if (StringUtils.isNotEmpty(lastVersionName)) {
							// 比较版本大小
							if (VersionUtil.compareVersion(lastVersionName, appVersionName) < 0) {
								ipuAnrInfoQuery.setAnrLastVersionId(appVersionId);
								isUpdateAnrInfo = true;
								log.debug("修改卡顿最新发生版本");
							}
						}
					}
					// Runs only if the last version was not just raised. It lowers the first
					// version when compareVersion of the stored first name against the incoming
					// name is positive.
					if (!isUpdateAnrInfo && appVersionId != ipuAnrInfoQuery.getAnrFirstVersionId()) {
						String firstVersionName = CommonUtil.getIpuAppVersionName(ipuAppVersionInfoMapper, ipuAppRecId, ipuAnrInfoQuery.getAnrFirstVersionId());
						if (StringUtils.isNotEmpty(firstVersionName)) {
							// 比较版本大小
							if (VersionUtil.compareVersion(firstVersionName, appVersionName) > 0) {
								ipuAnrInfoQuery.setAnrFirstVersionId(appVersionId);
								isUpdateAnrInfo = true;
								log.debug("修改卡顿首次发生版本");
							}
						}
					}
					// 修改首次发生时间
					if (ipuAnrInfoQuery.getAnrFirstTime() == null || storeTime < ipuAnrInfoQuery.getAnrFirstTime().getTime()) {
						ipuAnrInfoQuery.setAnrFirstTime(CommonUtil.transLongToDate(storeTime));
						isUpdateAnrInfo = true;
						log.debug("修改首次发生卡顿的时间");
					}

					// 修改卡顿的处理状态
					if (ipuAnrInfoQuery.getAnrStatus() == JobConstant.APP_ANR_DEAL_STATUS_RESOLVE) {
						ipuAnrInfoQuery.setAnrStatus(JobConstant.APP_ANR_DEAL_STATUS_REPETITION);
						ipuAnrInfoQuery.setRepetitionTime(new Date());

						isUpdateAnrInfo = true;
						log.info("修改卡顿的处理状态：问题复现");
					}

					// A single update covers every change above and is skipped when nothing
					// changed.
					if (isUpdateAnrInfo) {
						ipuAnrInfoMapper.updateById(ipuAnrInfoQuery);
					}

					// 新增卡顿版本设备关联信息
					String anrDateString = CommonUtil.transLongToDateString(storeTime);
					int anrHour = jsonObject.getIntValue("storeTimeHour");
					// The relation key is ANR, version, device, day string and the storeTimeHour
					// field. A matching row is left as it is; otherwise a new one is inserted.
					IpuAnrVersionDevRela ipuAnrVersionDevRela = getAnrVersionDevRela(ipuAnrInfoQuery.getAnrId(), appVersionId, devId, anrDateString, anrHour);
					if (ipuAnrVersionDevRela == null || ipuAnrVersionDevRela.getRelaId() == 0) {
						insertAnrVersionDevRela(ipuAnrInfoQuery.getAnrId(), devId, appVersionId, jsonObject, storeTime);
					}
					// repeatNum counts every existing ANR, whether or not a relation row was
					// added.
					repeatNum++;
				}
			} catch (Exception e) {
				log.error("保存卡顿信息异常:" + e.getMessage());
			}
		}
		int totalNum = insertNum + repeatNum;
		return "处理了" + totalNum + "条卡顿数据 (其中新增" + insertNum + "条，重复" + repeatNum + "条)";
	}

	/**
	 * Returns the first match, or null when there is none. Query errors are logged and rethrown to
	 * saveAnr's per-record catch.
	 */
	private IpuAnrInfo getAnrInfoByInfoAggs(JSONObject jsonObject, String anrInfoAggs, Long ipuAppRecId) {
		try {
			QueryWrapper<IpuAnrInfo> queryWrapper = new QueryWrapper<IpuAnrInfo>();
			queryWrapper.eq("ANR_INFO_AGGS", anrInfoAggs);
			queryWrapper.eq("APP_REC_ID", ipuAppRecId);
			List<IpuAnrInfo> list = ipuAnrInfoMapper.selectList(queryWrapper);
			log.debug("getAnrByStackMsg list========" + list.size());
			if (list == null || list.isEmpty() || list.get(0) == null) {
				return null;
			}
			return list.get(0);
		} catch (Exception ex) {
			log.error("getAnrInfoByInfoAggs query error, msg=" + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * 保存卡顿信息
	 */
	private IpuAnrInfo insertIpuAnrInfo(JSONObject jsonObject, Long ipuAppRecId, Long appVersionId, String anrInfoAggs, Long storeTime) {
		IpuAnrInfo ipuAnrInfo = new IpuAnrInfo();
		ipuAnrInfo.setAnrName(jsonObject.getString("anrName"));
		ipuAnrInfo.setAnrStackMsg(jsonObject.getString("anrStackMsg"));
		ipuAnrInfo.setAnrStackRealMsg(jsonObject.getString("anrStackRealMsg"));
		ipuAnrInfo.setAnrMsg(jsonObject.getString("anrMessage"));
		ipuAnrInfo.setAnrInfoAggs(anrInfoAggs);
		ipuAnrInfo.setAppRecId(ipuAppRecId);
		// Counts start at 1, and both the first and the last version point at the incoming
		// version.
		ipuAnrInfo.setAnrCount(1L);
		ipuAnrInfo.setAnrDevCount(1L);
		// 获取时间
		Date storeDate = CommonUtil.transLongToDate(storeTime);
		ipuAnrInfo.setAnrFirstTime(storeDate);
		ipuAnrInfo.setAnrStatus(JobConstant.APP_ANR_DEAL_STATUS_UNDEAL);
		ipuAnrInfo.setStatus(JobConstant.APP_ANR_STATUS_NORMAL);
		ipuAnrInfo.setAnrLastVersionId(appVersionId); // 卡顿最新发生版本ID
		ipuAnrInfo.setAnrFirstVersionId(appVersionId); // 卡顿首次发生版本ID
		ipuAnrInfoMapper.insert(ipuAnrInfo);
		log.debug("saveAnr insert========" + ipuAnrInfo);
		return ipuAnrInfo;
	}

	/**
	 * 保存卡顿版本设备的关联信息
	 */
	private void insertAnrVersionDevRela(Long anrId, Long devId, Long appVersionId, JSONObject jsonObject, Long storeTime) {
		IpuAnrVersionDevRela ipuAnrVersionDevRela = new IpuAnrVersionDevRela();
		ipuAnrVersionDevRela.setAnrId(anrId);
		ipuAnrVersionDevRela.setDevId(devId);
		ipuAnrVersionDevRela.setAppVersionId(appVersionId);
		ipuAnrVersionDevRela.setAnrCount(1L);
		ipuAnrVersionDevRela.setAnrDevCount(1L);
		// 获取时间
		Date storeDay = CommonUtil.transLongToDayDate(storeTime);
		ipuAnrVersionDevRela.setAnrDate(storeDay);
		ipuAnrVersionDevRela.setStatus(JobConstant.APP_ANR_STATUS_NORMAL);
		ipuAnrVersionDevRela.setAnrHour(jsonObject.getIntValue("storeTimeHour"));
		ipuAnrVersionDevRelaMapper.insert(ipuAnrVersionDevRela);
	}

	private IpuAnrVersionDevRela getAnrVersionDevRela(Long anrId, Long appVersionId, Long devId, String anrDate, int anrHour) {
		log.debug("getAnrVersionDevRela start========");
		IpuAnrVersionDevRela ipuAnrVersionDevRela = null;
		// Any zero ID returns null, which the caller treats as no match and answers by inserting a
		// new relation row.
		if (anrId == 0 || appVersionId == 0 || devId == 0) {
			return null;
		}
		try {
			QueryWrapper<IpuAnrVersionDevRela> queryWrapper = new QueryWrapper<IpuAnrVersionDevRela>();
			queryWrapper.eq("anr_id", anrId);
			queryWrapper.eq("app_version_id", appVersionId);
			queryWrapper.eq("dev_id", devId);
			queryWrapper.eq("anr_date", anrDate);
			queryWrapper.eq("anr_hour", anrHour);
			List<IpuAnrVersionDevRela> list = ipuAnrVersionDevRelaMapper.selectList(queryWrapper);
			log.debug("getAnrVersionDevRela list========" + list.size());
			if (list == null || list.isEmpty()) {
				return ipuAnrVersionDevRela;
			}
			ipuAnrVersionDevRela = list.get(0);
		} catch (Exception e) {
			log.error("getAnrVersionDevRela query error, msg=" + e.getMessage());
			throw e;
		}
		return ipuAnrVersionDevRela;
	}
}
