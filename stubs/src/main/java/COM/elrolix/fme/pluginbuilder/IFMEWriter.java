/*
 * Stand-in for the host's plug-in API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fme.pluginbuilder;

import java.util.ArrayList;

import COM.elrolix.fmeobjects.IFMEFeature;

public interface IFMEWriter
{
   void open(ArrayList<String> parameters) throws Exception;

   void abort() throws Exception;

   void close() throws Exception;

   void write(IFMEFeature feature) throws Exception;

   boolean multiFileWriter();

   int id();

   void startTransaction() throws Exception;

   void commitTransaction() throws Exception;

   void rollbackTransaction() throws Exception;

   void addMappingFileDefLine(ArrayList<String> defLine) throws Exception;
}
