package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuJobServer;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

/**
 * Basic CRUD for job server rows via the mybatis-plus BaseMapper.
 */
@Repository
public interface IpuJobServerMapper extends BaseMapper<IpuJobServer> {

}
