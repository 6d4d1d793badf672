/*
 * Reads an ISIS QUBE file with an attached text label into an EDR. loadFile checks the CCSD
 * header, reads the label size from the first 4096 bytes, joins the label text into one entry per
 * item and files those entries into per-group tables on the EDR. It then takes dimensions, suffix
 * sizes, byte order and an optional swath region from the QUBE group. readDataBytes reads
 * band-interleaved lines into fixed 64 by 64 planes, padding outside the region with a background
 * value.
 */
package jpl.mipl.edr.reader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import jpl.mipl.edr.EDR;

public class IsisEDRReader implements EDRReader
{
  public static final String VERSION = "1.0";
  private EDR _edr=null;
  private RandomAccessFile _raf;
  /**
   * Raw label text; fillVec sets it to null, which switches getLabelItemString from text search to
   * the QUBE table.
   */
  private String _originalLabel;
  /**
   * One entry per label item after multi-line values are joined; fillHashes sets it to null, so a
   * reader instance can load only once.
   */
  private List<String> _vec = new Vector<>(150);
  private int _samps, _lines, _bands;
  private int _bpp=0, _ssb=0, _lsb=0, _bsb=0;
  private int _recSize = 0;              // Size of ISIS record in bytes
  private int _lblRecs = 0;              // Number of ISIS label records
  private int _qubeRecs = 0;
  private boolean _bigEndian;
  private int[] _dataRegion = null;			// start sample, start band, start line,
                                   // sample count, band count, line count
  private int  _sampSuffixCnt=0, _lineSuffixCnt=0, _bandSuffixCnt=0;
  // Fixed frame dimensions used when reading the data
  private final int CANONICAL_SAMP_COUNT = 64;
  /**
   * Every plane has these dimensions whatever the cube's own sample and line counts are.
   */
  private final int CANONICAL_LINE_COUNT = 64;

  
  /**
   * Instantiate a new ISIS reader
   * @param infile ISIS file
   */
  public IsisEDRReader(String infile)
  {
    _edr = new EDR();
    _edr.setFilename(infile);
  }
  
  
  @Override
  public EDR getEDR()
  {
    return _edr;
  }
  
    
    /**
     * Passes only when the first 4096 bytes start with CCSD and contain ^QUBE after position 0; a
     * shorter file leaves the rest of the buffer zero-filled.
     */
    private static boolean isIsis(String filename)
       throws IOException
    {
       String buffer = null;
       byte[] data = new byte[4096];
       RandomAccessFile ras = new RandomAccessFile(filename, "r");
       ras.seek(0);
       ras.read(data, 0, data.length);
       buffer = new String(data);
       ras.close();
       if(buffer == null)
         throw new IOException("No VICAR type info.");
       // identified by the CCSD header and a QUBE pointer
       if (buffer.startsWith("CCSD") && buffer.indexOf("^QUBE") > 0)
          return true;
       else
          return false;
           
    }

  @Override
  public void loadFile() throws IOException
  {
    if (!isIsis(_edr.getFilename()))
      throw new IOException("Not ISIS type.");

    _raf = new RandomAccessFile(_edr.getFilename(), "r");
    // readLabelSize sets the record size and ^QUBE record and rewinds to byte 0, so this reads
    // exactly the label bytes from the start of the file.
    _originalLabel = new String(readFileBytes(readLabelSize()));
    // The order matters: fillVec discards the raw text and fillHashes builds the tables, so every
    // label lookup below reads the QUBE group table.
    fillVec();
    fillHashes();
    String[] axes = getLabelItemStringArray("AXIS_NAME");
    int[] dimArray = getLabelItemIntArray("CORE_ITEMS");
    int[] suffixArray = getLabelItemIntArray("SUFFIX_ITEMS");
    // TODO assumes AXIS_NAME and CORE_ITEM arrays match
    for (int i = 0; i < dimArray.length; i++)
    {
      // Axis names match by substring, e.g. AXIS_NAME (SAMPLE,BAND,LINE) with CORE_ITEMS
      // (64,256,64) gives 64 samples, 256 bands and 64 lines; each suffix count comes from the
      // same position.
      if (axes[i].indexOf("SAMP") >= 0)
      {
        _samps = dimArray[i];
        _sampSuffixCnt = suffixArray[i];
      }
      else if (axes[i].indexOf("BAND") >= 0)
      {
        _bands = dimArray[i];
        _bandSuffixCnt = suffixArray[i]; 
      }
      else if (axes[i].indexOf("LINE") >= 0)
      {
        _lines = dimArray[i];
        _lineSuffixCnt = suffixArray[i];
      }
    }
    _bpp = getLabelItemInt("CORE_ITEM_BYTES");
    // readDataBytes has conversions only for 1-byte unsigned and 2-byte signed samples.
    if (_bpp <1 || _bpp > 2)
      throw new IOException("I currently support BYTE or (signed) HALF data only");
    
    _ssb = getSuffixSampleSize(_sampSuffixCnt, "SAMPLE_SUFFIX_ITEM_BYTES");
    _bsb = getSuffixSampleSize(_bandSuffixCnt, "BAND_SUFFIX_ITEM_BYTES");
    _lsb = getSuffixSampleSize(_lineSuffixCnt, "LINE_SUFFIX_ITEM_BYTES");

    // fall back to the full cube when the swath items are missing
    try
    {
      // A missing item gives null and a bad number throws, so any failure here falls to the catch
      // and the whole cube is used; occultation mode uses the whole cube even when the items
      // exist.
      int xOff = getLabelItemInt("X_OFFSET");
      int zOff = getLabelItemInt("Z_OFFSET");
      int sWidth = getLabelItemInt("SWATH_WIDTH");
      int sHeight = getLabelItemInt("SWATH_LENGTH");
      String modeId = getLabelItemString("INSTRUMENT_MODE_ID");
      if(modeId.indexOf("OCCULTATION") > -1)
      {
        _dataRegion = new int[]{1, 1 ,1 ,_samps, _bands, _lines};
      }
      else
      {
        // X offset becomes the start sample and Z offset the start line, and all bands are kept.
        _dataRegion = new int[]{xOff, 1, zOff, sWidth, _bands, sHeight};
      }
    }
    catch(Exception nfe)
    {
      _dataRegion = new int[]{1, 1 ,1 ,_samps, _bands, _lines};
    }

    String endian = getLabelItemString("CORE_ITEM_TYPE").trim();
    // Only SUN_INTEGER selects big-endian; any other item type is decoded as little-endian.
    if (endian.equals("SUN_INTEGER"))
    {
      _bigEndian = true;
    }
    else
    {
      _bigEndian = false;
    }
    
    try
    {
    	// Bytes from the ^QUBE record to the end of file; the pointer is 1-based, so record 10
    	// with 512-byte records starts at byte 4608.
    	long remaining = _raf.length() - Math.max((long) _recSize * (_qubeRecs - 1), 0L);
    	long bandBytes = (long) Math.max(_samps, 1) * Math.max(_lines, 1) * _bpp;
    	// Bounds the band count by how many full bands fit, e.g. 1,000,000 remaining bytes and 64
    	// by 64 two-byte bands (8192 bytes) allow at most 122; the max terms and a byte size of at
    	// least 1 keep the divisor above zero.
    	if (_bands < 0 || _bands > remaining / bandBytes)
    		throw new IOException("Invalid band count " + _bands);
    	readDataBytes();
    }
    catch (IOException e)
    {
    	_raf.close();
    	// Any read failure closes the file first; the new exception carries only the file name.
    	throw new IOException("Error while reading " + _edr.getFilename());
    }
    
    
    _raf.close();
    
    _edr.set_size(new int[]{_samps, _lines, _bands});
  }


  private void fillVec()
  {
    Vector<String> v = new Vector<>(100);
    StringTokenizer st = new StringTokenizer(_originalLabel, "\r\n");
    String buffer = "";
    while (st.hasMoreTokens())
    {
      // Lines are trimmed and appended with no separator, so an array split as CORE_ITEMS = (64,
      // and 256,64) becomes CORE_ITEMS = (64,256,64).
      buffer+=st.nextToken().trim();
      // Comment lines, blank lines, END and a line ending in CASSFDU_LABEL produce no entry.
      if (buffer.startsWith("/*") || buffer.trim().equals("") || buffer.trim().equals("END") || buffer.trim().endsWith("CASSFDU_LABEL"))
      {
        buffer = "";
      }
      else
      {
        // The value is taken from two characters past the first =, which expects one space after
        // the equals sign.
        String value = buffer.substring(buffer.indexOf("=")+2);
        if (value.startsWith("\"") && value.trim().endsWith("\""))
        {
          //quotes
          v.addElement(buffer);
          buffer="";
        }
        else if (value.startsWith("(") && value.trim().endsWith(")"))
        {
          //parens
          v.addElement(buffer);
          buffer="";
        }
        else if (value.startsWith("(") || value.startsWith("\""))
        {
          // didn't end with these
          continue;
        }
        else
        {
          v.addElement(buffer);
          buffer="";
        }
      }
    }
    _vec.clear();
    for (int i=0; i < v.size(); i++)
    {
      if (!v.elementAt(i).trim().equals(""))
        _vec.add(v.elementAt(i));
    }
    v = null;
    _originalLabel = null;
  }
  
  private void fillHashes()
  {
    boolean inTask = false;
    String currKey = "";
    String currElement = "";
    String currHash = "SYSTEM";
    String prevHash = "SYSTEM";
    // Items before the first OBJECT or GROUP land in SYSTEM.
    _edr.getProperties().put(currHash, new Hashtable<>());
    for (int index=0; index < _vec.size(); index++)
    {
      StringTokenizer st = new StringTokenizer(_vec.get(index), "=");
      // StringTokenizer yields one token for a line like KEY= and more than two when the value
      // itself contains =, so both are dropped.
      if ( st.countTokens() != 2)
      {
        // entries without a single key/value pair are skipped
        String line = _vec.get(index);
        if (line.startsWith("/*") || !line.trim().equals("END"))
          continue;
        
        continue;
      }
      currKey = st.nextToken();
      // Values are stored trimmed but keep their quotes; only text search in getLabelItemString
      // removes quotes.
      currElement = st.nextToken().trim();
      
      // Each OBJECT or GROUP opens a fresh table named by its value and makes it current;
      // reopening a name replaces the earlier table.
      if (currKey.trim().equals("OBJECT") || currKey.trim().equals("GROUP"))
      {
        inTask = false;
        prevHash = currHash;
        currHash = currElement.trim();
        _edr.getProperties().put(currElement, new Hashtable<>());
        continue;
      }
      // Only one previous name is kept: after OBJECT = QUBE then GROUP = G, END_GROUP returns to
      // QUBE and the following END_OBJECT leaves QUBE current.
      if (currKey.trim().equals("END_OBJECT"))
        currHash = prevHash;
      else if (currKey.trim().equals("END_GROUP"))
        currHash = prevHash;
      else if (inTask)
        _edr.getTasks().get(currHash).put(currKey.trim(), currElement.trim());
      else
        _edr.getProperties().get(currHash).put(currKey.trim(), currElement.trim());
    }
    _vec = null;
  }
  

  /**
   * Each file line holds one row for every band, followed by band suffix bytes; only lines and
   * samples inside the data region come from the file.
   */
  private void readDataBytes() throws IOException {
		byte [][] lineBuffer = new byte[_bands][CANONICAL_SAMP_COUNT * _bpp];
		short[][][] buf = new short[_bands][CANONICAL_LINE_COUNT][CANONICAL_SAMP_COUNT];

		_raf.seek(0);
		// The ^QUBE pointer is a 1-based record number, so the data starts (pointer - 1) records
		// in.
		_raf.seek(_recSize * (_qubeRecs-1));

		// calculate defaults (in case region is missing elements)
		if(_dataRegion[0] == 0)
			_dataRegion[0] = 1;
		if(_dataRegion[1] == 0)
			_dataRegion[1] = 1;
		if(_dataRegion[2] == 0)
			_dataRegion[2] = 1;

		// convert dataRegion subframe specs to local parameters
		int startSamp = (_dataRegion[0]-1) * _bpp;
		int numSamps  = _dataRegion[3] * _bpp;
		int startBand = (_dataRegion[1]-1);
		int startLine = (_dataRegion[2]-1);
		int numLines  = _dataRegion[5];
		// endLine is exclusive; lines outside [startLine, endLine) read nothing and keep the
		// background.
		int endLine = startLine + numLines;

		// Loop through each line of the frame
		for (int line = 0; line < CANONICAL_LINE_COUNT; line++) {

			// fill lineBuffer with background values
			if (_bpp == 1) {		// BYTE
				for (int band = 0; band < lineBuffer.length; band++) {
					// Background is 16 for byte data; for HALF both bytes are 0x10, which decodes
					// to 4112 in either byte order.
					Arrays.fill(lineBuffer[band], (byte)16);
				}
			} else {				// HALF
			int numSamples = CANONICAL_SAMP_COUNT * _bpp;
			for (int band = 0; band < lineBuffer.length; band++) {
				for (int j = 0; j < numSamples; j += 2) {
				    lineBuffer[band][j] = 0x10;
				    lineBuffer[band][j+1] = 0x10;
				} // for <2 bytes> samples in a band
			} // for bands
			} // if-else byte

			// if within bounds of our subframe...
			if( (line >= startLine) && (line < endLine) ) {
				// The bytes to read must fit in the 64-sample row after the offset: with 2-byte
				// data and offset 8 at most 120 bytes fit.
				if (startSamp < 0 || numSamps < 0
						|| numSamps > CANONICAL_SAMP_COUNT * _bpp - startSamp)
					throw new IOException("Invalid sample region");
				// read in an entire line of data from all bands
				for (int i = 0; i < _bands; i++) {
					// readFully throws EOFException on a short file, which loadFile turns into its
					// own IOException.
					_raf.readFully(lineBuffer[i], startSamp, numSamps);		// read only the subframe of interest
                    // skip the sample suffix data
                    int numSuffixSamples = _sampSuffixCnt*_ssb;
                    _raf.skipBytes(numSuffixSamples);
				}
				// skip the band suffix data
				_raf.skipBytes((_samps+_sampSuffixCnt)*_bsb*_bandSuffixCnt);
			} // if within region

			// convert lineBuffer from bytes to shorts
			if (_bpp == 1) {
				for (int b = 0; b < lineBuffer.length; b++) {
					for (int s = 0; s < lineBuffer[b].length; s++) {
						// Java bytes are signed, so adding 256 restores the range 0 to 255, e.g.
						// -1 becomes 255.
						if (lineBuffer[b][s] < 0) {
							buf[b][line][s] = (short) (lineBuffer[b][s] + 256);
						} else {
							buf[b][line][s] = (short) lineBuffer[b][s];
						} // if-else negative sample
					} // for samples in a band
				} // for bands
			} else {	// HALF
				for (int b = 0; b < lineBuffer.length; b++) {
					for (int s = 0; s < lineBuffer[b].length/2; s++) {	// 1/2 because compiling 2 bytes.
						int top, bot;

						if (_bigEndian) {
							top = lineBuffer[b][s * 2];
							bot = lineBuffer[b][s * 2 + 1];
						} else {
							top = lineBuffer[b][s * 2 + 1];
							bot = lineBuffer[b][s * 2];
						} // if-else bigEndian
						bot &= 0x00FF;
						// The high byte stays signed and the low byte is masked, giving a signed
						// 16-bit value, e.g. bytes FF 38 give -200.
						int dnValue = (top << 8) | bot;
						buf[b][line][s] = (short) dnValue;
					} // for samples in a band
				} // for bands
			} // if-else byte
		} // for lines

		// skip the line suffix data
		_raf.skipBytes(_lsb*((_samps*_bpp)+_ssb));

		// move read data into virtual bands
		for (int i = 0; i < _bands; i++)
		{
      // Every region built in loadFile starts at band 1, so the keys run from 0 to bands - 1.
      int virtualBandIndex = i + startBand;
			_edr.setDataPlane(virtualBandIndex, buf[i]);
		}
	}
  
  private byte[] readFileBytes(int count) throws IOException
  {
    byte[] buffer;
    // A count of 0 reads up to 16384 bytes; either way one read may fill less than the buffer,
    // leaving zeros at its end.
    if (count == 0)
      buffer = new byte[16384];
    else
      buffer = new byte[count];
    if (count == 0)
      _raf.read(buffer);
    else
      _raf.read(buffer, 0, count);
    return buffer;
  }

  private String getLabelItemString(String item, int occurence)
  {
    String value, labelItemValue="Not Yet Set";
    int loc=0;
    if (_originalLabel != null)
    {
      // Finds the n-th match of the name as plain text, so a name contained in a longer name also
      // matches.
      for (int i=0; i < occurence; i++)
      {
        loc = _originalLabel.indexOf(item, loc+1);
      }
      int startOfItem = _originalLabel.indexOf("=", loc)+1;
      // The value runs from the next = to the end of that line; if it has any quote, every quote
      // becomes a space before trimming.
      value = _originalLabel.substring(startOfItem, _originalLabel.indexOf("\n", startOfItem)).trim();
      int quote = value.indexOf("\"");
      if (quote >= 0)
      {
        labelItemValue = value.replace('"', ' ').trim();
      }
      else
      {
        labelItemValue = value.trim();
      }
    }
    else
    {
      // Once the raw label is gone, only the QUBE group is searched and the occurrence count is
      // ignored.
      labelItemValue = _edr.getLabelItemString(item, "QUBE");
    }
    
    return labelItemValue;
  }
  
  private String getLabelItemString(String item)
  {
    return getLabelItemString(item, 1);
  }
  
  private String[] getLabelItemStringArray(String item)
  {
    String array = getLabelItemString(item);
    // Takes the text between the first ( and the first ), e.g. ("SAMPLE","BAND","LINE") gives
    // SAMPLE, BAND and LINE.
    array = array.substring(array.indexOf("(")+1, array.indexOf(")"));
    array = array.replace('"', ' ');
    StringTokenizer st = new StringTokenizer(array, ",");
    int i=0;
    String[] stringArray = new String [st.countTokens()];
    while (st.hasMoreTokens())
    {
      stringArray[i] = st.nextToken().trim();
      i++;
    }
    return stringArray;
  }
  
  private int getLabelItemInt(String item)
  {
    // Parsed as a double then cast, so 12.7 gives 12 and whole numbers written with a decimal
    // point are accepted.
    return (int) Double.parseDouble(getLabelItemString(item).trim());
  }
  
  private int[] getLabelItemIntArray(String item)
  {
    String array = getLabelItemString(item);
    array = array.substring(array.indexOf("(")+1, array.indexOf(")"));
    StringTokenizer st = new StringTokenizer(array, ",");
    int i=0;
    int[] intArray = new int [st.countTokens()];
    while (st.hasMoreTokens())
    {
      // Integer.parseInt rejects decimals, so an element such as 2.0 throws NumberFormatException.
      intArray[i] = Integer.parseInt(st.nextToken().trim());
      i++;
    }
    return intArray;
  }
  
  private int readLabelSize()
  throws IOException
  {
    _raf.seek(0);
    // All three items must appear within the first 4096 bytes; each value runs from the = after
    // the name to the line end.
    String labelbuf = new String(readFileBytes(4096));
    // Rewinds so that loadFile's label read starts at byte 0.
    _raf.seek(0);
    int itemIndex = labelbuf.indexOf("RECORD_BYTES");
    int valueStart = labelbuf.indexOf("=", itemIndex) + 1;
    String value = labelbuf.substring(valueStart, labelbuf.indexOf("\n", itemIndex));
    _recSize = Integer.parseInt(value.trim());
    
    itemIndex = labelbuf.indexOf("LABEL_RECORDS");
    valueStart = labelbuf.indexOf("=", itemIndex) + 1;
    value = labelbuf.substring(valueStart, labelbuf.indexOf("\n", itemIndex));
    _lblRecs = Integer.parseInt(value.trim());

    itemIndex = labelbuf.indexOf("^QUBE");
    valueStart = labelbuf.indexOf("=", itemIndex) + 1;
    value = labelbuf.substring(valueStart, labelbuf.indexOf("\n", itemIndex));
    _qubeRecs = Integer.parseInt(value.trim());
    
    // Record bytes times label records, e.g. 512 by 10 gives 5120; computed as long so it is
    // checked against the file length before narrowing to int.
    long labelSize = (long) _recSize * _lblRecs;
    if (_recSize < 0 || _lblRecs < 0 || labelSize > _raf.length())
      throw new IOException("Invalid label size in " + _edr.getFilename());
    return (int) labelSize;
  }
    
  private int getSuffixSampleSize(int count, String item) {
      int sampleSize;
      
      try {
         // One suffix item reads a scalar byte size, several read a parenthesized list, and zero
         // or fewer gives 0; a number that does not parse also gives 0.
         if (count == 1) {
            sampleSize = getLabelItemInt(item);
         } else if (count > 1) {
           int[] dimArray = getLabelItemIntArray(item);
           sampleSize = dimArray[0]; // only the first size is used
         } else {
           sampleSize = 0;
         }
      } catch (NumberFormatException nfe) {
         sampleSize = 0;
      }
      
      return sampleSize;
   }
  
  /**
   * Expects an input path and an output path, loads the cube and writes the EDR with Java object
   * serialization.
   */
  public static void main( String [] args ) throws IOException
  {
    if(args.length != 2)
    {
      System.out.println("Usage: java jpl.mipl.edr.reader.IsisEDRReader <in file> <serialize out file>" );
      return;
    }
    String infile = args[0];
    String outfile = args[1];
    IsisEDRReader reader = new IsisEDRReader( infile );
    
    reader.loadFile();
    EDR edr = reader.getEDR();
    
    ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream(outfile) );
    out.writeObject( edr );
    out.close();  
  }
}
