/* Stand-in for the Kingdee Cosmic platform: TempFileCache (files kept in memory by url). */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /**
     * Here timeoutSeconds is ignored and files stay in a static map until removed, unlike the
     * platform, where temporary files expire.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
            String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
            FILES.put(url, bytes);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = FILES.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public boolean exists(String url) {
        return FILES.containsKey(url);
    }

    public void remove(String url) {
        FILES.remove(url);
    }
}
