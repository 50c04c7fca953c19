package text;

import runtime.RuntimeChecks;

class StringComparison extends NumberParsing {
    public static int compare(String str, String other, boolean ignoreCase) {
        RuntimeChecks.checkParameterNotNull(str, "<this>");
        RuntimeChecks.checkParameterNotNull(other, "other");
        // Neither argument may be null; the ignoreCase flag chooses between the two String
        // comparisons.
        return !ignoreCase ? str.compareTo(other) : str.compareToIgnoreCase(other);
    }

    public static final boolean regionMatches(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        RuntimeChecks.checkParameterNotNull(str, "<this>");
        RuntimeChecks.checkParameterNotNull(other, "other");
        return !ignoreCase ? str.regionMatches(thisOffset, other, otherOffset, length) : str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static final boolean startsWith(String str, String prefix, boolean ignoreCase) {
        RuntimeChecks.checkParameterNotNull(str, "<this>");
        RuntimeChecks.checkParameterNotNull(prefix, "prefix");
        // With ignoreCase, the prefix is compared from offset 0 over its full length, so a prefix
        // longer than str gives false.
        return !ignoreCase ? str.startsWith(prefix) : regionMatches(str, 0, prefix, 0, prefix.length(), ignoreCase);
    }

    // bit 2 of the mask selects the default ignoreCase = false
    public static boolean startsWithDefault(String str, String prefix, boolean ignoreCase, int mask, Object unused) {
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        // Without that bit, the caller's ignoreCase is used as given.
        return startsWith(str, prefix, ignoreCase);
    }
}
