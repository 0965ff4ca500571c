package com.ds.enovia.XPG.AdaptorInfra.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the loggers of the adaptor infrastructure's server-side code.
 */
public class LoggerUtil {
    public static Logger getAdaptorInfraServerLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
