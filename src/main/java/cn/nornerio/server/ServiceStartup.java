/*
 * Boots a Spring application that component-scans every cn.nornerio package, with Dubbo enabled so
 * annotated services are exported; main passes its arguments straight to SpringApplication.
 */
package cn.nornerio.server;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 检测服务启动类：通过 Dubbo 暴露 AppCheckService
 */
@SpringBootApplication(scanBasePackages = "cn.nornerio")
@EnableDubbo
public class ServiceStartup {
    public static void main(String[] args) {
        SpringApplication.run(ServiceStartup.class, args);
    }
}
