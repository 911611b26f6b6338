package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuJobInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

/**
 * Basic CRUD for job rows via the mybatis-plus BaseMapper.
 */
@Repository
public interface IpuJobInfoMapper extends BaseMapper<IpuJobInfo> {

}
