/*
 * Builds the MinIO client bean from the endpoint and credential properties, only when the MinIO
 * client class is on the classpath. Before returning the client, it sets its timeouts and makes
 * sure that one bucket exists for each StorageBucket constant.
 */
package io.selrotia.dst.api.config;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.selrotia.dst.commons.config.StorageBucket;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(MinioClient.class)
public class MinioConfiguration {

    /**
     * Logger
     */
    private static final Logger log = LogManager.getLogger(MinioConfiguration.class);

    @Value("${dst.minio.endpoint}")
    private String endpoint;

    @Value("${dst.minio.key}")
    private String key;

    @Value("${dst.minio.secret}")
    private String secret;

    private static final long DEFAULT_CONNECT_TIMEOUT = 10_000; // in millis

    private static final long DEFAULT_WRITE_TIMEOUT = 60_000; // in millis

    private static final long DEFAULT_READ_TIMEOUT = 10_000; // in millis

    @Bean
    public MinioClient minioClient() {

        final MinioClient minioClient = MinioClient.builder()
                .endpoint(endpoint)
                .credentials(key, secret)
                .build();

        // With these values, connecting and reading may each take up to 10 seconds and writing up
        // to 60 seconds, which allows large uploads.
        minioClient.setTimeout(DEFAULT_CONNECT_TIMEOUT, DEFAULT_WRITE_TIMEOUT, DEFAULT_READ_TIMEOUT);

        try {
            for (StorageBucket s : Arrays.asList(StorageBucket.values())) {
                // Each bucket is named exactly after the enum constant's name.
                if (!minioClient.bucketExists(BucketExistsArgs.builder().bucket(s.name()).build())) {
                    log.info("Capture Bucket[{}] not exists, going to create it.", s.name());
                    minioClient.makeBucket(MakeBucketArgs.builder().bucket(s.name()).build());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("Unable to check bucket", ex);
        }

        return minioClient;
    }
}
