/*
 * Describes the emulator bean to JavaBeans introspection: its display name, the public methods
 * tools may call, its properties with short descriptions and editors, its event sets and its
 * icons. Every descriptor is built by reflecting on the emulator class, which the static
 * initializer loads once; other Class objects are loaded by name through loadClass on first use
 * and kept in static fields. Private helpers turn a name and parameter types into a descriptor and
 * turn missing accessors into IntrospectionException. The three descriptor-array getters build a
 * fresh array on each call and, when a caught exception occurs, print it to standard error and
 * return SimpleBeanInfo's default instead.
 */
package branorix.clientapis.emulator;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

import branorix.util._We15;
import branorix.util._We4;

/**
 * Supplies explicit descriptors so that introspection of the emulator yields the methods,
 * properties and events listed here with the descriptions given here; anything not overridden
 * keeps SimpleBeanInfo's null default.
 */
public class KixEmulatorBeanInfo
     extends SimpleBeanInfo
{
   /** The default bean, we use its class to reflect on it (kinda) */
   private static final Class emulatorClass;
   
   /**
    * Lazily filled Class caches: each use site tests the field, calls loadClass only while it is
    * still null and stores the result, so later calls and the other getters reuse it.
    * emulatorClassCache is filled by the static initializer.
    */
   static Class emulatorClassCache;
   /**
    * Parameter types for method and indexed-property lookups; the two array types are loaded by
    * their binary names "[I" and "[Ljava.awt.Color;", which Class.forName accepts for arrays.
    */
   static Class stringClass;
   static Class pointClass;
   static Class colorClass;
   static Class intArrayClass;
   static Class colorArrayClass;

   // IMPORTANT points about the classes below:
   // java.beans.PropertyEditor objects can get instantiated with:
   // (a) a constructor with no arguments, or
   // (b) a constructor with one argument (an Object)
   static Class modelEditorClass;
   /**
    * Editor classes handed to setPropertyEditorClass; the cursor style editor is shared by the
    * overtype and the insert cursor style properties, so it is loaded once and used for both.
    */
   static Class codepageEditorClass;
   static Class printStyleEditorClass;
   static Class cursorStyleEditorClass;
   
   /**
    * Listener interface types for the seven event sets built in getEventSetDescriptors; each is
    * loaded on the first call and reused afterwards.
    */
   static Class mouseListenerClass;
   static Class keyListenerClass;
   static Class componentListenerClass;
   static Class focusListenerClass;
   static Class mouseMotionListenerClass;
   static Class propertyChangeListenerClass;
   static Class kixEmulatorListenerClass;

   // The remaining classes are loaded lazily, on first use.
   static
   {
      // Runs once when the class is initialised; emulatorClassCache is still null at that point,
      // so the emulator class is always loaded here and both fields end up holding it. If it
      // cannot be loaded, the NoClassDefFoundError aborts initialisation and this bean info class
      // cannot be used at all.
      emulatorClass = emulatorClassCache != null ? emulatorClassCache
            : ( emulatorClassCache = loadClass( "branorix.clientapis.emulator.KixEmulator" ) );
   }

   /**
    * Holds no instance state: every getter rebuilds its descriptors from the static class fields
    * on each call, so nothing built here is shared between calls.
    */
   public KixEmulatorBeanInfo () {}

   // The beanDescriptor is used to set the displayName and the default things.
   public BeanDescriptor getBeanDescriptor () {
       // Only the bean class is given, so the descriptor names no customizer class.
       BeanDescriptor bd = new BeanDescriptor( emulatorClass ) ;
       bd.setDisplayName( "Sun 3270 Terminal" ) ;
       return bd;
   }
   
   /**
    * Shortcut for a method with no parameters: the empty array makes getMethod match only the
    * zero-argument overload, so "disconnect" here resolves disconnect() and not
    * disconnect(String).
    */
   private MethodDescriptor methodDescriptor( String methodName,
                                              String shortDescr ) 
                                 throws NoSuchMethodException, 
                                        SecurityException
   {
      return methodDescriptor( methodName, shortDescr, new Class[0] );
   }

   private MethodDescriptor methodDescriptor( String methodName,
                                              String shortDescr,
                                              Class[] paramTypes ) 
                                 throws NoSuchMethodException, 
                                        SecurityException
   {
      // getMethod finds only public methods, declared on the emulator class or inherited, whose
      // parameter types match exactly; a missing one throws NoSuchMethodException, which
      // propagates to getMethodDescriptors.
      Method m = emulatorClass.getMethod( methodName, paramTypes );
      MethodDescriptor md = new MethodDescriptor( m );
      // The short description is the text tools show beside the method; the method itself is
      // unchanged.
      md.setShortDescription( shortDescr );
      return md;
   }

   /**
    * Lists the emulator methods offered to tools, one descriptor per overload, so
    * isCharUnderlined(int) and isCharUnderlined(int, int) each get their own entry. Every entry
    * must resolve, because a single failed lookup discards the whole array.
    */
   public MethodDescriptor[] getMethodDescriptors()
   {
      try {
      // Parameter Class objects are loaded inline through the cache fields, so the first call
      // fills stringClass, pointClass, colorClass, intArrayClass and colorArrayClass for later
      // calls and for getPropertyDescriptors.
      return new MethodDescriptor[] {
         // -------- connecting / disconnecting / waiting
              methodDescriptor( "connect", "Start the emulation" ),
              methodDescriptor( "disconnect", "Stop the emulation" ),
              methodDescriptor( "disconnect", "Stop the emulation with specified message", 
                                new Class [] { stringClass != null ? stringClass
                                      : ( stringClass = loadClass( "java.lang.String" ) ) } ),

         // -------- Highlighting
              methodDescriptor( "isCharUnderlined", 
                                "Is the character underlined", 
                                new Class[] { int.class } ),
              methodDescriptor( "isCharUnderlined", 
                                "Is the character underlined", 
                                new Class[] { int.class, int.class } ),

              methodDescriptor( "isCharReversed", 
                                "Is the character reversed",
                                new Class[] { int.class } ),
              methodDescriptor( "isCharReversed", 
                                "Is the character reversed",
                                new Class[] { int.class, int.class } ),

              methodDescriptor( "isCharFlashing", 
                                "Is the character flashing",
                                new Class[] { int.class } ),
              methodDescriptor( "isCharFlashing", 
                                "Is the character flashing",
                                new Class[] { int.class, int.class } ),
         // -------- Cursor
              methodDescriptor( "cursorLeft", "Move the cursor Left" ),
              methodDescriptor( "cursorRight", "Move the cursor Right" ),
              methodDescriptor( "cursorUp", "Move the cursor Up" ),
              methodDescriptor( "cursorDown", "Move the cursor Down" ),
              methodDescriptor( "tab", "Press the tab key" ),
              methodDescriptor( "backtab", "Press the backtab key" ),
         // -------- Keystrokes
              methodDescriptor( "home", "Press the home key" ),
              methodDescriptor( "typeChar", "Type the character specified",
                                new Class[] {char.class} ),
              methodDescriptor( "typeCharNVT", "Type the character specified",
                                new Class[] {char.class} ),
              methodDescriptor( "typeString", "Type the string specified",
                                new Class[] { stringClass != null ? stringClass
                                      : ( stringClass = loadClass( "java.lang.String" ) ) } ),
              methodDescriptor( "eraseEndOfField", "Erase to the end of the field" ),
              methodDescriptor( "eraseInput", "Press the erase input key" ),
              methodDescriptor( "delete", "Press the delete key" ),
              methodDescriptor( "backspace", "Press the backspace key" ),
              methodDescriptor( "pressEnter", "Press the enter key" ),
              methodDescriptor( "newline", "Press the newline key" ),
              methodDescriptor( "pressPF", "Press PF Key", new Class[] {int.class} ),
              methodDescriptor( "pressPA", "Press PA Key", new Class[] {int.class} ),
              methodDescriptor( "pressClear", "Press the clear key" ),
              methodDescriptor( "pressDUP", "Press the DUP Key" ),
              methodDescriptor( "pressFieldMark", "Press the FieldMark Key" ),
              methodDescriptor( "pressReset", "Press the Reset Key" ),
              methodDescriptor( "pressATTN", "Press the ATTN Key" ),
              methodDescriptor( "pressSysreq", "Press the Sysreq Key" ),
              methodDescriptor( "pressCursorSelect", "Press the CursorSelect Key" ),
         // -------- Miscellaneous Coordinates Conversions
              methodDescriptor( "getFields", "Returns the fields on the screen as a Vector" ),
              methodDescriptor( "findField", "Find the field, given the offset", 
                                new Class[] { int.class } ),
              methodDescriptor( "offsetFromRowColumn", "Return the offset given the row,column", 
                                new Class[] { int.class, int.class } ),
              methodDescriptor( "rowFromOffset", "Return the row given the offset", 
                                new Class[] { int.class } ),
              methodDescriptor( "columnFromOffset", "Return the column given the offset", 
                                new Class[] { int.class } ),
              methodDescriptor( "offsetFromPoint", "Return the offset given a row, column", 
                                new Class[] { int.class, int.class } ),
              methodDescriptor( "offsetFromPoint", "Return the offset given a point", 
                                new Class[] { pointClass != null ? pointClass
                                      : ( pointClass = loadClass( "java.awt.Point" ) ) } ),
              methodDescriptor( "moveCursorToOffset", "Move the cursor to the offset", 
                                new Class[] { int.class } ),
              methodDescriptor( "moveCursorToRowColumn", "Move the cursor to the row and column", 
                                new Class[] { int.class, int.class } ),
         // -------- Highlighting                                
              methodDescriptor( "addHighlightArea", "Highlights the specified area on the emulator",
                                new Class[] { int.class, int.class,
                                      colorClass != null ? colorClass
                                      : ( colorClass = loadClass( "java.awt.Color" ) ) } ),
              methodDescriptor( "addHighlightAreas", "Highlights the specified areas on the emulator",
                                new Class[] { intArrayClass != null ? intArrayClass
                                      : ( intArrayClass = loadClass( "[I" ) ),
                                      intArrayClass != null ? intArrayClass
                                      : ( intArrayClass = loadClass( "[I" ) ),
                                      colorArrayClass != null ? colorArrayClass
                                      : ( colorArrayClass = loadClass( "[Ljava.awt.Color;" ) ) } ),
              methodDescriptor( "removeAllHighlightAreas", 
                                "Removes all of the highlighted areas" ),
         // -------- The dispose method
              methodDescriptor( "dispose", 
                                "Disposes the emulator" ),
         // -------- to get readable string from the emulator
              methodDescriptor( "getReadableString", "Gets the readable string", 
                                new Class[] { int.class, int.class } ),
              methodDescriptor( "getBoundary", "Gets the boundary" ),
		
         // -------- Waiting
              methodDescriptor( "waitHeuristic", 
                                "Wait for a response from the host in a heuristic manner", 
                                new Class[] { int.class } ),
              methodDescriptor( "waitUntilConnected", 
                                "Wait until the emulator is connected" ),
              methodDescriptor( "waitUntilDisconnected", 
                                "Wait until the emulator is disconnected" ),
              methodDescriptor( "waitUntilKeyboardUnlocked", 
                                "Wait until the emulator keyboard is unlocked" )
      };
      } catch( Exception e ) {
                     // Any exception from a lookup, for example NoSuchMethodException for a method
                     // that is not public or has other parameter types, ends up here; a
                     // NoClassDefFoundError from loadClass is an Error, so it is not caught and
                     // leaves the method instead.
                     System.err.println( "md error => " + e );
                     // SimpleBeanInfo returns null here, which tells the Introspector to find the
                     // methods by plain reflection.
                     return super.getMethodDescriptors();
      }
   }

   /**
    * Read-write property helper: this PropertyDescriptor constructor derives isX or getX and setX
    * from the name, capitalising its first letter, so "model" needs getModel() or isModel() plus
    * setModel; if either accessor is missing it throws IntrospectionException. Read-only
    * properties therefore go through getterPropertyDescriptor instead.
    */
   private PropertyDescriptor propertyDescriptor( String propertyName, 
                                                  String shortDescr ) 
                              throws IntrospectionException
   {
      PropertyDescriptor pd = new PropertyDescriptor( propertyName, emulatorClass );
      pd.setShortDescription( shortDescr );
      return pd;
   }

   private PropertyDescriptor propertyDescriptorWithEditor( String propertyName, 
                                                  String shortDescr, Class pec ) 
                              throws IntrospectionException
   {
      PropertyDescriptor pd = propertyDescriptor( propertyName, shortDescr );
      // A null editor class, as passed for forceEWA, attaches no explicit editor, so tools fall
      // back to their usual editor lookup for the property's type.
      pd.setPropertyEditorClass( pec );
      return pd;
   }

   /**
    * Takes the accessor names explicitly, so a property name such as keyboardLockState can be read
    * through isKeyboardLocked; a null setter name makes the property read-only. The bound flag
    * marks the property as firing PropertyChangeEvent when it changes; it is metadata for tools
    * only.
    */
   private PropertyDescriptor boundPropertyDescriptor( String propertyName, 
                                                       String shortDescr, 
                                                       String getter, 
                                                       String setter, 
                                                       boolean bound ) 
                    throws IntrospectionException
   {
      PropertyDescriptor pd = new PropertyDescriptor( propertyName, 
                                      emulatorClass, getter, setter );
      pd.setShortDescription( shortDescr );
      pd.setBound( bound );
      return pd;
   }

   /**
    * Builds a read-only property descriptor, looking for an
    * isXXX() getter first and falling back to getXXX().
    */
   private PropertyDescriptor getterPropertyDescriptor( String propertyName, 
                                                        String shortDescr ) 
                              throws IntrospectionException
   {
      // Capitalises only the first letter, so "cursorRow" becomes "CursorRow" and "maximumRows"
      // becomes "MaximumRows"; the rest of the name is kept as written.
      String nameCap = propertyName.substring(0,1).toUpperCase()+propertyName.substring(1);
      Method getterMethod = null;
      try {
         try {
                  // A null parameter-type array is treated by getMethod as no parameters. The
                  // is-form wins when both exist: for "formatted", isFormatted() is used if
                  // present and getFormatted() only when it is not.
                  getterMethod = emulatorClass.getMethod( "is"+nameCap, null);
         } catch( NoSuchMethodException nsme ) {
             getterMethod = emulatorClass.getMethod( "get"+nameCap, null);
         }

      } catch(NoSuchMethodException nsme ) {
         // Both names missing is turned into IntrospectionException so that the single catch in
         // getPropertyDescriptors handles it.
         throw new IntrospectionException( "method get"+nameCap+"() not found" );
      }
      // With a null write method the descriptor is read-only, so tools show the value but offer no
      // way to set it.
      PropertyDescriptor pd = new PropertyDescriptor( propertyName, 
                                                      getterMethod, 
                                                      null );
      pd.setShortDescription( shortDescr );
      return pd;
   }

   /**
    * Builds a hidden indexed property descriptor from the given parameter
    * types of the getter, setter, indexed getter and indexed setter.
    */
   private IndexedPropertyDescriptor indexedPropertyDescriptor( 
                               String propertyName, 
                               String shortDescr, 
                               Class getterTypes[],
                               Class setterTypes[],
                               Class indexedGetterTypes[],
                               Class indexedSetterTypes[]) 
                     throws IntrospectionException
   {
      // For extendedColors this resolves getExtendedColors(), setExtendedColors(Color[]),
      // getExtendedColors(int) and setExtendedColors(int, Color). Each
      // can be an is-form or get-form getter.
      String nameCap = propertyName.substring(0,1).toUpperCase()+
                       propertyName.substring(1);
      // Plain getter: with getterTypes null it is looked up with no parameters, is-form before
      // get-form, as in getterPropertyDescriptor.
      Method getterMethod = null;
      try {
            try {
               getterMethod = emulatorClass.getMethod( "is"+nameCap, getterTypes);
            } catch( NoSuchMethodException nsme ) {
               getterMethod = emulatorClass.getMethod( "get"+nameCap, getterTypes );
            }
      } catch(NoSuchMethodException nsme ) {
         throw new IntrospectionException( "method get"+nameCap+"() not found" );
      }

      // The indexed getter uses the same name with the index parameters in indexedGetterTypes, a
      // single int for extendedColors, so it resolves to a different overload than the plain
      // getter.
      Method indexedGetterMethod = null;
      try {
            try {
               indexedGetterMethod = emulatorClass.getMethod( "is"+nameCap, indexedGetterTypes);
            } catch( NoSuchMethodException nsme ) {
               indexedGetterMethod = emulatorClass.getMethod( "get"+nameCap, indexedGetterTypes);
            }
      } catch(NoSuchMethodException nsme ) {
         throw new IntrospectionException( "indexed method get"+nameCap+"() not found" );
      }
      // Setters have no is-form alternative, so only set-prefixed names are tried; each of the
      // four lookups must succeed or the whole property list is abandoned.
      Method setterMethod = null;
      try {
               setterMethod = emulatorClass.getMethod( "set"+nameCap, setterTypes);
      } catch(NoSuchMethodException nsme ) {
         throw new IntrospectionException( "method set"+nameCap+"() not found" );
      }
      Method indexedSetterMethod = null;
      try {
               indexedSetterMethod = emulatorClass.getMethod( "set"+nameCap, indexedSetterTypes);
      } catch(NoSuchMethodException nsme ) {
         throw new IntrospectionException( "indexed method set"+nameCap+"() not found" );
      }
      
      // The constructor checks that the array type of the plain accessors matches the element type
      // of the indexed ones and throws IntrospectionException on a mismatch.
      IndexedPropertyDescriptor pd = new IndexedPropertyDescriptor( propertyName, 
                                                      getterMethod, 
                                                      setterMethod,
                                                      indexedGetterMethod,
                                                      indexedSetterMethod);
      pd.setShortDescription( shortDescr );
      // No editor is attached, and the hidden flag marks the property as not for ordinary property
      // sheets, though it stays in the returned array and remains usable in code.
      pd.setPropertyEditorClass(null);
      pd.setHidden(true);
      return pd;
   }

   /**
    * Lists properties in groups: read-write ones built from the name alone, read-only ones found
    * by their getter, one hidden indexed property, and bound ones with explicit accessor names.
    * Editor classes and parameter types are loaded inline and cached in the static fields.
    */
   public PropertyDescriptor[] getPropertyDescriptors()
   {
      try {
      return new PropertyDescriptor[] {
         // -------- Some Generic properties//////////
              propertyDescriptor( "TN3270Host", "TN3270 host" ),
              propertyDescriptor( "TN3270Port", "TN3270 port" ),
              propertyDescriptorWithEditor( "model",
                                           "Terminal model",
                                           modelEditorClass != null ? modelEditorClass
                                           : ( modelEditorClass = loadClass( "branorix.clientapis.emulator.editors.ModelPropertyEditor" ) ) ),
              propertyDescriptorWithEditor( "hostCodepage", "Host codepage", 
                                            codepageEditorClass != null ? codepageEditorClass
                                            : ( codepageEditorClass = loadClass( "branorix.clientapis.emulator.editors.CodepagePropertyEditor" ) ) ),
              propertyDescriptor( "networkInactivityTimeout", "Network Inactivity Timeout" ),
              getterPropertyDescriptor( "maximumRows", "The maximum Number of Rows" ),
              getterPropertyDescriptor( "maximumColumns", "The maximum Number of Columns" ),
              getterPropertyDescriptor( "maximumDisplaySize", "The maximum Display Size" ),
              getterPropertyDescriptor( "rows","The number of Rows" ),
              getterPropertyDescriptor( "columns","The number of Columns" ),
              getterPropertyDescriptor( "displaySize","The Display Size" ),
              getterPropertyDescriptor( "identifierString","Bean Version and Build ID" ),
              getterPropertyDescriptor( "copyrightString","Sun Copyright String" ),
              getterPropertyDescriptor( "lastDisconnectionReason", "LastDisconnectionReason" ),
              getterPropertyDescriptor( "cursorRow", "The row containing the cursor" ),
              getterPropertyDescriptor( "cursorColumn", "The column containing the cursor" ),
              getterPropertyDescriptor( "cursorOffset", "The Cursor Offset" ),
              getterPropertyDescriptor( "formatted", "The formatted value of the display" ),
              getterPropertyDescriptor( "displayBuffer", "A Copy of the display buffer" ),
              getterPropertyDescriptor( "extendedAttributeBuffer", 
                                        "A Copy of the Extended Attribute buffer" ),
              getterPropertyDescriptor( "colorBuffer", "A Copy of the color buffer" ),
              getterPropertyDescriptor( "charSetBuffer", "A Copy of the char set buffer" ),
              getterPropertyDescriptor( "columnWidth", 
                                        "The column width in pixels" ),
              getterPropertyDescriptor( "rowHeight", 
                                        "The row height in pixels" ),
              getterPropertyDescriptor( "terminalMode", 
                                        "The mode of operation of this terminal" ),
              propertyDescriptor( "preferredNetname", 
                                  "The preferred 3270 Netname" ),
              propertyDescriptor( "font", "Font" ),
              propertyDescriptor( "background", "The Background Color" ),
              propertyDescriptor( "unprotectedNormalColor", "The Unprotected Normal Color" ),
              propertyDescriptor( "protectedNormalColor", "The Protected Normal Color" ),
              propertyDescriptor( "unprotectedIntenseColor", "The unprotected Intense Color" ),
              propertyDescriptor( "protectedIntenseColor", "The Protected Intense Color" ),
              propertyDescriptor( "statusBarBackground", "The Status Bar Background" ),
              propertyDescriptor( "statusBarForeground", "The Status Bar Foreground" ),
              indexedPropertyDescriptor( "extendedColors", "The Extended Colors", 
                                          null,
                                          new Class[]{ colorArrayClass != null ? colorArrayClass
                                                : ( colorArrayClass = loadClass( "[Ljava.awt.Color;" ) ) },
                                          new Class[] {int.class},
                                          new Class[] {int.class, colorClass != null ? colorClass
                                                : ( colorClass = loadClass( "java.awt.Color" ) ) }),
              propertyDescriptorWithEditor( "printStyle", "The Print Style",
                                            printStyleEditorClass != null ? printStyleEditorClass
                                            : ( printStyleEditorClass = loadClass( "branorix.clientapis.emulator.editors.PrintStylePropertyEditor" ) ) ),
              propertyDescriptor( "statusBarShowing", "Is the status Bar showing" ),
              propertyDescriptorWithEditor( "overtypeCursorStyle",
                                          "The Overtype Cursor Style", 
                                          cursorStyleEditorClass != null ? cursorStyleEditorClass
                                          : ( cursorStyleEditorClass = loadClass( "branorix.clientapis.emulator.editors.CursorStylePropertyEditor" ) ) ),
              propertyDescriptor( "overtypeCursorColor", "The Overtype Cursor Color" ),
              propertyDescriptor( "overtypeCursorFlashing", "The Overtype Cursor Blink" ),
              propertyDescriptorWithEditor( "insertCursorStyle",
                                           "The Insert Cursor Style", 
                                           cursorStyleEditorClass != null ? cursorStyleEditorClass
                                           : ( cursorStyleEditorClass = loadClass( "branorix.clientapis.emulator.editors.CursorStylePropertyEditor" ) ) ),
              propertyDescriptor( "insertCursorColor", "The Insert Cursor Color" ),
              propertyDescriptor( "insertCursorFlashing", "The Insert Cursor Blink" ),
              propertyDescriptor( "keyHandling", "Key Handling" ),
              propertyDescriptorWithEditor( "forceEWA", "Force EWA", null ),
              propertyDescriptor( "TN3270EAllowed", "TN3270EAllowed" ),
              propertyDescriptor( "numericInputValidation", "Numeric input validation" ),
              propertyDescriptor( "enabled", "Enabled" ),
              propertyDescriptor( "keyboardInitiallyUnlocked", 
                                  "Keyboard Initially Unlocked" ),
       // -------- bound properties
              boundPropertyDescriptor( "netname","The 3270 Netname", 
                                           "getNetname", null, true ),
              boundPropertyDescriptor( "keyboardLockState","keyboard lock state", 
                                       "isKeyboardLocked", null,true ),
              boundPropertyDescriptor( "connectionState", "connection state", 
                                       "getConnectionState", null,true ),
              boundPropertyDescriptor( "inserting", "insert mode", 
                                       "isInserting", "setInserting",true ),
              boundPropertyDescriptor( "disconnected", "disconnected property", 
                                       "isDisconnected", null,true ),
              boundPropertyDescriptor( "connecting", "connecting property", 
                                       "isConnecting", null,true ),   
              boundPropertyDescriptor( "connected", "connected property", 
                                       "isConnected", null,true ),
              boundPropertyDescriptor( "disconnecting", "disconnecting property", 
                                       "isDisconnecting", null,true ),
              boundPropertyDescriptor( "sysreqAllowed", "sysreq allowed property", 
                                       "isSysreqAllowed", null, true ),
              boundPropertyDescriptor( "capturingData", "Capturing Data property", 
                                       "isCapturingData", "setCapturingData", false ),
      };
      } catch( IntrospectionException ie ) {
                     // Only IntrospectionException is caught; it covers a missing accessor, a type
                     // mismatch in the indexed property and the helpers' translated
                     // NoSuchMethodException. A NoClassDefFoundError from loading an editor class
                     // is not caught here.
                     System.err.println( "pd error => " + ie );
                     // Falls back to SimpleBeanInfo's null, letting the Introspector discover
                     // properties by reflection.
                     return super.getPropertyDescriptors();
      }
   }

	/**
	 * Describes seven event sets, each naming a listener interface, the listener methods it must
	 * declare and the add and remove methods the emulator must offer; the EventSetDescriptor
	 * constructor checks these by reflection and throws IntrospectionException on any mismatch.
	 */
	public EventSetDescriptor[] getEventSetDescriptors ()
    {
       try {
         EventSetDescriptor kixMouse = new EventSetDescriptor (emulatorClass, "mouse",
                                  mouseListenerClass != null ? mouseListenerClass
                                  : ( mouseListenerClass = loadClass( "java.awt.event.MouseListener" ) ),
                                  new String[] {"mouseClicked","mouseEntered",
                                                "mouseExited","mousePressed",
                                                "mouseReleased"},
                                  "addMouseListener", "removeMouseListener");
         // Display names are set explicitly for each set; most repeat the set name, while the
         // property change and emulator sets get longer labels.
         kixMouse.setDisplayName( "mouse" ) ;
         EventSetDescriptor kixKey = new EventSetDescriptor (emulatorClass, "key",
                                  keyListenerClass != null ? keyListenerClass
                                  : ( keyListenerClass = loadClass( "java.awt.event.KeyListener" ) ),
                                  new String[] {"keyPressed", "keyTyped",
                                                "keyReleased"},
                                  "addKeyListener", "removeKeyListener");
         kixKey.setDisplayName( "key" ) ;
         
         EventSetDescriptor kixComponent = new EventSetDescriptor (emulatorClass, "component",
                                  componentListenerClass != null ? componentListenerClass
                                  : ( componentListenerClass = loadClass( "java.awt.event.ComponentListener" ) ),
                                  new String[] {"componentHidden", "componentMoved",
                                                "componentResized", "componentShown"},
                                  "addComponentListener", "removeComponentListener");
         kixComponent.setDisplayName( "component" ) ;

         EventSetDescriptor kixFocus = new EventSetDescriptor (emulatorClass, "focus",
                                  focusListenerClass != null ? focusListenerClass
                                  : ( focusListenerClass = loadClass( "java.awt.event.FocusListener" ) ),
                                  new String[] {"focusGained", "focusLost"},
                                  "addFocusListener", "removeFocusListener");
         kixFocus.setDisplayName( "focus" ) ;

         EventSetDescriptor kixMouseMotion = new EventSetDescriptor (emulatorClass, "mouseMotion",
                                  mouseMotionListenerClass != null ? mouseMotionListenerClass
                                  : ( mouseMotionListenerClass = loadClass( "java.awt.event.MouseMotionListener" ) ),
                                  new String[] {"mouseDragged", "mouseMoved" },
                                  "addMouseMotionListener", "removeMouseMotionListener");
         kixMouseMotion.setDisplayName( "mouseMotion" ) ;

         EventSetDescriptor kixPropertyChange = new EventSetDescriptor (emulatorClass, "propertyChange",
                                  propertyChangeListenerClass != null ? propertyChangeListenerClass
                                  : ( propertyChangeListenerClass = loadClass( "java.beans.PropertyChangeListener" ) ),
                                  new String[] {"propertyChange" },
                                  "addPropertyChangeListener", "removePropertyChangeListener");
         kixPropertyChange.setDisplayName( "Property Changes" ) ;

         // The emulator's own event set carries only hostChangedScreen, which matches the one
         // event id that KixEventMulticaster dispatches to KixEmulatorListener.
         EventSetDescriptor kixEmulatorListener = new EventSetDescriptor (emulatorClass, "kixEmulator",
                                  kixEmulatorListenerClass != null ? kixEmulatorListenerClass
                                  : ( kixEmulatorListenerClass = loadClass( "branorix.clientapis.emulator.KixEmulatorListener" ) ),
                                  new String[] {"hostChangedScreen" },
                                  "addKixEmulatorListener", "removeKixEmulatorListener");
         kixEmulatorListener.setDisplayName( "KixEmulator Events" );

         return new EventSetDescriptor[] { kixMouse, kixKey, kixComponent, kixFocus, kixMouseMotion,kixPropertyChange,kixEmulatorListener };
       } catch( Exception e ) {
                    // Unlike the two other descriptor getters, this catch covers every Exception;
                    // the error is printed on two lines and SimpleBeanInfo's null is returned so
                    // event sets are found by reflection.
                    System.err.println( "Exception :" );
        System.err.println( "KixEmulatorBeanInfo.getEventSetDescriptors(): "+e );
        return super.getEventSetDescriptors();
       }
    }

   public Image getIcon(int iconType) 
   {
       if (iconType == BeanInfo.ICON_COLOR_32x32) {
            // Only BeanInfo.ICON_COLOR_32x32 takes this branch; the call is made afresh on each
            // request.
            return _We4._55( 0 );
       } 
       // Every other icon type, including the 16x16 and monochrome kinds, gets the image from
       // _We15._83(0).
       return _We15._83( 0 );
   }

   /**
    * Uses Class.forName, which loads through this class's own loader, and turns the checked
    * ClassNotFoundException into NoClassDefFoundError carrying the same message. That lets it sit
    * inside initialisers and expressions without a throws clause, but the Error also passes
    * through the catch blocks that catch Exception.
    */
   static Class loadClass( String className )
   {
      try {
         return Class.forName( className );
      } catch( ClassNotFoundException e ) {
         throw new NoClassDefFoundError( e.getMessage() );
      }
   }
}
