// Stand-in for the host platform's query result set: the rows read at once, walked by one cursor.
package kd.bos.algo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {

    private List<Row> rows;
    private int at;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return at < rows.size();
    }

    public Row next() {
        return rows.get(at++);
    }

    /** The same cursor, as an iterator. */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Releases the rows; the set reads as empty afterwards. */
    public void close() {
        rows = Collections.emptyList();
        at = 0;
    }
}
