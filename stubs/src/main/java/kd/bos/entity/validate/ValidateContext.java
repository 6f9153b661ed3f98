/* Stand-in for the kd.bos host platform: what a validator runs against (the bill's entity type). */
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType subEntityType;

    public ValidateContext(MainEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }
}
