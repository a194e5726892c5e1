/*
 * A small console program. Its entry point only prints the working directory; the other methods
 * read the classpath resource "main.js" in different ways and print what they read.
 */
package kz.obmerex.signservice.test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kz.obmerex.signservice.SignService;

public class TestReadFile {

	private static String file = "main.js";
	public static void main(String[] args) {

		TestReadFile testReadFile = new TestReadFile();
		testReadFile.printWorkingDirectory();
	}

	private void printWorkingDirectory() {
		String basePath =	System.getProperty("user.dir");
		System.out.println(basePath);

	}

	/**
	 * Prints the resource one byte at a time, each cast to a char and printed on its own line.
	 */
	private void readFile2() throws IOException {
		InputStream fis = SignService.class.getClassLoader().getResourceAsStream(file);

		int c;
			while ((c = fis.read()) != -1) {
				System.out.println((char) c);
			}

		}

	/**
	 * Prints the stream object, then reads in blocks of 1024 bytes and prints the count for each
	 * block instead of the content.
	 */
	private void readFile() throws IOException {
		System.out.println(SignService.class.getClassLoader().getResourceAsStream(file));
		InputStream is = SignService.class.getClassLoader().getResourceAsStream(file);
		if(is == null){
			System.out.println("ERROR");
		}
		byte[] buff = new byte[1024];
		int c;
			while ((c = is.read(buff)) != -1) {
				System.out.println(c);
			}

		is.close();
	}

	/**
	 * Relies on the class loader returning a FileInputStream for the resource, or the cast throws
	 * ClassCastException.
	 */
	private void readFile1() throws IOException {
		FileInputStream fis = (FileInputStream) SignService.class.getClassLoader().getResourceAsStream(file);

		int c;
			while ((c = fis.read()) != -1) {
				System.out.println((char) c);
			}

		fis.close();
	}

}
