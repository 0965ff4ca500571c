/*
 * Stand-in for the PLM server's client interface of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own one replaces it at run time.
 */
package com.dassault_systemes.vplmcoredictionaryinterfaces;

import matrix.db.Context;

/** The dictionary of VPLM types. */
public interface IVPLMCoreDictionary {
    /** The VPLM type of that name, or null when the dictionary does not hold it. */
    String getType(Context ctx, String name);
}
