package text;

/**
 * Static entry points that forward their arguments unchanged to the package helpers.
 */
public final class StringFacade extends StringsBase  {
    public static CharSequence trim(CharSequence charSequence) {
        return StringOperations.trim(charSequence);
    }

    /**
     * Returns null, not an exception, for empty, signed-only, non-digit or out-of-range text; str
     * must not be null.
     */
    public static Long parseLong(String str) {
        return NumberParsing.parseLong(str);
    }

    /**
     * Neither string may be null; ignoreCase switches to String.compareToIgnoreCase.
     */
    public static int compare(String str, String other, boolean ignoreCase) {
        return StringComparison.compare(str, other, ignoreCase);
    }

    /**
     * The fourth argument is passed on as a mask, not an index; when it has bit value 2 set,
     * ignoreCase is forced to false.
     */
    public static boolean startsWith(
            String str, String prefix, boolean ignoreCase, int startIndex, Object ignoredExternalNull) {
        return StringComparison.startsWithDefault(str, prefix, ignoreCase, startIndex, ignoredExternalNull);
    }

    public static int indexOf(
            CharSequence cs, char c, int startIndex, boolean ignoreCase, int externalNull, Object unused) {
        return StringOperations.indexOf(cs, c, startIndex, ignoreCase, externalNull, unused);
    }

    public static String replace(
            String str, String oldValue, String newValue, int externalNull, Object unused) {
        return StringOperations.replace(str, oldValue, newValue, externalNull, unused);
    }

    public static String substringBefore(
            String str, char delimiter, String missingDelimiterValue, int externalNull, Object unused) {
        return StringOperations.substringBefore(str, delimiter, missingDelimiterValue, externalNull, unused);
    }

    public static String substringAfter(
            String str, char delimiter, String missingDelimiterValue, int externalNull, Object unused) {
        return StringOperations.substringAfter(str, delimiter, missingDelimiterValue, externalNull, unused);
    }

    public static String replaceFirst(
            String str, String oldValue, String newValue, int externalNull, Object unused) {
        return StringOperations.replaceFirst(str, oldValue, newValue, externalNull, unused);
    }

}
