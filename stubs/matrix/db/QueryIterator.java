/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 */
package matrix.db;

import java.util.Iterator;

/** Walks the business objects that a query found. */
public class QueryIterator {
    private final Iterator<BusinessObjectWithSelect> rows;

    QueryIterator(Iterator<BusinessObjectWithSelect> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public BusinessObjectWithSelect next() {
        return rows.next();
    }

    /** The stand-in holds its rows in memory, so no server cursor is released. */
    public void close() {
    }
}
