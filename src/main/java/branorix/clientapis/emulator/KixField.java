package branorix.clientapis.emulator;

/**
 * A field of the 3270 screen, as <code>KixEmulator.getFields</code> and <code>findField</code>
 * give it: a copy taken when it was asked for.
 */
public class KixField {
   private final int offset, attribute, length;
   private final String text;

   KixField(int offset, int attribute, int length, String text) {
      this.offset = offset;
      this.attribute = attribute;
      this.length = length;
      this.text = text;
   }

   /** The offset of the field's attribute position. */
   public int getOffset() { return offset; }

   /** The number of positions after the attribute. */
   public int getLength() { return length; }

   public boolean isProtected() { return (attribute & 0x20) != 0; }

   public boolean isNumeric() { return (attribute & 0x10) != 0; }

   public boolean isIntensified() { return (attribute & 0x0C) == 0x08; }

   /** Non-display. */
   public boolean isHidden() { return (attribute & 0x0C) == 0x0C; }

   public boolean isModified() { return (attribute & 0x01) != 0; }

   /** The field's characters, nulls left out. */
   public String getText() { return text; }
}
