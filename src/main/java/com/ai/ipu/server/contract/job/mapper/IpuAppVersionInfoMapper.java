package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAppVersionInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

/**
 * Basic CRUD for app version rows via the mybatis-plus BaseMapper.
 */
@Repository
public interface IpuAppVersionInfoMapper extends BaseMapper<IpuAppVersionInfo> {

}
