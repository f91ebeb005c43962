// Stand-in for the host platform's convert rule service: the rule files (rules/<id>.json in a class
// path folder) whose "source" and "target" are the given entities, in the order of their ids.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.entity.botp.ConvertRuleElement;

public final class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    public static List<ConvertRuleElement> loadRules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (String id : ruleIds()) {
            JSONObject rule = Metadata.rule(id);
            if (source.equals(rule.getString("source")) && target.equals(rule.getString("target"))) {
                rules.add(new ConvertRuleElement(id));
            }
        }
        return rules;
    }

    private static TreeSet<String> ruleIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> dirs = ConvertMetaServiceHelper.class.getClassLoader().getResources("rules");
            for (URL dir : Collections.list(dirs)) {
                try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                    files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                            .forEach(n -> ids.add(n.substring(0, n.length() - 5)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
