// Stand-in for the host platform's bill (main entity) type; base is the entity its rows are stored on.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String base;

    public MainEntityType(String name, String base) {
        super(name);
        this.base = base;
    }

    /** The entity whose table holds this entity's rows: its base entity, or itself. */
    public String getStorage() {
        return base == null ? getName() : base;
    }
}
