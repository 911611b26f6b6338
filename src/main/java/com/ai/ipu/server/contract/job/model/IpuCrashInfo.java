/*
 * Maps one row of the crash info table: the crash's summary, stack texts, aggregation string,
 * owning app record id, handling user and time, first and repeat times, counts, first and last
 * version ids, and status. The database assigns crshId by auto-increment on insert. Lombok @Data
 * supplies accessors, equals and hashCode over all fields.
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
@TableName(value = "T_PSIE_IPU_CRASH_INFO")
public class IpuCrashInfo {
    @TableId(value = "CRSH_ID",type = IdType.AUTO)
    private Long crshId;// 主键 崩溃表Id
    @TableField
    private String crshName;// 问题简述
    @TableField
    private String crshStackMsg;// 异常堆栈信息
    @TableField
    private String crshStackRealMsg;// 异常真因堆栈信息
    @TableField
    private String crshMsg;// 异常信息
    @TableField
    private String crshInfoAggs;// 异常信息聚集字符
    @TableField
    private Long appRecId;// APP基础信息 AppId
    @TableField
    private int crshStatus;// 崩溃状态
    @TableField
    private Long dealUserId;// 处理人/确认人 userId
    @TableField
    private String dealUserName;// 处理人/确认人Name
    /**
     * Jackson writes and reads each of the three Date fields as yyyy-MM-dd HH:mm:ss text, which
     * holds no fraction of a second and no zone.
     */
    @TableField(value = "DEAL_TIME")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date dealTime;// 处理时间||确认时间
    @TableField(value = "CRSH_FIRST_TIME")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date crshFirstTime;// 首次发生时间
    @TableField(value = "REPETITION_TIME")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date repetitionTime;
    @TableField
    private Long crshCount;
    @TableField
    private Long crshDevCount;
    @TableField
    private Long crshLastVersionId;
    @TableField
    private Long crshFirstVersionId;
    @TableField
    private int status;// 状态
}
