/*
 * Plain holder pairing a URL with start and end positions.
 */
package com.solronex.ui;

class LinkSpec {
    int start;
    int end;
    String url;
}
