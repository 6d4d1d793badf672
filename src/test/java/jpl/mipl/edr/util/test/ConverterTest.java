package jpl.mipl.edr.util.test;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import jpl.mipl.edr.EDR;
import jpl.mipl.edr.util.EDRConverter;

import junit.framework.TestCase;

/**
* This class tests EDRConverter. It tests the converter on a cube that 
* requests all 3 bands, 2 bands, 1 band, and no bands.
* Not testing the case for >3 since that is treated the same as 3.
*/

public class ConverterTest extends TestCase {

	private static String serializedCube = "testdata/1628825171.1.ser";
	private static String cube3bands = "testdata/cube3bands.gif";
	private static String cube2bands = "testdata/cube2bands.gif";
	private static String cube1band = "testdata/cube1band.gif";
	private static String tempOut = "testdata/out.gif";

	public void testGenerateCubeW3Bands() throws IOException, ClassNotFoundException {
		int[] requestedBands = {2,1,0}; //using 3 bands
		int[] missingLineParms = {-8192,255,0,0};	// m=-8192/r=255 g=0 b=0 (default)
		int[] nonImageParms = {4112,50,40,100};	// n=4112/r=50 g=40	b=100 (default)
		
		EDR edr;
		try (FileInputStream fin = new FileInputStream(serializedCube);
				ObjectInputStream in = new ObjectInputStream(fin)) {
			edr = (EDR) in.readObject();
		}
		EDRConverter converter = new EDRConverter( edr, requestedBands, nonImageParms, missingLineParms );
		BufferedImage stackedImg = converter.toBufferedImage();
		//write out image to compare
		File img = new File(tempOut);
		img.deleteOnExit();
		ImageIO.write(stackedImg, "gif", img);
		
		//original image file load
		ParameterBlockJAI pb = new ParameterBlockJAI("fileload");
		pb.setParameter("filename",cube3bands);
		RenderedOp stackedImgTemp = JAI.create("fileload", pb);
		Raster baseline = stackedImgTemp.getData();
		ColorModel baselineColor = stackedImgTemp.getColorModel();
		
		//converter image file load
		pb.setParameter("filename",tempOut);
		stackedImgTemp = JAI.create("fileload", pb);
		Raster combinedImage = stackedImgTemp.getData();
		ColorModel imageColor = stackedImgTemp.getColorModel();
		
		assertEquals(baseline.getWidth(), combinedImage.getWidth());
		assertEquals(baseline.getHeight(), combinedImage.getHeight());
		assertEquals(baseline.getNumBands(), combinedImage.getNumBands());

		int samples = baseline.getWidth();
		int lines = baseline.getHeight();
		int bands = baseline.getNumBands();
		for (int y = 0; y < lines; y++) {
			for (int x = 0; x < samples; x++) {
				for (int b = 0; b < bands; b++) {
					assertEquals(baselineColor.getRGB(baseline.getSample(x, y, b)), imageColor.getRGB(combinedImage.getSample(x, y, b)));
					//equated based on RGB in the pixel that is used to display, not on "arrays"
				}
			}
		}
		//clean up
		img.delete();
	}
	
	public void testGenerateCubeW2Bands() throws IOException, ClassNotFoundException {
		int[] requestedBands = {1, 0}; //using 2 bands
		int[] missingLineParms = {-8192,255,0,0};	// m=-8192/r=255 g=0 b=0 (default)
		int[] nonImageParms = {4112,50,40,100};	// n=4112/r=50 g=40	b=100 (default)
		
		EDR edr;
		try (FileInputStream fin = new FileInputStream(serializedCube);
				ObjectInputStream in = new ObjectInputStream(fin)) {
			edr = (EDR) in.readObject();
		}
		EDRConverter converter = new EDRConverter( edr, requestedBands, nonImageParms, missingLineParms );
		BufferedImage stackedImg = converter.toBufferedImage();
		//write out image to compare
		File img = new File(tempOut);
		img.deleteOnExit();
		ImageIO.write(stackedImg, "gif", img);
		
		//original image file load
		ParameterBlockJAI pb = new ParameterBlockJAI("fileload");
		pb.setParameter("filename",cube2bands);
		RenderedOp stackedImgTemp = JAI.create("fileload", pb);
		Raster baseline = stackedImgTemp.getData();
		ColorModel baselineColor = stackedImgTemp.getColorModel();
		
		//converter image file load
		pb.setParameter("filename",tempOut);
		stackedImgTemp = JAI.create("fileload", pb);
		Raster combinedImage = stackedImgTemp.getData();
		ColorModel imageColor = stackedImgTemp.getColorModel();
		
		assertEquals(baseline.getWidth(), combinedImage.getWidth());
		assertEquals(baseline.getHeight(), combinedImage.getHeight());
		assertEquals(baseline.getNumBands(), combinedImage.getNumBands());

		int samples = baseline.getWidth();
		int lines = baseline.getHeight();
		int bands = baseline.getNumBands();
		for (int y = 0; y < lines; y++) {
			for (int x = 0; x < samples; x++) {
				for (int b = 0; b < bands; b++) {
					assertEquals(baselineColor.getRGB(baseline.getSample(x, y, b)), imageColor.getRGB(combinedImage.getSample(x, y, b)));
					//equated based on RGB in the pixel that is used to display, not on "arrays"
				}
			}
		}
		//cleanup
		img.delete();
	}
	
	public void testGenerateCubeW1Band() throws IOException, ClassNotFoundException {
		int[] requestedBands = {1}; //using 1 band
		int[] missingLineParms = {-8192,255,0,0};	// m=-8192/r=255 g=0 b=0 (default)
		int[] nonImageParms = {4112,50,40,100};	// n=4112/r=50 g=40	b=100 (default)
		
		EDR edr;
		try (FileInputStream fin = new FileInputStream(serializedCube);
				ObjectInputStream in = new ObjectInputStream(fin)) {
			edr = (EDR) in.readObject();
		}
		EDRConverter converter = new EDRConverter( edr, requestedBands, nonImageParms, missingLineParms );
		BufferedImage stackedImg = converter.toBufferedImage();
		//write out image to compare
		File img = new File(tempOut);
		img.deleteOnExit();
		ImageIO.write(stackedImg, "gif", img);
		
		//original image file load
		ParameterBlockJAI pb = new ParameterBlockJAI("fileload");
		pb.setParameter("filename",cube1band);
		RenderedOp stackedImgTemp = JAI.create("fileload", pb);
		Raster baseline = stackedImgTemp.getData();
		ColorModel baselineColor = stackedImgTemp.getColorModel();
		
		//converter image file load
		pb.setParameter("filename",tempOut);
		stackedImgTemp = JAI.create("fileload", pb);
		Raster combinedImage = stackedImgTemp.getData();
		ColorModel imageColor = stackedImgTemp.getColorModel();
		
		assertEquals(baseline.getWidth(), combinedImage.getWidth());
		assertEquals(baseline.getHeight(), combinedImage.getHeight());
		assertEquals(baseline.getNumBands(), combinedImage.getNumBands());

		int samples = baseline.getWidth();
		int lines = baseline.getHeight();
		int bands = baseline.getNumBands();
		for (int y = 0; y < lines; y++) {
			for (int x = 0; x < samples; x++) {
				for (int b = 0; b < bands; b++) {
					assertEquals(baselineColor.getRGB(baseline.getSample(x, y, b)), imageColor.getRGB(combinedImage.getSample(x, y, b)));
					//equated based on RGB in the pixel that is used to display, not on "arrays"
				}
			}
		}
		//cleanup
		img.delete();
	}
	
	public void testGenerateCubeW0Band() throws IOException, ClassNotFoundException {
		int[] requestedBands = {}; //using 0 bands
		int[] missingLineParms = {-8192,255,0,0};	// m=-8192/r=255 g=0 b=0 (default)
		int[] nonImageParms = {4112,50,40,100};	// n=4112/r=50 g=40	b=100 (default)
		
		EDR edr;
		try (FileInputStream fin = new FileInputStream(serializedCube);
				ObjectInputStream in = new ObjectInputStream(fin)) {
			edr = (EDR) in.readObject();
		}
		try {
			EDRConverter converter = new EDRConverter( edr, requestedBands, nonImageParms, missingLineParms );
			converter.toBufferedImage();
			//should never reach here
			assertTrue(false);
		}
		catch(IOException e) {
			//correctly caught the error
			assertTrue(true);
		}
	}
}
