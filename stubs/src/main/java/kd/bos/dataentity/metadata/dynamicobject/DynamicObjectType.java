/* Stand-in for the kd.bos host platform: an entity type, named by its key; it knows the properties its rows have been given. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The one type of that name. */
    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, kd.bos.entity.BillEntityType::new);
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public void register(String property) {
        properties.computeIfAbsent(property, p -> () -> p);
    }

    /** Reads yyyy-MM-dd, optionally followed by HH:mm(:ss); null when the text is no date. */
    public static Date parseDate(String text) {
        String t = text.trim().replace('T', ' ');
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (t.length() == p.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(t);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
