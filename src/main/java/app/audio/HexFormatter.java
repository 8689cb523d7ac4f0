/*
 * Supplies a Kotlin one-argument function that renders a number as two hex digits;
 * NotificationSync passes it to joinToString to turn a digest into hex.
 */
package app.audio;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Formats one byte as two lowercase hex digits.
public final class HexFormatter extends Lambda implements Function1 {
    public static final HexFormatter HEX_BYTE = new HexFormatter(1, 0);
    public static final HexFormatter HEX_BYTE_ALT = new HexFormatter(1, 1);
    public final int mode;

    public HexFormatter(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object o) {
        switch (mode) {
            case 0:
                // The value is narrowed to a byte first, so 255 and -1 both print as "ff", and 16
                // prints as "10".
                return String.format("%02x", ((Number) o).byteValue());
            default:
                return String.format("%02x", ((Number) o).byteValue());
        }
    }
}
