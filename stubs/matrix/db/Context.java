/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 *
 * A context here is a session on a stand-in server whose data comes from a plain text file, one
 * record a line; blank lines and lines starting with # are skipped:
 *   type VPLM_TYPE M1_TYPE           the dictionary maps the VPLM type name to the M1 type name
 *   object KEY=VALUE KEY=VALUE ...   a business object; the keys are type, vault, name, id,
 *                                    physicalid and attribute[NAME]; no value holds a blank
 */
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context {
    private final Map<String, String> m1TypeNames = new HashMap<String, String>();
    private final List<Map<String, String>> objects = new ArrayList<Map<String, String>>();
    private int transactionType;

    public Context(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("type") && words.length == 3) {
                m1TypeNames.put(words[1], words[2]);
            } else if (words[0].equals("object")) {
                Map<String, String> object = new HashMap<String, String>();
                for (int i = 1; i < words.length; i++) {
                    int equals = words[i].indexOf('=');
                    if (equals < 1) throw new IOException(dataFile + ": no KEY=VALUE in [" + line + "]");
                    object.put(words[i].substring(0, equals), words[i].substring(equals + 1));
                }
                objects.add(object);
            } else {
                throw new IOException(dataFile + ": not a record [" + line + "]");
            }
        }
    }

    /** The M1 type name that the dictionary maps the VPLM type name to, or null. */
    public String getM1TypeName(String vplmType) {
        return m1TypeNames.get(vplmType);
    }

    List<Map<String, String>> getObjects() {
        return objects;
    }

    /** 0 with no transaction open, 1 for a read transaction, 2 for an update one. */
    public int getTransactionType() {
        return transactionType;
    }

    public void start(boolean update) {
        transactionType = update ? 2 : 1;
    }

    /** The stand-in suspends no transaction, so there is nothing to resume. */
    public void resume() {
    }

    public boolean isTransactionActive() {
        return transactionType != 0;
    }
}
