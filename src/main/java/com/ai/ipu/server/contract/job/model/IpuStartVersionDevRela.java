/*
 * Holds one row of the start relation table for MyBatis-Plus, linking app version and device ids
 * to a start time, an hour and two start counts.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.ToString;

import java.util.Date;

@TableName(value = "T_PSIE_IPU_START_VERSION_DEV_RELA")
@Data
@ToString
public class IpuStartVersionDevRela {
    @TableId(value = "RELA_ID", type = IdType.AUTO)
    private Long relaId;
    @TableField
    private Long appVersionId;
    @TableField
    private Long devId;
    @TableField(value = "START_DATE")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date startDate;
    /**
     * Primitive, so it reads 0 when unset rather than null.
     */
    @TableField
    private int startHour;
    @TableField
    private Long startCount;
    @TableField
    private Long startDevCount;
    @TableField
    private int status;
}
