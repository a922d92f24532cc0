/*
 * Spring Boot entry point that starts the central program and scans this package and below for
 * components.
 */
package io.selrotia.dst.central;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CentralApplication {

    public static void main(String[] args) {
        SpringApplication.run(CentralApplication.class, args);
    }
}
