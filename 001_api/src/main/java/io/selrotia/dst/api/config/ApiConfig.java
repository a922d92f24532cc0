/*
 * Spring configuration for the API module. It wires in JPA repositories and entities from the
 * commons packages, scans the shared and API service packages, and turns on async execution,
 * caching and scheduling. At startup it sets the JVM default time zone from a property and
 * prepares a "temp" directory under the storage path: it empties the directory if it exists and
 * creates it if not. After each context refresh the directory is created again if it is absent. It
 * also exposes a ModelMapper, a lenient Gson and a Gson exclusion strategy based on KafkaExclude.
 */
package io.selrotia.dst.api.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.selrotia.dst.commons.config.KafkaExclude;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableJpaRepositories(basePackages = "io.selrotia.dst.commons.domain.repository")
@EntityScan(basePackages = "io.selrotia.dst.commons.domain.entity")
@ComponentScan({"io.selrotia.dst.commons.service", "io.selrotia.dst.commons.component", "io.selrotia.dst.api.service"})
@EnableAsync
@EnableCaching
@EnableScheduling
public class ApiConfig {

    /**
     * Logger
     */
    private static final Logger log = LogManager.getLogger(ApiConfig.class);
    // A zone ID such as "Europe/Rome". TimeZone.getTimeZone returns GMT for an ID it does not
    // recognise, so a typo does not stop startup.
    @Value("${dst.api.tz}")
    private String timezone;

    @Value("${dst.storage}")
    private String storagePath;

    @PostConstruct
    public void init() {
        // This changes the zone for the whole JVM, so every date formatted or parsed without an
        // explicit zone uses it.
        TimeZone.setDefault(TimeZone.getTimeZone(timezone));
    }

    @EventListener
    public void handleRefresh(ContextRefreshedEvent refreshedEvent) throws IllegalAccessException {
        // Create temp storage if not exists
        final File file = new File(storagePath + "temp");
        // mkdirs does nothing if the directory already exists, and its boolean result is ignored.
        file.mkdirs();
    }

    @PostConstruct
    public void cleanTempFiles() throws IOException {

        // The path is joined by plain concatenation, so storagePath must end with a separator:
        // "/data/" gives "/data/temp", while "/data" gives "/datatemp".
        final File file = new File(storagePath + "temp");
        if (file.exists()) {
            try {
                // Deletes everything inside the directory but keeps the directory itself. Any
                // exception is only logged as a warning, so startup continues with leftover files.
                FileUtils.cleanDirectory(file);
            } catch (Exception e) {
                log.warn("Cannot delete {} because it is in use", file.getAbsolutePath());
            }
        } else {
            file.mkdirs();
        }
    }

    @Bean
    public ModelMapper modelMapper() {
        return new ModelMapper();
    }

    @Bean
    public Gson gson() {
        // Lenient mode lets Gson accept JSON that strict parsing would reject, such as unquoted
        // names or single-quoted strings.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        return gson;
    }

    @Bean
    public ExclusionStrategy exclusionStrategy() {
        return new ExclusionStrategy() {

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No whole class is excluded; exclusion is decided field by field.
                return false;
            }

            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                // skip field declared with @KafkaExclude annotation
                return field.getAnnotation(KafkaExclude.class) != null;
            }
        };
    }


}
