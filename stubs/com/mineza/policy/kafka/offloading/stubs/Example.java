package com.mineza.policy.kafka.offloading.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;
import com.mineza.policy.kafka.offloading.KafkaOffloadingPolicy;
import com.mineza.policy.kafka.offloading.configuration.KafkaOffloadingPolicyConfiguration;

import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.errors.ApiException;

/**
 * The example's start, in the gateway's place: it starts the policy on a configuration file with a file-system storage,
 * then produces the records of a file (a JSON object a line) through it and fetches them back.
 * Arguments: configuration file, records file, storage root.
 */
public class Example {

    record Produced(String topic, String key, String value, Map<String, String> headers) {}

    public static void main(String[] args) {
        final ObjectMapper mapper = new ObjectMapper();
        int status = 1;
        try {
            final KafkaOffloadingPolicyConfiguration configuration = mapper.readValue(new File(args[0]), KafkaOffloadingPolicyConfiguration.class);
            final KafkaOffloadingPolicy policy = new KafkaOffloadingPolicy(configuration);
            final Gateway gateway = new Gateway(Map.of(configuration.storage().resourceName(), new FileSystemStorageResource(Path.of(args[2]))));
            policy.onInitialize(gateway.connectionContext()).blockingAwait();

            final List<KafkaMessage> records = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of(args[1]))) {
                final Produced produced = mapper.readValue(line, Produced.class);
                records.add(Gateway.record(produced.topic(), produced.key(), produced.value(), produced.headers()));
            }

            final List<KafkaMessage> offloaded = gateway.produce(policy, records);
            System.out.println("Produced, as the broker gets them:");
            offloaded.forEach(System.out::println);
            System.out.println("Fetched, as restored:");
            gateway.fetch(policy, offloaded).forEach(System.out::println);
            status = 0;
        } catch (ValueInstantiationException e) {
            System.err.println("Invalid configuration: " + e.getCause().getMessage());
        } catch (ApiException e) {
            System.err.println("Interrupted with Kafka error " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The expression language's cache leaves a thread running: the example ends here
        System.exit(status);
    }
}
