/*
 * Stand-in for the hybrid-app engine: the page that a module is built on. It holds nothing here.
 */
package com.uzmap.pkg.uzcore;

public class UZWebView {
}
