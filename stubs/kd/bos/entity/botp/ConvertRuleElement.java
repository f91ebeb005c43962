// Stand-in for the host platform's convert rule: a rule file rules/<id>.json (host.Metadata.rule).
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final String id;

    public ConvertRuleElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
