/*
 * Stand-in for the commercial PDF library, which cannot be had here. It holds only the members
 * the reader calls. It has no licence key and opens no document.
 */
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {

	public static class OPEN {
	}
}
