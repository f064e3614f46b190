/*
 * Declares a class with no fields and no methods.
 */
package com.calletro.ocvpnaio;

public class OaidHelper {
}
