/*
 * Stand-in for the host library's logger interface (the host library cannot be had here).
 */
package COM.elrolix.utility;

public interface ILogger
{
   void inform(int msgKey, Object... objects);

   void error(int msgKey, Object... objects);

   void warn(int msgKey, Object... objects);
}
