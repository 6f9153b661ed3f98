/* Stand-in for the kd.bos host platform: the temporary file cache; files are kept in memory under a relative download URL until they expire or are taken away. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private static final String PREFIX = "tempfile/download.do?configKey=redis.serversForCache&id=";

    private static final class Entry {
        final String name;
        final byte[] content;
        final long expires;

        Entry(String name, byte[] content, long expires) {
            this.name = name;
            this.content = content;
            this.expires = expires;
        }
    }

    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes for timeout seconds and answers the relative URL they can be fetched by. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        try {
            files.put(id, new Entry(name, in.readAllBytes(), System.currentTimeMillis() + timeout * 1000L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return PREFIX + id;
    }

    /** The cached file behind the URL (relative or with a context path in front), or null when unknown or expired. */
    public InputStream getInputStream(String url) {
        Entry e = entry(url);
        return e == null ? null : new ByteArrayInputStream(e.content);
    }

    public void remove(String url) {
        int at = url == null ? -1 : url.lastIndexOf("id=");
        if (at >= 0) {
            files.remove(url.substring(at + 3));
        }
    }

    private Entry entry(String url) {
        int at = url == null ? -1 : url.lastIndexOf("id=");
        Entry e = at < 0 ? null : files.get(url.substring(at + 3));
        return e == null || e.expires < System.currentTimeMillis() ? null : e;
    }
}
