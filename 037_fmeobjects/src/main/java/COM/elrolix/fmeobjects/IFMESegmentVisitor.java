package COM.elrolix.fmeobjects;

public interface IFMESegmentVisitor
{
        /**
         * Get the version number of the implemented vistor interface.
         * Always return kSegmentVisitorVersion.
         */
    public int getVersion();

    public void visitArc(IFMEArc arc) throws FMEException;

    public void visitLine(IFMELine line) throws FMEException;

    /**
     * getVersion implementations must return this constant, currently 1.
     */
    public static final int kSegmentVisitorVersion = 1;
}
