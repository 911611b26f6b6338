package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * One job server; at start the program reads its own row by name.
 */
@Data
@TableName(value = "T_PSIE_IPU_JOB_SERVER")
public class IpuJobServer {
    @TableId(value = "JOB_SERVER_ID", type = IdType.AUTO)
    private Long jobServerId;// 任务容器Id
    @TableField
    private String jobServerName;// 任务容器名称
    @TableField
    private int status;// 状态
}
