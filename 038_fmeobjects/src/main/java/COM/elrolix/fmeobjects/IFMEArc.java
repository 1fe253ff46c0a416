/*
 * Declares the contract for an arc segment, extending IFMESegment with four int codes for the ways
 * an arc can be described and accessors for each description. Several getters take point or
 * coordinate objects from the caller instead of returning values, and many are declared to throw
 * FMEException. Measures come in start/end and start/mid/end forms, each either named or default,
 * and three void methods switch the arc between descriptions.
 */
package COM.elrolix.fmeobjects;

public interface IFMEArc extends IFMESegment
{
  /**
   * The four codes are the distinct values 0 to 3, and only three of them have a matching
   * convertTo method further down.
   */
  public static final int FME_ARC_BY_CENTER_POINT = 0;
  public static final int FME_ARC_BY_CENTER_POINT_START_END = 1;
  public static final int FME_ARC_BY_BULGE = 2;
  public static final int FME_ARC_BY_3_POINTS = 3;

  /**
   * Unlike the three-point and bulge getters below, neither centered getter declares FMEException.
   */
  public abstract void getPropertiesAsCenteredWithEnds(IFMEPoint centerPoint, FMEArcAttributes arcAttributes, IFMEPoint startPoint, IFMEPoint endPoint);

  public abstract void getPropertiesAsCentered(IFMEPoint centerPoint, FMEArcAttributes arcAttributes);

  public abstract void getPropertiesAs3Points(IFMEPoint startPoint, IFMEPoint midPoint, IFMEPoint endPoint)
    throws FMEException;

  /**
   * This is the only getPropertiesAs method that returns a value, a double, alongside the two
   * points it takes.
   */
  public abstract double getPropertiesAsBulge(IFMEPoint startPoint, IFMEPoint endPoint)
    throws FMEException;

  public abstract double getRotation();

  public abstract double getPrimaryRadius();

  public abstract double getSecondaryRadius();

  public abstract double getStartAngle();

  public abstract double getSweepAngle();

  public abstract double getBulge()
    throws FMEException;

  public abstract void getCenterPoint(IFMEPoint centerPoint)
    throws FMEException;

  /**
   * The measure setters declare no exception, while each matching getter below returns a double
   * array and may throw FMEException.
   */
  public abstract void setNamedMeasure(String measureName, double startValue, double endValue);

  public abstract void setNamedMeasureAs3Points(String measureName, double startValue, double midValue, double endValue);

  public abstract void setDefaultMeasure(double startValue, double endValue);

  public abstract void setDefaultMeasureAs3Points(double startValue, double midValue, double endValue);

  public abstract double[] getNamedMeasureValues(String measureName)
    throws FMEException;

  public abstract double[] getNamedMeasureValuesAs3Points(String measureName)
    throws FMEException;

  public abstract double[] getDefaultMeasureValues()
    throws FMEException;

  public abstract double[] getDefaultMeasureValuesAs3Points()
    throws FMEException;

  public abstract boolean isCW();

  public abstract boolean isCircular();

  public abstract boolean hasExplicitEndpoints();

  public abstract void setCenterPoint(IFMEPoint centerPoint);

  public abstract void setMidPoint(IFMEPoint midPoint);

  public abstract void getMidPoint(IFMEPoint midPoint)
    throws FMEException;

  public abstract IFMEPath bisectArc();

  public abstract int optimalArcTypeRetrieval();

  /**
   * These variants take FMECoord2D and FMECoord3D holders instead of the IFMEPoint that
   * getCenterPoint uses.
   */
  public abstract void getCenterPointXY(FMECoord2D centerPoint)
    throws FMEException;

  public abstract void getCenterPointXYZ(FMECoord3D centerPoint)
    throws FMEException;

  public abstract void setStartAngle(double startAngle);

  public abstract void setSweepAngle(double sweepAngle);

  /**
   * No conversion is declared for the center-point-with-start-and-end description.
   */
  public abstract void convertToArcByCenterPoint()
    throws FMEException;

  public abstract void convertToArcBy3Points()
    throws FMEException;

  public abstract void convertToArcByBulge()
    throws FMEException;

  public abstract void setPrimaryRadius(double primaryRadius);

  public abstract void setSecondaryRadius(double secondaryRadius);

  public abstract void setRotation(double rotation);
}
