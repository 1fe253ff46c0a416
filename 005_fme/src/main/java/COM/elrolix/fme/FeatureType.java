/*
 * Holds column names in a public list field that starts empty.
 */
package COM.elrolix.fme;

import java.util.ArrayList;

class FeatureType {
    public ArrayList<String> columns_;

    public FeatureType() {
        columns_ = new ArrayList<String>();
    }
}
