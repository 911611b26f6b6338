package com.ai.ipu.server.contract.job.service;

/**
 * Registers the enabled jobs of this job server with the scheduler.
 */
public interface IpuScheduleService {

	void runAllJob();

}
