/*
 * Declares a final class whose body has no members.
 */
package cz.talsator.relaxmelodies2;

public final class AppUtils {}
