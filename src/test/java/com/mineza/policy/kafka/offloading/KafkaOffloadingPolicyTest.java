package com.mineza.policy.kafka.offloading;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.kafka.offloading.configuration.ActivationConfiguration;
import com.mineza.policy.kafka.offloading.configuration.HeaderConfiguration;
import com.mineza.policy.kafka.offloading.configuration.KafkaOffloadingPolicyConfiguration;
import com.mineza.policy.kafka.offloading.configuration.StorageConfiguration;
import com.mineza.policy.kafka.offloading.stubs.FileSystemStorageResource;
import com.mineza.policy.kafka.offloading.stubs.Gateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.errors.UnknownServerException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KafkaOffloadingPolicyTest {

    @TempDir
    Path root;
    KafkaOffloadingPolicy policy;
    Gateway gateway;

    /**
     * A null location, header value or activation leaves that setting at whatever the policy does
     * without it. The first test shows that with all three null, a small record is still offloaded
     * under a generated key at the storage root.
     */
    void start(String locationName, String headerValue, ActivationConfiguration activation) {
        policy = new KafkaOffloadingPolicy(new KafkaOffloadingPolicyConfiguration(
                new StorageConfiguration("files", locationName), new HeaderConfiguration("X-Key", headerValue), activation));
        // The map key must match the resource name given to StorageConfiguration above, because
        // Gateway.getResource looks resources up by that name.
        gateway = new Gateway(Map.of("files", new FileSystemStorageResource(root)));
        // Blocks until initialization ends, so that the policy is ready before any record passes
        // through it.
        policy.onInitialize(gateway.connectionContext()).blockingAwait();
    }

    List<KafkaMessage> produce(KafkaMessage... records) {
        return gateway.produce(policy, List.of(records));
    }

    // Fetches what the broker holds of an offloaded record: no key, the reference and the offload header
    KafkaMessage fetch(KafkaMessage offloaded) {
        // The broker's copy gets no key. A key that comes back after fetch can therefore only have
        // been restored from storage.
        final KafkaMessage held = Gateway.record(offloaded.topic(), null, offloaded.content().toString(), Map.of());
        offloaded.recordHeaders().forEach(held::putRecordHeader);
        return gateway.fetch(policy, List.of(held)).get(0);
    }

    @Test
    void offloadsProducedRecordAndRestoresItOnFetch() {
        start(null, null, null);
        final KafkaMessage record = Gateway.record("t", "k", "v", Map.of("h1", "a", "h2", "b"));
        final KafkaMessage offloaded = produce(record).get(0);
        final String key = offloaded.recordHeaders().get("X-Key").toString();
        // The generated key is the record's timestamp, an underscore and 36 hex-and-dash
        // characters.
        assertTrue(key.matches(record.timestamp() + "_[0-9a-f-]{36}"), key);
        // On produce, the value becomes the stored file's path and the original headers are
        // replaced by the single key header. The record key stays as it was.
        assertEquals("key=k, value=" + root.resolve(key) + ", headers={X-Key=" + key + "}", offloaded.toString());
        assertEquals("key=k, value=v, headers={h1=a, h2=b}", fetch(offloaded).toString());
    }

    @Test
    void evaluatesKeyAndLocationForTheRecord() {
        // Both expressions are evaluated on each record: topic b gives location b and key b-key,
        // so the file is root/b/b-key.
        start("{#message.topic}", "{#message.topic}-key", null);
        final KafkaMessage offloaded = produce(Gateway.record("b", null, "2", Map.of())).get(0);
        assertEquals("key=null, value=" + root.resolve("b/b-key") + ", headers={X-Key=b-key}", offloaded.toString());
        assertEquals("key=null, value=2, headers={}", fetch(offloaded).toString());
    }

    @Test
    void offloadsOnlyRecordsOfTheActivationSizeOrAbove() {
        start(null, null, new ActivationConfiguration(10L, ActivationConfiguration.Unit.Bytes));
        // Counting key, value and header bytes as Record.sizeInBytes does, the first record is
        // 1+8=9 bytes, below 10, and the second is 1+9=10.
        final List<KafkaMessage> offloaded = produce(Gateway.record("t", "k", "12345678", Map.of()), Gateway.record("t", "k", "123456789", Map.of()));
        assertEquals("key=k, value=12345678, headers={}", offloaded.get(0).toString());
        assertTrue(offloaded.get(1).recordHeaders().containsKey("X-Key"));
    }

    @Test
    void passesFetchedRecordWithoutOffloadHeaderUntouched() {
        start(null, null, null);
        // The record has no X-Key header, so fetch returns it as the broker holds it, with the key
        // dropped by the fetch helper.
        assertEquals("key=null, value=v, headers={h=x}", fetch(Gateway.record("t", "k", "v", Map.of("h", "x"))).toString());
    }

    @Test
    void endsFailedWriteOrReadInUnknownServerError() throws Exception {
        start("file", null, null);
        // A regular file named file now blocks creating the location folder, so the write fails.
        // The read of file/missing finds no file.
        Files.createFile(root.resolve("file"));
        assertThrows(UnknownServerException.class, () -> produce(Gateway.record("t", "k", "v", Map.of())));
        assertThrows(UnknownServerException.class, () -> fetch(Gateway.record("t", "k", "v", Map.of("X-Key", "missing"))));
    }

    @Test
    void restoresBinaryKeyAndValueAndNullValues() {
        start(null, null, null);
        // These bytes are not valid UTF-8, so they only round-trip if the policy stores raw bytes
        // rather than text.
        final byte[] bytes = {(byte) 0xFF, 0, (byte) 0x80};
        final KafkaMessage record = Gateway.record("t", null, null, Map.of());
        record.key(Buffer.buffer(bytes));
        record.content(Buffer.buffer(bytes));
        record.putRecordHeader("h", null);
        final KafkaMessage restored = fetch(produce(record).get(0));
        assertArrayEquals(bytes, restored.key().getBytes());
        assertArrayEquals(bytes, restored.content().getBytes());
        // A header whose value was null comes back as an empty buffer, not as null.
        assertEquals(0, restored.recordHeaders().get("h").length());
        // A null value comes back as null content.
        assertNull(fetch(produce(Gateway.record("t", "k", null, Map.of())).get(0)).content());
    }

    @Test
    void mapsJsonConfigurationWithUnitsByNameAndRefusesBlankHeaderName() throws Exception {
        final String json = "{'storage': {'resourceName': 's'}, 'header': {'name': 'X-Key'}, 'activation': {'size': 2, 'unit': 'Kilobytes'}}";
        // The single quotes become double quotes here to make valid JSON. The location and header
        // value are left out of it.
        final KafkaOffloadingPolicyConfiguration configuration = new ObjectMapper().readValue(json.replace('\'', '"'), KafkaOffloadingPolicyConfiguration.class);
        assertEquals("s", configuration.storage().resourceName());
        // 2 Kilobytes gives 2 × 1024 = 2048, so the units step by 1024. In the same way, 3
        // Megabytes gives 3 × 1048576 = 3L << 20.
        assertEquals(2048L, configuration.activation().getSizeInBytes());
        assertEquals(3L << 20, new ActivationConfiguration(3L, ActivationConfiguration.Unit.Megabytes).getSizeInBytes());
        assertThrows(IllegalArgumentException.class, () -> new HeaderConfiguration(" ", "v"));
    }
}
