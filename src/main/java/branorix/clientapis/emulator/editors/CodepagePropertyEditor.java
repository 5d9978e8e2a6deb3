package branorix.clientapis.emulator.editors;

/** Editor for the host code page: the EBCDIC charsets the JDK has. */
public class CodepagePropertyEditor extends TagPropertyEditor {
   private static final String[] PAGES = { "Cp037", "Cp273", "Cp277", "Cp278", "Cp280", "Cp284",
         "Cp285", "Cp297", "Cp500", "Cp871", "Cp1047" };

   public CodepagePropertyEditor() {
      super(PAGES, PAGES);
   }
}
