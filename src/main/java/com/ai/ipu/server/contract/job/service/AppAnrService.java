/*
 * Contract for saving ANR info from a start time or over a paged time window.
 */
package com.ai.ipu.server.contract.job.service;

import java.util.List;

public interface AppAnrService {

	void saveAppAnrInfo(Long startTime);

	void saveAppAnrInfoForPage(long startTimestamp, long endTimestamp, List<String> queryLogList);

}
