/*
 * Tests the mapping services against the text data file that each test's new Context reads, so no
 * state carries over between tests. Covered: unique ids mapped to physical ids with and without a
 * context name, a caller-supplied provider and transaction, a raw where-clause fetch, the encoding
 * and parsing of source identifiers (including concurrent parsing), and reading a physical id out
 * of a target identifier.
 */
package com.ds.enovia.XPG.AdaptorInfra.Util;

import static com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraMappingServices.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.util.StringList;

import org.junit.Test;

public class XPGAdaptorInfraMappingServicesTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final String SAMPLE = "src/test/resources/sample-server.txt";
    /**
     * Holds 31 hex characters; each test appends one digit to make a 32-character id, so
     * PHYSICAL_ID + "1" is the id of PRD-0001.
     */
    private static final String PHYSICAL_ID = "3F2A0C5E11D04B7A9E6D2B8C4F1A7E0";
    /**
     * Written in the grammar that Query parses; it keeps only objects whose context name attribute
     * is PROJECT_A.
     */
    private static final String CONTEXT_IS_PROJECT_A = "attribute[CATMpgReference.V_ContextName]=='PROJECT_A'";

    /**
     * With no arguments this gives an empty list, which the empty-input test needs.
     */
    private static StringList list(String... items) {
        StringList list = new StringList();
        list.addAll(Arrays.asList(items));
        return list;
    }

    @Test
    public void mapsTheIdsOfTheDefaultContextAndLeavesOutIdsWithNoMapping() throws Exception {
        // Ids with no usable mapping are expected to be missing from the map, not present with a
        // null or empty value.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("PRD-0001", PHYSICAL_ID + "1"); // depth 3 target identifier
        expected.put("PRD-0002", PHYSICAL_ID + "2"); // depth 4 target identifier
        expected.put("PRD-0003", PHYSICAL_ID + "3"); // 32-character target identifier
        // PRD-0004's malformed target identifier comes first and leaves out that id alone
        assertEquals(expected, GetV6PhysicalIDFromUniqueIDList(null, new Context(SAMPLE), list("PRD-0001", "PRD-0002", "PRD-0003", "PRD-0004", "PRD-9999")));
    }

    @Test
    public void emptyListOrQuotedContextNameGivesNull() throws Exception {
        Context ctx = new Context(SAMPLE);
        // An empty id list is expected to give null rather than an empty map.
        assertNull(GetV6PhysicalIDFromUniqueIDList("COEXISTENCE", ctx, list()));
        // Query's grammar cannot express a quote inside a value, so such a context name is
        // expected to give null instead of a query.
        assertNull(GetV6PhysicalIDFromUniqueIDList("PROJECT'A", ctx, list("PRD-0100")));
    }

    @Test
    public void contextConditionRestrictsEveryId() throws Exception {
        // PRD-0001 maps in the default context but must drop out here, which shows the PROJECT_A
        // condition applies to every id.
        assertEquals(Collections.singletonMap("PRD-0100", PHYSICAL_ID + "4"),
                GetV6PhysicalIDFromUniqueIDList("PROJECT_A", new Context(SAMPLE), list("PRD-0001", "PRD-0100")));
    }

    @Test
    public void mapsWithTheGivenProviderInTheCallersTransaction() throws Exception {
        Context ctx = new Context(SAMPLE);
        // Opens a read transaction, type 1, before the call; the final false argument leaves that
        // transaction to this test.
        ctx.start(false);
        assertEquals(Collections.singletonMap("PBY-0001", "6f9619ff-8b86-d011-b42d-00c04fc964ff"),
                GetV6PhysicalIDFromUniqueIDList("PROJECT_A", ctx, list("PBY-0001"), "PBY", false));
    }

    @Test
    public void fetchesTheObjectsThatTheWhereClauseSelects() throws Exception {
        // The context opens no transaction and Query.getIterator throws without one, so this call
        // must start its own.
        QueryIterator rows = FetchQueryWithWhereClause(new Context(SAMPLE), "PLMMappingReference", CONTEXT_IS_PROJECT_A, list("name"), (short) 1000);
        List<String> names = new ArrayList<String>();
        while (rows.hasNext()) names.add(rows.next().getSelectData("name"));
        // Rows come back in the data file's order, because getIterator walks the context's objects
        // in list order.
        assertEquals(Arrays.asList("map-0100", "map-pby-0001"), names);
    }

    @Test
    public void fetchWithNoTransactionLeftToTheCallerGivesNull() throws Exception {
        // With the transaction left to the caller and none open, null is expected instead of a
        // MatrixException.
        assertNull(FetchQueryWithWhereClause(new Context(SAMPLE), "PLMMappingReference", CONTEXT_IS_PROJECT_A, list("name"), (short) 1000, false));
    }

    @Test
    public void encodesAStableIdAsSourceIdentifier() {
        // The parsing test reuses this exact string, so any change to the encoding must change
        // both tests.
        assertEquals("50524F0400000041424344070000005850444D584D4C", EncodeStableIdLikeSourceIdentifier("ABCD", "XPDMXML"));
    }

    @Test
    public void parsesTheStableIdOfItsOwnProviderAndSignatureOnly() throws Exception {
        String pbyIdentifier = EncodeStableIdLikeSourceIdentifier("PBY-0001", "PBY");
        assertEquals("PBY-0001", parseSourceIdentifier("PBY", pbyIdentifier));
        // The one-argument form accepts only this signature; the PBY identifier gives null, and so
        // does a string that differs only in its first six characters.
        assertEquals("ABCD", parseSourceIdentifier("50524F0400000041424344070000005850444D584D4C"));
        assertNull(parseSourceIdentifier(pbyIdentifier));
        assertNull(parseSourceIdentifier("58595A0400000041424344070000005850444D584D4C"));
        // server threads parsing at the same time
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<String>> parsed = new ArrayList<Future<String>>();
        // Submits 4000 parses to 4 threads; every one must give PBY-0001, so parsing must not
        // share state between calls.
        for (int i = 0; i < 4000; i++) parsed.add(threads.submit(() -> parseSourceIdentifier("PBY", pbyIdentifier)));
        for (Future<String> each : parsed) assertEquals("PBY-0001", each.get());
        // Each get() has already blocked until its task finished, so shutting down here cuts no
        // work short.
        threads.shutdown();
    }

    /**
     * In the first case the expected physical id is the identifier's last 32 characters; a format
     * the reader does not accept gives an empty string, not null or an exception.
     */
    @Test
    public void readsThePhysicalIdOfATargetIdentifier() {
        // depth 4, with its classification byte 52
        assertEquals(PHYSICAL_ID + "9", fromTargetIDToPhysical("0101430000000178010000000400000076706C6D840300000073746407000000504C4D436F72650C000000504C4D5265666572656E636552013F2A0C5E11D04B7A9E6D2B8C4F1A7E09"));
        // format 2 in place of 1
        assertEquals("", fromTargetIDToPhysical("0101420000000178010000000400000076706C6D830300000073746407000000504C4D436F72650C000000504C4D5265666572656E6365023F2A0C5E11D04B7A9E6D2B8C4F1A7E09"));
    }
}
