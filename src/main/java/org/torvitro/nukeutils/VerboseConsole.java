/*
 * Filters console output by one shared verbosity threshold and supplies ANSI color and effect
 * escape strings that turn into empty strings while color is off. The level and the color flag are
 * static, so every instance and every static call sees the same settings, and building an instance
 * resets the threshold for all callers. print and println write to standard output only when the
 * message level is at least the threshold. The color methods read the flag at call time, so text
 * built before enableANSI(true) carries no escapes.
 */
package org.torvitro.nukeutils;

/**
 * Basic console output with support for verbosity levels and colored text.
 */
public class VerboseConsole {
    /**
     * SILENT is the highest value, so with the threshold at SILENT only messages passed at level 5
     * are printed and CRITICAL ones are hidden as well.
     */
    static final public int SILENT = 5;
    static final public int LOW = 1;
    static final public int MEDIUM = 2;
    static final public int HIGH = 3;
    static final public int CRITICAL = 4;

    private static final int DEFAULT_LEVEL = LOW;

    /**
     * Starts at 0 until setLevel runs, so before any constructor or setLevel call every level from
     * LOW up is printed.
     */
    private static int currentLevel;
    private static boolean ANSIon = false;


    public VerboseConsole() {
        this(DEFAULT_LEVEL);
    }

    public VerboseConsole(int level) {
        setLevel(level);
    }

    public static void setLevel(int level) {
        currentLevel = level;
    }

    public static void enableANSI(boolean isOn) {
        ANSIon = isOn;

        if (isOn) {
            // The banner goes out at LOW, so it shows only while the threshold is LOW or below.
            println("Console in " + BOLD_ON() + RED_TEXT() + "C" +
                    BROWN_TEXT() + "O" + GREEN_TEXT() + "L" + CYAN_TEXT() + "O" +
                    BLUE_TEXT() + "R" + RESET_COLORS(), LOW);
        }
    }

    public static void print(String s, int level) {
        // Example: with the threshold at MEDIUM (2), a LOW (1) message fails 1 >= 2 and is
        // dropped, while a CRITICAL (4) message passes.
        if (level >= currentLevel) {
            System.out.print(s);
        }
    }

    public static void print(String s) {
        print(s, DEFAULT_LEVEL);
    }

    public static void println(String s, int level) {
        if (level >= currentLevel) {
            System.out.println(s);
        }
    }

    public static void println(String s) {
        println(s, DEFAULT_LEVEL);
    }

    // Foreground colors
    public static final String BLACK_TEXT() {
        // Returning an empty string while ANSI is off lets callers concatenate color calls without
        // checking the flag; every escape method below follows the same pattern.
        return ANSIon ? "\033[30m" : "";
    }

    public static final String RED_TEXT() {
        return ANSIon ? "\033[31m" : "";
    }

    public static final String GREEN_TEXT() {
        return ANSIon ? "\033[32m" : "";
    }

    public static final String BROWN_TEXT() {
        return ANSIon ? "\033[33m" : "";
    }

    public static final String BLUE_TEXT() {
        return ANSIon ? "\033[34m" : "";
    }

    public static final String MAGENTA_TEXT() {
        return ANSIon ? "\033[35m" : "";
    }

    public static final String CYAN_TEXT() {
        return ANSIon ? "\033[36m" : "";
    }

    public static final String GRAY_TEXT() {
        return ANSIon ? "\033[37m" : "";
    }

    //Background colors
    public static final String BLACK_BACK() {
        return ANSIon ? "\033[40m" : "";
    }

    public static final String RED_BACK() {
        return ANSIon ? "\033[41m" : "";
    }

    public static final String GREEN_BACK() {
        return ANSIon ? "\033[42m" : "";
    }

    public static final String BROWN_BACK() {
        return ANSIon ? "\033[43m" : "";
    }

    public static final String BLUE_BACK() {
        return ANSIon ? "\033[44m" : "";
    }

    public static final String MAGENTA_BACK() {
        return ANSIon ? "\033[45m" : "";
    }

    public static final String CYAN_BACK() {
        return ANSIon ? "\033[46m" : "";
    }

    public static final String WHITE_BACK() {
        return ANSIon ? "\033[47m" : "";
    }

    // Special effects
    public static final String RESET_COLORS() {
        return ANSIon ? "\033[0m" : "";
    }

    public static final String BOLD_ON() {
        return ANSIon ? "\033[1m" : "";
    }

    public static final String BLINK_ON() {
        return ANSIon ? "\033[5m" : "";
    }

    public static final String REVERSE_ON() {
        return ANSIon ? "\033[7m" : "";
    }

    // Special effects off
    public static final String BOLD_OFF() {
        return ANSIon ? "\033[22m" : "";
    }

    public static final String BLINK_OFF() {
        return ANSIon ? "\033[25m" : "";
    }

    public static final String REVERSE_OFF() {
        return ANSIon ? "\033[27m" : "";
    }

    public static void main(String[] args) {
        // Test & example
        enableANSI(true);

        if (args.length >= 1) {
            // Arguments 1 to 5 set the threshold, 0 keeps the default level but turns color off,
            // and anything else keeps the default and warns; a non-numeric argument makes parseInt
            // throw NumberFormatException.
            if (Integer.parseInt(args[0]) >= LOW &&
                    Integer.parseInt(args[0]) <= SILENT) {
                setLevel(Integer.parseInt(args[0]));
            } else if (Integer.parseInt(args[0]) == 0) {
                println("ANSI disabled.");
                enableANSI(false);
            } else {
                println(RED_TEXT() + "WARNING! " + RESET_COLORS() +
                        "Invalid verbosity level. Using default.");
            }
        } else {
            println(BLUE_TEXT() + "Note! " + RESET_COLORS() +
                    "Using default verbosity level.");
        }

        println(BLINK_ON() + BOLD_ON() + RED_TEXT() + "WARNING! " +
                BLINK_OFF() + BOLD_OFF() +
                "This is a critical message." + RESET_COLORS(), CRITICAL);
        println(BLUE_BACK() + MAGENTA_TEXT() + "Fun with colors. " +
                REVERSE_ON() + "Fun with reverse video." + RESET_COLORS());
        println("Text can have many " + BOLD_ON() + RED_TEXT() + "C" +
                BROWN_TEXT() + "O" + GREEN_TEXT() + "L" + CYAN_TEXT() +
                "O" + BLUE_TEXT() + "R" + MAGENTA_TEXT() + "S" +
                RESET_COLORS(), LOW);
    }
}
