// Stand-in for the host platform's string utilities, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean contains(String text, String part) {
        return org.apache.commons.lang3.StringUtils.contains(text, part);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static String join(String[] parts) {
        return org.apache.commons.lang3.StringUtils.join(parts);
    }

    public static String join(String[] parts, String separator) {
        return org.apache.commons.lang3.StringUtils.join(parts, separator);
    }
}
