package COM.elrolix.fmeobjects;

public interface IFMESimpleSolidVisitor
{
        /**
         * Get the version number of the implemented vistor interface.
         * Always return kSimpleSolidVistor like below:
         * <pre>
         * {@code
         * public int getVersion() {
         *     return kSimpleSolidVistor;
         * }
         * }
         * </pre>
         */
    public int getVersion();

    public void visitExtrusion(IFMEExtrusion extrusion) throws FMEException;

    public void visitBRepSolid(IFMEBRepSolid brepsolid) throws FMEException;

    public void visitBox(IFMEBox box) throws FMEException;

    public void visitCSGSolid(IFMECSGSolid csgsolid) throws FMEException;

    /**
     * Value 2. getVersion should return this constant, named kSimpleSolidVistor as it stands,
     * rather than the literal. This visitor has no composite solid callback.
     */
    public static final int kSimpleSolidVistor = 2;
}
