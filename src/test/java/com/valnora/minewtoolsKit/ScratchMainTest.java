/*
 * Captures System.out around a run of the package's Test.main and compares the printed text
 * exactly: "32", the length of the array that follows, and then the array as Arrays.toString
 * prints it, each line ending with the platform separator.
 */
package com.valnora.minewtoolsKit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ScratchMainTest {

    @Test
    public void mainDecryptsItsSampleWithItsIv() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            com.valnora.minewtoolsKit.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("32" + System.lineSeparator()
                + "[11, 0, 26, 0, 0, 0, -1, -1, -1, -1, 85, 68, 51, 34, 17, -83, 56, -74, 92, 93, 27, 76,"
                + " 55, -128, 56, -74, 92, 93, 26, -94, 56, 8]" + System.lineSeparator(), printed.toString());
    }
}
