/*
 * Holds one row of the crash relation table for MyBatis-Plus, linking crash, app version and
 * device ids to a crash time, an hour and two counts.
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

@TableName(value = "T_PSIE_IPU_CRSH_VERSION_DEV_RELA")
@Data
@ToString
public class IpuCrashVersionDevRela {
    /**
     * Left null on insert, since the database's auto-increment assigns it.
     */
    @TableId(value = "RELA_ID", type = IdType.AUTO)
    private Long relaId;
    @TableField
    private Long crshId;
    @TableField
    private Long appVersionId;
    @TableField
    private Long devId;
    @TableField(value = "CRSH_DATE")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date crshDate;
    @TableField
    private int crshHour;
    @TableField
    private Long crshCount;
    @TableField
    private Long crshDevCount;
    @TableField
    private int status;
}
