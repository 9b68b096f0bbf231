/*
 * Prints the fixed version string 1.0.10 to standard output when run.
 */
package com.lanviren.bubblerivalsummer;

public class GetVersionCode {
    public static void main(String[] args) {
        System.out.println("1.0.10");
    }
}
