package com.ai.ipu.server.contract.job;

import com.ai.ipu.server.contract.job.service.IpuScheduleService;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the job server: once the context is up, the enabled jobs of this server are registered
 * with the scheduler.
 */
@SpringBootApplication
@MapperScan("com.ai.ipu.server.contract.job.mapper")
public class IpuContactJobApplication {

    public static void main(String[] args) {
        SpringApplication.run(IpuContactJobApplication.class, args);
    }

    @Bean
    public ApplicationRunner runAllJobAtStart(IpuScheduleService ipuScheduleService) {
        return args -> ipuScheduleService.runAllJob();
    }
}
