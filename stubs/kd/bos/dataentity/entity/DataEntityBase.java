// Stand-in for the host platform's data entity base class (the platform cannot be had here).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
