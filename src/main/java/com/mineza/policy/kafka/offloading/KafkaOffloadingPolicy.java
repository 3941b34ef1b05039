/*
 * Kafka gateway policy that moves message bodies into an external storage resource when messages
 * are produced, and puts them back when messages are consumed. onInitialize must finish first,
 * because it looks up the configured storage resource and caches its Storage, which both message
 * handlers then use. On requests, a message is skipped only when an activation size is set and the
 * message is smaller. Otherwise it is serialized and written under a key taken from an expression
 * or a timestamp_UUID default, and its content becomes the returned path. On responses, the key
 * header drives a read that rebuilds the message, and any storage failure interrupts with
 * UNKNOWN_SERVER_ERROR.
 */
package com.mineza.policy.kafka.offloading;

import com.mineza.policy.kafka.offloading.configuration.ActivationConfiguration;
import com.mineza.policy.kafka.offloading.configuration.KafkaOffloadingPolicyConfiguration;
import com.mineza.policy.kafka.offloading.utils.MessageSerializationUtil;

import io.gravitee.common.utils.UUID;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.resource.api.ResourceManager;
import io.gravitee.resource.storage.api.Storage;
import io.gravitee.resource.storage.api.StorageResource;
import io.gravitee.resource.storage.api.WriteResult;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.protocol.Errors;

@Slf4j
public class KafkaOffloadingPolicy implements KafkaPolicy {

    private final KafkaOffloadingPolicyConfiguration configuration;
    /**
     * Stays null until the onInitialize runnable has run, and both message handlers dereference it
     * without a check.
     */
    private Storage storage;

    public KafkaOffloadingPolicy(KafkaOffloadingPolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Completable onInitialize(KafkaConnectionContext ctx) {
        return Completable.fromRunnable(() -> {
            final ResourceManager resourceManager = ctx.getComponent(ResourceManager.class);
            final StorageResource storageResource = resourceManager.getResource(
                    configuration.storage().resourceName(),
                    StorageResource.class
            );
            this.storage = storageResource.getStorage();
        });
    }

    @Override
    public String id() {
        return "kafka-offloading";
    }

    @Override
    public Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
        return ctx.request().onMessage(message -> {
            final ActivationConfiguration activationConfiguration = this.configuration.activation();
            // The comparison is strict: with an activation size of 1024, a 500-byte message passes
            // through unchanged, while a 1024-byte message is offloaded. A null activation block
            // or a null size offloads every message.
            if (activationConfiguration != null
                    && activationConfiguration.getSizeInBytes() != null
                    && message.sizeInBytes() < activationConfiguration.getSizeInBytes()
            ) {
                log.debug("Message size is lower than the activation size, skipping offloading");
                return Maybe.just(message);
            }

            final String headerName = configuration.header().name();

            // Both values must be present before writing. If the location expression yields no
            // value, zip completes empty and nothing is written.
            return Maybe.zip(
                    getStorageLocationName(ctx, message),
                    getOffloadKey(ctx, message).toMaybe(),
                    (storageLocationName, offloadKey) -> new String[]{storageLocationName, offloadKey}
            ).flatMap(tuple -> {
                final String storageLocationName = tuple[0];
                final String offloadKey = tuple[1];

                final Single<@NonNull WriteResult> write;
                // An empty name means no location was configured, so the single-argument write
                // uses the storage's own default location.
                if (storageLocationName.isEmpty()) {
                    write = storage.write(offloadKey, MessageSerializationUtil.toBuffer(message));
                } else {
                    write = storage.write(storageLocationName, offloadKey, MessageSerializationUtil.toBuffer(message));
                }

                return write
                        .flatMapMaybe(writeResult -> {
                            if (!writeResult.isSuccess()) {
                                log.error("Unable to offload message content to storage", writeResult.storageException());
                                // Interrupt the execution, causing an `UNKNOWN_SERVER_ERROR`
                                return ctx.executionContext().interruptWith(Errors.UNKNOWN_SERVER_ERROR).toMaybe();
                            }
                            // The content becomes the path reported by the storage, while the key
                            // used for lookup travels in the header added below.
                            message.content(writeResult.path());
                            // Creating a new Set to avoid modifying the headers while iterating over them
                            final Set<String> headerNames = new HashSet<>(message.recordHeaders().keySet());
                            // Every existing header is dropped, so the offload key header is the
                            // only one that remains on the outgoing record.
                            headerNames.forEach(message::removeRecordHeader);
                            message.putRecordHeader(headerName, Buffer.buffer(offloadKey));

                            return Maybe.just(message);
                        });
            });
        });
    }

    @Override
    public Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
        return ctx.response().onMessage(message -> {
            final String headerName = configuration.header().name();
            // This is the same configured name the request path used when it added the key header.
            final Buffer headerValue = message.recordHeaders().get(headerName);

            // A missing or zero-length header means the record was not offloaded, so it is passed
            // through untouched.
            if (headerValue == null || headerValue.length() == 0) {
                log.debug("No offloading key found in message headers, skipping retrieval");
                return Maybe.just(message);
            }

            final String messageOffloadKey = headerValue.toString();
            // The location expression is evaluated again here against the response message. It
            // must resolve to the same name used at write time, or the read targets a different
            // location.
            return getStorageLocationName(ctx, message)
                    .flatMapSingle(storageLocationName -> {
                        if (storageLocationName.isEmpty()) {
                            return storage.read(messageOffloadKey);
                        }
                        return storage.read(storageLocationName, messageOffloadKey);
                    })
                    .flatMap(readResult -> {
                        if (!readResult.isSuccess()) {
                            log.error("Unable to retrieve message content from storage", readResult.storageException());
                            return ctx.executionContext().interruptWith(Errors.UNKNOWN_SERVER_ERROR).toMaybe();
                        }

                        // Header has been used to retrieve message, it can be removed safely.
                        message.removeRecordHeader(headerName);
                        // The stored buffer replaces the path content that the request path left
                        // in the message.
                        MessageSerializationUtil.updateKafkaMessage(message, readResult.content());

                        return Maybe.just(message);
                    });

        });
    }

    private Single<String> getOffloadKey(KafkaMessageExecutionContext ctx, KafkaMessage message) {
        // A null or empty expression skips evaluation entirely and falls back to the generated
        // default key.
        if (configuration.header().value() == null || configuration.header().value().isEmpty()) {
            return Single.just(getDefaultOffloadKey(message));
        }

        final TemplateEngine templateEngine = ctx.getTemplateEngine(message);
        return templateEngine.eval(configuration.header().value(), String.class)
                .map(offloadKey -> {
                    // An expression that evaluates to an empty string also falls back to the
                    // default. If the evaluation yields no value at all, toSingle signals a
                    // NoSuchElementException instead.
                    if (offloadKey.isEmpty()) {
                        return getDefaultOffloadKey(message);
                    }

                    return offloadKey;
                }).toSingle();
    }

    // Default key: <message-timestamp>_<random-uuid>
    private String getDefaultOffloadKey(KafkaMessage message) {
        // For example, timestamp 1700000000000 gives "1700000000000_" followed by a random UUID,
        // so two messages with the same timestamp still get distinct keys.
        return message.timestamp() + "_" + UUID.random().toString();
    }

    private Maybe<String> getStorageLocationName(KafkaMessageExecutionContext ctx, KafkaMessage message) {
        // A null location name becomes "", which both handlers treat as a request for the
        // storage's default location. Any other value is evaluated as an expression against the
        // message.
        if (configuration.storage().locationName() != null) {
            final TemplateEngine templateEngine = ctx.getTemplateEngine(message);
            return templateEngine.eval(configuration.storage().locationName(), String.class);
        }
        return Maybe.just("");
    }
}
