/*
 * Asks the Introspector for KixEmulator's BeanInfo and checks that it arrives whole: nothing
 * printed on System.err, exact counts of methods, properties and event sets, the bean's display
 * name, the editor class on each property that has one, and both icon sizes. It ends by checking
 * that the model editor rejects a tag it does not offer.
 */
package branorix.clientapis.emulator;

import static org.junit.Assert.*;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import branorix.clientapis.emulator.editors.ModelPropertyEditor;

/** The Introspector gives KixEmulatorBeanInfo's own arrays, whole. */
public class KixEmulatorBeanInfoTest {

   @Test
   public void describesTheWholeBean() throws Exception {
      // System.err is swapped for a buffer only while the BeanInfo is built and restored in
      // finally, so any warning printed during introspection fails the empty-output check.
      PrintStream err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setErr(new PrintStream(printed));
      BeanInfo info;
      try {
         info = Introspector.getBeanInfo(KixEmulator.class);
      } finally {
         System.setErr(err);
      }
      assertEquals("", printed.toString());
      // These counts are exact, so adding or removing a public method, property or event set in
      // the BeanInfo means changing them here.
      assertEquals(53, info.getMethodDescriptors().length);
      assertEquals(59, info.getPropertyDescriptors().length);
      assertEquals(7, info.getEventSetDescriptors().length);
      for (EventSetDescriptor d : info.getEventSetDescriptors())
         if (d.getName().equals("focus")) assertEquals("focus", d.getDisplayName());
      assertEquals(new KixEmulatorBeanInfo().getBeanDescriptor().getDisplayName(), info.getBeanDescriptor().getDisplayName());
      String editors = "";
      // The expected string depends on the order getPropertyDescriptors returns, and each entry
      // ends with a space, the last one included.
      for (PropertyDescriptor d : info.getPropertyDescriptors())
         if (d.getPropertyEditorClass() != null) editors += d.getName() + ":" + d.getPropertyEditorClass().getSimpleName() + " ";
      assertEquals("hostCodepage:CodepagePropertyEditor insertCursorStyle:CursorStylePropertyEditor "
            + "model:ModelPropertyEditor overtypeCursorStyle:CursorStylePropertyEditor printStyle:PrintStylePropertyEditor ", editors);
      assertEquals(32, info.getIcon(BeanInfo.ICON_COLOR_32x32).getWidth(null));
      assertEquals(16, info.getIcon(BeanInfo.ICON_COLOR_16x16).getHeight(null));
      try {
         // The model editor's tags are "2" to "5", so "7" must throw IllegalArgumentException.
         new ModelPropertyEditor().setAsText("7");
         fail();
      } catch (IllegalArgumentException expected) {
      }
   }
}
