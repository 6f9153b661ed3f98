/* Stand-in for the kd.bos host platform: the page cache of a form. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
