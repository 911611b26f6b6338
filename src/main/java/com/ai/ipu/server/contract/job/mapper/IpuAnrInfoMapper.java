/*
 * Gives the ANR info entity MyBatis-Plus BaseMapper insert, select, update and delete operations
 * as a Spring repository bean.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAnrInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

@Repository
public interface IpuAnrInfoMapper extends BaseMapper<IpuAnrInfo> {

}
