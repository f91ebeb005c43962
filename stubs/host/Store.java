// Host stand-in: the in-memory database. One table per stored entity (an entity with a base is
// stored on its base's table), rows kept as copies of their own entity type, ids from one
// generator, and the push links between source and target bills. A row loaded by its id through an
// entity with a base is any row of that table (a trade of any kind through tm_forex_forward). What a
// transaction of its own (TX.requiresNew) commits is kept through the rollback of an enclosing one.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Store {

    /** A push link: the target bill was made from the source bill. */
    public static final class Link {
        public final String source;
        public final long sourceId;
        public final String target;
        public final long targetId;

        public Link(String source, long sourceId, String target, long targetId) {
            this.source = source;
            this.sourceId = sourceId;
            this.target = target;
            this.targetId = targetId;
        }
    }

    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static List<Link> links = new ArrayList<>();
    /** The rows written, as {table, id}, in order. */
    private static List<Object[]> touched = new ArrayList<>();
    /** What transactions of their own committed: {table, id, row or null} and {links added, links removed}. */
    private static List<Object[]> kept = new ArrayList<>();
    private static long lastId = 1000000L;
    /** Ids from this up (the platform's own long ids, such as product types) never come from the generator. */
    private static final long FOREIGN_IDS = 100000000000000L;

    private Store() {
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    private static void seen(long id) {
        if (id < FOREIGN_IDS) {
            lastId = Math.max(lastId, id);
        }
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
        links = new ArrayList<>();
        touched = new ArrayList<>();
        kept = new ArrayList<>();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Metadata.type(entity).getStorage(), t -> new LinkedHashMap<>());
    }

    /** Whether rows of entity rowEntity are rows of entity (the same, or entity is one of its bases). */
    public static boolean isA(String rowEntity, String entity) {
        for (String e = rowEntity; e != null; e = Metadata.base(e)) {
            if (e.equals(entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a copy of the bill, first giving the bill and its entry rows ids where they have none. A bill
     * loaded through another entity of the table updates the stored row in that entity's properties; the row
     * keeps its entity.
     * An entry row alone (saved as rows are updated) replaces the stored row of its id.
     */
    public static void save(DynamicObject bill) {
        if (!(bill.getDataEntityType() instanceof MainEntityType)) {
            saveRow(bill);
            return;
        }
        giveIds(bill);
        long id = bill.getLong("id");
        seen(id);
        DynamicObjectType type = bill.getDataEntityType();
        DynamicObject stored = table(type.getName()).get(id);
        DynamicObject row = bill.cloneAs(type, false);
        if (stored != null && !stored.getDataEntityType().getName().equals(type.getName())) {
            row = bill.cloneAs(stored.getDataEntityType(), false);
            for (IDataEntityProperty property : stored.getDataEntityType().getProperties()) {
                Prop prop = (Prop) property;
                if (type.getProperty(prop.name) == null) {
                    row.set(prop.name, stored.get("ref".equals(prop.kind) ? prop.name + "_id" : prop.name));
                }
            }
        }
        table(type.getName()).put(id, row);
        touched.add(new Object[]{Metadata.type(type.getName()).getStorage(), id});
        Convert.linkSaved(bill);
    }

    private static void saveRow(DynamicObject row) {
        String entry = row.getDataEntityType().getName();
        for (Map<Long, DynamicObject> rows : tables.values()) {
            for (DynamicObject bill : rows.values()) {
                Prop prop = (Prop) bill.getDataEntityType().getProperty(entry);
                if (prop == null || !"entry".equals(prop.kind)) {
                    continue;
                }
                DynamicObjectCollection stored = bill.getDynamicObjectCollection(entry);
                for (int i = 0; i < stored.size(); i++) {
                    if (stored.get(i).getLong("id") == row.getLong("id")) {
                        stored.set(i, row.cloneAs(prop.itemType, false));
                        touched.add(new Object[]{((MainEntityType) bill.getDataEntityType()).getStorage(), bill.getLong("id")});
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no stored " + entry + " row " + row.getLong("id"));
    }

    private static void giveIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", newId());
        }
        seen(row.getLong("id"));
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (((Prop) property).isCollection()) {
                for (DynamicObject entryRow : (DynamicObjectCollection) row.get(property.getName())) {
                    giveIds(entryRow);
                }
            }
        }
    }

    /** A copy of the row with this id typed as the entity (for an entity with a base, any row of its table), or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(Prop.toNumberOrZero(id));
        return row == null || !isA(row.getDataEntityType().getName(), entity) && Metadata.base(entity) == null ? null
                : row.cloneAs(Metadata.type(entity), false);
    }

    public static DynamicObject loadRef(String entity, Object id) {
        return Metadata.exists(entity) ? load(entity, id) : null;
    }

    /** Copies of all rows of the entity, typed as the entity. */
    public static List<DynamicObject> rows(String entity) {
        return rows(entity, false);
    }

    /** Copies of all rows of the entity, or with wholeTable of every row of its table, typed as the entity. */
    public static List<DynamicObject> rows(String entity, boolean wholeTable) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (wholeTable || isA(row.getDataEntityType().getName(), entity)) {
                rows.add(row.cloneAs(Metadata.type(entity), false));
            }
        }
        return rows;
    }

    public static boolean delete(String entity, Object id) {
        long pk = Prop.toNumberOrZero(id);
        links.removeIf(l -> l.sourceId == pk || l.targetId == pk);
        touched.add(new Object[]{Metadata.type(entity).getStorage(), pk});
        return table(entity).remove(pk) != null;
    }

    public static void link(String source, long sourceId, String target, long targetId) {
        links.add(new Link(source, sourceId, target, targetId));
    }

    public static List<Link> links() {
        return links;
    }

    public static Map<String, Map<Long, DynamicObject>> tables() {
        return tables;
    }

    /** A copy of everything stored, for restore when a transaction rolls back. */
    public static Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((name, rows) -> {
            Map<Long, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, row.cloneAs(row.getDataEntityType(), false)));
            copy.put(name, rowsCopy);
        });
        return new Object[]{copy, new ArrayList<>(links), touched.size(), kept.size()};
    }

    /** Puts the store back as it was at the snapshot, but for what transactions of their own committed since. */
    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        Object[] state = (Object[]) snapshot;
        tables = (Map<String, Map<Long, DynamicObject>>) state[0];
        links = (List<Link>) state[1];
        for (Object[] write : kept.subList((int) state[3], kept.size())) {
            if (write.length == 2) {
                links.addAll((List<Link>) write[0]);
                links.removeAll((List<Link>) write[1]);
            } else if (write[2] == null) {
                tables.computeIfAbsent((String) write[0], t -> new LinkedHashMap<>()).remove(write[1]);
            } else {
                DynamicObject row = (DynamicObject) write[2];
                tables.computeIfAbsent((String) write[0], t -> new LinkedHashMap<>()).put((Long) write[1], row.cloneAs(row.getDataEntityType(), false));
            }
        }
    }

    /** Keeps what was written since the snapshot through the restore of any enclosing transaction. */
    @SuppressWarnings("unchecked")
    public static void keep(Object snapshot) {
        Object[] state = (Object[]) snapshot;
        for (Object[] key : touched.subList((int) state[2], touched.size())) {
            DynamicObject row = tables.getOrDefault((String) key[0], new LinkedHashMap<>()).get((Long) key[1]);
            kept.add(new Object[]{key[0], key[1], row == null ? null : row.cloneAs(row.getDataEntityType(), false)});
        }
        List<Link> before = (List<Link>) state[1];
        List<Link> added = new ArrayList<>(links);
        added.removeAll(before);
        List<Link> removed = new ArrayList<>(before);
        removed.removeAll(links);
        kept.add(new Object[]{added, removed});
    }
}
