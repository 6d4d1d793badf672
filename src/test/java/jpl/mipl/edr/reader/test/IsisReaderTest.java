package jpl.mipl.edr.reader.test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import jpl.mipl.edr.EDR;
import jpl.mipl.edr.reader.IsisEDRReader;

import junit.framework.TestCase;

public class IsisReaderTest extends TestCase {

	private static String cube = "testdata/1628825171.1";
	private static String serializedCube = cube + ".ser";

	public void testReader() throws IOException, ClassNotFoundException {
		IsisEDRReader reader = new IsisEDRReader(cube);
		reader.loadFile();
		EDR edr = reader.getEDR();
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(
				serializedCube));
		EDR baseline = (EDR) in.readObject();
		in.close();

		assertEquals(edr, baseline);
	}

	public void testNotIsisRefused() {
		IsisEDRReader reader = new IsisEDRReader("testdata/cube1band.gif");
		try {
			reader.loadFile();
			fail("a GIF was read as an ISIS cube");
		}
		catch (IOException e) {
			assertEquals("Not ISIS type.", e.getMessage());
		}
	}
}
