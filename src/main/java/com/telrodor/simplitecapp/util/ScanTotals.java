/*
 * Result holder filled by WhatsAppScanner.computeTotals: a file count and the summed byte size.
 */
package com.telrodor.simplitecapp.util;

public class ScanTotals {
    public int fileCount = 0;
    public long totalBytes = 0;
}
