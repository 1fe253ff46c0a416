/*
 * Stand-in for the host's plug-in API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fme.pluginbuilder;

import java.util.ArrayList;

import COM.elrolix.fmeobjects.IFMEFeature;

public interface IFMEFactoryBridge
{
   void setKeywords(ArrayList<String> keywords);

   void setValueKeywords(ArrayList<String> valueKeywords);

   void setInputTags(ArrayList<String> inputTags);

   void setOutputTags(ArrayList<String> outputTags);

   String getKeywordValue(String keyword, IFMEFeature feature);

   void outputFeature(String tag, IFMEFeature feature);

   boolean outputTagSpecified(String tag);
}
