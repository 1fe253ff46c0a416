/*
 * Declares a dialog component: prompts for source, destination, translation, coordinate-system and
 * parameter settings, plus generation, format guessing, an about display and disposal.
 */
package COM.elrolix.fmeobjects;

public interface IFMEDialog
{

	void dispose();

	boolean sourcePrompt(String srcFormat, 
						 String srcDataset, 
						 FMEFormatInfo fmtInfoObj,
						 IFMEStringArray fmeParams);

	boolean destPrompt(String dstFormat, 
				   	   String dstDataset, 
				   	   FMEFormatInfo fmtInfoObj,
				   	   IFMEStringArray fmeParams);

	void about(String appID);

	boolean generate(FMEGenerateInfo generateInfoObj);

	String guessFormat(String srcDataset);

	String coordSysPrompt(String sugCoordSys);

	boolean parameterPrompt(String paramHints);

	/**
	 * Takes one format name, dataset, FMEFormatInfo and parameter array for each side of the
	 * translation.
	 */
	boolean xlatePrompt(String srcFormat,  String srcDataset,  String dstFormat,
				   		String dstDataset, FMEFormatInfo srcFormatInfoObj,
				   		IFMEStringArray srcFmeParams, FMEFormatInfo dstFormatInfoObj,
				   		IFMEStringArray dstFmeParams);

	/**
	 * These three deprecated format queries fill a caller-supplied IFMEStringArray and report
	 * through a boolean.
	 */
	@Deprecated
	boolean getAvailableFormats(IFMEStringArray stringArray);

	@Deprecated
	boolean getFormatInfo(String formatName, IFMEStringArray stringArray);

	@Deprecated
	boolean getFormatInfoEx(String formatName, IFMEStringArray stringArray);

}
