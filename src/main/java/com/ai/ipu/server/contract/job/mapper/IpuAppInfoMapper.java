package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

/**
 * Basic CRUD for app rows via the mybatis-plus BaseMapper.
 */
@Repository
public interface IpuAppInfoMapper extends BaseMapper<IpuAppInfo> {

}
