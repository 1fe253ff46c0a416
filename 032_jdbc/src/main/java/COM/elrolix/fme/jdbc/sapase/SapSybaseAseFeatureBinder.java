/*
 * Binds features for SAP Sybase ASE, using NanoTimeAttributeBinder for time attributes. When
 * binding nulls, it reports type code 93 wherever the base class gives 92.
 */
package COM.elrolix.fme.jdbc.sapase;

import COM.elrolix.fme.jdbc.FeatureAttributeBinder;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcLogger;

public class SapSybaseAseFeatureBinder extends FeatureBinder
{
  public SapSybaseAseFeatureBinder(JdbcLogger logger)
  {
    super(logger);
  }

  protected FeatureAttributeBinder getTimeAttributeBinder()
  {
    return new FeatureBinder.NanoTimeAttributeBinder();
  }

  protected int getNullType(int jdbcType) {
    int result = super.getNullType(jdbcType);
    if (result == 92)
      return 93;
    return result;
  }
}
