/*
 * Computes hash codes and a bracketed text form for value objects whose fields are passed in as
 * separate arguments. Every hash method folds its arguments left to right as h = h * 31 +
 * hash(next), starting from the first field's own hash, so the result depends on argument order
 * and wraps silently on int overflow. Primitive fields go through the boxed types' static hashCode
 * methods, and reference fields go through Objects.hashCode, which maps null to 0. The methods
 * keep no state, so they can be called from any thread.
 */
package me.seltedor.ibouquiniste;

import java.util.Objects;

/** Hash and string helpers for record-like value classes. */
public final class RecordMethods {
    /**
     * Five references are folded with base 31. When all five are null the result is 0, because
     * every step adds 0 to 0 times 31.
     */
    public static int hashObjects5(Object field1, Object field2, Object field3, Object field4, Object field5) {
        return (((Objects.hashCode(field1) * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5);
    }

    /** Builds "Type[name1=value1, name2=value2]" from semicolon-separated field names. */
    public static String describeFields(Object[] values, Class type, String names) {
        String[] fieldNames;
        // An empty names string is handled separately because splitting it would yield one empty
        // name and print "Type[=value]". With no names, the result is just the simple name
        // followed by "[]".
        if (names.length() == 0) {
            fieldNames = new String[0];
        } else {
            // String.split drops trailing empty strings, so "a;b;" yields two names, while an
            // empty name between two semicolons is kept.
            fieldNames = names.split(";");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(type.getSimpleName());
        builder.append("[");

        for (int index = 0; index < fieldNames.length; ++index) {
            builder.append(fieldNames[index]);
            builder.append("=");
            // StringBuilder.append(Object) prints a null value as "null"; other values use their
            // toString.
            builder.append(values[index]);
            // The separator is skipped after the last pair, so the text ends in "]" without a
            // trailing comma.
            if (index != fieldNames.length - 1) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }

    /**
     * A boolean hashes to 1231 for true and 1237 for false, and each long hashes as the XOR of its
     * high and low 32-bit halves before entering the fold.
     */
    public static int hashBooleanLongs2Objects10(boolean field1, long field2, long field3, Object field4, Object field5, Object field6, Object field7, Object field8, Object field9, Object field10, Object field11, Object field12, Object field13) {
        return (((((((((((Boolean.hashCode(field1) * 31 + Long.hashCode(field2)) * 31 + Long.hashCode(field3)) * 31
                + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5)) * 31 + Objects.hashCode(field6)) * 31
                + Objects.hashCode(field7)) * 31 + Objects.hashCode(field8)) * 31 + Objects.hashCode(field9)) * 31
                + Objects.hashCode(field10)) * 31 + Objects.hashCode(field11)) * 31 + Objects.hashCode(field12)) * 31
                + Objects.hashCode(field13);
    }

    /**
     * Int fields enter the fold as their own values. Example: field1 = 1, field2 = 2 and three
     * nulls give 33, then 1023, then 31713, and finally 983103.
     */
    public static int hashIntIntObjectObjectObject(int field1, int field2, Object field3, Object field4, Object field5) {
        return (((field1 * 31 + field2) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5);
    }

    /**
     * Doubles hash from their IEEE bit pattern via Double.hashCode, so 0.0 and -0.0 give different
     * results, while all NaN values share one.
     */
    public static int hashMixed11(int field1, int field2, int field3, double field4, double field5, double field6, Object field7, Object field8, Object field9, Object field10, Object field11) {
        return (((((((((field1 * 31 + field2) * 31 + field3) * 31 + Double.hashCode(field4)) * 31 + Double.hashCode(field5)) * 31
                + Double.hashCode(field6)) * 31 + Objects.hashCode(field7)) * 31 + Objects.hashCode(field8)) * 31
                + Objects.hashCode(field9)) * 31 + Objects.hashCode(field10)) * 31 + Objects.hashCode(field11);
    }

    /**
     * Floats likewise hash from their 32-bit pattern via Float.hashCode, so 0.0f and -0.0f differ.
     */
    public static int hashFloats4(float field1, float field2, float field3, float field4) {
        return ((Float.hashCode(field1) * 31 + Float.hashCode(field2)) * 31 + Float.hashCode(field3)) * 31 + Float.hashCode(field4);
    }

    public static int hashBooleanIntObjects2(boolean field1, int field2, Object field3, Object field4) {
        return ((Boolean.hashCode(field1) * 31 + field2) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    public static int hashIntLongObjects3(int field1, long field2, Object field3, Object field4, Object field5) {
        return (((field1 * 31 + Long.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5);
    }

    public static int hashIntLongObjects2(int field1, long field2, Object field3, Object field4) {
        return ((field1 * 31 + Long.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    public static int hashBooleanObjects2(boolean field1, Object field2, Object field3) {
        return (Boolean.hashCode(field1) * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3);
    }

    public static int hashBooleanObjects3(boolean field1, Object field2, Object field3, Object field4) {
        return ((Boolean.hashCode(field1) * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    public static int hashIntLongLongObjects(int field1, long field2, long field3, Object field4, Object field5, Object field6) {
        return ((((field1 * 31 + Long.hashCode(field2)) * 31 + Long.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5)) * 31 + Objects.hashCode(field6);
    }

    public static int hashLongLongObjects3(long field1, long field2, Object field3, Object field4, Object field5) {
        return (((Long.hashCode(field1) * 31 + Long.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5);
    }

    public static int hashLongLongObjects4(long field1, long field2, Object field3, Object field4, Object field5, Object field6) {
        return ((((Long.hashCode(field1) * 31 + Long.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5)) * 31 + Objects.hashCode(field6);
    }

    /**
     * Example: field1 = 1, field2 = 2 and field3 = null give (1 * 31 + 2) * 31 + 0 = 1023.
     */
    public static int hashIntIntObject(int field1, int field2, Object field3) {
        return (field1 * 31 + field2) * 31 + Objects.hashCode(field3);
    }

    public static int hashIntIntObjects2(int field1, int field2, Object field3, Object field4) {
        return ((field1 * 31 + field2) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    /**
     * Order matters: (2, 3) gives 2 * 31 + 3 = 65, while (3, 2) gives 95. Distinct inputs can also
     * collide: (0, 31) and (1, 0) both give 31.
     */
    public static int hashInts2(int field1, int field2) {
        return field1 * 31 + field2;
    }

    public static int hashIntObjects4(int field1, Object field2, Object field3, Object field4, Object field5) {
        return (((field1 * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5);
    }

    public static int hashBooleanLongs2Object(boolean field1, long field2, long field3, Object field4) {
        return ((Boolean.hashCode(field1) * 31 + Long.hashCode(field2)) * 31 + Long.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    public static int hashBooleanInts4Doubles4(boolean field1, int field2, int field3, int field4, int field5, double field6, double field7, double field8, double field9) {
        return (((((((Boolean.hashCode(field1) * 31 + field2) * 31 + field3) * 31 + field4) * 31 + field5) * 31 + Double.hashCode(field6)) * 31
                + Double.hashCode(field7)) * 31 + Double.hashCode(field8)) * 31 + Double.hashCode(field9);
    }

    /**
     * Example: (true, null) gives 1231 * 31 + 0 = 38161.
     */
    public static int hashBooleanObject(boolean field1, Object field2) {
        return Boolean.hashCode(field1) * 31 + Objects.hashCode(field2);
    }

    public static int hashBooleans2IntObjects4(boolean field1, boolean field2, int field3, Object field4, Object field5, Object field6, Object field7) {
        return (((((Boolean.hashCode(field1) * 31 + Boolean.hashCode(field2)) * 31 + field3) * 31 + Objects.hashCode(field4)) * 31
                + Objects.hashCode(field5)) * 31 + Objects.hashCode(field6)) * 31 + Objects.hashCode(field7);
    }

    public static int hashBooleans2IntObjects3(boolean field1, boolean field2, int field3, Object field4, Object field5, Object field6) {
        return ((((Boolean.hashCode(field1) * 31 + Boolean.hashCode(field2)) * 31 + field3) * 31 + Objects.hashCode(field4)) * 31
                + Objects.hashCode(field5)) * 31 + Objects.hashCode(field6);
    }

    public static int hashObjects4(Object field1, Object field2, Object field3, Object field4) {
        return ((Objects.hashCode(field1) * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    /**
     * Large ints overflow and wrap, but the result stays deterministic for the same arguments,
     * which is all that equal-value hashing needs.
     */
    public static int hashInts4(int field1, int field2, int field3, int field4) {
        return ((field1 * 31 + field2) * 31 + field3) * 31 + field4;
    }

    public static int hashObjects3(Object field1, Object field2, Object field3) {
        return (Objects.hashCode(field1) * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3);
    }

    public static int hashDoubleDoubleObject(double field1, double field2, Object field3) {
        return (Double.hashCode(field1) * 31 + Double.hashCode(field2)) * 31 + Objects.hashCode(field3);
    }

    public static int hashIntIntDouble(int field1, int field2, double field3) {
        return (field1 * 31 + field2) * 31 + Double.hashCode(field3);
    }

    public static int hashIntIntIntObject(int field1, int field2, int field3, Object field4) {
        return ((field1 * 31 + field2) * 31 + field3) * 31 + Objects.hashCode(field4);
    }

    /**
     * A null second argument contributes 0, so (5, null) hashes to 155.
     */
    public static int hashIntObject(int field1, Object field2) {
        return field1 * 31 + Objects.hashCode(field2);
    }

    public static int hashInts3(int field1, int field2, int field3) {
        return (field1 * 31 + field2) * 31 + field3;
    }

    public static int hashLongObjects2(long field1, Object field2, Object field3) {
        return (Long.hashCode(field1) * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3);
    }

    public static int hashObjects2(Object field1, Object field2) {
        return Objects.hashCode(field1) * 31 + Objects.hashCode(field2);
    }

    public static int hashIntObjects3(int field1, Object field2, Object field3, Object field4) {
        return ((field1 * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    /**
     * Long.hashCode folds the upper half into the lower, so a long of 1 and a long of 4294967296
     * both hash to 1, and hashIntLong(0, 1) equals hashIntLong(0, 4294967296L).
     */
    public static int hashIntLong(int field1, long field2) {
        return field1 * 31 + Long.hashCode(field2);
    }

    public static int hashIntObjects2(int field1, Object field2, Object field3) {
        return (field1 * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3);
    }

    public static int hashLongObjects3(long field1, Object field2, Object field3, Object field4) {
        return ((Long.hashCode(field1) * 31 + Objects.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4);
    }

    public static int hashBooleanIntObjects3(boolean field1, int field2, Object field3, Object field4, Object field5) {
        return (((Boolean.hashCode(field1) * 31 + field2) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5);
    }

    /**
     * This is the widest fold here: fifteen fields and fourteen multiply-and-add steps, with the
     * same per-type rules as the smaller methods.
     */
    public static int hashBooleanLongs2Doubles2Objects10(boolean field1, long field2, long field3, double field4, double field5, Object field6, Object field7, Object field8, Object field9, Object field10, Object field11, Object field12, Object field13, Object field14, Object field15) {
        return (((((((((((((Boolean.hashCode(field1) * 31 + Long.hashCode(field2)) * 31 + Long.hashCode(field3)) * 31
                + Double.hashCode(field4)) * 31 + Double.hashCode(field5)) * 31 + Objects.hashCode(field6)) * 31
                + Objects.hashCode(field7)) * 31 + Objects.hashCode(field8)) * 31 + Objects.hashCode(field9)) * 31
                + Objects.hashCode(field10)) * 31 + Objects.hashCode(field11)) * 31 + Objects.hashCode(field12)) * 31
                + Objects.hashCode(field13)) * 31 + Objects.hashCode(field14)) * 31 + Objects.hashCode(field15);
    }

    /**
     * This matches hashIntLongObjects3 with one more reference field appended, so adding a field
     * to a value changes every hash it produces.
     */
    public static int hashIntLongObjects4(int field1, long field2, Object field3, Object field4, Object field5, Object field6) {
        return ((((field1 * 31 + Long.hashCode(field2)) * 31 + Objects.hashCode(field3)) * 31 + Objects.hashCode(field4)) * 31 + Objects.hashCode(field5)) * 31 + Objects.hashCode(field6);
    }
}
