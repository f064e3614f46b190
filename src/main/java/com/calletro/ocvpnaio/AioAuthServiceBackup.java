/*
 * Declares an empty class that has no fields or methods.
 */
package com.calletro.ocvpnaio;

public class AioAuthServiceBackup {
}
