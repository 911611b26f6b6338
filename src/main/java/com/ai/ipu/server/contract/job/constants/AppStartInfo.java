/*
 * Holds process-wide lookup tables as public static maps with string keys, which any class can
 * read or fill; they start empty, so a lookup before anything fills them returns null.
 */
package com.ai.ipu.server.contract.job.constants;

import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.IpuAppVersionInfo;

import java.util.HashMap;
import java.util.Map;

public class AppStartInfo {
	public static Map<String, IpuAppInfo> mapAppInfo = new HashMap<String, IpuAppInfo>();
	/**
	 * The id maps hold boxed Long values, so a missing key yields null rather than 0.
	 */
	public static Map<String, Long> mapAppId = new HashMap<String, Long>();
	public static Map<String, IpuAppVersionInfo> mapAppVersion = new HashMap<String, IpuAppVersionInfo>();
	public static Map<String, Long> mapAppVersionId = new HashMap<String, Long>();
	public static Map<String, String> mapAppVersionName = new HashMap<String, String>();
	public static Map<String, Long> mapAppDeviceId = new HashMap<String, Long>();

}
