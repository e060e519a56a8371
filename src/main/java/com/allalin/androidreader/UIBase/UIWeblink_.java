/*
 * Deprecated web-link class with no members.
 */
package com.allalin.androidreader.UIBase;

@Deprecated
public class UIWeblink_ {

}
