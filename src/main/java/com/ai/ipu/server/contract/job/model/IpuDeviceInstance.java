/*
 * Holds one row of the device instance table for MyBatis-Plus, joining a device id and business id
 * to a device code, a type and a status.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
@TableName("T_PSIE_IPU_DEVICE_INSTANCE")
public class IpuDeviceInstance {
	/**
	 * Assigned by database auto-increment.
	 */
	@TableId(value = "DEVICE_INSTANCE_ID", type = IdType.AUTO)
    private Long deviceInstanceId;
	@TableField
	private Long devId;
	@TableField
	private Long businessId;
	@TableField
	private String deviceCode;
	@TableField
	private int deviceType;
	@TableField
	private int status;
}
