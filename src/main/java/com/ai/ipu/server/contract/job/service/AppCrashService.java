/*
 * Contract for saving crash info from a start time or over a paged time window.
 */
package com.ai.ipu.server.contract.job.service;

import java.util.List;

public interface AppCrashService {

	void saveAppCrashInfo(Long startTime);

	void saveAppCrashInfoForPage(long startTimestamp, long endTimestamp, List<String> queryLogList);
}
