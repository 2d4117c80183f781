/*
 * Converts with integer arithmetic. Nanoseconds are truncated, so 1500 ns gives 1 and 999 ns gives
 * 0, and a value above 2147 seconds overflows int.
 */
package model.app;

public class Util {
    /**
     * Converts a time to microseconds, the base unit of the model. The unit is matched in either
     * case, so "US" and "us" are both microseconds.
     */
    public static int convertValueWithUnit(int value, String unit) {
        switch (unit.toLowerCase()) {
            case "ns":
                return value / 1000;
            case "us":
                return value;
            case "ms":
                return value * 1000;
            case "s":
                return value * 1000000;
            default:
                throw new IllegalArgumentException("Error : unknown time unit " + unit);
        }
    }
}
