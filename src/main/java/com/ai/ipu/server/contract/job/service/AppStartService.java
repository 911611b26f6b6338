/*
 * Contract for saving app start data from a start time or over a paged time window.
 */
package com.ai.ipu.server.contract.job.service;

import java.util.List;

public interface AppStartService {

	void saveAppStart(Long startTime);

	void saveAppStartForPage(long startTimestamp, long endTimestamp, List<String> queryLogList);
}
