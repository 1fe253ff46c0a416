/*
 * Holds an immutable description of one column: its name, integer type code, display size,
 * precision, scale, type name and four flags. Callers set every property on a builder and then
 * call build, which hands the builder to the protected constructor. The constructor rejects any
 * builder on which some setter was never called, and otherwise copies the values into final
 * fields. The self-typed generic parameter lets a subclass builder keep its own type through a
 * chain of inherited setters.
 */
package COM.elrolix.fme.jdbc;

import org.apache.commons.lang.Validate;

public class ColumnMetadata {
    /**
     * May hold null, because name(null) still marks the name as set and passes validation; the
     * same holds for typeName_.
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
     * Each property is checked through its has flag, not its value, so null, zero or false passed
     * to a setter all count as set. A missing call makes Validate.isTrue throw
     * IllegalArgumentException before any field is assigned.
     */
    protected ColumnMetadata(AbstractBuilder<?> builder) {
        // all of these are required:
        Validate.isTrue(builder.hasName_);
        Validate.isTrue(builder.hasType_);
        Validate.isTrue(builder.hasDisplaySize_);
        Validate.isTrue(builder.hasPrecision_);
        Validate.isTrue(builder.hasScale_);
        Validate.isTrue(builder.hasAutoIncrement_);
        Validate.isTrue(builder.hasSigned_);
        Validate.isTrue(builder.hasTypeName_);
        Validate.isTrue(builder.hasWritable_);
        Validate.isTrue(builder.hasSpatial_);
        
        name_ = builder.name_;
        type_ = builder.type_;
        displaySize_ = builder.displaySize_;
        precision_ = builder.precision_;
        scale_ = builder.scale_;
        autoIncrement_ = builder.autoIncrement_;
        signed_ = builder.signed_;
        typeName_ = builder.typeName_;
        writable_ = builder.writable_;
        spatial_ = builder.spatial_;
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

    /**
     * T is the concrete builder type, and each setter returns getThis(), so new
     * Builder().name("id").type(4) stays a Builder for the next call. A setter may be called more
     * than once, and the last value wins. build does not reset the builder, so one builder can
     * produce several equal objects.
     */
    protected static abstract class AbstractBuilder<T extends AbstractBuilder<T>> {
        private String name_;
        /**
         * Each value is paired with a flag because a primitive default such as 0 or false cannot
         * show whether its setter was called.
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
         * Subclasses must return themselves; returning another object would send the rest of a
         * chain to that object.
         */
        protected abstract T getThis();
        
        public T name(String name) {
            name_ = name;
            hasName_ = true;
            return getThis();
        }
        
        public T type(int type) {
            type_ = type;
            hasType_ = true;
            return getThis();
        }
        
        public T displaySize(int displaySize) {
            displaySize_ = displaySize;
            hasDisplaySize_ = true;
            return getThis();
        }
        
        public T precision(int precision) {
            precision_ = precision;
            hasPrecision_ = true;
            return getThis();
        }
        
        public T scale(int scale) {
            scale_ = scale;
            hasScale_ = true;
            return getThis();
        }
        
        public T autoIncrement(boolean autoIncrement) {
            autoIncrement_ = autoIncrement;
            hasAutoIncrement_ = true;
            return getThis();
        }
        
        public T signed(boolean signed) {
            signed_ = signed;
            hasSigned_ = true;
            return getThis();
        }
        
        public T typeName(String typeName) {
            typeName_ = typeName;
            hasTypeName_ = true;
            return getThis();
        }
        
        public T writable(boolean writable) {
            writable_ = writable;
            hasWritable_ = true;
            return getThis();
        }
        
        public T spatial(boolean spatial) {
            spatial_ = spatial;
            hasSpatial_ = true;
            return getThis();
        }
        
        /**
         * Succeeds only once all ten setters have been called at least once, and always yields a
         * plain ColumnMetadata whatever the builder subclass.
         */
        public ColumnMetadata build() {
            return new ColumnMetadata(this);
        }
        
        @Override
        public String toString() {
            // Prints each value beside its flag, so an unset int shows as 0 with its has flag
            // false, which sets it apart from an explicit 0.
            return "ColumnMetadata.AbstractBuilder(name_=" + name_ + ", hasName_=" + hasName_ + ", type_=" + type_
                    + ", hasType_=" + hasType_ + ", displaySize_=" + displaySize_ + ", hasDisplaySize_="
                    + hasDisplaySize_ + ", precision_=" + precision_ + ", hasPrecision_=" + hasPrecision_
                    + ", scale_=" + scale_ + ", hasScale_=" + hasScale_ + ", autoIncrement_=" + autoIncrement_
                    + ", hasAutoIncrement_=" + hasAutoIncrement_ + ", signed_=" + signed_ + ", hasSigned_="
                    + hasSigned_ + ", typeName_=" + typeName_ + ", hasTypeName_=" + hasTypeName_ + ", writable_="
                    + writable_ + ", hasWritable_=" + hasWritable_ + ", spatial_=" + spatial_ + ", hasSpatial_="
                    + hasSpatial_ + ")";
        }
    }

    /**
     * The concrete builder for callers outside the package, who cannot subclass the protected
     * AbstractBuilder unless they extend ColumnMetadata.
     */
    public static final class Builder extends AbstractBuilder<Builder> {
        @Override
        protected Builder getThis() {
            return this;
        }
    }
    
}
