/*
 * Stand-in for the string helper of the maker's basic library, which can't be had here. Only the
 * member that the job server calls, handed on to commons-lang3.
 */
package com.ai.ipu.basic.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }
}
