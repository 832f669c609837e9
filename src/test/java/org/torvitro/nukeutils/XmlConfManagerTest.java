/*
 * Writes small config files into a temporary folder and reads them back through XmlConfManager's
 * path queries. getOneConfString gives one value, getConfSet gives one manager per repeated
 * element, and getAllConfStrings gives every value on a path. The tests fix these rules:
 * attributes read like child elements, and spaces around values are trimmed. Missing paths give
 * empty results rather than errors, and load failures throw an IOException whose message starts
 * with a reason.
 */
package org.torvitro.nukeutils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlConfManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String xml) throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.getBytes());
		return f.getPath();
	}

	@Test
	public void readsAttributesAsChildrenAndRepeatedElementsAsSets() throws IOException {
		// An XML declaration and a comment come before the root. The expected values show that
		// both are skipped.
		XmlConfManager conf = new XmlConfManager(write("<?xml version=\"1.0\"?>\n<!-- settings -->\n<Bot>\n"
				+ "\t<DialogTimeout> 30 </DialogTimeout>\n\t<Admin Escape=\"#!\">admin</Admin>\n"
				+ "\t<Port Name=\"a\" Delay='5'/>\n\t<Port Name=\"b\" Delay='6'/>\n</Bot>\n"));
		assertEquals("30", conf.getOneConfString("/Bot/DialogTimeout"));
		assertEquals("admin", conf.getOneConfString("/Bot/Admin"));
		// An attribute is addressed as one more path step below its element, alongside the
		// element's own text.
		assertEquals("#!", conf.getOneConfString("/Bot/Admin/Escape"));
		XmlConfManager[] ports = conf.getConfSet("/Bot/Port");
		assertEquals(2, ports.length);
		// Each set entry is rooted at its own element, so its paths start with /Port, not /Bot.
		assertEquals("b", ports[1].getOneConfString("/Port/Name"));
		assertEquals("6", ports[1].getOneConfString("/Port/Delay"));
		assertArrayEquals(new String[] { "a", "b" }, conf.getAllConfStrings("/Bot/Port/Name"));
	}

	@Test
	public void readsSpacedTagsTabbedAttributesAndUtf8AsWritten() throws IOException {
		File f = tmp.newFile();
		// Covers a space before '>', attributes separated by a newline or a tab, and a space
		// before '/>'. The file is UTF-8, and ö must come back unchanged.
		Files.write(f.toPath(), ("<Bot >\n<Name >b\u00f6t</Name>\n<Port Name=\"a\"\n\tDelay='5' />\n"
				+ "<Port Name=\"b\"\tDelay='6' >x</Port>\n</Bot>").getBytes("UTF-8"));
		XmlConfManager conf = new XmlConfManager(f.getPath());
		assertEquals("b\u00f6t", conf.getOneConfString("/Bot/Name"));
		XmlConfManager[] ports = conf.getConfSet("/Bot/Port");
		assertEquals(2, ports.length);
		assertEquals("a", ports[0].getOneConfString("/Port/Name"));
		assertEquals("5", ports[0].getOneConfString("/Port/Delay"));
		assertEquals("6", ports[1].getOneConfString("/Port/Delay"));
	}

	@Test
	public void missingPathGivesEmptyValueAndEmptySet() throws IOException {
		XmlConfManager conf = new XmlConfManager(write("<Bot><A>1</A></Bot>"));
		assertEquals("", conf.getOneConfString("/Bot/B"));
		// A wrong root name also gives an empty value, not an exception.
		assertEquals("", conf.getOneConfString("/Other/A"));
		assertEquals(0, conf.getConfSet("/Bot/B").length);
		assertEquals(0, conf.getAllConfStrings("/Bot/B").length);
	}

	@Test
	public void unreadableOrMalformedFileThrowsWithReason() throws IOException {
		assertLoadFails(new File(tmp.getRoot(), "nosuch.xml").getPath(), "Unable to access configuration file!");
		// A mismatched closing tag and a missing closing tag both fail with this prefix. Only the
		// start of the message is compared.
		assertLoadFails(write("<Bot><A>1</B></Bot>"), "Malformed config file! ");
		assertLoadFails(write("<Bot><A>1</A>"), "Malformed config file! ");
	}

	private void assertLoadFails(String path, String reason) {
		try {
			new XmlConfManager(path);
			fail("loaded " + path);
		} catch (IOException e) {
			// The actual message is used as the assertion text, so a failure shows the reason that
			// was given.
			assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
		}
	}
}
