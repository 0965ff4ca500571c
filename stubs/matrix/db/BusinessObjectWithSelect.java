/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

/** One business object found by a query, with the values of the query's selects. */
public class BusinessObjectWithSelect {
    private final Map<String, String> object;
    private final StringList selects;

    BusinessObjectWithSelect(Map<String, String> object, StringList selects) {
        this.object = object;
        this.selects = selects;
    }

    /** The value of a selected id, physicalid, name or attribute[NAME]; "" when not selected or not set. */
    public String getSelectData(String select) {
        String value = selects.contains(select) ? object.get(select) : null;
        return value == null ? "" : value;
    }
}
