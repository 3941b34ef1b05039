/*
 * Names the storage resource to look up and an optional location template.
 */
package com.mineza.policy.kafka.offloading.configuration;

public record StorageConfiguration(String resourceName, String locationName) {}
