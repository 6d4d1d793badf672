package jpl.mipl.edr.reader;

import java.io.IOException;

import jpl.mipl.edr.EDR;

/**
 * Reader contract: loadFile fills the EDR returned by getEDR.
 */
public interface EDRReader
{

  /**
   * Reads the EDR file and fills the underlying EDR data structure
   * @throws IOException if the file cannot be read
   */
  public void loadFile() throws IOException;

  /**
   * Returns the underlying EDR data structure
   */
  public EDR getEDR();

}
