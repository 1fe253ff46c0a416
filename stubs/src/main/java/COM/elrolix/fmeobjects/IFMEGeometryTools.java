/*
 * Stand-in for the host's IFMEGeometryTools interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEGeometryTools
{
   public IFMENull createNull();

   public IFMEAggregate createAggregate();

   public IFMEPoint createPoint();

   public IFMELine createLineXY(int numPoints, double[] xs, double[] ys);

   public IFMELine createLineXYZ(int numPoints, double[] xs, double[] ys, double[] zs);

   public IFMEPolygon createPolygonByCurve(IFMECurve boundary);

   public IFMEGeometry createGeometryCopy(IFMEGeometry geometry);

   public IFMEGeometry refineGeometry(IFMEGeometry geometry, int options);

   public void dispose();
}
