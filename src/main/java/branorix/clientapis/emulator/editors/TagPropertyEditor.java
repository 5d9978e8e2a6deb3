/*
 * Pairs display tags with fixed values by index, so subclasses only pass the two arrays, which
 * must line up and be of equal length, since getAsText indexes tags by the position found in
 * values.
 */
package branorix.clientapis.emulator.editors;

import java.beans.PropertyEditorSupport;

/** A property editor that chooses among fixed values by their tags. */
class TagPropertyEditor extends PropertyEditorSupport {
   private final String[] tags;
   private final Object[] values;

   TagPropertyEditor(String[] tags, Object[] values) {
      this.tags = tags;
      this.values = values;
   }

   public String[] getTags() {
      // Returns a copy, so a caller changing the returned array leaves this editor's tags
      // unchanged.
      return tags.clone();
   }

   public String getAsText() {
      for (int i = 0; i < values.length; i++)
         if (values[i].equals(getValue())) return tags[i];
      // Null when the current value equals none of the values, which includes a null value.
      return null;
   }

   public void setAsText(String text) {
      for (int i = 0; i < tags.length; i++)
         if (tags[i].equals(text)) {
            setValue(values[i]);
            return;
         }
      // An unknown tag throws instead of leaving the value as it was; the bean test relies on this
      // for model "7".
      throw new IllegalArgumentException("not one of the tags: " + text);
   }
}
