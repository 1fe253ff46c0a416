package COM.elrolix.fmeobjects;

/**
 * Walks the parts of a mesh; each method locks the session, not this object, and the iterator is
 * released through its parent mesh.
 */
final class FMEMeshPartIterator implements IFMEMeshPartIterator
{
	/**
	 * Returns the unique, 64-bit handle for this native mesh part iterator.
	 * If the native FMEMeshPartIterator has been destroyed then a handle of 0
	 * is returned.
	 *
	 * @module FME
	 */
	long getNativeHandle() {
		return nativeHandle_;
	}

	/**
	 * The parent must be an IFMEMesh by the time dispose() runs, or the cast there throws
	 * ClassCastException.
	 */
	void setParent(final IFMEGeometry parent) {
		parentGeometry_ = parent;
	}

	IFMEGeometry getParent() {
		return parentGeometry_;
	}

	/**
	 * A null parent makes this throw NullPointerException, as before setParent or after cleanUp.
	 */
	public void dispose() {
		((IFMEMesh)parentGeometry_).destroyPartIterator(this);
	}

	/**
	 * The session and the handle of the native FMEMeshPartIterator.
	 * Do not use in user code.
	 *
	 * @module DT_FME
	 */
	private FMESession session_ = null;
	private long nativeHandle_ = 0;
	private IFMEGeometry parentGeometry_ = null;

	/**
	 * Only stores the session; unlike the feature vector and log file, no native object is created
	 * here.
	 */
	FMEMeshPartIterator(FMESession session)
	{
		session_ = session;
	}
	private FMEMeshPartIterator()
	{
	}

	//
	// Drops the references held by this iterator; the native object itself
	// is not deleted here.
	//
	void cleanUp()
	{
		// After this, every method that locks session_ throws NullPointerException, and dispose()
		// does too.
		session_ = null;
		nativeHandle_ = 0;
		parentGeometry_ = null;
	}


	/**
	 * Positions the iterator on the next part in the mesh.
	 * @return True if successful and false otherwise.
	 */
	public boolean next() {
			synchronized (session_) { return _jni_next(); }
	}
	private native boolean _jni_next();


	/**
	 * Positions the iterator on the part specified by the index.
	 * @param partNum The part number on which to position the iterator.
	 * @return True if successful and false otherwise.
	 */
	public boolean seek(int partNum) {
			synchronized (session_) { return _jni_seek(partNum); }
	}
	private native boolean _jni_seek(int partNum);


	/**
	 * Resets the iterator to the beginning of the mesh.
	 * Use this to prepare the iterator to use again from the beginning.
	 */
	public void reset() {
			synchronized (session_) { _jni_reset();
	}
	}
	private native void _jni_reset();


	/**
	 * Gets the number of vertices in the current part.
	 * @return The number of vertices in the current part.
	 */
	public int numVertices() {
			synchronized (session_) { return _jni_numVertices(); }
	}
	private native int _jni_numVertices();


	/**
	 * Get the vertex indices of the current part.
	 * @param indices Array in which the indices will be populated.
	 */
	public void getVertexIndices(int[] indices) {
			// The caller allocates indices; a Java array cannot be resized, so it must already be
			// long enough for the part's indices.
			synchronized (session_) { _jni_getVertexIndices(indices);
	}
	}
	private native void _jni_getVertexIndices(int[] indices);


	/**
	 * Get the texture coordinate indices for the front face of this mesh.
	 * @param indices Array in which the indices will be populated.
	 */
	public void getTextureCoordinateIndices(int[] indices) {
			// Same caller-allocated rule as getVertexIndices, here for front-face texture indices.
			synchronized (session_) { _jni_getTextureCoordinateIndices(indices);
	}
	}
	private native void _jni_getTextureCoordinateIndices(int[] indices);


	/**
	 * Get the texture coordinate indices for the back face of this mesh.
	 * @param indices Array in which the indices will be populated.
	 */
	public void getTextureCoordinateIndicesBack(int[] indices) {
			synchronized (session_) { _jni_getTextureCoordinateIndicesBack(indices);
	}
	}
	private native void _jni_getTextureCoordinateIndicesBack(int[] indices);


	/**
	 * Get the appearance reference for this mesh.
	 * @return The appearance reference number of this mesh.
	 */
	public int getAppearanceReference() {
			synchronized (session_) { return _jni_getAppearanceReference(); }
	}
	private native int _jni_getAppearanceReference();


	/**
	 * Get the vertex normal indices of the current part.
	 * @param indices Array in which the indices will be populated.
	 */
	public void getVertexNormalIndices(int[] indices) {
			synchronized (session_) { _jni_getVertexNormalIndices(indices);
	}
	}
	private native void _jni_getVertexNormalIndices(int[] indices);


	/**
	 * Returns whether there are texture coordinates for the front face.
	 * @return True if there are texture coordinates.
	 */
	public boolean hasTextureCoords() {
			synchronized (session_) { return _jni_hasTextureCoords(); }
	}
	private native boolean _jni_hasTextureCoords();


	/**
	 * Returns whether there are texture coordinates for the back face.
	 * @return True if there are texture coordinates.
	 */
	public boolean hasTextureCoordsBack() {
			synchronized (session_) { return _jni_hasTextureCoordsBack(); }
	}
	private native boolean _jni_hasTextureCoordsBack();


	/**
	 * Returns whether there are normal vectors.
	 * @return True if there are normal vectors.
	 */
	public boolean hasVertexNormals() {
			synchronized (session_) { return _jni_hasVertexNormals(); }
	}
	private native boolean _jni_hasVertexNormals();


	/**
	 * Check to see if the specified side of the mesh exists.
	 * @param back Selects the side of the mesh to check.
	 * @return True if the specified side of the mesh exists.
	 */
	public boolean sideExists(boolean back) {
			synchronized (session_) { return _jni_sideExists(back); }
	}
        private native boolean _jni_sideExists(boolean back);
    
};
