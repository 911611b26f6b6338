/*
 * Stand-in for the console of the uncode-schedule library, which no registry serves here. Written
 * from the job server's calls only. It registers itself through Spring Boot auto-configuration,
 * keeps the tasks in memory, and on each firing of a task's cron calls the named method of the
 * named Spring bean through Spring's task scheduler.
 */
package cn.uncode.schedule;

import cn.uncode.schedule.core.TaskDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

@AutoConfiguration
public class ConsoleManager implements ApplicationContextAware, DisposableBean {

    private static volatile ConsoleManager scheduleManager;

    private final Map<String, TaskDefine> tasks = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        scheduler.setThreadNamePrefix("schedule-task-");
        scheduler.initialize();
        scheduleManager = this;
    }

    @Override
    public void destroy() {
        scheduleManager = null;
        scheduler.shutdown();
    }

    public static ConsoleManager getScheduleManager() {
        if (scheduleManager == null) {
            throw new IllegalStateException("the scheduler has not started");
        }
        return scheduleManager;
    }

    public ConsoleManager getScheduleDataManager() {
        return this;
    }

    public List<TaskDefine> selectTask() {
        return new ArrayList<>(tasks.values());
    }

    public static void addScheduleTask(TaskDefine taskDefine) throws NoSuchMethodException {
        ConsoleManager manager = getScheduleManager();
        Object bean = manager.applicationContext.getBean(taskDefine.getTargetBean());
        ScheduledMethodRunnable runnable = new ScheduledMethodRunnable(bean, taskDefine.getTargetMethod());
        String key = key(taskDefine);
        delScheduleTask(taskDefine);
        manager.futures.put(key, manager.scheduler.schedule(runnable, new CronTrigger(taskDefine.getCronExpression())));
        manager.tasks.put(key, taskDefine);
    }

    public static void delScheduleTask(TaskDefine taskDefine) {
        ConsoleManager manager = getScheduleManager();
        String key = key(taskDefine);
        ScheduledFuture<?> future = manager.futures.remove(key);
        if (future != null) {
            future.cancel(false);
        }
        manager.tasks.remove(key);
    }

    private static String key(TaskDefine taskDefine) {
        return taskDefine.getTargetBean() + "#" + taskDefine.getTargetMethod();
    }
}
