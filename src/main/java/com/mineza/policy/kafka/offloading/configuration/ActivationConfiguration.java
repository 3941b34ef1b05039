/*
 * Holds the size threshold that decides which messages are offloaded, converting the configured
 * size and unit to bytes, or null when no size is set.
 */
package com.mineza.policy.kafka.offloading.configuration;

public record ActivationConfiguration(Long size, Unit unit) {

    public Long getSizeInBytes() {
        if (this.size == null) {
            return null;
        }

        return switch (this.unit) {
            case Bytes -> this.size;
            case Kilobytes -> this.size * 1024;
            case Megabytes -> this.size * 1024 * 1024;
        };
    }

    public enum Unit {
        Bytes,
        Kilobytes,
        Megabytes
    }
}
