/*
 * Stand-in for the host library's Dropbox constants (the host library cannot be had here). The
 * factory implements it and uses none of its members, so it holds none.
 */
package COM.elrolix.fmeserver.plugin.dropbox;

public interface IFMEDropboxGeneralConstants
{
}
