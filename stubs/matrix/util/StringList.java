/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 */
package matrix.util;

import java.util.ArrayList;

/** A list of strings: ids, selects. */
public class StringList extends ArrayList<String> {
}
