package COM.elrolix.fmeobjects;

/**
 * Walks the parts of a mesh and is obtained from IFMEMesh.getPartIterator. The index getters fill
 * arrays supplied by the caller, so size each array to at least numVertices() of the current part.
 * Check hasTextureCoords, hasTextureCoordsBack and hasVertexNormals before reading the matching
 * indices. Back texture indices may be the same as the front ones.
 */
public interface IFMEMeshPartIterator
{
        /*
         * -------------------------------------------------------------------------------
         * Basic Geometry Attributes
         * -------------------------------------------------------------------------------
         */

    /**
     * Moves iterator to the next valid part.
     */
    public boolean next();

    /**
     * Seeks iterator to requested part number.
     */
    public boolean seek(int requestedPartNumber);

    /**
     * Moves iterator back to the beginning of the part list.
     */
    public void reset();

    /**
     * Returns the number of vertices in the mesh part.
     */
    public int numVertices();

    /**
     * Returns the indices of the mesh part.
     */
    public void getVertexIndices(int[] indices);

    /**
     * Returns the texture indices of the mesh part.
     */
    public void getTextureCoordinateIndices(int[] indices);

    /**
     * Returns the texture indices of the mesh part's back side (this might
     * actually just be the regular "front" side indices).
     */
    public void getTextureCoordinateIndicesBack(int[] indices);

    /**
     * Returns the appearance for the mesh part.
     */
    public int getAppearanceReference();

    /**
     * Returns the vertex normal indices of the mesh part.  The array must have
     * at least as many elements as the part has vertices.
     */
    public void getVertexNormalIndices(int[] indices);


    /**
     * Returns true if current mesh part has texture coordinates
     */
    public boolean hasTextureCoords();

    /**
     * Returns true if current mesh part has back-side texture coordinates
     */
    public boolean hasTextureCoordsBack();

    /**
     * Returns true if current mesh part has vertex normal data
     */
    public boolean hasVertexNormals();


    /**
     * Returns true if the specified side (false = front, true = back)
     * exists.
     */
    public boolean sideExists(boolean back);
}
