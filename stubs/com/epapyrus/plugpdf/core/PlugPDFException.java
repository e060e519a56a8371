/*
 * Stand-in for the commercial PDF library, which cannot be had here. It holds only the members
 * the reader calls. It has no licence key and opens no document.
 */
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends RuntimeException {

	public PlugPDFException(String message) {
		super(message);
	}

	public static class InvalidLicense extends PlugPDFException {

		public InvalidLicense(String message) {
			super(message);
		}
	}
}
