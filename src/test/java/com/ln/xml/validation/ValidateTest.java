/*
 * Tests Validate end to end by writing XML files into a temporary input folder, running Validate
 * against that folder, and checking three results: the child's combined output, which files were
 * moved under invalidFilesE2R in the working folder, and the text of Exceptions.txt there. The
 * rule plus setUp give each test fresh empty work and in folders, so no test sees another's files.
 */
package com.ln.xml.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs Validate as its users do: in a child JVM whose working directory is a fresh folder.
public class ValidateTest {
	/**
	 * Internal subset: a note must hold exactly one to element, so a from element is reported as
	 * undeclared.
	 */
	private static final String DTD = "<!ELEMENT note (to)> <!ELEMENT to (#PCDATA)>";
	private static final String MESSAGE = "Check input folder. Either it does not exist or path is invalid!";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The child's working directory, where invalidFilesE2R and Exceptions.txt are expected to
	 * appear.
	 */
	private java.io.File work;
	private java.io.File in;

	@Before
	public void setUp() throws IOException {
		work = tmp.newFolder("work");
		in = tmp.newFolder("in");
	}

	/**
	 * The doctype may be empty, which yields a document with no DOCTYPE at all.
	 */
	private void write(java.io.File file, String doctype, String body)
			throws IOException {
		FileUtils.writeStringToFile(file, "<?xml version=\"1.0\"?>\n" + doctype
				+ "\n<note>" + body + "</note>\n", StandardCharsets.UTF_8);
	}

	/**
	 * Uses the same java binary and classpath as the test, so the child loads the Validate
	 * compiled here.
	 */
	private String run(String stdin, String... args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Validate.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).directory(work)
				.redirectErrorStream(true).start();
		// Closing stdin after writing means any further read in the child ends at end of input
		// instead of blocking.
		try (OutputStream os = process.getOutputStream()) {
			os.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		// Output is read to the end before waitFor, so the child cannot stall on a full pipe;
		// stderr is merged in, so error text is compared too.
		String out = IOUtils.toString(process.getInputStream(),
				StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	private java.io.File invalid(String path) {
		// Expects a moved file to keep its path relative to the input folder, rebuilt under
		// invalidFilesE2R.
		return new java.io.File(work, "invalidFilesE2R/" + path);
	}

	private String exceptions() throws IOException {
		return FileUtils.readFileToString(new java.io.File(work,
				"Exceptions.txt"), StandardCharsets.UTF_8);
	}

	@Test
	public void folderArgumentMovesInvalidFiles() throws Exception {
		String doctype = "<!DOCTYPE note [" + DTD + "]>";
		write(new java.io.File(in, "good.xml"), doctype, "<to>A</to>");
		write(new java.io.File(in, "sub/bad.xml"), doctype, "<from>A</from>");
		// Without a DOCTYPE the file is still counted invalid, and the message names root "null".
		write(new java.io.File(in, "plain.xml"), "", "<to>A</to>");

		assertEquals("1\n2\n3\n", run("", in.getPath()));
		assertTrue(new java.io.File(in, "good.xml").exists());
		assertTrue(invalid("sub/bad.xml").exists());
		assertTrue(invalid("plain.xml").exists());
		String exceptions = exceptions();
		assertTrue(exceptions.contains(new java.io.File(in, "sub/bad.xml")
				+ " =========================> Element type \"from\" must be declared."));
		assertTrue(exceptions.contains(new java.io.File(in, "plain.xml")
				+ " =========================> Document root element \"note\", must match DOCTYPE root \"null\"."));

		// a relative folder name that recurs below it, and a file name that recurs in its parent's
		write(new java.io.File(work, "in/inbox/bad.xml.d/bad.xml"), doctype, "");
		// The relative name resolves against work, because that is the child's working directory.
		run("", "in");
		assertTrue(invalid("inbox/bad.xml.d/bad.xml").exists());
	}

	@Test
	public void folderTypedAtPrompt() throws Exception {
		write(new java.io.File(in, "bad.xml"), "", "<to>A</to>");

		assertEquals("Enter input folder : \n1\n", run(in.getPath() + "\n"));
		assertTrue(invalid("bad.xml").exists());

		// A blank line typed at the prompt is rejected with the same message as a missing folder.
		assertEquals("Enter input folder : \n" + MESSAGE + "\n", run("\n"));
	}

	@Test
	public void missingFolderArgument() throws Exception {
		assertEquals(MESSAGE + "\n", run("", new java.io.File(in, "none").getPath()));
		// list() returns null for a missing folder, so this passes only if invalidFilesE2R exists
		// and is empty.
		assertEquals(0, invalid("").list().length);
		assertFalse(new java.io.File(work, "Exceptions.txt").exists());
	}

	@Test
	public void invalidFileThatCannotBeMoved() throws Exception {
		write(new java.io.File(in, "bad.xml"), "", "<to>A</to>");
		// Occupying the destination blocks the move, so the original must stay in place.
		FileUtils.writeStringToFile(invalid("bad.xml"), "earlier",
				StandardCharsets.UTF_8);

		run("", in.getPath());
		assertTrue(new java.io.File(in, "bad.xml").exists());
		assertTrue(exceptions().contains(new java.io.File(in, "bad.xml")
				+ " =============File cannot be moved============> "));
	}

	@Test
	public void ampersandInPublicIdentifierIsTolerated() throws Exception {
		// The DTD is placed in the child's working directory, not beside the XML files.
		FileUtils.writeStringToFile(new java.io.File(work, "note.dtd"), DTD,
				StandardCharsets.UTF_8);
		String doctype = "<!DOCTYPE note PUBLIC \"-//A&B//DTD Note//EN\" \"note.dtd\">";
		write(new java.io.File(in, "good.xml"), doctype, "<to>A</to>");
		write(new java.io.File(in, "bad.xml"), doctype, "<from>A</from>");

		run("", in.getPath());
		assertTrue(new java.io.File(in, "good.xml").exists());
		assertTrue(invalid("bad.xml").exists());
		assertTrue(exceptions().contains("Element type \"from\" must be declared."));
	}
}
