/*
 * Stand-in for the host's IFMECurve interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMECurve extends IFMEGeometry
{
   public void acceptCurveVisitor(IFMECurveVisitor visitor) throws FMEException;

   public IFMELine getAsLineFixedArcSamples(int samplePoints);

   public boolean isClosed3D();

   public boolean isLinear();

   public void getStartPointXY(FMECoord2D start) throws FMEException;

   public void getStartPointXYZ(FMECoord3D start) throws FMEException;

   public void getEndPointXY(FMECoord2D end) throws FMEException;

   public void getEndPointXYZ(FMECoord3D end) throws FMEException;

   public void removeDuplicates(boolean beSmart);

   public void removeNamedMeasure(String measureName);

   public void deleteDefaultMeasure();
}
