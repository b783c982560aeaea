/*
 * Scrollable widget that keeps every inherited default unchanged.
 */
package com.bridavik.widget;

public class Widget4X4 extends BaseScrollableWidget {

}
