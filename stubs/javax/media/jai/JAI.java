/*
 * Stand-in for JAI (Java Advanced Imaging), which no package registry reachable here serves.
 * Only what ConverterTest calls is here: the "fileload" operation, read through javax.imageio.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI
{
  private JAI()
  {
  }

  /**
   * Runs the named operation; only "fileload", which reads the file named by the "filename"
   * parameter, is known.
   */
  public static RenderedOp create(String operationName, ParameterBlockJAI pb)
  {
    if (!"fileload".equalsIgnoreCase(operationName))
      throw new IllegalArgumentException("Unknown operation " + operationName);
    String filename = (String) pb.getObjectParameter("filename");
    try
    {
      BufferedImage image = ImageIO.read(new File(filename));
      if (image == null)
        throw new IllegalArgumentException("No image reader for " + filename);
      return new RenderedOp(image);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }
}
