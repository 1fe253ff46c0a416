/*
 * Holds the metadata of one column as an immutable value object that can only be created through
 * its nested Builder. The caller sets each of the ten values on the builder by chained calls, then
 * calls build, which refuses to construct the object unless every value was set at least once. The
 * builder tracks this with a parallel "has" flag per value, so a value explicitly set to 0, false
 * or null still counts as provided.
 */
package COM.elrolix.fme.jdbc;

import org.apache.commons.lang.Validate;

/**
 * An immutable POJO representing a column.
 */
public class ColumnMetadata {

    /**
     * All fields are final and only assigned in the constructor, and no setters exist, so an
     * instance never changes after build returns.
     */
    private final String name_;
    private final int type_;
    private final int displaySize_;
    private final int precision_;
    private final int scale_;
    private final boolean autoIncrement_;
    private final boolean signed_;
    private final String typeName_;
    private final boolean writable_;
    private final boolean spatial_;

    /**
     * Private, so Builder.build is the only way in and every instance has passed its completeness
     * checks. Four arguments are ints, so swapping precision and scale at the call site would
     * still compile; the order here must match the call in build.
     */
    private ColumnMetadata(String name_, int type_, int displaySize_, int precision_, int scale_, boolean autoIncrement_, boolean signed_, String typeName_, boolean writable_, boolean spatial_) {
        this.name_ = name_;
        this.type_ = type_;
        this.displaySize_ = displaySize_;
        this.precision_ = precision_;
        this.scale_ = scale_;
        this.autoIncrement_ = autoIncrement_;
        this.signed_ = signed_;
        this.typeName_ = typeName_;
        this.writable_ = writable_;
        this.spatial_ = spatial_;
    }

    /**
     * Each call returns a fresh builder with every "has" flag false, so nothing carries over
     * between builders.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getName_() {
        return name_;
    }

    public int getType_() {
        return type_;
    }

    public int getDisplaySize_() {
        return displaySize_;
    }

    public int getPrecision_() {
        return precision_;
    }

    public int getScale_() {
        return scale_;
    }

    public boolean isAutoIncrement_() {
        return autoIncrement_;
    }

    public boolean isSigned_() {
        return signed_;
    }

    public String getTypeName_() {
        return typeName_;
    }

    public boolean isWritable_() {
        return writable_;
    }

    public boolean isSpatial_() {
        return spatial_;
    }

    public static class Builder {

        private String name_;
        /**
         * The flag is needed because a field default such as null, 0 or false cannot tell "never
         * set" from "set to that value". For example, scale(0) leaves scale_ at 0 but turns
         * hasScale_ true, so build accepts it.
         */
        private boolean hasName_;

        private int type_;
        private boolean hasType_;

        private int displaySize_;
        private boolean hasDisplaySize_;

        private int precision_;
        private boolean hasPrecision_;

        private int scale_;
        private boolean hasScale_;

        private boolean autoIncrement_;
        private boolean hasAutoIncrement_;

        private boolean signed_;
        private boolean hasSigned_;

        private String typeName_;
        private boolean hasTypeName_;

        private boolean writable_;
        private boolean hasWritable_;

        private boolean spatial_;
        private boolean hasSpatial_;

        /**
         * Setters overwrite, so calling one twice keeps the last value. A null name is accepted
         * because only the flag is checked, never the value. Returning this allows chaining.
         */
        public Builder name(final String name) {
            name_ = name;
            hasName_ = true;
            return this;
        }

        public Builder type(final int type) {
            type_ = type;
            hasType_ = true;
            return this;
        }

        public Builder displaySize(final int displaySize) {
            displaySize_ = displaySize;
            hasDisplaySize_ = true;
            return this;
        }

        public Builder precision(final int precision) {
            precision_ = precision;
            hasPrecision_ = true;
            return this;
        }

        public Builder scale(final int scale) {
            scale_ = scale;
            hasScale_ = true;
            return this;
        }

        public Builder autoIncrement(final boolean autoIncrement) {
            autoIncrement_ = autoIncrement;
            hasAutoIncrement_ = true;
            return this;
        }

        public Builder signed(final boolean signed) {
            signed_ = signed;
            hasSigned_ = true;
            return this;
        }

        public Builder typeName(final String typeName) {
            typeName_ = typeName;
            hasTypeName_ = true;
            return this;
        }

        public Builder writable(final boolean writable) {
            writable_ = writable;
            hasWritable_ = true;
            return this;
        }

        public Builder spatial(final boolean spatial) {
            spatial_ = spatial;
            hasSpatial_ = true;
            return this;
        }

        /**
         * Validate.isTrue throws IllegalArgumentException at the first missing value in this
         * order, and the message does not name the field. The builder is not reset afterwards, so
         * calling build again yields another instance with the same values.
         */
        public ColumnMetadata build() {
            Validate.isTrue(hasName_);
            Validate.isTrue(hasType_);
            Validate.isTrue(hasDisplaySize_);
            Validate.isTrue(hasPrecision_);
            Validate.isTrue(hasScale_);
            Validate.isTrue(hasAutoIncrement_);
            Validate.isTrue(hasSigned_);
            Validate.isTrue(hasTypeName_);
            Validate.isTrue(hasWritable_);
            Validate.isTrue(hasSpatial_);
            return new ColumnMetadata(name_, type_, displaySize_, precision_, scale_, autoIncrement_, signed_, typeName_, writable_, spatial_);
        }

        /**
         * Prints each value beside its flag, which shows which "has" flag is still false when
         * build rejects the builder.
         */
        @Override
        public String toString() {
            return "ColumnMetadata.Builder(name_=" + this.name_ + ", hasName_=" + this.hasName_ + ", type_=" + this.type_ + ", hasType_=" + this.hasType_ + ", displaySize_=" + this.displaySize_ + ", hasDisplaySize_=" + this.hasDisplaySize_ + ", precision_=" + this.precision_ + ", hasPrecision_=" + this.hasPrecision_ + ", scale_=" + this.scale_ + ", hasScale_=" + this.hasScale_ + ", autoIncrement_=" + this.autoIncrement_ + ", hasAutoIncrement_=" + this.hasAutoIncrement_ + ", signed_=" + this.signed_ + ", hasSigned_=" + this.hasSigned_ + ", typeName_=" + this.typeName_ + ", hasTypeName_=" + this.hasTypeName_ + ", writable_=" + this.writable_ + ", hasWritable_=" + this.hasWritable_ + ", spatial_=" + this.spatial_ + ", hasSpatial_=" + this.hasSpatial_ + ")";
        }
    }
}
