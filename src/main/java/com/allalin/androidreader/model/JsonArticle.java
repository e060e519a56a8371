package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * An article entry of a JSON table of contents. Nothing reads its members yet.
 */
public class JsonArticle implements Serializable {

	private static final long serialVersionUID = 1L;
}
