/*
 * Maps one row of the ANR info table for MyBatis-Plus, with Lombok generating accessors, equals
 * and hashCode, and dates serialized as yyyy-MM-dd HH:mm:ss.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

import java.util.Date;

@TableName(value = "T_PSIE_IPU_ANR_INFO")
@Data
public class IpuAnrInfo {

    /**
     * The database assigns this id by auto-increment on insert, so it stays null until the row is
     * saved.
     */
    @TableId(value = "ANR_ID", type = IdType.AUTO)
    private Long anrId;
    @TableField
    private String anrName;
    @TableField
    private String anrStackMsg;
    @TableField
    private String anrStackRealMsg;
    @TableField
    private String anrMsg;
    @TableField
    private String anrInfoAggs;
    @TableField
    private Long appRecId;
    /**
     * As a primitive int this is never null, so MyBatis-Plus update by entity always writes it,
     * sending 0 if unset.
     */
    @TableField
    private int anrStatus;
    @TableField
    private Long dealUserId;
    @TableField
    private String dealUserName;
    @TableField(value = "DEAL_TIME")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date dealTime;
    @TableField(value = "ANR_FIRST_TIME")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date anrFirstTime;
    @TableField(value = "REPETITION_TIME")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date repetitionTime;
    @TableField
    private Long anrCount;
    @TableField
    private Long anrDevCount;
    @TableField
    private Long anrLastVersionId;
    @TableField
    private Long anrFirstVersionId;
    /**
     * Left unset, status is 0, the value of APP_ANR_STATUS_DELETE.
     */
    @TableField
    private int status;
}
