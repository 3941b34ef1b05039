/*
 * Names the record header that carries the offload key, with an optional key template; a blank
 * name is rejected at construction.
 */
package com.mineza.policy.kafka.offloading.configuration;

public record HeaderConfiguration(String name, String value) {

    public HeaderConfiguration {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Configuration header name cannot be null or empty");
        }
    }
}
