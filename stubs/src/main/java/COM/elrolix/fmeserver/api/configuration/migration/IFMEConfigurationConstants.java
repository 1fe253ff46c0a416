/*
 * Stand-in for the server library's configuration constants (the library cannot be had here). The
 * plug-in implements it but reads none of its members, so it holds none.
 */
package COM.elrolix.fmeserver.api.configuration.migration;

public interface IFMEConfigurationConstants
{
}
