/*
 * Turns up to three bands of an EDR into an RGB image and, from main, into an image file. genImage
 * reads the requested bands, swaps two sentinel DN values for fixed colours, keeps the low 8 bits
 * of each channel and packs them into ints for a MemoryImageSource. toImage runs genImage once and
 * caches the result in _image, and toBufferedImage redraws that image onto a TYPE_INT_RGB buffer.
 * main deserializes an EDR and writes the buffer with ImageIO.
 */
package jpl.mipl.edr.util;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.imageio.ImageIO;

import jpl.mipl.edr.EDR;

public class EDRConverter {

	private static final long serialVersionUID = 452438610250515859L;

	public static final String VERSION = "1.0";

	/**
	 * Four values: [0] is the DN marking a missing line, [1..3] the red, green and blue it is
	 * drawn as; null turns this replacement off.
	 */
	private int[] _missingLineParms = null;

	/**
	 * Same layout as _missingLineParms, for non-image DNs; it is tested first, so when both share
	 * a DN the non-image colour wins.
	 */
	private int[] _nonImageParms = null;

	/**
	 * Only the first three entries are read; an empty array makes genImage throw.
	 */
	private int[] _requestedBands;

	private EDR _edr;

	private transient Image _image;

	public EDRConverter(EDR edr, int[] bands, int[] nonImageParms,
	int[] missingLineParms) {

		_requestedBands = bands;
		_missingLineParms = missingLineParms;
		_nonImageParms = nonImageParms;
		_edr = edr;
	}

	/**
	 * Output size comes from the first requested band, and every other band is indexed with the
	 * same line and sample, so they must be at least that large.
	 */
	private void genImage(EDR edr) throws IOException {
		if (_requestedBands.length == 0) {
			throw new IOException("There are no requested bands.");
		}

		short[][] red = edr.getBand(_requestedBands[0]);
		short[][] grn = null;
		short[][] blu = null;
		if (red == null) {
			throw new IOException("Cannot read red band.");
		}

		int dataNb = 1; //number of bands
		if (_requestedBands.length > 1) {
			grn = edr.getBand(_requestedBands[1]);
			if (grn == null) {
				throw new IOException("Cannot read green band.");
			} else {
				dataNb = 2;
			}
		}

		if (_requestedBands.length > 2) {
			blu = edr.getBand(_requestedBands[2]);
			if (blu == null) {
				throw new IOException("Cannot read blue band.");
			} else {
				dataNb = 3;
			}
		}

		int dataNs = edr.getWidth(_requestedBands[0]); //samples
		int dataNl = edr.getHeight(_requestedBands[0]); //lines

        Canvas canvas = new Canvas();
        canvas.setSize( dataNs, dataNl);
        int[] pixel = new int[dataNs*dataNl];

        for (int l = 0; l < dataNl; l++)
        {
            for (int s = 0; s < dataNs; s++)
            {
            	int rpxl, gpxl, bpxl;
            	// A pixel is replaced only when every band in use holds the sentinel DN; with
            	// three bands, red, green and blue each come from their own band.
            	if (dataNb == 3) {
            		rpxl = red[l][s];
					gpxl = grn[l][s];
					bpxl = blu[l][s];
					
					//if (DN = NonImage) then DN = NonImagePixel
					if( _nonImageParms != null &&  
							rpxl == _nonImageParms[ 0] && 
							gpxl == _nonImageParms[ 0] && 
							bpxl == _nonImageParms[ 0])
					{
						rpxl =  _nonImageParms[ 1]; 
						gpxl =  _nonImageParms[ 2]; 
						bpxl =  _nonImageParms[ 3]; 
					}
					//if (DN = MissingLine) then DN = MissingLinePixel
					else if( _missingLineParms != null &&
							rpxl == _missingLineParms[ 0] && 
							gpxl == _missingLineParms[ 0] && 
							bpxl == _missingLineParms[ 0])
					{
						rpxl =  _missingLineParms[ 1]; 
						gpxl =  _missingLineParms[ 2]; 
						bpxl =  _missingLineParms[ 3]; 
					}
				}
				else if (dataNb == 2) {
					rpxl = red[l][s];
					gpxl = grn[l][s];
					bpxl = grn[l][s];
					
					//if (DN = NonImage) then DN = NonImagePixel
					if( _nonImageParms != null &&  
							rpxl == _nonImageParms[ 0] && 
							gpxl == _nonImageParms[ 0])
					{
						rpxl =  _nonImageParms[ 1]; 
						gpxl =  _nonImageParms[ 2]; 
						bpxl =  _nonImageParms[ 3]; 
					}
					//if (DN = MissingLine) then DN = MissingLinePixel
					else if( _missingLineParms != null &&
							rpxl == _missingLineParms[ 0] && 
							gpxl == _missingLineParms[ 0])
					{
						rpxl =  _missingLineParms[ 1]; 
						gpxl =  _missingLineParms[ 2]; 
						bpxl =  _missingLineParms[ 3]; 
					}
				}
				else {
					rpxl = red[l][s];
					gpxl = red[l][s];
					bpxl = red[l][s];
					
					//if (DN = NonImage) then DN = NonImagePixel
					if( _nonImageParms != null &&  
							rpxl == _nonImageParms[ 0])
					{
						rpxl =  _nonImageParms[ 1]; 
						gpxl =  _nonImageParms[ 2]; 
						bpxl =  _nonImageParms[ 3]; 
					}
					//if (DN = MissingLine) then DN = MissingLinePixel
					else if( _missingLineParms != null &&
							rpxl == _missingLineParms[ 0])
					{
						rpxl =  _missingLineParms[ 1]; 
						gpxl =  _missingLineParms[ 2]; 
						bpxl =  _missingLineParms[ 3]; 
					}
				}

				// Keeps only the low byte, so DNs outside 0..255 wrap, e.g. 300 becomes 44 and -1
				// becomes 255.
				rpxl &= 0xff;
				gpxl &= 0xff;
				bpxl &= 0xff;
				
				// Packs red, green and blue into the top three bytes; the low 0xff lies outside
				// every colour mask below, e.g. the non-image colour 50,40,100 becomes 0x322864FF.
				pixel[ l*dataNs + s] = (rpxl << 24)|(gpxl << 16)|(bpxl << 8) | 0xff;			}                           
		}

		// No alpha mask is given, so every pixel is opaque.
		DirectColorModel dcm = new DirectColorModel( 32, 0xff000000, 0x00ff0000, 0x0000ff00);
		MemoryImageSource mis = new MemoryImageSource( dataNs, dataNl, dcm, pixel, 0, dataNs);
		_image = canvas.createImage( mis);
	}

	public Image toImage() throws IOException {
		// If genImage throws, _image stays null and the next call tries again.
		if (_image == null) {
			genImage(_edr);
		}
		return _image;
	}

	public BufferedImage toBufferedImage() throws IOException {
		Image image = toImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// Each call draws the cached image into a fresh buffer.
		int type = BufferedImage.TYPE_INT_RGB;
		BufferedImage bi = new BufferedImage(w, h, type);
		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return bi;
	}

	public static void main(String[] args) throws IOException,
	ClassNotFoundException {
		if (args.length < 3) {
			System.out
			.println("Usage: java jpl.mipl.edr.util.EDRConverter <serialized EDR> <out file> <band1> [band2] [band3]");
			return;
		}

		String infile = args[0];
		String outfile = args[1];
		// The format name is the last three characters of the output path, e.g. "out.gif" gives
		// "gif".
		String imgFormat = outfile.substring(outfile.length() - 3);
		int[] bands = new int[args.length - 2];
		for (int i = 2, j = 0; i < args.length; i++, j++) {
			bands[j] = Integer.parseInt(args[i]);
		}

		int[] missingLineParms = {-8192,255,0,0};	// m=-8192/r=255 g=0 b=0 (default)
		int[] nonImageParms = {4112,50,40,100};	// n=4112/r=50 g=40	b=100 (default)

		EDR edr;
		try (FileInputStream fin = new FileInputStream(infile);
				ObjectInputStream in = new ObjectInputStream(fin)) {
			edr = (EDR) in.readObject();
		}
		EDRConverter converter = new EDRConverter(edr, bands, nonImageParms, missingLineParms);
		BufferedImage image = converter.toBufferedImage();
		// ImageIO.write returns false when no writer handles the format name.
		if (!ImageIO.write(image, imgFormat, new File(outfile)))
			throw new IOException("No writer for format " + imgFormat);
	}
}
