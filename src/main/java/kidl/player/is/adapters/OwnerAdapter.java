/*
 * Declares an empty class with no fields or methods.
 */
package kidl.player.is.adapters;

public class OwnerAdapter {}
