/*
 * Offers static helpers that check names, URIs and replacement tokens, and that normalize strings
 * for null, blanks and spacing. Blank checks go to Commons Lang StringUtils. The name checks
 * reject any character from a fixed list.
 */
package com.esri.arcgis.bds.util;

import com.esri.arcgis.bds.ServiceType;

import java.util.Collection;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides set of basic validation and string normalization methods.
 *
 */
public abstract class Validator {

    /**
     * The first character must be a letter, a digit, an underscore, a dot or a hyphen. After it at
     * least one more allowed character is needed, so "a" fails. Whitespace may appear only before
     * another run of allowed characters, so trailing spaces fail.
     */
    @SuppressWarnings(value = {"SpellCheckingInspection"})
    private static final String REGEX_URI_MATCH = "^[a-zA-Z0-9_\\.-]{1}[a-zA-Z0-9-_/&?\\.=~%()<>]*(\\s*[a-zA-Z0-9-_/&?=\\.~%()<>]+)+";
    /**
     * The lazy group stops at the first closing brace, and it needs at least one character, so
     * "${}" is not a token.
     */
    private static final Pattern REGEX_REPLACEMENT_TOKEN_MATCH = Pattern.compile("\\$\\{(.+?)\\}");
    private static final char[] BAD_CHARACTERS_FOR_SERVICE_NAMES = {'#', '$', '%', '^', '*', '=', '`', '{', '}', '[', ']', ',', ' ', ':', '*', '?', '"', '<', '>', '|', '\\', '/'};
    private static final char[] BAD_CHARACTERS_FOR_DATASOURCE_NAMES = {'#', '$', '%', '^', '*', '=', '`', '{', '}', '[', ']', ',', ' ', ':', '*', '?', '"', '<', '>', '|', '\\', '/'};

    /**
     * Returns true as soon as any character of badChars occurs anywhere in value.
     */
    private static boolean containsBadChar(String value, String badChars) {
        int length = badChars.length();
        for (int i = 0; i < length; i++) {
            char badChar = badChars.charAt(i);
            if(value.indexOf(badChar) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a leading underscore becomes a dot, so "_doc" turns into ".doc". Null and blank names
     * are returned as they are.
     */
    public static String normalizeESIndexTypeName(String name) {
        if (isNotBlank(name) && name.startsWith("_")) {
            return name.replaceFirst("_", ".");
        }
        return name;
    }

    /**
     * Only space characters are collapsed and dropped at the ends, while tabs and newlines stay.
     * For example, "  a   b " becomes " a  b " after replaceAll, then splits into "", "a", "",
     * "b", and joins to "a b".
     */
    public static String compactSpaces(String value) {
        if (value == null) {
            return "";
        }

        value = value.replaceAll("  ", " ");
        String[] parts = value.split(" ");
        StringBuffer sb = new StringBuffer();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Removes only spaces, tabs, CR and LF. Other whitespace characters stay.
     */
    public static String removeWhiteSpacesToEmpty(String value) {
        if (value == null) {
            return "";
        }

        return value.replace(" ", "").replace("\t","").replace("\r","").replace("\n","");
    }

    /**
     * trim also strips tabs and newlines at the ends, which compactSpaces leaves in place.
     */
    public static String compactWhiteSpaces(String value) {
        String strippedValue = compactSpaces(value);
        return strippedValue.trim();
    }

    public static String compactSpaces(String value, String defaultValue) {
        value = compactSpaces(value);
        return value.length() == 0 ? defaultValue : value;
    }

    /**
     * Null, empty or all-space input gives defaultValue.
     */
    public static String compactWhiteSpaces(String value, String defaultValue) {
        value = compactWhiteSpaces(value);
        return value.length() == 0 ? defaultValue : value;
    }

    public static String normalizeToEmpty(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * A blank value gives the text null. Anything else is wrapped in double quotes, so ab becomes
     * "ab".
     */
    public static String normalizeToNull(String value) {
        if (isBlank(value)) {
            return "null";
        }
        return "\"" + value + "\"";
    }

    public static String[] normalizeToEmpty(String[] arr) {
        return (arr == null) ? new String[0] : arr;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return ((collection == null) || (collection.size() == 0));
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(CharSequence value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(CharSequence value) {
        return StringUtils.isNotEmpty(value);
    }

    public static boolean isBlank(CharSequence value) {
        return StringUtils.isBlank(value);
    }

    public static boolean isNotBlank(CharSequence value) {
        return StringUtils.isNotBlank(value);
    }

    /**
     * Falls back from label to name and then to a new random UUID, so two calls with both blank
     * give different labels.
     */
    public static String normalizeLabel(String label, String name) {
        if (!isBlank(label)) {
            return label;
        } else {
            if (isBlank(name)) {
                return UUID.randomUUID().toString();
            } else {
                return name;
            }
        }
    }

    public static boolean isValidUri(String uri) {
        return !isEmpty(uri) && uri.matches(REGEX_URI_MATCH);
    }

    /**
     * A name made only of spaces fails, because space is in the list. A tab passes.
     */
    public static boolean isValidServiceName(String serviceName) {
        return StringUtils.isNotEmpty(serviceName) && !containsBadChar(serviceName, new String(BAD_CHARACTERS_FOR_SERVICE_NAMES));
    }

    public static boolean isValidServiceType(ServiceType serviceType) {
        return serviceType != ServiceType.Unknown;
    }

    public static boolean isValidDataSourceName(String dataSourceName) {
        return StringUtils.isNotEmpty(dataSourceName) && !containsBadChar(dataSourceName, new String(BAD_CHARACTERS_FOR_DATASOURCE_NAMES));
    }


    public static boolean hasReplacementToken(String s) {
        return (s == null || s.isEmpty())?false:REGEX_REPLACEMENT_TOKEN_MATCH.matcher(s).find();
    }
}
