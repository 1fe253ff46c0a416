/*
 * Holds the settings and run state for one writer feature type. The public fields and the table
 * handling mode hold the table settings. The other private fields start unset and are filled
 * through their setters: the destination state, bundler, on-disk feature vector and table schema.
 * copyDefLineParmsInto copies only the settings into another instance and then calls the subclass
 * hook copyDerivedParmsInto. The match-column array and the DefLineColumn list are copied by
 * reference. The source and the target therefore share them afterwards.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMEFeatureVectorOnDisk;

import java.util.ArrayList;

public class WriterFeatureType
{
	/**
	 * New instances create the table if it is missing unless a caller sets another mode.
	 */
	private WriterFeatureType.TableHandlingMode tableHandling_ =
		WriterFeatureType.TableHandlingMode.CREATE_IF_MISSING;

	public enum FeatureOperation
	{
		INSERT,
		UPDATE,
		DELETE,
		MULTIPLE
	}

	public enum SelectionMethod
	{
		MATCH_COLUMNS,
		BUILDER
	}

	public enum TableHandlingMode
	{
		USE_EXISTING,
		CREATE_IF_MISSING,
		DROP_CREATE,
		TRUNCATE_EXISTING
	}

	public String name_;
	/**
	 * A fresh instance inserts and matches on columns; matchColumns_, whereBuilderClause_ and
	 * name_ stay null until assigned.
	 */
	public FeatureOperation featureOperation_ = FeatureOperation.INSERT;
	public SelectionMethod selectionMethod_ = SelectionMethod.MATCH_COLUMNS;
	public String[] matchColumns_;
	public String whereBuilderClause_;
	public boolean updateSpatialCols_ = false;

	/**
	 * Plain holder of three nullable strings; two columns are equal only when name, type and index
	 * type all match, nulls included.
	 */
	public static class DefLineColumn
	{
		private String name_;
		private String type_;
		private String indexType_;

		public String getName_()
		{
			return name_;
		}

		public String getType_()
		{
			return type_;
		}

		public String getIndexType_()
		{
			return indexType_;
		}

		public void setName_(String name_)
		{
			this.name_ = name_;
		}

		public void setType_(String type_)
		{
			this.type_ = type_;
		}

		public void setIndexType_(String indexType_)
		{
			this.indexType_ = indexType_;
		}

		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}
			if (!(o instanceof DefLineColumn))
			{
				return false;
			}
			DefLineColumn other = (DefLineColumn) o;
			// canEqual lets a subclass refuse equality with a plain DefLineColumn, so a.equals(b)
			// and b.equals(a) give the same answer.
			if (!other.canEqual(this))
			{
				return false;
			}
			// Each field is compared null-safely: two nulls match, while a null and a non-null
			// differ.
			Object this$name_ = getName_(), other$name_ = other.getName_();
			if (this$name_ == null ? other$name_ != null : !this$name_.equals(other$name_))
			{
				return false;
			}
			Object this$type_ = getType_(), other$type_ = other.getType_();
			if (this$type_ == null ? other$type_ != null : !this$type_.equals(other$type_))
			{
				return false;
			}
			Object this$indexType_ = getIndexType_(), other$indexType_ = other.getIndexType_();
			return ((this$indexType_ == null) ? (other$indexType_ == null) :
				this$indexType_.equals(other$indexType_));
		}

		protected boolean canEqual(Object other)
		{
			return other instanceof DefLineColumn;
		}

		public int hashCode()
		{
			// The hash starts at 1 and, for each field in the order used by equals, is multiplied
			// by 59 and adds that field's hash or 43 for null. With all three fields null it is
			// ((1*59+43)*59+43)*59+43 = 357642.
			int PRIME_ = 59;
			int result = 1;
			Object $name_ = getName_();
			result = result * PRIME_ + (($name_ == null) ? 43 : $name_.hashCode());
			Object $type_ = getType_();
			result = result * PRIME_ + (($type_ == null) ? 43 : $type_.hashCode());
			Object $indexType_ = getIndexType_();
			result = result * PRIME_ + (($indexType_ == null) ? 43 : $indexType_.hashCode());
			return result;
		}

		public String toString()
		{
			return "WriterFeatureType.DefLineColumn(name_=" + getName_() + ", type_=" + getType_() +
				", indexType_=" + getIndexType_() + ")";
		}
	}

	/**
	 * Starts as an empty list; the getter hands out this same list, not a copy.
	 */
	private ArrayList<DefLineColumn> defLineColumns_ = new ArrayList<DefLineColumn>();

	/**
	 * Starts UNPREPARED; tableSchema_ stays null until setTableSchema_ is called.
	 */
	private DestinationState destinationState_ = DestinationState.UNPREPARED;
	private FeatureBundler featureBundler_;
	/**
	 * Null until setFeatureVector_ is called.
	 */
	private IFMEFeatureVectorOnDisk featureVector_;
	private TableSchema tableSchema_ = null;

	// Hook for subclasses to copy their own parameters into the target.
	protected void copyDerivedParmsInto(WriterFeatureType target)
	{
		// defined in subclasses
	}

	// Returns true if the parameter was recognized; subclasses may override.
	public boolean processPossibleParameter(String parmname, String parmvalue) throws Exception
	{
		// The base class recognizes no parameter, so every name returns false here.
		return false;
	}

	public final void clearFeatureVector()
	{
		// The guard makes clearing a no-op before a feature vector has been set.
		if (featureVector_ != null)
		{
			featureVector_.clear();
		}
	}

	/**
	 * name_ and the run state (destination state, bundler, feature vector, table schema) are left
	 * untouched in the target.
	 */
	public final void copyDefLineParmsInto(WriterFeatureType target)
	{
		target.setTableHandling_(tableHandling_);
		target.featureOperation_ = featureOperation_;
		target.selectionMethod_ = selectionMethod_;
		// The target gets the same array object, so a later change to an element shows through
		// both instances.
		target.matchColumns_ = matchColumns_;
		target.whereBuilderClause_ = whereBuilderClause_;
		target.updateSpatialCols_ = updateSpatialCols_;
		// The target shares this same list; adding a column through either instance changes both.
		target.defLineColumns_ = defLineColumns_;

		// The hook runs after the base fields are copied, so a subclass may overwrite any of them.
		copyDerivedParmsInto(target);
	}

	public WriterFeatureType.TableHandlingMode getTableHandling_()
	{
		return tableHandling_;
	}

	public void setTableHandling_(WriterFeatureType.TableHandlingMode tableHandling_)
	{
		this.tableHandling_ = tableHandling_;
	}

	public ArrayList<DefLineColumn> getDefLineColumns_()
	{
		return defLineColumns_;
	}

	public void setDestinationState_(DestinationState destinationState_)
	{
		this.destinationState_ = destinationState_;
	}

	public DestinationState getDestinationState_()
	{
		return destinationState_;
	}

	public void setFeatureBundler_(FeatureBundler featureBundler_)
	{
		this.featureBundler_ = featureBundler_;
	}

	public FeatureBundler getFeatureBundler_()
	{
		return featureBundler_;
	}

	public void setFeatureVector_(IFMEFeatureVectorOnDisk featureVector_)
	{
		this.featureVector_ = featureVector_;
	}

	public IFMEFeatureVectorOnDisk getFeatureVector_()
	{
		return featureVector_;
	}

	public void setTableSchema_(TableSchema tableSchema_)
	{
		this.tableSchema_ = tableSchema_;
	}

	public TableSchema getTableSchema_()
	{
		return tableSchema_;
	}
}
