/*
 * Stand-in for the task definition of the uncode-schedule library, which no registry serves here:
 * the Spring bean and its method to call, and the cron to call it on.
 */
package cn.uncode.schedule.core;

import lombok.Data;

@Data
public class TaskDefine {
    private String targetBean;
    private String targetMethod;
    private String cronExpression;
}
