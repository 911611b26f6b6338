/*
 * Gives the start version-device relation entity the generic BaseMapper operations, registered as
 * a Spring repository, with nothing added.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuStartVersionDevRela;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

@Repository
public interface IpuStartVersionDevRelaMapper extends BaseMapper<IpuStartVersionDevRela> {

}
