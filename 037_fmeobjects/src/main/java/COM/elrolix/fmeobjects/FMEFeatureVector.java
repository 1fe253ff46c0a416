package COM.elrolix.fmeobjects;

import java.util.Vector;

/**
 * The IFMEFeatureVector provides a way of grouping a set of features that
 * have something in common, for example features of a like attribute or
 * features that have a common parent.
 *
 * @see IFMEFeature
 */
final class FMEFeatureVector implements IFMEFeatureVector {

	/**
	 * Returns the unique, 64-bit handle for this native feature vector.
	 * If the native FMEFeatureVector has been destroyed then a handle of 0 is
	 * returned.
	 *
	 * @module FME
	 */
	long getNativeHandle() {
		return nativeHandle_;
	}


	/**
	 * Clears and disposes all of the features in the feature vector without
	 * touching their native objects.
	 *
	 * <P>Use this method whenever this feature vector instance is associated
	 * with another feature vector instance (via getNativeHandle()) and calling
	 * dispose() directly on those features would destroy them and
	 * leave dangling references in this feature vector.</P>
	 *
	 * @see getNativeHandle()
	 * @module DT_FME
	 */
	synchronized void clearAndDisposeFeaturesNoNative() {
		FMEFeature ftr;
		while( !featureList_.isEmpty() ) {
			// Removing from the end lets Vector shift nothing; the native features are left
			// untouched.
			ftr = featureList_.remove(featureList_.size() - 1);
			ftr.disposeNoNative();
			ftr = null;
		}
	}

	/**
	 * The session and the handle of the native FMEFeatureVector. Do not use
	 * in user code.
	 *
	 * @module DT_FME
	 */
	private FMESession session_ = null;
	private long nativeHandle_ = 0;
	/**
	 * Room for 500 features at first, growing by 250 at a time, so the 501st append raises
	 * capacity to 750.
	 */
	private Vector<FMEFeature> featureList_ = new Vector<FMEFeature>(500,250);

	/**
	 * Locks this object, then the session, the same order every other method here uses; keeping
	 * that order avoids deadlock between the two locks.
	 */
	synchronized void syncWithFMENativeObject() {
		synchronized (session_) {
			_jni_syncWithFMENativeObject();
		}
	}
	private native void _jni_syncWithFMENativeObject();

	FMEFeatureVector(FMESession session) {
		this.session_ = session;
		synchronized (session_) {
			_jni_initialize();
		}
	}
	private native void _jni_initialize();
	private native void _jni_delete();

	private FMEFeatureVector()
	{
	}

	/**
	 * Destroys this native feature vector.
	 *
	 * <P>It is not necessary to explicitly call dispose() if this feature
	 * vector instance does not reference the same
	 * native C++ feature vector as that referenced by another feature
	 * vector instance (by comparing the two native handles). In the latter case,
	 * only one of the two feature vector instance should call dispose().</P>
	 */
	public synchronized void dispose() {
		// A second call returns here. Once session_ is null, every method that locks it throws
		// NullPointerException.
		if (session_ == null || nativeHandle_ == 0)
			return;
		synchronized (session_) {
			_jni_delete();
		}
		session_ = null;
		nativeHandle_ = 0;
	}

	/**
	 * Appends the specified feature.
	 * @param value The feature to append.
	 */
	public synchronized void append(IFMEFeature value) {
		// The cast fails for a non-FMEFeature before either list changes; after it, the feature
		// stops owning its native object while held here.
		featureList_.add((FMEFeature)value);
		((FMEFeature)value).setOwnsNative(false);
		synchronized (session_) {
			_jni_append(value);
		}
	}
	private native void _jni_append(IFMEFeature value);

	private void appendNoNative(IFMEFeature value) {
		featureList_.add((FMEFeature)value);
	}

	/**
	 * Inserts the specified feature at a designated index.
	 * @param index The index to insert.
	 * @param value The feature to insert.
	 */
	public synchronized void insertAt(int index, IFMEFeature value) {
		// An index above entries() throws here, before ownership changes or the native call runs.
		featureList_.insertElementAt((FMEFeature)value, index);
		((FMEFeature)value).setOwnsNative(false);
		synchronized (session_) {
			_jni_insertAt(index, value);
		}
	}
	private native void _jni_insertAt(int index, IFMEFeature value);

	/** 
	 * Retrieves a reference to the feature at the specified index.
	 * @param index The index of the feature to retrieve.
	 * @return The feature at the specified index.
	 */
	public synchronized IFMEFeature getAt(int index) {
		return (IFMEFeature)featureList_.elementAt(index);
	}

	/**
	 * Removes the last feature in the vector.
	 * @return The feature that was at the end of the vector.
	 */
	public synchronized IFMEFeature removeLast() {
		synchronized (session_) {
			_jni_removeLast();
		}
		// On an empty vector this throws ArrayIndexOutOfBoundsException after the native call has
		// run; otherwise native ownership returns to the caller.
		IFMEFeature ftr = (IFMEFeature)featureList_.remove(featureList_.size() - 1);
		((FMEFeature)ftr).setOwnsNative(true);
		return ftr;
	}
	private native void _jni_removeLast();

	/**
	 * Gets the number of features in the vector.
	 * @return The number of features that are in the vector.
	 */
	public synchronized int entries () {
		return featureList_.size();
	}

	/**
	 * Clears the feature vector of features.
	 */
	public synchronized void clear() {
		featureList_.clear();
		synchronized (session_) {
			_jni_clear();
		}
	}
	private native void _jni_clear();

	/**
	 * Tests to see if the feature vector contains the feature.
	 * @param value The feature to test for.
	 * @return Whether or not the vector contains the feature.
	 */
	public synchronized boolean contains(IFMEFeature value) {
		return featureList_.contains(value);
	}

	/**
	 * Clears and disposes the features.
	 */
	public synchronized void clearAndDestroy() {
		IFMEFeature ftr;
		while( !featureList_.isEmpty() ) {
			// Java features are disposed one by one before the native clear-and-destroy call.
			ftr = (IFMEFeature)featureList_.remove(featureList_.size() - 1);
			ftr.dispose();
			ftr = null;
		}
		synchronized (session_) {
			_jni_clearAndDestroy();
		}
	}
	private native void _jni_clearAndDestroy();
};
