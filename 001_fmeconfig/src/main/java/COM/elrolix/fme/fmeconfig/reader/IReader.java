/*
 * Feature source behind ReaderWrapper; implementations return one feature per call, then null.
 */
package COM.elrolix.fme.fmeconfig.reader;

import COM.elrolix.fmeobjects.IFMEFeature;

public interface IReader
{
    IFMEFeature read(IFMEFeature feature) throws Exception;
    IFMEFeature readSchema(IFMEFeature schemaFeature) throws Exception;
    void close() throws Exception;
}
