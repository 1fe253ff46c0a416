/*
 * Declares three operations that each take one feature, plus two calls that act on everything
 * collected; every method may throw any exception.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMEFeature;

/**
 * Collects the features the writer inserts, updates and deletes for one feature type, and sends
 * them to the database in bundles.
 */
public interface FeatureBundler {
    void insert(IFMEFeature feature) throws Exception;

    void update(IFMEFeature feature) throws Exception;

    void delete(IFMEFeature feature) throws Exception;

    void sendFeatures() throws Exception;

    void discardAll() throws Exception;
}
