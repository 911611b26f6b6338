/*
 * Defines shared int codes for record states, handling progress, version states and device event
 * types, plus string keys for job parameters and search operation names.
 */
package com.ai.ipu.server.contract.job.constants;

public class JobConstant {
	/**
	 * Crash and ANR record states use the same values, 0 for deleted and 1 for normal, but are
	 * kept as separate constants.
	 */
	public static final int APP_CRASH_STATUS_NORMAL = 1;// 正常状态
	public static final int APP_CRASH_STATUS_DELETE = 0;// 删除状态

	/**
	 * Handling progress codes run from 1 to 4 and match the ANR handling codes value for value.
	 */
	public static final int APP_CRASH_DEAL_STATUS_UNDEAL = 1;// 未处理
	public static final int APP_CRASH_DEAL_STATUS_PROCESSING = 2;// 处理中
	public static final int APP_CRASH_DEAL_STATUS_RESOLVE = 3;// 已解决
	public static final int APP_CRASH_DEAL_STATUS_REPETITION = 4;// 重复

	public static final int APP_ANR_STATUS_DELETE = 0;// 删除状态
	public static final int APP_ANR_STATUS_NORMAL = 1;// 正常状态

	public static final int APP_ANR_DEAL_STATUS_UNDEAL = 1;// 未处理
	public static final int APP_ANR_DEAL_STATUS_PROCESSING = 2;// 处理中
	public static final int APP_ANR_DEAL_STATUS_RESOLVE = 3;// 已解决
	public static final int APP_ANR_DEAL_STATUS_REPETITION = 4;// 重复

	public static final int APP_VERSION_VERSION_STATUS_NEWEST = 1;// 最新版
	public static final int APP_VERSION_VERSION_STATUS_NOT_NEWEST = 2;// 非最新版
	public static final int APP_VERSION_VERSION_STATUS_STOP = 3;// 停用

	public static final int DEVICE_INSTANCE_DEVICE_TYPE_CRASH = 1;// 崩溃
	public static final int DEVICE_INSTANCE_DEVICE_TYPE_ANR = 2;// anr
	public static final int DEVICE_INSTANCE_DEVICE_TYPE_START = 3;// 启动

	// 参数
	public static final String JOB_INFO_PARAM_DISTANCE = "length";// 距离
	public static final String JOB_INFO_PARAM_LASTTIME = "lastTime";// 时间
	public static final String JOB_INFO_PARAM_QUERYLIMIT = "queryLimit";// 查询次数

	// ES 操作
	public static final String ES_METHOD_PAGE = "page";// 分页
	public static final String ES_METHOD_REFRESH = "refresh";// 更新
}
