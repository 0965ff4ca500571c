/*
 * Looks up physical ids for a list of unique ids by querying mapping reference objects. Each
 * unique id is encoded into an upper-case hex source identifier (the bytes "PRO", a
 * length-prefixed id and a length-prefixed provider name). All the encoded ids are OR-ed into one
 * where expression limited to a context name, and the query runs inside a read transaction. For
 * each row, the target identifier is either taken as it is or decoded from a hex binary layout
 * into 32 hex digits, and the row's source identifier is mapped back to the caller's id through a
 * side map. parseSourceIdentifier reverses the encoding, and the small byte readers below return
 * zero or an empty string when the buffer is too short.
 */
package com.ds.enovia.XPG.AdaptorInfra.Util;

import com.dassault_systemes.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.dassault_systemes.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.matrixone.vplm.m1mapping.MappingManager;
import com.matrixone.vplm.m1mapping.Mapping_VPLM_CLASS;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.HashMap;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;

public class XPGAdaptorInfraMappingServices {
    private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger( XPGAdaptorInfraMappingServices.class);

    /**
     * Uses the default provider through the one-argument encoder and always asks for a read
     * transaction to be started.
     */
    public static HashMap<String,String> GetV6PhysicalIDFromUniqueIDList(String sMappingTableContext, Context ctx,StringList properties) {
        return GetV6PhysicalIDFromUniqueIDList(sMappingTableContext,ctx,properties,null,true);
    }
    
    /**
     * Returns null for empty input or a context name that holds a quote, and otherwise a map that
     * may be empty. Keys are the caller's ids and values are physical ids.
     */
    public static HashMap<String,String> GetV6PhysicalIDFromUniqueIDList(String sMappingTableContext, Context ctx, StringList properties, String sOltpType, boolean startTransaction) {
        logger.debug("GetMappingTablePhysicalIDsAndTypes");

        //Unique id to physical id map
        HashMap<String,String> uniqueToPhysMap= new HashMap<String,String>();
        
        //Encoded source identifier to original unique id map
        HashMap<String,String> sourceIdentifierToUuidMap = new HashMap<String,String>();


        // Null input and an empty list both give null, which is distinct from the empty map
        // returned when nothing matches.
        if (properties == null || properties.size() < 1) return null;

        String selectedOltpType = "COEXISTENCE";
        String sOltpTypeToQuery;


        // A null or empty context name falls back to "COEXISTENCE".
        if (sMappingTableContext != null && sMappingTableContext.length() >= 1)
            sOltpTypeToQuery = sMappingTableContext;
        else
            sOltpTypeToQuery = selectedOltpType;
        logger.debug("MappingTableContex [" + sOltpTypeToQuery + "]");
        // A quote would end the quoted literal in the where expression built below, so such a name
        // is rejected before any query is made.
        if (sOltpTypeToQuery.indexOf('\'') >= 0) {
            logger.error("Invalid mapping table context name");
            return null;
        }

        String sWhereExp = null;
        for (int uidIndex = 0; uidIndex < properties.size(); uidIndex++) {

            //Encode the unique id as a source identifier
            String sSourceIdentifier;
            // A non-null sOltpType becomes the provider name inside the encoding; null selects the
            // "XPDMXML" provider through the one-argument overload.
            if (sOltpType != null) {
                sSourceIdentifier = EncodeStableIdLikeSourceIdentifier(properties.get(uidIndex), sOltpType);
            } else {
                sSourceIdentifier = EncodeStableIdLikeSourceIdentifier(properties.get(uidIndex));
            }
            // The side map is keyed by the encoded form because the query returns encoded values.
            // Encoded strings contain only hex digits, so they can be quoted without escaping.
            // Duplicate input ids encode identically and simply overwrite one entry.
            sourceIdentifierToUuidMap.put(sSourceIdentifier, properties.get(uidIndex));            
            
            // The first id starts the expression and each later id is appended with OR. For
            // example, two ids give "attr=='A' OR attr=='B'" before the context test is added.
            if (uidIndex == 0) {
                sWhereExp = "attribute[CATMpgReference.V_SourceIdentifier]==\'" + sSourceIdentifier + "\'";
            } else {
                sWhereExp += " OR attribute[CATMpgReference.V_SourceIdentifier]==\'" + sSourceIdentifier + "\'";
            }
        }
        // The parentheses keep all the OR terms together, so the context-name test applies to
        // every id and not only to the last one.
        if (sOltpTypeToQuery != null) {
            sWhereExp = "(" + sWhereExp + ") AND attribute[CATMpgReference.V_ContextName]==\'" + sOltpTypeToQuery + "\'";
        }

        // The selects include both identifier attributes, because each row is read back through
        // them below.
        StringList objSelect = new StringList();
        objSelect.add("id");
        objSelect.add("physicalid");
        objSelect.add("name");
        objSelect.add("attribute[CATMpgReference.V_Master]");

        objSelect.add("attribute[CATMpgReference.V_TargetIdentifier]");
        objSelect.add("attribute[CATMpgReference.V_SourceIdentifier]");

        //Execute the Query
        if (ctx == null) logger.error("M1 context is null. Query Impossible");
        QueryIterator queryIterator = null;
		System.out.println("whereExp="+ sWhereExp);
        // The business object type is resolved through the dictionary mapping, and 1000 is passed
        // as the row limit of the iterator.
        queryIterator = FetchQueryWithWhereClause(ctx, GetM1TypeName(ctx, "CATMpgReference"), sWhereExp, objSelect, (short) 1000, startTransaction);
        BusinessObjectWithSelect objWithSelect = null;
        if (queryIterator == null || !queryIterator.hasNext()) System.out.println("queryIterator2 NULL");
    
        try {
            // A null iterator means FetchQueryWithWhereClause caught a MatrixException, so the
            // method returns an empty map.
            if (queryIterator != null) {
                while (queryIterator.hasNext()) {
                    System.out.println("item found");					
                    objWithSelect = (BusinessObjectWithSelect) queryIterator.next();
                    /**Get Target Identifier */
                    String sTargetIdentifier = objWithSelect.getSelectData("attribute[CATMpgReference.V_TargetIdentifier]");
                    System.out.println("targetId=" + sTargetIdentifier);
                    int idSize = sTargetIdentifier.length();
                    String physID = null;
                    // For PBY or a 32-character id the target identifier already is the physical id.
                    if ((sOltpType != null && sOltpType.compareTo("PBY") == 0) || idSize == 32) {
                        System.out.println("targetId=physicalid=>" + sTargetIdentifier);
                        physID = sTargetIdentifier;
                    } else {
                        try {
                            sTargetIdentifier = sTargetIdentifier.substring(6); // Skip the 6-character prefix
                            if (sTargetIdentifier == null) continue;

                            // The decoding returns null for an empty id or zero items. For a
                            // format other than 1 it returns an empty string, which passes the
                            // null check below.
                            physID = fromTargetIDToPhysical(sTargetIdentifier);
                        } catch (RuntimeException malformedRow) {
                            // Only this row is skipped; the other rows are still mapped.
                            logger.error("Malformed target identifier, row skipped", malformedRow);
                        }
                    }
                    // Only a null physical id drops the row.
                    if (physID == null) continue;
                    String sSourceIdentifierUniqueName = objWithSelect.getSelectData("attribute[CATMpgReference.V_SourceIdentifier]");
                    // The lookup needs the stored attribute to be exactly the string this class
                    // encoded, including its upper case. Otherwise the key is null.
                    String sUniqueId= sourceIdentifierToUuidMap.get(sSourceIdentifierUniqueName);
                    System.out.println("SourceId=" + sSourceIdentifierUniqueName);
                    System.out.println("tmpUniqueID="+sUniqueId);
                    System.out.println("PhysicalID=" + physID);
					uniqueToPhysMap.put(sUniqueId, physID);
                    System.out.println("-----------------------------------------");
                    System.out.println("");
    
                }
            }
            // The iterator is closed on the normal path here. The catch below closes it after any
            // failure, and entries added before that failure stay in the returned map.
            if (queryIterator != null) {
                queryIterator.close();
                queryIterator = null;
            }
        } catch (Exception ex) {
            logger.error("MatrixException: QueryIterator next issue");
            ex.printStackTrace();
            try {
                if (queryIterator != null) queryIterator.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
        }

        return uniqueToPhysMap;
    
    }
        
    /**
     * Always starts or joins a read transaction before fetching.
     */
    public static QueryIterator FetchQueryWithWhereClause(Context context, String strTypeCode, String strWhereExp, StringList objSelectList, short objSelectMaxRows) {
        return FetchQueryWithWhereClause(context,strTypeCode, strWhereExp,objSelectList,objSelectMaxRows,true);
    }

    /**
     * Runs a type query that includes subtypes, with the vault pattern "vplm", and returns its
     * iterator. The caller must read and close that iterator. The query object is closed at once,
     * and on MatrixException the method returns null after trying to close the query.
     */
    public static QueryIterator FetchQueryWithWhereClause(Context context, String strTypeCode, String strWhereExp, StringList objSelectList, short objSelectMaxRows,boolean startTransaction) {
        QueryIterator queryIterator = null;
        Query query = new Query();
        try {
            query.open(context);
            query.setExpandType(true);
            query.setVaultPattern("vplm");
            query.setBusinessObjectType(strTypeCode);
            query.setWhereExpression(strWhereExp);
            // The transaction has to be in place before getIterator, because rows are fetched
            // through it. Callers already inside a transaction pass false.
            if (startTransaction) QCSstartReadTransaction(context);
            queryIterator = query.getIterator(context, objSelectList, objSelectMaxRows);
            query.close(context);
            return queryIterator;
        } catch (MatrixException mex) {
            logger.error("MatrixException: QueryIterator next issue");
            mex.printStackTrace();
            try {
                query.close(context);
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Branches on the value of getTransactionType. For 0 it calls start(false). For 1 it does
     * nothing. For any other value, including 3 (which is logged first), it calls resume and then
     * start(false). It only logs when no transaction is active afterward and does not throw.
     */
    private static void QCSstartReadTransaction(Context context) throws MatrixException {
        if (3 == context.getTransactionType()) logger.error("transaction aborting");
        if (0 == context.getTransactionType()) context.start(false);
        else if (1 != context.getTransactionType()) {
            context.resume();
            context.start(false);
        }
        if (!context.isTransactionActive()) logger.error("startReadTransaction TRANSACTION NOT ACTIVE !!!!!!!!!");
    }

    /**
     * Uses the provider name "XPDMXML"; parseSourceIdentifier(String) expects the same default.
     */
    private static String EncodeStableIdLikeSourceIdentifier(String sID) {
        return EncodeStableIdLikeSourceIdentifier(sID, "XPDMXML");
    }

    /**
     * Worked example: stableId "AB" and provider "X" give the bytes 50 52 4F, 02 00 00 00, 41 42,
     * 01 00 00 00, 58, which is 14 bytes and becomes "50524F0200000041420100000058".
     */
    public static String EncodeStableIdLikeSourceIdentifier(String stableId, String provider) {
        String chSignature = "PRO";
        byte[] byteStable = stableId.getBytes();
        byte[] byteProviderName = provider.getBytes();
        int lStableIdSize = byteStable.length;
        int lProviderIdSize = byteProviderName.length;

        int cnt = 0;
        // The sizes are byte counts in the default charset.
        byte[] result = new byte[chSignature.length() + lStableIdSize + 4 + lProviderIdSize + 4];

        byte[] byteSignature = chSignature.getBytes();
        //Fill the result with the signature
        for (int i = 0; i < byteSignature.length; i++) {
            result[cnt++] = byteSignature[i];
        }

        //Fill it with the stableId length
        byte[] byteStableIdSize = intToByteArray(lStableIdSize);
        for (int i = 0; i < byteStableIdSize.length; i++) {
            result[cnt++] = byteStableIdSize[i];
        }

        //Fill it with the stableId
        for (int i = 0; i < byteStable.length; i++) {
            result[cnt++] = byteStable[i];
        }

        //Fill it with the provider id length
        byte[] byteProviderIdSize = intToByteArray(lProviderIdSize);
        for (int i = 0; i < byteProviderIdSize.length; i++) {
            result[cnt++] = byteProviderIdSize[i];
        }

        //Fill it with the provider id
        for (int i = 0; i < byteProviderName.length; i++) {
            result[cnt++] = byteProviderName[i];
        }

        //Now convert into String
        BigInteger bigInteger = new BigInteger(result);
        return bigInteger.toString(16).toUpperCase();
    }
    /**
     * Layout: endian marker, version marker, 4-byte length, version, item count, then per item
     * repo, depth, custo, domain and name, an optional classification byte, the format byte and 16
     * id bytes. Returns null for an empty id or when the item count is 0.
     */
    public static String fromTargetIDToPhysical(String targetID) {
        // Decodes one or more items of the layout described above and keeps the physical id of the
        // last item. A string that is not valid hex throws NumberFormatException from StringToSeq.
        logger.debug("fromTargetIDToPhysical[" + targetID + "]");
        String physID = null;
        // Offsets count from the start of the array returned by BigInteger.toByteArray, which is
        // the minimal two's-complement form of the hex value.
        byte[] targetIDByte = StringToSeq(targetID);
        if (targetIDByte == null) return null;
        int cursor = 0;
        /**get Endian Marker*/
        char endianMarker = readChar(cursor, targetIDByte);
        System.out.println(cursor + "--Endian Marker:" + Character.toString(endianMarker));
        cursor += 1;

        /**get Version Marker*/
        char versionMarker = readChar(cursor, targetIDByte);
        System.out.println(cursor + "--Version Marker:" + Character.toString(versionMarker));
        cursor += 1;

        /**get Length*/
        int length = readInt(cursor, targetIDByte);
        System.out.println(cursor + "--length:" + length);
        cursor += 4;

        /**get Version*/
        char version = readChar(cursor, targetIDByte);
        System.out.println(cursor + "--version:" + Character.toString(version));
        cursor += 1;
        /**get nbItems*/
        int nbItems = readULong(cursor, targetIDByte);
        System.out.println(cursor + "--nbItems:" + nbItems);
        // readULong may read a marker byte plus up to four more bytes, so this field is stepped
        // over as a fixed five bytes.
        cursor += 5;

        //for each item, get proxy
        for (int i = 0; i < nbItems; i++) {

            //repository
            int lengthRepo = readInt(cursor, targetIDByte);
            System.out.println(cursor + "--lengthRepo:" + lengthRepo);
            cursor += 4;
            String tRepo = readString(cursor, lengthRepo, targetIDByte);
            logger.debug("fromTargetIDToPhysical repo =" + tRepo);
            System.out.println(cursor + "--fromTargetIDToPhysical repo =" + tRepo);
            // Depth is read at the byte just after the repository name, and the cursor steps one
            // byte for it below. A first byte such as 0x84 has its high bit set, so its low seven
            // bits give depth 4.
            int depth = readULong(cursor + lengthRepo, targetIDByte);
            logger.debug("fromTargetIDToPhysical depth =" + depth);
            System.out.println((cursor + lengthRepo) + "--fromTargetIDToPhysical depth =" + depth);

            //custo
            cursor += lengthRepo + 1;
            int lengthCusto = readInt(cursor, targetIDByte);
            System.out.println(cursor + "--lengthCusto:" + lengthCusto);
            cursor += 4;
            String tCusto = readString(cursor, lengthCusto, targetIDByte);
            logger.debug("fromTargetIDToPhysical custo =" + tCusto);
            System.out.println(cursor + "--fromTargetIDToPhysical custo =" + tCusto);
            cursor += lengthCusto;

            //Domain
            int lengthDomain = readInt(cursor, targetIDByte);
            System.out.println(cursor + "--lengthDomain:" + lengthDomain);
            cursor += 4;
            String tDomain = readString(cursor, lengthDomain, targetIDByte);
            logger.debug("fromTargetIDToPhysical domain =" + tDomain);
            System.out.println(cursor + "--fromTargetIDToPhysical domain =" + tDomain);
            cursor += lengthDomain;

            //Name
            int lengthName = readInt(cursor, targetIDByte);
            System.out.println(cursor + "--lengthName:" + lengthName);
            cursor += 4;
            String tName = readString(cursor, lengthName, targetIDByte);
            logger.debug("fromTargetIDToPhysical name =" + tName);
            System.out.println(cursor + "--fromTargetIDToPhysical name =" + tName);
            cursor += lengthName;

            // Only depth 4 has a classification byte before the format byte; any other depth goes
            // straight to the format byte.
            if (depth == 4) {
                char classification = readChar(cursor, targetIDByte);
                logger.debug("fromTargetIDToPhysical Classification =" + classification);
                System.out.println(cursor + "--fromTargetIDToPhysical Classification =" + Character.toString(classification));
                cursor += 1;
            }
            char formatPhys = readChar(cursor, targetIDByte);
            logger.debug("fromTargetIDToPhysical formatPhys =" + formatPhys);
            System.out.println(cursor + "--fromTargetIDToPhysical formatPhys =" + Character.toString(formatPhys));
            cursor += 1;
            // Format 1 turns the next 16 bytes into 32 hex digits. Any other format gives an empty
            // string, but the cursor still steps over 16 bytes.
            String physId = readCATPLMID_Any(formatPhys, cursor, targetIDByte);
            logger.debug("fromTargetIDToPhysical physId =" + physId);
            System.out.println(cursor + "--fromTargetIDToPhysical physId =" + physId);
            cursor += 16;
            // Each item overwrites physID, so with several items the last one wins. When nbItems
            // is 0 the result stays null.
            physID = physId;
        }

        return physID;
    }


    /**
     * Writes the value little-endian to match arr2int. For example, 258 (0x102) becomes {0x02,
     * 0x01, 0x00, 0x00}.
     */
    private static byte[] intToByteArray(int value) {
        byte[] b = new byte[Integer.SIZE / 8];
        for (int i = 0; i < b.length; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[(b.length - 1) - i] = (byte) ((value >>> offset) & 0xFF);
        }
        return b;
    }

    /**
     * There is no bounds check here. A buffer shorter than offset + 16 throws
     * ArrayIndexOutOfBoundsException, which the caller's RuntimeException handler turns into a
     * skipped row.
     */
    private static String readCATPLMID_Any(int format, int offset, byte[] tmpBuffer) {
        String physId = "";
        int i = 0;
        byte[] byteBuffer = null;
        
        switch (format) {
            case 1: /** 16 bytes */
                byteBuffer = new byte[16];
                int j = 0;
                for (i = offset; i < offset + 16; i++) {
                    byteBuffer[j++] = tmpBuffer[i];
                }
                physId = seqToString(byteBuffer).toUpperCase();
                break;
            default:
        }
        return physId;
    
    }

    private static String seqToString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Adding 256 maps each signed byte to 128..383, so every byte yields two or three hex
            // digits, and the three-digit case drops its leading '1'. For example, 0x0A gives 266,
            // which is "10a" and becomes "0a", and -1 gives 255, which is "ff". The result has two
            // lowercase digits per byte.
            String s = Integer.toHexString(b[i] + 256);
            if (s.length() == 1) s = '0' + s;
            if (s.length() == 3) sb.append(s.substring(1, 3));
            else sb.append(s);
        }
        return sb.toString();
    }

    private static byte[] StringToSeq(String str) {
        // Null or empty input gives null, which the callers treat as an invalid identifier.
        if (str == null || str.length() == 0) return null;
        BigInteger bigInteger = new BigInteger(str, 16);
        return bigInteger.toByteArray();
    }

    private static String readString(int offset, int length, byte[] buffer) {
        String result = "";
        // When fewer than length bytes remain, the result is an empty string rather than an
        // exception.
        if (buffer.length >= offset + length) {
            result = arr2String(buffer, offset, length);
        }
        return result;
    }

    private static char readChar(int offset, byte[] buffer) {
        char result = 0;
        if (buffer.length > offset) {
            // The byte is sign-extended, so bytes 0x80 to 0xFF become chars 0xFF80 to 0xFFFF.
            // Those never equal small codes such as format 1 or depth values.
            result = (char) buffer[offset];
        }
        return result;
    }

    private static int readInt(int offset, byte[] buffer) {
        int result = 0;
        // Gives 0 when fewer than four bytes remain at the offset.
        if (buffer.length >= offset + 4) {
            result = arr2int(buffer, offset);
        }
        return result;
    }

    /**
      * Read a variable-length unsigned int.
      * If the high bit of the first byte is set, its low 7 bits are the value.
      * Otherwise bits 3 to 6 of the first byte tell which of the next four
      * bytes are present, from the least to the most significant one.
      * Returns 0 when fewer than 5 bytes remain in the buffer.
      * @param offset an int : the starting point
      * @param buffer un array de bytes
      * @return an integer
      */
    private static int readULong(int offset, byte[] buffer) {
        int result = 0;
        if (buffer.length >= offset + 5) {
            byte readb = buffer[offset];
            byte[] tmp = new byte[4];
            tmp[3] = 0;
            tmp[2] = 0;
            tmp[1] = 0;
            tmp[0] = 0;
            if ((readb & 0b10000000) != 0) {
                tmp[0] = (byte) (readb & 0x7F);
            } else {
                if ((readb & 0b00001000) != 0) {
                    tmp[0] = buffer[offset + 1];
                }
                if ((readb & 0b00010000) != 0) {
                    tmp[1] = buffer[offset + 2];
                }
                if ((readb & 0b00100000) != 0) {
                    tmp[2] = buffer[offset + 3];
                }
                if ((readb & 0b01000000) != 0) {
                    tmp[3] = buffer[offset + 4];
                }
            }
            // Example of the multi-byte form: a first byte of 0x18 sets bits 3 and 4, so the next
            // two bytes 0x34 and 0x12 fill tmp as {0x34, 0x12, 0, 0}, which gives 0x1234 = 4660.
            // The single-byte form can hold at most 127.
            result = arr2int(tmp, 0);
        }

        return result;
    }

    /**
     * Reads four bytes little-endian with no bounds check; fewer than four remaining bytes throws
     * ArrayIndexOutOfBoundsException. For example, 02 01 00 00 gives 258.
     */
    private static int arr2int(final byte[] buffer, int offset) {
        int result = 0;
        int j = 0;
        byte[] byteBuffer = null;

        int nbBytes = 4;
        byteBuffer = new byte[nbBytes];
        for (int i = offset; i < offset + nbBytes; i++) {
            byteBuffer[j++] = buffer[i];
        }
        /**from byteBuffer to integer*/
        for (int i = 0, shift = 0; shift < 4 * 8; shift += 8) {
            result = (result | (byteBuffer[i] & 0xff) << shift);
            i++;
        }

        return result;
    }

    private static String arr2String(final byte[] buffer, int offset, int length) {
        int j = 0;
        byte[] byteBuffer = null;

        byteBuffer = new byte[length];
        for (int i = offset; i < offset + length; i++) {
            byteBuffer[j++] = buffer[i];
        }

        String retour = null;
        try {
            // "8859_1" is an alias of ISO-8859-1, which maps each byte to exactly one char. If
            // decoding fails, the trace is printed and the result is null.
            retour = new String(byteBuffer, "8859_1");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return retour;
    }

    /**
     * Accepts only identifiers whose provider name is "XPDMXML", the default of the one-argument
     * encoder.
     */
    public static String parseSourceIdentifier(String sourceIdentifier) {
        return parseSourceIdentifier("XPDMXML", sourceIdentifier);
    }

    /**
     * Returns the stable id only when the signature is "PRO", the embedded provider equals
     * providerId, and the id is pure ASCII; otherwise it returns null. For example,
     * "50524F0200000041420100000058" with provider "X" gives "AB".
     */
    public static String parseSourceIdentifier(final String providerId, String sourceIdentifier) {
        logger.debug("parseSourceIdentifier");
        String tmpuniqueName = null;

        logger.debug("Input Source Identifier [" + sourceIdentifier + "]");
        byte data[] = StringToSeq(sourceIdentifier);
        logger.debug("String to SEQ res[" + data + "]");
        if (null == data) {
            logger.error("Invalid source identifier");
            return null;
        }

        //Check if the signature is CATDCIMpgTypeProviderIdentifier  "PRO"
        try {
            logger.trace("Retrieve the CATDCIMpgTypeProviderIdentifier");
            // Data shorter than three bytes makes this constructor throw
            // StringIndexOutOfBoundsException. That exception is not caught here, because only
            // UnsupportedEncodingException is handled.
            String signature = new String(data, 0, 3, "ASCII");
            if (signature.equals("PRO")) {
                logger.debug("CATDCIMpgTypeProviderIdentifier = " + signature);
                int cursor = 3;

                //Stable ID length
                int stableSize = arr2int(data, cursor);
                cursor += 4;
                //Extract the Stable ID
                byte[] stableId = Arrays.copyOfRange(data, cursor, cursor + stableSize);
                cursor += stableSize;

                //Extract the provider size
                int providerSize = arr2int(data, cursor);
                cursor += 4;
                logger.debug("Provider name size " + providerSize);

                //Extract the provider Name
                byte[] provider = Arrays.copyOfRange(data, cursor, cursor + providerSize);
                cursor += providerSize;
                String providerName = new String(provider, 0, provider.length, "ASCII");
                logger.debug("Provider name " + providerName);
                if (providerName.equals(providerId)) {
                    logger.debug("An XPDMXML stable Id is treated");
                    // Decoding with "ASCII" replaces each byte at or above 0x80 with U+FFFD. The
                    // encoder cannot encode that char, so the check below returns null for such
                    // ids.
                    tmpuniqueName = new String(stableId, 0, stableId.length, "ASCII");
                    logger.debug("Stable ID " + tmpuniqueName);
                    //Only pure ASCII stable ids are supported
                    if (isPureAscii(tmpuniqueName) == false) {
                        logger.error("The StableID isn't ASCII ==> Unsupported value");
                        tmpuniqueName = null;
                    }
                } else {
                    logger.debug("Unsupported provider stableId to decode " + providerName);
                }
            } else {
                logger.debug("Not treated CATDCIMpgTypeProviderIdentifier " + signature);
            }
        } catch (UnsupportedEncodingException e) {
            logger.debug("UnsupportedEncodingException Wrong SourceIdentifier format");
        }

        logger.debug("parseSourceIdentifier");
        return tmpuniqueName;
    }


    /**
     * One encoder is shared by every call; an encoder is not thread-safe, so its callers take turns.
     */
    static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    
    private static synchronized boolean isPureAscii(String v) {
        return asciiEncoder.canEncode(v);
    }
    
    
    /**
     * Looks up the dictionary type named by input and takes its entity mapping as a
     * Mapping_VPLM_CLASS. It returns the name of the mapped M1 type, which the query uses as its
     * business object type.
     */
    private static String GetM1TypeName(Context ctx, String input) {
        logger.debug("GetM1AttributeName input:VPLMType [" + input + "] ");
        IVPLMCoreDictionary dct = VPLMCoreDictionaryFactory.createInstance().getDictionary();
        Mapping_VPLM_CLASS mapping = (Mapping_VPLM_CLASS) (MappingManager.getMappingManager(dct).getEntityMapping(ctx, dct.getType(ctx, input)));
        return mapping.getM1Type(ctx).getName();
    }
}
