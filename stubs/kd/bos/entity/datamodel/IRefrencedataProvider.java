// Stand-in for the host platform's loader of the base data that bills refer to.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IRefrencedataProvider {

    void loadReferenceData(Object[] dataEntities, DynamicObjectType type);
}
