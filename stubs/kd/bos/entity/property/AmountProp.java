// Stand-in for the host platform's amount property type.
package kd.bos.entity.property;

import host.Prop;

public class AmountProp extends Prop {

    public AmountProp(String name, String displayName) {
        super(name, "amount", null, displayName);
    }
}
