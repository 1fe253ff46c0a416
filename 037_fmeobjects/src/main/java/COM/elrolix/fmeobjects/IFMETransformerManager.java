package COM.elrolix.fmeobjects;

/**
 * Looks up and creates transformers. All list results come back through caller-supplied
 * IFMEStringArray out parameters. getProperty and getPropertyByCategory report through their
 * boolean whether the values were filled. Call isTransformerAvailable with the same name and delta
 * version before createTransformer(name, deltaVersion). The overload without a version uses the
 * current thread's session. createTransformerByDirectives and deserializeTransformer both take a
 * parametrization array.
 */
public interface IFMETransformerManager
{
        /*
         * -------------------------------------------------------------------------------
         * S T A T I C   P R O P E R T Y   A C C E S S O R S
         * -------------------------------------------------------------------------------
         */

    /**
     * Get a property value.
     */
    public boolean getProperty(String key, IFMEStringArray values);

    /**
     * Get a property value.
     */
    public boolean getPropertyByCategory(String category, String key, IFMEStringArray values);


        /*
         * -------------------------------------------------------------------------------
         * T R A N S F O R M E R   S E A R C H
         * -------------------------------------------------------------------------------
         */

    /**
     * Get a list of available transformer names.
     */
    public void getTransformerNames(IFMEStringArray transformerNames);

    /**
     * Search the transformer names for filter list.
     */
    public void searchTransformers(String filter, IFMEStringArray foundTransformerNames);

    /**
     * Get a list of available version numbers for a specific transformer.
     */
    public void getTransformerVersions(String transformerName, IFMEStringArray versions);

    /**
     * Is a given transformer and delta version available in this FME.
     */
    public boolean isTransformerAvailable(String transformerName, int deltaVersion);


        /*
         * -------------------------------------------------------------------------------
         * T R A N S F O R M E R   C R E A T I O N
         * -------------------------------------------------------------------------------
         */
    /**
     * Creates a new instance of a transformer for a given transformer name using this THREAD's session.
     */
    public IFMETransformer createTransformer(String transformerName);

    /**
     * Creates a new instance of a transformer for a given transformer name and delta version.
     */
    public IFMETransformer createTransformer(String transformerName, int deltaVersion);

    /**
     * Creates an instance of a transformer with the directives initialized according to the
     * supplied parametrization.
     */
    public IFMETransformer createTransformerByDirectives(IFMEStringArray parametrization);

    /**
     * Deserialize a transformer instance.
     */
    public IFMETransformer deserializeTransformer(String data, IFMEStringArray parametrization);
}
