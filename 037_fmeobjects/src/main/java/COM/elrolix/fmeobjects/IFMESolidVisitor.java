package COM.elrolix.fmeobjects;

public interface IFMESolidVisitor
{
        /**
         * Get the version number of the implemented vistor interface.
         * Always return kSolidVisitorVersion like below:
         * <pre>
         * {@code
         * public int getVersion() {
         *     return kSolidVisitorVersion;
         * }
         * }
         * </pre>
         */
    public int getVersion();

    public void visitCSGSolid(IFMECSGSolid csgsolid) throws FMEException;

    public void visitCompositeSolid(IFMECompositeSolid compositesolid) throws FMEException;

    public void visitExtrusion(IFMEExtrusion extrusion) throws FMEException;

    public void visitBRepSolid(IFMEBRepSolid brepsolid) throws FMEException;

    public void visitBox(IFMEBox box) throws FMEException;

    /**
     * getVersion must return this constant, currently 1. Unlike IFMESimpleSolidVisitor, this
     * visitor also receives composite solids through visitCompositeSolid.
     */
    public static final int kSolidVisitorVersion = 1;
}
