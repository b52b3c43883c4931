/*
 * Filters by name only: a file needs the .class suffix, and a class passes when no black-list
 * prefix matches and the white list is empty or matched.
 */
package com.efs.sdk.plugin;

import java.util.List;

/**
 * Decides which files, classes and jar entries the tracer rewrites.
 */
public class EfsCollector {

    private static final String CLASS_SUFFIX = ".class";

    public static boolean isNeedTraceFile(String fileName) {
        return null != fileName && fileName.endsWith(CLASS_SUFFIX);
    }

    /**
     * className is an internal name (com/x/A). List entries are package or class prefixes, dotted
     * or slashed. The black list wins; a null or empty white list lets every class through.
     */
    public static boolean isNeedTraceClass(String className, List<String> whiteList, List<String> blackList) {
        if (isMatching(className, blackList)) {
            return false;
        }
        return null == whiteList || whiteList.isEmpty() || isMatching(className, whiteList);
    }

    /**
     * Strips the suffix before matching, so com/x/A.class is checked as com/x/A. Entry names that
     * are not .class files fail before any list is consulted.
     */
    public static boolean isNeedTraceJarFile(String entryName, List<String> whiteList, List<String> blackList) {
        return isNeedTraceFile(entryName)
                && isNeedTraceClass(entryName.substring(0, entryName.length() - CLASS_SUFFIX.length()), whiteList, blackList);
    }

    private static boolean isMatching(String className, List<String> prefixList) {
        if (null != prefixList) {
            for (String prefix : prefixList) {
                // A plain prefix test with no package boundary: com.x becomes com/x and so also
                // matches com/xy/A.
                if (className.startsWith(prefix.replace(".", "/"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
