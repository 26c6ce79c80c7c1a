package de.sytavia.sst.shared.lang;

/**
 * The array helpers of commons-lang, under this library's package.
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
