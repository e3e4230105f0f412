package com.ai.aif.msgframe.common.util;

/**
 * The library's string helpers are those of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
