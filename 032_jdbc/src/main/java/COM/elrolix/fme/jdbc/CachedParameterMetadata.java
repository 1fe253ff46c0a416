/*
 * Holds the precision, scale, type code, signedness and type name of one parameter in a mutable
 * object, with Lombok generating equals, hashCode and toString over all five fields.
 */
package COM.elrolix.fme.jdbc;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Caches the relevant parameter metadata from {@link java.sql.ParameterMetaData}.
 */
@EqualsAndHashCode
@ToString
public class CachedParameterMetadata {
    public int getPrecision_() {
        return precision_;
    }

    public int getScale_() {
        return scale_;
    }

    public int getType_() {
        return type_;
    }

    public boolean isSigned_() {
        return signed_;
    }

    public String getTypeName_() {
        return typeName_;
    }

    /**
     * Setters change the fields that equals and hashCode use, so an instance stored in a hash set
     * or used as a map key must not be changed while stored.
     */
    public void setPrecision_(int precision_) {
        this.precision_ = precision_;
    }

    public void setScale_(int scale_) {
        this.scale_ = scale_;
    }

    public void setType_(int type_) {
        this.type_ = type_;
    }

    public void setSigned_(boolean signed_) {
        this.signed_ = signed_;
    }

    public void setTypeName_(String typeName_) {
        this.typeName_ = typeName_;
    }

    /**
     * Values are stored as given, unchecked; a null type name is kept.
     */
    public CachedParameterMetadata(int precision_, int scale_, int type_, boolean signed_, String typeName_) {
        this.precision_ = precision_;
        this.scale_ = scale_;
        this.type_ = type_;
        this.signed_ = signed_;
        this.typeName_ = typeName_;
    }

    private int precision_;

    private int scale_;

    private int type_;

    private boolean signed_;

    private String typeName_;

}
