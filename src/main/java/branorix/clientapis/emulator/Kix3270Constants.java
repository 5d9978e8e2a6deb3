package branorix.clientapis.emulator;

/**
 * The <code>Kix3270Constants</code> class defines a set of constants
 * which are useful in interpreting the colors returned by the  term
 * emulator bean when the extended color properties check box is true.  
 *
 * @see     branorix.clientapis.emulator.KixEmulator
 * @see     branorix.clientapis.emulator.Kix3270ExtendedAttributes
 */
public interface Kix3270Constants {

    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes default.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_DEFAULT = (char)0x00;
    
    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes blue.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_BLUE = (char)0xf1;
    
    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes red.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_RED = (char)0xf2;
    
    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes pink.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_PINK = (char)0xf3;
    
    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes green.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_GREEN = (char)0xf4;
    
    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes turquoise.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_TURQ = (char)0xf5;
    
    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes yellow.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_YELLOW = (char)0xf6;
    
    /**
    * Represents the code located at the back of colorBuffer[i] when
    * the true color mode is Kix3270ExtendedAttributes neutral.
    *
    * @see Kix3270ExtendedAttributes
    */
    static final char COLOR_NEUTRAL = (char)0xf7;
}
