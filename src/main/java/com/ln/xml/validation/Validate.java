/*
 * Walks a file tree from a folder given as the first argument or typed on standard input, and
 * parses every regular file as XML with DTD validation turned on. Each file that fails is moved to
 * the same relative location under invalidFilesE2R in the working directory, and its error message
 * is added to a text buffer. The valid method reports its failure reason through the static
 * Global.EXCEPTION field, which readInputDirectory clears before each call and reads after it.
 * After the walk, any collected messages are written to Exceptions.txt in the working directory.
 */
package com.ln.xml.validation;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Validate {
	/**
	 * Collects one entry per failed or unmovable file and is written out once, at the end of main.
	 */
	private static String exceptionData = "";
	private static java.io.File exceptionFolder = new java.io.File(System
			.getProperty("user.dir")
			+ System.getProperty("file.separator") + "invalidFilesE2R");
	/**
	 * Root of the walk; readInputDirectory uses it to work out each failed file's path relative to
	 * this folder.
	 */
	private static java.io.File input;
	/**
	 * Running number printed before each file is checked, starting at 1.
	 */
	private static int count = 1;

	public static void main(String[] args) {

		if (!exceptionFolder.exists())
			exceptionFolder.mkdirs();

		try {
			if (args.length > 0)
				input = new java.io.File(args[0]);
			else {
				Scanner sc = new Scanner(System.in);
				System.out.println("Enter input folder : ");
				input = new java.io.File(sc.nextLine());
			}
			if (input.exists() && input != null)
				readInputDirectory(input);
			else {
				System.out
						.println("Check input folder. Either it does not exist or path is invalid!");
				System.exit(0);
			}
		}

        catch (IOException e) {
			System.out.println("Excetion in main : " + e.getMessage());
		}

		// The report is written only when at least one file failed, so a run with no failures
		// leaves any existing Exceptions.txt as it is.
		if (!exceptionData.isEmpty() && exceptionData != null)
			try {
				FileUtils.writeStringToFile(
						new java.io.File(System.getProperty("user.dir")
								+ System.getProperty("file.separator")
								+ "Exceptions.txt"), exceptionData);
			} catch (IOException e) {
				System.out
						.println("Excetion in main (writing exceptions): "
								+ e.getMessage());
			}
	}

	/**
	 * Recurses depth first through directories; each non-directory is validated, counted and, on
	 * failure, logged and moved.
	 */
	private static void readInputDirectory(java.io.File source)
			throws IOException {
		if (source.isDirectory()) {
			String s[] = source.list();
			for (int i = 0; i < s.length; i++) {
				readInputDirectory(new java.io.File(source, s[i]));
			}
		} else {
			System.out.println(count);
			// Cleared first so that a message left over from the previous file is not reported for
			// this one.
			Global.EXCEPTION = "";
			boolean validFile = valid(source);
			if (!validFile) {
				exceptionData += System.getProperty("line.separator") + source
						+ " =========================> " + Global.EXCEPTION
						+ System.getProperty("line.separator");
				// mirror the file's location below the input folder inside the exception folder
				java.io.File invalid_file_folder = new java.io.File(source
						.toString()
						.replaceFirst("^" + java.util.regex.Pattern.quote(input.toString()),
								java.util.regex.Matcher.quoteReplacement(exceptionFolder.toString()))
						.replaceFirst(java.util.regex.Pattern.quote(source.getName()) + "$", ""));
				// For input /data/in and source /data/in/a/b.xml, the two replacements give the
				// exception folder followed by /a/, which is created here if missing.
				if (!invalid_file_folder.exists()) {
					invalid_file_folder.mkdirs();
				}
				try {
					// A move that throws is recorded in the report, and the walk goes on with the
					// next file.
					FileUtils.moveFileToDirectory(source, invalid_file_folder,
							false);
				} catch (Exception e) {
					exceptionData += System.getProperty("line.separator")
							+ source
							+ " =============File cannot be moved============> "
							+ e + System.getProperty("line.separator");
				}
			}
			count++;
		}
	}

	/**
	 * Returns true only when the parse finishes without any exception; otherwise it stores the
	 * exception's message in Global.EXCEPTION and returns false.
	 */
	private static boolean valid(java.io.File input) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setValidating(true);
			// This keeps the parser going after a fatal error, so the handler below gets the
			// chance to let the tolerated one pass.
			factory.setFeature(
					"http://apache.org/xml/features/continue-after-fatal-error",
					true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Every warning and validity error is rethrown, so even a single warning marks the
			// file as failed.
			builder.setErrorHandler(new ErrorHandler() {

				@Override
				public void fatalError(SAXParseException exception)
						throws SAXException {
					// an '&' inside the DOCTYPE public identifier is tolerated
					if (!exception.getMessage().equals(
							"An invalid XML character (Unicode: 0x26) was found in the public identifier.")) {
						throw exception;
					}
				}

				@Override
				public void error(SAXParseException e)
						throws SAXParseException {
					throw e;
				}

				@Override
				public void warning(SAXParseException err)
						throws SAXParseException {
					throw err;
				}
			});
			InputStream inputStream = null;
			Reader reader = null;
			try {
				inputStream = new FileInputStream(input);
				// The file is decoded as UTF-8 through this reader, whatever encoding its XML
				// declaration names.
				reader = new InputStreamReader(inputStream, "UTF-8");
				InputSource is = new InputSource(reader);
				is.setEncoding("UTF-8");
				builder.parse(is);
				inputStream.close();
				reader.close();

			} catch (FileNotFoundException e1) {
				Global.EXCEPTION = e1.getMessage();
				return false;
			} catch (UnsupportedEncodingException e1) {
				Global.EXCEPTION = e1.getMessage();
				return false;
			} catch (SAXException e1) {
				Global.EXCEPTION = e1.getMessage();
				return false;
			} catch (IOException e1) {
				Global.EXCEPTION = e1.getMessage();
				return false;
			} finally {
				if (inputStream != null)
					inputStream.close();
				if (reader != null)
					reader.close();
			}
		} catch (Exception e) {
			Global.EXCEPTION = e.getMessage();
			return false;
		}
		return true;
	}
}
