/* Stand-in for the kd.bos host platform: the type of a bill. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
