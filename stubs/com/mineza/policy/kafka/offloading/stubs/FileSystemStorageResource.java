/*
 * Keeps each key as a file under a root folder, with a location as a subfolder; a failed write or
 * a missing key gives an error result rather than failing the Single.
 */
package com.mineza.policy.kafka.offloading.stubs;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.resource.api.ResourceConfiguration;
import io.gravitee.resource.storage.api.ReadResult;
import io.gravitee.resource.storage.api.Storage;
import io.gravitee.resource.storage.api.StorageResource;
import io.gravitee.resource.storage.api.WriteResult;
import io.gravitee.resource.storage.api.exception.InternalStorageException;
import io.gravitee.resource.storage.api.exception.NotFoundStorageException;
import io.reactivex.rxjava3.core.Single;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the storage resource, in real use a cloud object store that can't be reached from here: each key is
 * a file under a root folder, and each location a folder under it.
 */
public class FileSystemStorageResource extends StorageResource<ResourceConfiguration> implements Storage {

    private final Path root;

    public FileSystemStorageResource(Path root) {
        this.root = root;
    }

    @Override
    public Storage getStorage() {
        return this;
    }

    @Override
    public Single<WriteResult> write(String key, Buffer buffer) {
        final Path file = root.resolve(key);
        return Single.fromCallable(() -> {
            Files.createDirectories(file.getParent());
            return WriteResult.createSuccess(Files.write(file, buffer.getBytes()).toString());
        }).onErrorReturn(e -> WriteResult.createError(new InternalStorageException("Unable to write " + file, e)));
    }

    @Override
    public Single<WriteResult> write(String location, String key, Buffer buffer) {
        return write(location + "/" + key, buffer);
    }

    @Override
    public Single<ReadResult> read(String key) {
        final Path file = root.resolve(key);
        return Single.fromCallable(() -> Files.isRegularFile(file)
                ? ReadResult.createSuccess(Buffer.buffer(Files.readAllBytes(file)))
                : ReadResult.createError(new NotFoundStorageException("No such key: " + key)));
    }

    @Override
    public Single<ReadResult> read(String location, String key) {
        return read(location + "/" + key);
    }
}
