/*
 * Stand-in for the PLM server's client class of the same name, which no registry serves.
 * Only what XPGAdaptorInfraMappingServices uses; the server's own class replaces it at run time.
 */
package com.matrixone.vplm.m1mapping;

import matrix.db.Context;

/** The mapping of one VPLM class to its M1 type. */
public class Mapping_VPLM_CLASS {
    private final String vplmType;

    Mapping_VPLM_CLASS(String vplmType) {
        this.vplmType = vplmType;
    }

    public M1Type getM1Type(Context ctx) {
        return new M1Type(ctx.getM1TypeName(vplmType));
    }

    /** An M1 type, known by its name. */
    public static class M1Type {
        private final String name;

        M1Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
