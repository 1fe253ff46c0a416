/*
 * Stand-in for the server library's property accessor (the library cannot be had here): properties
 * by category and name, e.g. CONFIG_MIGRATION / CONFIG_API_VERSION. Called members only.
 */
package COM.elrolix.fmeserver.api;

public interface IFMEPropertyAccessor
{
   /** The value, or null when the property is not set. */
   String getProperty(String category, String name);

   void setProperty(String category, String name, String value);
}
