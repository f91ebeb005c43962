// Stand-in for the framework library's model agent: one face over a bill, so that cash-flow
// builders read the bill's values the same way wherever it comes from, and carry the operation's
// parameters (a map of texts) beside it. The project only wraps loaded bills (DynamicObject).
package kd.tmc.fbp.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ModelAgent {

    private DynamicObject model;
    private Map<String, String> param = new HashMap<>();

    public ModelAgent(DynamicObject model) {
        this.model = model;
    }

    /** The wrapped bill. */
    public Object getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public DynamicObject getDynamicObject() {
        return model;
    }

    /** The bill's value of the property: text, number, date, base data row or entry rows. */
    public Object getValue(String name) {
        return model.get(name);
    }

    /** The parameters handed to the builders; empty until setParam. */
    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }
}
