/*
 * Declares a subclass that adds no members and inherits everything from CommandEncoder.
 */
package unnamed;

public class CharNormalizer extends CommandEncoder {
}
