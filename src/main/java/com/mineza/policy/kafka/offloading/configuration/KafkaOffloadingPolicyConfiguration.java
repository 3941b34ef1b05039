/*
 * Groups the storage, header and activation settings that the offloading policy reads.
 */
package com.mineza.policy.kafka.offloading.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

public record KafkaOffloadingPolicyConfiguration(StorageConfiguration storage, HeaderConfiguration header, ActivationConfiguration activation) implements PolicyConfiguration {
}
