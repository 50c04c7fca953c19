package text;

import runtime.RuntimeChecks;

class NumberParsing extends ParsingBase {
    public static Long parseLong(String str) {
        RuntimeChecks.checkParameterNotNull(str, "<this>");
        return parseLong(str, 10);
    }

    public static final Long parseLong(String str, int radix) {
        RuntimeChecks.checkParameterNotNull(str, "<this>");
        RadixUtils.checkRadix(radix);
        int length = str.length();
        if (length == 0) {
            return null;
        }
        int index = 0;
        char charAt = str.charAt(0);
        int firstCharComparison = RuntimeChecks.compare(charAt, 48);
        // Positive numbers are capped at -Long.MAX_VALUE so that negating the result at the end
        // cannot overflow; a leading '-' widens the cap to Long.MIN_VALUE.
        long limit = -9223372036854775807L;
        int isNegative;
        // a first character below '0' can only be a sign
        if (firstCharComparison < 0) {
            isNegative = 1;
            // A lone "+" or "-" is not a number.
            if (length == 1) {
                return null;
            }
            if (charAt == '-') {
                limit = Long.MIN_VALUE;
                index = 1;
            } else {
                if (charAt != '+') {
                    return null;
                }
                isNegative = 0;
                index = 1;
            }
        } else {
            isNegative = 0;
        }
        // the value is accumulated as a negative number to cover Long.MIN_VALUE
        long result = 0L;
        // Starts at Long.MIN_VALUE / 36 (-256204778801521550), a bound that holds for any radix up
        // to 36; limit / radix is computed only once result crosses it, and a second crossing
        // means overflow.
        long limitBeforeMultiply = -256204778801521550L;
        while (index < length) {
            int digit = RadixUtils.digitOf(str.charAt(index), radix);
            if (digit < 0) {
                return null;
            }
            if (result < limitBeforeMultiply) {
                if (limitBeforeMultiply != -256204778801521550L) {
                    return null;
                }
                limitBeforeMultiply = limit / radix;
                if (result < limitBeforeMultiply) {
                    return null;
                }
            }
            long multiplied = result * radix;
            long digitValue = digit;
            // Same test as multiplied - digit < limit, written so the subtraction itself cannot
            // overflow.
            if (multiplied < limit + digitValue) {
                return null;
            }
            result = multiplied - digitValue;
            index++;
        }
        // Example: "-9223372036854775808" yields Long.MIN_VALUE, while "9223372036854775808"
        // already returned null.
        return isNegative != 0 ? Long.valueOf(result) : Long.valueOf(-result);
    }
}
