/*
 * Stands in for com.android.tools.r8.RecordTag, the empty abstract base class that the D8/R8
 * compilers generate and give as superclass to every record they desugar. No library ships it, and
 * the desugared Diagnostics.Status extends it.
 */
package com.android.tools.r8;

public abstract class RecordTag {
}
