package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * One version of an app, found by app and version name.
 */
@Data
@TableName(value = "T_PSIE_IPU_APP_VERSION_INFO")
public class IpuAppVersionInfo {
    @TableId(value = "APP_VERSION_ID", type = IdType.AUTO)
    private Long appVersionId;// 版本Id
    @TableField
    private Long appRecId;// APP记录Id
    @TableField
    private String versionName;// 版本名称
    @TableField
    private int versionStatus;// 版本状态
    @TableField
    private int status;// 状态
}
