/* Stand-in for the Kingdee Cosmic platform: FileService (files kept in memory by path). */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public InputStream getInputStream(String path) {
        byte[] b = files.get(path);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public String upload(String path, InputStream in) {
        try {
            files.put(path, in == null ? new byte[0] : in.readAllBytes());
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }
}
