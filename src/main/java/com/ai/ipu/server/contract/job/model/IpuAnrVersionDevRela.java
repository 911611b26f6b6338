/*
 * Maps one row of the ANR version/device relation table, which ties a problem id, an app version
 * id and a device id to a date, an hour and counts of occurrences and devices. MyBatis-Plus binds
 * each field to a column, and Lombok @Data generates the accessors that the mapper and Jackson
 * use.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;

@Data
@TableName(value = "T_PSIE_IPU_ANR_VERSION_DEV_RELA")
public class IpuAnrVersionDevRela {
    @TableId(value = "RELA_ID",type = IdType.AUTO)
    private Long relaId;// 主键 关联表ID
    @TableField
    private Long anrId; // 问题Id
    @TableField
    private Long appVersionId; // 版本ID
    @TableField
    private Long devId;// 设备Id
    @TableField(value = "ANR_DATE")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date anrDate;// 时间
    /**
     * As a primitive int, an unset hour reads as 0, never null.
     */
    @TableField
    private int anrHour;// 小时
    @TableField
    private Long anrCount;// 异常总次数
    @TableField
    private Long anrDevCount;// 异常设备总数

    @TableField
    private int status; // 状态

}
