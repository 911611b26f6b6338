/*
 * Gives the app device entity the generic BaseMapper operations, registered as a Spring
 * repository, with nothing added.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAppDeviceInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

@Repository
public interface IpuAppDeviceInfoMapper extends BaseMapper<IpuAppDeviceInfo> {

}
