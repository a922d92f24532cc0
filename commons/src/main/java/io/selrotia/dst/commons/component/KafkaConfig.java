/*
 * Builds the Kafka beans that the programs share. Spring calls producerFactory and passes its
 * result to kafkaTemplate; consumerFactory likewise feeds defaultListenerContainerFactory. Both
 * factories start from Boot's KafkaProperties, so broker addresses and other settings come from
 * configuration. Only the serializers, the removed client id and batch mode are set in code.
 */
package io.selrotia.dst.commons.component;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * Kafka setup shared by the programs: messages are written as JSON, keys and values are read as text
 * by batch listeners.
 */
@Configuration
public class KafkaConfig {

    /**
     * These are Boot's bound spring.kafka.* settings; each factory builds its own property map
     * from them.
     */
    private final KafkaProperties kafkaProperties;
    /**
     * Decides which fields Gson leaves out of every produced message. Spring supplies it as a
     * bean, and the config cannot start without one.
     */
    private final ExclusionStrategy exclusionStrategy;

    @Bean
    public ProducerFactory<String, Object> producerFactory() {
        // One Gson instance is built per factory and captured by the serializer lambda. Gson is
        // thread-safe, so every producer from this factory shares it.
        Gson gson = new GsonBuilder().setExclusionStrategies(exclusionStrategy).create();
        // The topic argument is ignored: every value, whatever its class, becomes its Gson JSON
        // text encoded as UTF-8 bytes.
        Serializer<Object> jsonSerializer = (topic, data) -> gson.toJson(data).getBytes(StandardCharsets.UTF_8);
        return new DefaultKafkaProducerFactory<>(kafkaProperties.buildProducerProperties(),
                new StringSerializer(), jsonSerializer);
    }

    @Bean
    public KafkaTemplate<String, Object> kafkaTemplate(ProducerFactory<String, Object> producerFactory) {
        return new KafkaTemplate<>(producerFactory);
    }

    @Bean
    public ConsumerFactory<String, String> consumerFactory() {
        Map<String, Object> properties = kafkaProperties.buildConsumerProperties();
        // the configured client id names the listeners; each consumer gets its own from its group
        properties.remove(ConsumerConfig.CLIENT_ID_CONFIG);
        // Values stay raw strings, so listeners receive JSON text, not objects.
        return new DefaultKafkaConsumerFactory<>(properties, new StringDeserializer(), new StringDeserializer());
    }

    @Bean
    public ConcurrentKafkaListenerContainerFactory<String, String> defaultListenerContainerFactory(
            ConsumerFactory<String, String> consumerFactory) {
        ConcurrentKafkaListenerContainerFactory<String, String> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConsumerFactory(consumerFactory);
        // In batch mode, each listener call gets all records from one poll as a List, which
        // matches the List<String> parameters of the listeners.
        factory.setBatchListener(true);
        return factory;
    }

    public KafkaConfig(KafkaProperties kafkaProperties, ExclusionStrategy exclusionStrategy) {
        this.kafkaProperties = kafkaProperties;
        this.exclusionStrategy = exclusionStrategy;
    }
}
