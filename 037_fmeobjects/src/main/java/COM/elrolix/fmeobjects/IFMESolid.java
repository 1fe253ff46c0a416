package COM.elrolix.fmeobjects;

/**
 * Common interface for solid geometries. Appearance references are kept per side: back=false
 * selects the front and true selects the back. acceptSolidVisitor passes the solid to the matching
 * visit method of the visitor. Do not rely on getAsWireframe returning a result, because
 * implementations need not provide one.
 */
public interface IFMESolid extends IFMEGeometry
{
        /*
         * -------------------------------------------------------------------------------
         * Basic Geometry Attributes
         * -------------------------------------------------------------------------------
         */

    /**
     * Returns the geometry class.
     */
    public int getGeometryClass();

        /*
         * -------------------------------------------------------------------------------
         * Geometry Operations
         * -------------------------------------------------------------------------------
         */

    /**
     * Scales the geometry.
     */
    public void scale(double xScl, double yScl, double zScl)
        throws FMEException;

    /**
     * Rotates the geometry.
     */
    public void rotate2D(IFMEPoint anchor, double dAngle)
        throws FMEException;

    /**
     * Offsets the geometry.
     */
    public void offset(IFMEPoint vector)
        throws FMEException;

    /**
     * Returns a geometry which represents the solid's wireframe.
     * There is no standard implementation for this method. Refer to implementations
     * of the solid geometry to see if this method is implemented.
     */
    public IFMEMultiCurve getAsWireframe();


        /*
         * -------------------------------------------------------------------------------
         * A P P E A R A N C E S
         * -------------------------------------------------------------------------------
         */

    /**
     * Gets the appearance reference.
     */
    public int getAppearanceReference(boolean back)
        throws FMEException;

    /**
     * Sets the appearance reference.
     */
    public void setAppearanceReference(int reference,
                                         boolean back)
        throws FMEException;


        /*
         * -------------------------------------------------------------------------------
         * P A R T   I T E R A T I O N
         * -------------------------------------------------------------------------------
         */

    /**
     * Accepts a solid visitor at the request of a solid-specific getter method.
     */
    public void acceptSolidVisitor(IFMESolidVisitor visitor)
        throws FMEException;

}
