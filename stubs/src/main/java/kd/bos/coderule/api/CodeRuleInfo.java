/* Stand-in for the kd.bos host platform: a coding rule (a bos_coderule row of the store): prefix and serial length for one entity. */
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private Object id;
    private String prefix;
    private int length;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
