/*
 * Checks IsisEDRReader: a test cube must load into an EDR equal, and with equal hashCode, to a
 * serialized baseline, and a GIF must be refused with an IOException whose message is "Not ISIS
 * type.".
 */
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
		EDR baseline;
		try (FileInputStream fin = new FileInputStream(serializedCube);
				ObjectInputStream in = new ObjectInputStream(fin)) {
			baseline = (EDR) in.readObject();
		}

		assertEquals(edr, baseline);
		assertEquals(edr.hashCode(), baseline.hashCode());
	}

	public void testNotIsisRefused() {
		IsisEDRReader reader = new IsisEDRReader("testdata/cube1band.gif");
		try {
			reader.loadFile();
			// Reached only if loadFile returns without throwing.
			fail("a GIF was read as an ISIS cube");
		}
		catch (IOException e) {
			assertEquals("Not ISIS type.", e.getMessage());
		}
	}
}
