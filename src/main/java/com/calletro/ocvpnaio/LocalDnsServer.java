/*
 * Empty class with no members; it defines no behaviour.
 */
package com.calletro.ocvpnaio;

public class LocalDnsServer {}
