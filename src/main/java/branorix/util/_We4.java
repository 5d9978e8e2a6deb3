package branorix.util;

import java.awt.Image;
import java.awt.image.BufferedImage;

/** Placeholder for the bean's 32x32 icon: a blank image, nothing decoded. */
public class _We4 {
   public static Image _55(int i) {
      return new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
   }
}
