package COM.elrolix.fmeobjects;

/**
 * Runs workspaces and reads their published parameters. Each method takes the workspace path. The
 * param getters expect a name returned by getPublishedParamNames, which fills a caller-supplied
 * array. promptRun asks the user for parameters, and run does not. Call dispose to release the
 * runner when it is no longer needed.
 */
public interface IFMEWorkspaceRunner {


    /**
     * Releases a FMEWorkspaceRunner object.
     */
    public void dispose();


    /**
     * Prompts the user for the parameters of the workspace then runs the workspace.
     */
    public void promptRun( String workspace )
        throws FMEException;


    /**
     * Runs the workspace.
     */
    public void run( String workspace )
        throws FMEException;


    /**
     * Runs the workspace with the parameters provided.
     */
    public void runWithParameters( String workspace, IFMEStringArray parameters )
        throws FMEException;


    /**
     * Runs the workspace with the parameters and directives provided.
     */
    public void runWithParametersAndDirectives( String workspace, IFMEStringArray parameters, IFMEStringArray directives )
        throws FMEException;


    /**
     * Returns the names of published parameters.
     */
    public void getPublishedParamNames( String workspace, IFMEStringArray paramNames )
        throws FMEException;


    /**
     * Returns whether a published parameter is optional.
     */
    public boolean getParamOptional( String workspace, String paramName )
        throws FMEException;


    /**
     * Returns the type of a published parameter.
     */
    public String getParamType( String workspace, String paramName )
        throws FMEException;


    /**
     * Returns the values of a published parameter.
     */
    public String getParamValues( String workspace, String paramName )
        throws FMEException;


    /**
     * Returns the label of a published parameter.
     */
    public String getParamLabel( String workspace, String paramName )
        throws FMEException;


    /**
     * Returns the default value of a published parameter.
     */
    public String getParamDefaultValue( String workspace, String paramName )
        throws FMEException;
}
