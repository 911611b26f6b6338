/*
 * Maps one row of the app device info table, with name, brand, model and status, onto a
 * Lombok-generated bean whose devId the database assigns by auto-increment on insert.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@Data
@TableName(value = "T_PSIE_IPU_APP_DEVICE_INFO")
public class IpuAppDeviceInfo {
    @TableId(value = "DEV_ID", type = IdType.AUTO)
    private Long devId;// 设备Id
    @TableField
    private String devName;// 设备名称
    @TableField
    private String devBrand;// 品牌
    @TableField
    private String devModel;// 设备型号
    @TableField
    private int status;// 状态
}
