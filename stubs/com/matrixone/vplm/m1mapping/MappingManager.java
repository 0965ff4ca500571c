/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 */
package com.matrixone.vplm.m1mapping;

import com.dassault_systemes.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;

import matrix.db.Context;

/** Maps the dictionary's VPLM types to M1 types. */
public class MappingManager {
    public static MappingManager getMappingManager(IVPLMCoreDictionary dictionary) {
        return new MappingManager();
    }

    /** The mapping of a VPLM type from the dictionary; null for no type. */
    public Object getEntityMapping(Context ctx, String vplmType) {
        return vplmType == null ? null : new Mapping_VPLM_CLASS(vplmType);
    }
}
