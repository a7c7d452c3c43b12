/*
 * Scanner families chosen by device detection; Unknown means no supported scanner.
 */
package com.dalnemex.tinyterm.Scanner;

public enum CenScannerType {
    Honeywell,
    Motorola,
    Unknown

}
