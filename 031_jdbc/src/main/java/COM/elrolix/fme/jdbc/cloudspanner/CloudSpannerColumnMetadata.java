/*
 * Column metadata for Spanner tables that adds a primary-key flag to the common ColumnMetadata
 * fields. Instances are made only through Builder. builderFrom seeds a builder with an existing
 * column's fields, and the constructor then requires that isPrimaryKey was called; otherwise
 * Validate throws IllegalArgumentException.
 */
package COM.elrolix.fme.jdbc.cloudspanner;

import COM.elrolix.fme.jdbc.ColumnMetadata;

import org.apache.commons.lang.Validate;

public final class CloudSpannerColumnMetadata extends ColumnMetadata {

    private final boolean isPrimaryKey_;

    private CloudSpannerColumnMetadata(final Builder builder) {
        super(builder);
        // The has-flag tells an explicitly set false apart from a flag that was never set. Without
        // it, a forgotten call would quietly mark the column as not a key.
        Validate.isTrue(builder.hasIsPrimaryKey_);
        isPrimaryKey_ = builder.isPrimaryKey_;
    }

    /**
     * Copies ten fields into a fresh builder but leaves the primary-key flag unset, so the caller
     * must call isPrimaryKey before build.
     */
    public static Builder builderFrom(final ColumnMetadata metadata) {
        final Builder builder = new Builder();
        //@formatter:off
        builder.name(metadata.getName_())
                .type(metadata.getType_())
                .displaySize(metadata.getDisplaySize_())
                .precision(metadata.getPrecision_())
                .scale(metadata.getScale_())
                .autoIncrement(metadata.isAutoIncrement_())
                .signed(metadata.isSigned_())
                .typeName(metadata.getTypeName_())
                .writable(metadata.isWritable_())
                .spatial(metadata.isSpatial_());
        //@formatter:on
        return builder;
    }

    public boolean isPrimaryKey_() {
        return isPrimaryKey_;
    }

    @SuppressWarnings("PMD.BeanMembersShouldSerialize")
    public static final class Builder extends AbstractBuilder<Builder> {

        private boolean isPrimaryKey_;
        /**
         * Becomes true only through isPrimaryKey and is never reset.
         */
        private boolean hasIsPrimaryKey_ = false;

        public Builder isPrimaryKey(final boolean isPrimaryKey_) {
            this.isPrimaryKey_ = isPrimaryKey_;
            this.hasIsPrimaryKey_ = true;
            return getThis();
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        public CloudSpannerColumnMetadata build() {
            return new CloudSpannerColumnMetadata(this);
        }

        @Override
        public String toString() {
            // Shows only the two fields declared here, not the inherited column fields.
            return "CloudSpannerColumnMetadata.Builder(isPrimaryKey_=" + isPrimaryKey_ + ", hasIsPrimaryKey_="
                    + hasIsPrimaryKey_ + ")";
        }
    }
}
