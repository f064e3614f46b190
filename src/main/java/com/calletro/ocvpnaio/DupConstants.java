/*
 * Deprecated empty class; it defines nothing.
 */
package com.calletro.ocvpnaio;

@Deprecated
public class DupConstants {

}
