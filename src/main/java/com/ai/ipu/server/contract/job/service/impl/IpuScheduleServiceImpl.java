/*
 * Rebuilds the scheduler's task set when runAllJob is called. It first reads the tasks already
 * registered in the uncode schedule manager, retrying on failure, and deletes each one. It then
 * finds the active job server row for the configured name and registers every active job of that
 * server with its bean, method and cron expression. A failure on one task is logged and the others
 * continue.
 */
package com.ai.ipu.server.contract.job.service.impl;

import cn.uncode.schedule.ConsoleManager;
import cn.uncode.schedule.core.TaskDefine;

import com.ai.ipu.server.contract.job.mapper.IpuJobInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuJobServerMapper;
import com.ai.ipu.server.contract.job.model.IpuJobInfo;
import com.ai.ipu.server.contract.job.model.IpuJobServer;
import com.ai.ipu.server.contract.job.service.IpuScheduleService;
import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class IpuScheduleServiceImpl implements IpuScheduleService {

	private Logger log = LoggerFactory.getLogger(IpuScheduleServiceImpl.class);

	@Autowired
	IpuJobServerMapper ipuJobServerMapper;

	@Autowired
	IpuJobInfoMapper ipuJobInfoMapper;

	/**
	 * Defaults to ipu-contact-job when the property is absent.
	 */
	@Value("${ipu.job.server.name:ipu-contact-job}")
	private String jobServerName;

	@Override
	public void runAllJob() {

		List<TaskDefine> taskDefineList = null;
		// Up to 10 attempts; after failure i the thread sleeps i seconds, so waits are 1, 2, ...
		// 10 seconds. If every attempt fails, taskDefineList stays null and nothing is deleted. An
		// interrupt during a wait stops the retries at once.
		for (int i = 1; i < 11; i++) {
			try {
				log.debug("第" + i + "次查询当前已存在的任务");
				// 先删除定时任务
				taskDefineList = ConsoleManager.getScheduleManager().getScheduleDataManager().selectTask();
				break;
			} catch (Exception e) {
				log.error("第" + i + "次查询异常：" + e.getMessage());
				e.printStackTrace();
				try {
					Thread.sleep(i * 1000);
				} catch (InterruptedException e1) {
					log.error("第" + i + "次查询异常，结束查询：" + e.getMessage());
					e1.printStackTrace();
					break;
				}
			}
		}

		// Every task found is removed before active jobs are added back. A failed delete is logged
		// and the remaining deletes still run.
		if (CollectionUtils.isNotEmpty(taskDefineList)) {
			log.debug("删除之前的所有任务：" + taskDefineList.size());
			for (TaskDefine taskDefine : taskDefineList) {
				try {
					ConsoleManager.delScheduleTask(taskDefine);
				} catch (Exception e) {
					log.error("删除失败：" + JSON.toJSONString(taskDefine));
					log.error(e.getMessage());
				}
			}
		} else {
			log.info("没有可删除的任务：" + 0);
		}

		// 查询任务容器单元信息
		QueryWrapper<IpuJobServer> queryServerWrapper = new QueryWrapper<>();
		queryServerWrapper.eq("job_server_name", jobServerName);
		queryServerWrapper.eq("status", 1);

		List<IpuJobServer> jobServerList = ipuJobServerMapper.selectList(queryServerWrapper);
		// Only the first matching server row is used; jobs are loaded for that server id alone.
		if (CollectionUtils.isEmpty(jobServerList) || jobServerList.get(0) == null
				|| jobServerList.get(0).getJobServerId() == null) {
			log.error("没有可启动的任务");
		} else {
			Long jobServerId = jobServerList.get(0).getJobServerId();

			// 查询任务单元信息
			QueryWrapper<IpuJobInfo> queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("job_server_id", jobServerId);
			queryWrapper.eq("status", 1);

			List<IpuJobInfo> jobInfoList = ipuJobInfoMapper.selectList(queryWrapper);

			if (CollectionUtils.isEmpty(jobInfoList)) {
				log.error("没有可启动的任务");
				return;
			}

			for (IpuJobInfo ipuJobInfo : jobInfoList) {
				try {
					log.info("启动任务：" + JSON.toJSONString(ipuJobInfo));
					// isAnyEmpty is true when any of the three is null or empty; such a job is
					// skipped and not registered.
					if (StringUtils.isAnyEmpty(ipuJobInfo.getJobBean(), ipuJobInfo.getJobMethod(),
							ipuJobInfo.getJobCron())) {
						log.error("启动失败：关键信息为空");
						continue;
					}

					TaskDefine task = new TaskDefine();
					task.setTargetBean(ipuJobInfo.getJobBean());
					task.setTargetMethod(ipuJobInfo.getJobMethod());
					task.setCronExpression(ipuJobInfo.getJobCron());

					ConsoleManager.addScheduleTask(task);
					log.info("启动成功");
				} catch (Exception e) {
					log.error("启动失败：" + e.getMessage());
				}
			}

		}
	}
}
