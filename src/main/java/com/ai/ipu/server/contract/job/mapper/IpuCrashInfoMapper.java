/*
 * Gives the crash info entity the generic BaseMapper operations, registered as a Spring
 * repository, with nothing added.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuCrashInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

@Repository
public interface IpuCrashInfoMapper extends BaseMapper<IpuCrashInfo> {

}
