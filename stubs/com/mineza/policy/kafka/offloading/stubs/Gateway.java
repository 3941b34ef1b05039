package com.mineza.policy.kafka.offloading.stubs;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.buffer.BufferFactory;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageRequest;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageResponse;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.resource.api.ResourceManager;
import io.netty.buffer.ByteBuf;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.protocol.Errors;

/**
 * Stand-in for the Kafka API gateway that loads this policy, which can't be had here: the part that the policy calls
 * (contexts, resources, records in flight, buffers). Its interfaces are proxies that call the public member of the same
 * name here (for a buffer, on a Vert.x buffer), else their default; the others throw UnsupportedOperationException.
 */
public class Gateway implements BufferFactory {

    private final Map<String, Object> resources;
    private Flowable<KafkaMessage> messages;

    // The buffer factory, as the gateway API loads it through ServiceLoader
    public Gateway() {
        this(Map.of());
    }

    public Gateway(Map<String, Object> resources) {
        this.resources = resources;
    }

    public KafkaConnectionContext connectionContext() {
        return standIn(KafkaConnectionContext.class, this);
    }

    /** Passes records through the policy, and gives them as they go on to the broker, or to the client. */
    public List<KafkaMessage> produce(KafkaPolicy policy, List<KafkaMessage> records) {
        return pass(policy::onMessageRequest, records);
    }

    public List<KafkaMessage> fetch(KafkaPolicy policy, List<KafkaMessage> records) {
        return pass(policy::onMessageResponse, records);
    }

    private List<KafkaMessage> pass(Function<KafkaMessageExecutionContext, Completable> policyStep, List<KafkaMessage> records) {
        messages = Flowable.fromIterable(records);
        policyStep.apply(standIn(KafkaMessageExecutionContext.class, this)).blockingAwait();
        return messages.toList().blockingGet();
    }

    public static KafkaMessage record(String topic, String key, String value, Map<String, String> headers) {
        final Record record = new Record();
        record.topic = topic;
        record.key = key == null ? null : Buffer.buffer(key);
        record.content = value == null ? null : Buffer.buffer(value);
        headers.forEach((name, headerValue) -> record.recordHeaders.put(name, Buffer.buffer(headerValue)));
        return standIn(KafkaMessage.class, record);
    }

    // Members that the policy calls

    public <T> T getComponent(Class<T> type) {
        // The requested type is ignored and a ResourceManager proxy is always returned. Gravitee's
        // context returns the component of the type asked for, so any other type fails the cast
        // here.
        return type.cast(standIn(ResourceManager.class, this));
    }

    public <T> T getResource(String name, Class<T> type) {
        return type.cast(resources.get(name));
    }

    public KafkaMessageRequest request() {
        return standIn(KafkaMessageRequest.class, this);
    }

    public KafkaMessageResponse response() {
        return standIn(KafkaMessageResponse.class, this);
    }

    public Completable onMessages(FlowableTransformer<KafkaMessage, KafkaMessage> transformer) {
        return Completable.fromRunnable(() -> messages = messages.compose(transformer));
    }

    public TemplateEngine getTemplateEngine(KafkaMessage message) {
        final TemplateEngine templateEngine = TemplateEngine.templateEngine();
        templateEngine.getTemplateContext().setVariable(KafkaMessageExecutionContext.TEMPLATE_ATTRIBUTE_MESSAGE, message);
        return templateEngine;
    }

    public KafkaExecutionContext executionContext() {
        return standIn(KafkaExecutionContext.class, this);
    }

    public Completable interruptWith(Errors error) {
        return Completable.error(error.exception(error.name()));
    }

    @Override
    public Buffer buffer() {
        return buffer(io.vertx.core.buffer.Buffer.buffer());
    }

    @Override
    public Buffer buffer(String value) {
        return buffer(io.vertx.core.buffer.Buffer.buffer(value));
    }

    @Override
    public Buffer buffer(byte[] bytes) {
        return buffer(io.vertx.core.buffer.Buffer.buffer(bytes));
    }

    @Override
    public Buffer buffer(io.vertx.core.buffer.Buffer buffer) {
        return standIn(Buffer.class, buffer);
    }

    /**
     * Gravitee's buffer factory builds a buffer from a Netty ByteBuf. This stub throws instead, as
     * it also does below for an RxJava 3 Vert.x buffer, a size hint, or a string with a charset.
     */
    @Override
    public Buffer buffer(ByteBuf buffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Buffer buffer(io.vertx.rxjava3.core.buffer.Buffer buffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Buffer buffer(int initialSizeHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Buffer buffer(String value, String charset) {
        throw new UnsupportedOperationException();
    }

    private static <T> T standIn(Class<T> type, Object delegate) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            try {
                return delegate.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(delegate, args);
            } catch (NoSuchMethodException e) {
                if (method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                throw new UnsupportedOperationException(method.toString());
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    /** A record: topic, timestamp, key, value and record headers. */
    public static class Record {

        private final long timestamp = System.currentTimeMillis();
        private final Map<String, Buffer> recordHeaders = new HashMap<>();
        private String topic;
        private Buffer key;
        private Buffer content;

        public String topic() {
            return topic;
        }

        public long timestamp() {
            return timestamp;
        }

        public Buffer key() {
            return key;
        }

        public void key(Buffer key) {
            this.key = key;
        }

        public Buffer content() {
            return content;
        }

        public void content(Buffer content) {
            this.content = content;
        }

        public void content(String content) {
            this.content = Buffer.buffer(content);
        }

        public Map<String, Buffer> recordHeaders() {
            return recordHeaders;
        }

        public void putRecordHeader(String name, Buffer value) {
            recordHeaders.put(name, value);
        }

        public void removeRecordHeader(String name) {
            recordHeaders.remove(name);
        }

        public int sizeInBytes() {
            int size = (key == null ? 0 : key.length()) + (content == null ? 0 : content.length());
            for (Map.Entry<String, Buffer> header : recordHeaders.entrySet()) {
                size += header.getKey().getBytes().length + (header.getValue() == null ? 0 : header.getValue().length());
            }
            return size;
        }

        @Override
        public String toString() {
            return "key=" + key + ", value=" + content + ", headers=" + recordHeaders;
        }
    }
}
