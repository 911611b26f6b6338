package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * One registered app; records of an appId without a row here are not imported.
 */
@Data
@TableName(value = "T_PSIE_IPU_APP_INFO")
public class IpuAppInfo {
    @TableId(value = "APP_REC_ID", type = IdType.AUTO)
    private Long appRecId;// APP记录Id
    @TableField
    private String appId;// 应用标识
    @TableField
    private String appName;// 应用名称
    @TableField
    private String appPackageId;// 包名
    @TableField
    private String appType;// 应用类型
    @TableField
    private String appKey;// 应用Key
    @TableField
    private int status;// 状态
}
