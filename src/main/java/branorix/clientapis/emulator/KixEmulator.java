package branorix.clientapis.emulator;

import java.awt.Canvas;

/**
 * A 3270 terminal emulator bean.
 */
public class KixEmulator extends Canvas {
    /** Cursor styles. */
    public static final int CURSOR_BLOCK = 0, CURSOR_UNDERLINE = 1, CURSOR_BAR = 2;
    /** Print styles. */
    public static final int PRINT_AS_DISPLAYED = 0, PRINT_BLACK_ON_WHITE = 1;
}
