package COM.elrolix.fmeobjects;

/**
 * getXY and getXYZ copy the coordinates into objects the caller supplies, so the caller must
 * allocate them first. reset copies every property of the given point into this one. The mutators
 * are declared to throw FMEException, so callers must catch or propagate it.
 */
public interface IFMEPoint extends IFMEGeometry
{
        /*
         * -------------------------------------------------------------------------------
         * C O O R D I N A T E  G E T T E R S
         * -------------------------------------------------------------------------------
         */

    /**
     * Returns the X coordinate of the point.
     */
    public double getX();

    /**
     * Returns the Y coordinate of the point.
     */
    public double getY();

    /**
     * Returns the Z coordinate of the point.
     */
    public double getZ();

    /**
     * Returns the point's X and Y coordinates.
     *
     * @param coord2D the point's coordinates will be copied into this object
     */
    public void getXY(FMECoord2D coord2D);

    /**
     * Returns the point's X, Y, and Z coordinates.
     *
     * @param coord3D the point's coordinates will be copied into this object
     */
    public void getXYZ(FMECoord3D coord3D);


        /*
         * -------------------------------------------------------------------------------
         * P O I N T   C O N S T R U C T O R S
         * -------------------------------------------------------------------------------
         */

    /**
     * Copy the properties of a point into this point.
     */
    public void reset(IFMEPoint point);


        /*
         * -------------------------------------------------------------------------------
         * C O O R D I N A T E  S E T T E R S
         * -------------------------------------------------------------------------------
         */

    /**
     * Sets the X coordinate.
     */
    public void setX(double dX);

    /**
     * Sets the Y coordinate.
     */
    public void setY(double dY);

    /**
     * Sets the Z coordinate.
     */
    public void setZ(double dZ);

    /**
     * Sets the X and Y coordinates.
     */
    public void setXY(double dX, double dY);

    /**
     * Sets the X and Y coordinates.
     */
    public void setXY(FMECoord2D xy);

    /**
     * Sets the X, Y, and Z coordinates.
     */
    public void setXYZ(double dX, double dY, double dZ);

    /**
     * Sets the X, Y, and Z coordinates.
     */
    public void setXYZ(FMECoord3D xyz);


        /*
         * -------------------------------------------------------------------------------
         * M E A S U R E  M E T H O D S  -  R E S E R V E D
         * -------------------------------------------------------------------------------
         */
    /**
     * Sets a measure with a specific name.
     */
    public void setNamedMeasure(String name, double value);

    /**
     * Sets the unnamed measure. Read it back with getDefaultMeasureValue.
     */
    public void setDefaultMeasure(double value);

    /**
     * Reads a measure stored by setNamedMeasure. It is declared to throw FMEException, so callers
     * must handle that path.
     */
    public double getNamedMeasureValue(String name) throws FMEException;
    /**
     * Reads the value stored by setDefaultMeasure.
     */
    public double getDefaultMeasureValue() throws FMEException;

    /**
     * Removes a specific measure that was previously set.
     */
    public void removeNamedMeasure(String name);

        /*
         * -------------------------------------------------------------------------------
         * G E O M E T R Y  M U T A T O R S
         * -------------------------------------------------------------------------------
         */
    /**
     * Scales a point.
     */
    public void scale(double xScl, double yScl, double zScl) throws FMEException;

    /**
     * Rotates a point.
     */
    public void rotate2D(IFMEPoint anchor, double dAngle) throws FMEException;

    /**
     * Offsets a point.
     */
    public void offset(IFMEPoint vector) throws FMEException;

        /*
         * -------------------------------------------------------------------------------
         * Other geometry operations.
         * -------------------------------------------------------------------------------
         */
     public boolean equals(IFMEPoint point2);

     /**
      * The equals above takes IFMEPoint rather than Object. It therefore overloads Object.equals
      * instead of overriding it, so hash-based collections and Object-typed calls never reach it.
      * equalCoordinate is a separate check from equals.
      */
     public boolean equalCoordinate(IFMEPoint point2);
}
