/*
 * Declares an empty final class that has no fields or methods.
 */
package com.mitedor.app;

public final class CalcEngine$$ExternalSyntheticBackportWithForwarding0 {
}
