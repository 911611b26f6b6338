package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * One scheduled job of a job server: the Spring bean and method to call on the cron, and the
 * JSON parameters that the job keeps between runs.
 */
@Data
@TableName(value = "T_PSIE_IPU_JOB_INFO")
public class IpuJobInfo {
    @TableId(value = "JOB_ID", type = IdType.AUTO)
    private Long jobId;// 任务Id
    @TableField
    private Long jobServerId;// 任务容器Id
    @TableField
    private String jobName;// 任务名称
    @TableField
    private String jobBean;// Spring Bean名称
    @TableField
    private String jobMethod;// 方法名称
    @TableField
    private String jobCron;// 定时任务表达式
    @TableField
    private String jobParam;// 任务参数
    @TableField
    private int status;// 状态
}
