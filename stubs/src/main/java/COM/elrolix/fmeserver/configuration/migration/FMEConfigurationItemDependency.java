/*
 * Stand-in for the server library's configuration package (the library cannot be had here): a
 * dependency in memory.
 */
package COM.elrolix.fmeserver.configuration.migration;

public class FMEConfigurationItemDependency implements IFMEConfigurationItemDependency
{
   private final String uri_;
   private final Type type_;

   public FMEConfigurationItemDependency(String uri, Type type)
   {
      uri_ = uri;
      type_ = type;
   }

   @Override
   public String getURI()
   {
      return uri_;
   }

   @Override
   public Type getType()
   {
      return type_;
   }
}
