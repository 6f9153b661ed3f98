/* Stand-in for the kd.bos host platform: a multi-language text, held here in one language. */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map.isEmpty() ? null : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
