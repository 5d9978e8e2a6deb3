package branorix.clientapis.emulator.editors;

/** Editor for the terminal model, 2 to 5. */
public class ModelPropertyEditor extends TagPropertyEditor {
   public ModelPropertyEditor() {
      super(new String[] { "2", "3", "4", "5" }, new Object[] { 2, 3, 4, 5 });
   }
}
