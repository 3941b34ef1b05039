/*
 * Converts a Kafka message to and from a flat byte layout so that its key, content and headers can
 * be stored and later restored. toBuffer sizes the array exactly with getSizeInBytes, then writes
 * each field as a four-byte big-endian length followed by its bytes. A length of -1 marks a null
 * key, content or header value, and the header entries are preceded by their count.
 * updateKafkaMessage reads the fields back in the same order and applies them to an existing
 * message.
 */
package com.mineza.policy.kafka.offloading.utils;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.nio.ByteBuffer;
import java.util.Map;

public class MessageSerializationUtil {

    public static Buffer toBuffer(KafkaMessage kafkaMessage) {
        // The array is allocated at exactly this size, so getSizeInBytes must count the same bytes
        // written below. Example: key "ab", null content and no headers gives 4+2 + 4 + 4 = 14
        // bytes.
        final int sizeInBytes = getSizeInBytes(kafkaMessage);

        final ByteBuffer outByteBuffer = ByteBuffer.allocate(sizeInBytes);

        final Buffer messageKey = kafkaMessage.key();
        if (messageKey == null) {
            // The value -1 tells a null key apart from an empty one, which is written as length 0.
            outByteBuffer.putInt(-1);
        } else {
            outByteBuffer.putInt(messageKey.length());
            outByteBuffer.put(messageKey.getBytes());
        }

        final Buffer messageContent = kafkaMessage.content();
        if (messageContent == null) {
            outByteBuffer.putInt(-1);
        } else {
            outByteBuffer.putInt(messageContent.length());
            outByteBuffer.put(messageContent.getBytes());
        }

        final Map<String, Buffer> messageHeaders = kafkaMessage.recordHeaders();

        // The header count comes first, so the reader knows how many key/value pairs follow.
        outByteBuffer.putInt(messageHeaders.size());
        for (Map.Entry<String, Buffer> headerEntry : messageHeaders.entrySet()) {
            final String headerKey = headerEntry.getKey();
            if (headerKey == null) {
                throw new IllegalArgumentException("Invalid null header key found in headers");
            }

            // String.getBytes uses the platform default charset, the same one new String uses when
            // reading back, and getHeadersSize measures the key the same way.
            final byte[] headerKeyBytes = headerKey.getBytes();
            outByteBuffer.putInt(headerKeyBytes.length);
            outByteBuffer.put(headerKeyBytes);

            final Buffer headerValue = headerEntry.getValue();
            if (headerValue == null) {
                outByteBuffer.putInt(-1);
            } else {
                outByteBuffer.putInt(headerValue.length());
                outByteBuffer.put(headerValue.getBytes());
            }
        }

        // Because the buffer was sized exactly, the backing array returned by array() holds only
        // written bytes.
        outByteBuffer.flip();
        return Buffer.buffer(outByteBuffer.array());
    }

    public static void updateKafkaMessage(KafkaMessage kafkaMessage, Buffer buffer) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer.getBytes());
        final int keySize = byteBuffer.getInt();
        // A null key (-1) leaves the message's current key as it is, while a null content below
        // explicitly clears the content.
        if (keySize != -1) {
            final byte[] key = new byte[keySize];
            byteBuffer.get(key);
            kafkaMessage.key(Buffer.buffer(key));
        }

        final int contentSize = byteBuffer.getInt();
        if (contentSize != -1) {
            final byte[] content = new byte[contentSize];
            byteBuffer.get(content);
            kafkaMessage.content(Buffer.buffer(content));
        } else {
            kafkaMessage.content((Buffer) null);
        }

        // Headers are added with putRecordHeader on top of whatever the message already holds; the
        // policy removes the offload header before calling this.
        final int headerSize = byteBuffer.getInt();
        for (int i = 0; i < headerSize; i++) {
            final int headerKeySize = byteBuffer.getInt();
            final byte[] headerKey = new byte[headerKeySize];
            byteBuffer.get(headerKey);

            final int headerValueSize = byteBuffer.getInt();
            byte[] headerValue = null;
            if (headerValueSize != -1) {
                headerValue = new byte[headerValueSize];
                byteBuffer.get(headerValue);
            }

            // An empty Buffer is used if the header value size is -1
            kafkaMessage.putRecordHeader(
                new String(headerKey),
                headerValue == null ? Buffer.buffer() : Buffer.buffer(headerValue)
            );
        }
    }

    private static int getSizeInBytes(KafkaMessage kafkaMessage) {
        // Each field adds its byte length plus four for its length prefix; a null field still
        // costs the four bytes of its -1 marker.
        int sizeInBytes = 0;
        // key size
        sizeInBytes += ((kafkaMessage.key() != null ? kafkaMessage.key().length() : 0) + 4);
        // content size
        sizeInBytes += ((kafkaMessage.content() != null ? kafkaMessage.content().length() : 0) + 4);

        // headers, its size and all headers (key + value)
        sizeInBytes += (kafkaMessage.recordHeaders() != null ? getHeadersSize(kafkaMessage) : 0) + 4;
        return sizeInBytes;
    }

    /**
     * Each header adds four bytes for the key length, the key bytes, four for the value length and
     * the value bytes, with only the prefix for a null value. Example: key "id" with a 3-byte
     * value gives 4+2+4+3 = 13.
     */
    private static int getHeadersSize(KafkaMessage kafkaMessage) {
        return kafkaMessage.recordHeaders()
                .entrySet()
                .stream()
                .reduce(
                        0,
                        (result, entry) -> result + 4 + entry.getKey().getBytes().length + 4
                                + (entry.getValue() != null ? entry.getValue().length() : 0),
                        Integer::sum
                );
    }
}
