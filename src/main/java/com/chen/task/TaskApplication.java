package com.chen.task;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the back end: the web server, and the scheduled and async tasks that connect the
 * collectors, poll the currency rate and save the collected prices.
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
@MapperScan("com.chen.task.mapper")
public class TaskApplication {

    public static void main(String[] args) {
        SpringApplication.run(TaskApplication.class, args);
    }

}
