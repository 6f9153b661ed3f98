/* Stand-in for the kd.bos host platform: the cache factory; it hands out the one temporary file cache. */
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
