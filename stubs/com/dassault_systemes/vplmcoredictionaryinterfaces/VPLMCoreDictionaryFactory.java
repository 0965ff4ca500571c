/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 */
package com.dassault_systemes.vplmcoredictionaryinterfaces;

/** Hands out the dictionary, which reads its types from the context's data. */
public class VPLMCoreDictionaryFactory {
    public static VPLMCoreDictionaryFactory createInstance() {
        return new VPLMCoreDictionaryFactory();
    }

    public IVPLMCoreDictionary getDictionary() {
        return (ctx, name) -> ctx.getM1TypeName(name) == null ? null : name;
    }
}
