/*
 * Holds fourteen numbered groups of four static int fields, X, Y, R and B, as process-wide mutable
 * state that starts at zero. Any code can read or assign them directly, and Clean sets all
 * fifty-six back to zero in one call.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

public class Coordinates {


    /**
     * Every field is static and has no accessor, so an assignment anywhere is seen by every later
     * reader in the same process, and nothing survives a process restart.
     */
    public static int X1 = 0;
    public static int Y1 = 0;
    public static int R1 = 0;
    public static int B1 = 0;

    public static int X2 = 0;
    public static int Y2 = 0;
    public static int R2 = 0;
    public static int B2 = 0;

    public static int X3 = 0;
    public static int Y3 = 0;
    public static int R3 = 0;
    public static int B3 = 0;


    public static int X4 = 0;
    public static int Y4 = 0;
    public static int R4 = 0;
    public static int B4 = 0;


    public static int X5 = 0;
    public static int Y5 = 0;
    public static int R5 = 0;
    public static int B5 = 0;


    public static int X6 = 0;
    public static int Y6 = 0;
    public static int R6 = 0;
    public static int B6 = 0;


    public static int X7 = 0;
    public static int Y7 = 0;
    public static int R7 = 0;
    public static int B7 = 0;


    public static int X8 = 0;
    public static int Y8 = 0;
    public static int R8 = 0;
    public static int B8 = 0;


    public static int X9 = 0;
    public static int Y9 = 0;
    public static int R9 = 0;
    public static int B9= 0;


    public static int X10 = 0;
    public static int Y10= 0;
    public static int R10 = 0;
    public static int B10 = 0;


    public static int X11 = 0;
    public static int Y11= 0;
    public static int R11 = 0;
    public static int B11= 0;


    public static int X12 = 0;
    public static int Y12 = 0;
    public static int R12 = 0;
    public static int B12= 0;


    public static int X13 = 0;
    public static int Y13 = 0;
    public static int R13 = 0;
    public static int B13= 0;


    public static int X14 = 0;
    public static int Y14 = 0;
    public static int R14 = 0;
    public static int B14= 0;

    /**
     * Resets each of the fifty-six fields to zero; a group added above must also be added here or
     * it keeps its last value across resets.
     */
    public static void Clean() {


        X1 = 0;
        Y1 = 0;
        R1 = 0;
        B1 = 0;

        X2 = 0;
        Y2 = 0;
        R2 = 0;
        B2 = 0;

        X3 = 0;
        Y3 = 0;
        R3 = 0;
        B3 = 0;


        X4 = 0;
        Y4 = 0;
        R4 = 0;
        B4 = 0;


        X5 = 0;
        Y5 = 0;
        R5 = 0;
        B5 = 0;


        X6 = 0;
        Y6 = 0;
        R6 = 0;
        B6 = 0;


        X7 = 0;
        Y7 = 0;
        R7 = 0;
        B7 = 0;


        X8 = 0;
        Y8 = 0;
        R8 = 0;
        B8 = 0;


        X9 = 0;
        Y9 = 0;
        R9 = 0;
        B9= 0;


        X10 = 0;
        Y10= 0;
        R10 = 0;
        B10 = 0;


        X11 = 0;
        Y11= 0;
        R11 = 0;
        B11= 0;


        X12 = 0;
        Y12 = 0;
        R12 = 0;
        B12= 0;


        X13 = 0;
        Y13 = 0;
        R13 = 0;
        B13= 0;


        X14 = 0;
        Y14 = 0;
        R14 = 0;
        B14= 0;
    }
}
