/**
 * Stand-in for the SMS billing service that Dialog pays through. The real service sends a
 * premium SMS through the handset and cannot be had here, so this stand-in always answers
 * unpaid. Only a test's own call may set paid.
 */
public final class SmsBilling {
    static boolean paid;

    static boolean charge(int point) {
        // The point is ignored; the result is whatever a test set.
        return paid;
    }
}
