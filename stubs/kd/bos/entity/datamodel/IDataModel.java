// Stand-in for the host platform's form data model (handed in by a form, never made by operations).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObjectType getDataEntityType();

    Object getValue(String name);
}
