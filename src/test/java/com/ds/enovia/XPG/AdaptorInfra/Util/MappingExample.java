package com.ds.enovia.XPG.AdaptorInfra.Util;

import java.util.Arrays;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Maps unique ids to physical ids on the stand-in server.
 * Arguments: the stand-in's data file, the mapping table context name, then the unique ids.
 */
public class MappingExample {
    public static void main(String[] args) throws Exception {
        Context ctx = new Context(args[0]);
        StringList ids = new StringList();
        ids.addAll(Arrays.asList(args).subList(2, args.length));
        System.out.println("Physical ids: " + XPGAdaptorInfraMappingServices.GetV6PhysicalIDFromUniqueIDList(args[1], ctx, ids));
    }
}
