/*
 * Stand-in for the host's object API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fmeobjects;

public interface IFMEStringArray
{
   void append(String value);

   void clear();

   void dispose();

   int entries();

   String getElement(int index);
}
