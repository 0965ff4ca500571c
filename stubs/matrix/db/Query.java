/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 *
 * The where expression is terms attribute[NAME]=='VALUE' joined by AND and OR, AND binding
 * tighter than OR, with parentheses grouping.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|AND\\b|OR\\b|(attribute\\[[^\\]]+\\])\\s*==\\s*'([^']*)')");

    private String type;
    private String vaultPattern = "*";
    private String whereExpression;
    private final List<MatchResult> tokens = new ArrayList<MatchResult>();
    private int next;

    /** The stand-in keeps no server session, so opening and closing a query hold nothing. */
    public void open(Context ctx) {
    }

    public void close(Context ctx) {
    }

    /** The stand-in's types have no subtypes, so expanding adds nothing. */
    public void setExpandType(boolean expand) {
    }

    /** A vault name in which * stands for any run of characters. */
    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String whereExpression) {
        this.whereExpression = whereExpression;
    }

    /**
     * Runs the query in the context's read transaction. The stand-in holds every row in memory, so
     * maxRows, the size of one fetch from the server, bounds nothing here.
     */
    public QueryIterator getIterator(Context ctx, StringList selects, short maxRows) throws MatrixException {
        if (!ctx.isTransactionActive()) throw new MatrixException("No transaction active");
        Predicate<Map<String, String>> where = parse(whereExpression);
        String vaultRegex = ("\\Q" + vaultPattern + "\\E").replace("*", "\\E.*\\Q");
        List<BusinessObjectWithSelect> rows = new ArrayList<BusinessObjectWithSelect>();
        for (Map<String, String> object : ctx.getObjects()) {
            if (type.equals(object.get("type")) && String.valueOf(object.get("vault")).matches(vaultRegex) && where.test(object)) {
                rows.add(new BusinessObjectWithSelect(object, selects));
            }
        }
        return new QueryIterator(rows.iterator());
    }

    private Predicate<Map<String, String>> parse(String expression) throws MatrixException {
        tokens.clear();
        next = 0;
        Matcher matcher = TOKEN.matcher(expression);
        int end = 0;
        while (matcher.region(end, expression.length()).lookingAt()) {
            tokens.add(matcher.toMatchResult());
            end = matcher.end();
        }
        Predicate<Map<String, String>> where = orTerms();
        if (next < tokens.size() || !expression.substring(end).trim().isEmpty()) throw syntaxError();
        return where;
    }

    private Predicate<Map<String, String>> orTerms() throws MatrixException {
        Predicate<Map<String, String>> where = andTerms();
        while (accept("OR")) where = where.or(andTerms());
        return where;
    }

    private Predicate<Map<String, String>> andTerms() throws MatrixException {
        Predicate<Map<String, String>> where = term();
        while (accept("AND")) where = where.and(term());
        return where;
    }

    private Predicate<Map<String, String>> term() throws MatrixException {
        if (accept("(")) {
            Predicate<Map<String, String>> where = orTerms();
            if (!accept(")")) throw syntaxError();
            return where;
        }
        if (next == tokens.size() || tokens.get(next).group(2) == null) throw syntaxError();
        final String attribute = tokens.get(next).group(2);
        final String value = tokens.get(next++).group(3);
        return object -> value.equals(object.containsKey(attribute) ? object.get(attribute) : "");
    }

    private boolean accept(String word) {
        if (next == tokens.size() || !tokens.get(next).group(1).equals(word)) return false;
        next++;
        return true;
    }

    private MatrixException syntaxError() {
        return new MatrixException("Where expression does not parse: " + whereExpression);
    }
}
