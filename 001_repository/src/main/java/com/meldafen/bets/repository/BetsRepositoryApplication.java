/*
 * Starts the Spring Boot application, which scans this package and its subpackages for components
 * such as the configuration service.
 */
package com.meldafen.bets.repository;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BetsRepositoryApplication {

    public static void main(String[] args) {
        SpringApplication.run(BetsRepositoryApplication.class, args);
    }
}
