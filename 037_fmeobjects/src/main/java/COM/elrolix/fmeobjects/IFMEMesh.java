package COM.elrolix.fmeobjects;

public interface IFMEMesh extends IFMESimpleSurface
{

        /*
         * -------------------------------------------------------------------------------
         * Basic Geometry Attributes
         * -------------------------------------------------------------------------------
         */

    /**
     * Returns the geometry class.
     */
    @Override
    public int getGeometryClass();

        /*
         * -------------------------------------------------------------------------------
         * Mesh Geometry
         * -------------------------------------------------------------------------------
         */

    /**
     * Returns the maximum edge number.
     */
    public int maxEdgeNumber();

    /**
     * Gets a mesh part iterator.  The iterator provides index-based access
     * to mesh parts in the mesh.
     */
    public IFMEMeshPartIterator getPartIterator();

    /**
     * Destroys the iterator created by getPartIterator().
     */
    public void destroyPartIterator(IFMEMeshPartIterator iterator);

    /**
     * Returns the number of mesh vertices.
     */
    public int numVertices();

    /**
     * Gets all the mesh vertices as a list of coordinate arrays. To receive the vertex
     * coordinates as an interleaved array (interleaved such that x0, y0, z0, x1, y1, z1...),
     * pass a non-null reference to a double array into the 'xs' argument, and pass null
     * into 'ys' and 'zs'. The method will throw an IllegalArgumentException
     * if 'ys' or 'zs' is null but 'xs' is not.
     *
     * The number of entries in each array is the same as the value returned by numVertices().
     */
    public void getVertices(double[] xs, double[] ys, double[] zs)
        throws FMEException;

    /**
     * Gets all the mesh vertices in local coordinates as a list of coordinate arrays. To
     * receive the vertex coordinates as an interleaved array (interleaved such that x0, y0,
     * z0, x1, y1, z1...), pass a non-null reference to a double array into the 'xs' argument,
     * and pass null into 'ys' and 'zs'. The method will throw an IllegalArgumentException
     * if 'ys' or 'zs' is null but 'xs' is not.
     *
     * The number of entries in each array is the same as the value returned by numVertices().
     */
    public void getVerticesInLocalCoordinates(double[] xs, double[] ys, double[] zs)
        throws FMEException;

    /**
     * Gets a vertex in the mesh.
     */
    public void getVertexAt(int nIndex, FMECoord3D coord3d)
        throws FMEException;

    /**
     * Appends a vertex into the mesh.
     */
    public void appendVertex(double x, double y, double z);

    /**
     * Appends multiple vertices into the mesh.
     */
    public void appendVertices(int nNumVertices,
                               double[] xs, double[] ys, double[] zs);

    /**
     * Returns the number of texture coordinates used by the mesh.
     */
    public int numTextureCoordinates();

    /**
     * Returns true if the U texture coordinate has been set to something other than
     * 0.0 on at least one vertex.
     */
    public boolean hasTextureCoordinatesU();

    /**
     * Returns true if the V texture coordinate has been set to something other than
     * 0.0 on at least one vertex.
     */
    public boolean hasTextureCoordinatesV();

    /**
     * Returns true if the W texture coordinate has been set to something other than
     * 0.0 on at least one vertex.
     */
    public boolean hasTextureCoordinatesW();

    /**
     * Returns true if the Q texture coordinate has been set to something other than
     * 0.0 on at least one vertex.
     */
    public boolean hasTextureCoordinatesQ();

    /**
     * Gets all the texture coordinates used, as a list of coordinate arrays.
     * Note: The count of coordinates retrieved is equal to that returned by
     *  numTextureCoordinates(). If 'us', 'vs', 'ws', and 'qs' are all non-null,
     *  the method will retrieve all UVWQ coordinates at once, such that
     *  u0, v0, w0, q0, u1, v1, w1, q1... as an interleaved array (interleaved such
     *  that u0, v0, w0, q0, u1, v1, w1, q1...). If fewer than 4 array
     *  references are provided (e.g. using 'us' and 'vs' only) then an
     *  IllegalArgumentException will be thrown.
     */
    public void getTextureCoordinates(double[] us, double[] vs, double[] ws, double[] qs)
        throws FMEException;

    /**
     * Gets a texture coordinate used by the mesh.  The returned value is a
     * 4-element array of type double.  It's easiest to call
     * hasTextureCoordinatesU() (etc) first.
     */
    public double[] getTextureCoordinateAt(int nIndex)
        throws FMEException;

    /**
     * Appends a texture coordinate to the mesh.
     */
    public void appendTextureCoordinate(double u, double v, double w, double q);

    /**
     * Appends multiple texture coordinates to the mesh.
     */
    public void appendTextureCoordinates(int nNumTextureCoordinates,
                                         double[] us, double[] vs, double[] ws, double[] qs);

    /**
     * Returns the number of vertex normals used by the mesh.
     */
    public int numVertexNormals();

    /**
     * Gets all the vertex normals used, as a list of coordinate arrays.
     * Note: The count of coordinates retrieved is equal to that returned
     *  by numVertexNormals(). If 'xs', 'ys', and 'zs' are all non-null,
     *  the method will retrieve all coordinates at once, such that
     *  x0, y0, z0, x1, y1, z1... as an interleaved array (interleaved such
     *  that x0, y0, z0, x1, y1, z1...). If fewer than 3 array references
     *  are provided (e.g. using 'xs' and 'ys' only) then an
     *  IllegalArgumentException will be thrown.
     */
    public void getVertexNormals(double[] xs, double[] ys, double[] zs)
        throws FMEException;

    /**
     * Gets all the vertex normals in local coordinates. Note: The count of vertex
     * normals retrieved is equal to that returned by numVertexNormals(). If 'xs', 'ys',
     * and 'zs' are all non-null, the method will retrieve all coordinates at once, such
     * that x0, y0, z0, x1, y1, z1... as an interleaved array (interleaved such that x0,
     * y0, z0, x1, y1, z1...). If fewer than 3 array references are provided (e.g. using
     * 'xs' and 'ys' only) then an IllegalArgumentException will be thrown.
     */
    public void getVertexNormalsInLocalCoordinates(double[] xs, double[] ys, double[] zs)
        throws FMEException;

    /**
     * Gets a vertex normal used by the mesh.
     */
    public void getVertexNormalAt(int nIndex, FMECoord3D normal)
        throws FMEException;

    /**
     * Appends a vertex normal to the mesh.
     */
    public void appendVertexNormal(FMECoord3D normal);

    /**
     * Appends multiple vertex normals to the mesh.
     */
    public void appendVertexNormals(int nNumNormals,
                                    double[] xs, double[] ys, double[] zs);

    /**
     * Adds a mesh part to the mesh.
     */
    public boolean addMeshPart(int appearance, int[] indices, int[] spins, int[] textureIndices, int nPolygonFlags);

    /**
     * Adds a mesh part to the mesh, with new separate spin and vertex indices
     * for the back side of the part.
     */
    public void addMeshPartExtended(
        int appearance,
        int[] fspins,
        int[] bspins,
        int[] textureIndices,
        int[] vertices,
        int nPartFlags,
        int nPolygonFlagsFront,
        boolean fronttexEnabled,
        boolean backtexEnabled
    ) throws FMEException;

    /**
     * Returns the geometry as a multi surface.
     */
    public IFMEMultiSurface getAsMultiSurface();

    /**
     * Appends geometry to the mesh.
     */
    public void appendMeshCopy(IFMEMesh m);

    /**
     * Appends geometry to the mesh.
     */
    public void appendMesh(IFMEMesh m);

    /**
     * Fills the appearance index, top spin, texture coordinate indices, and vertex
     * normal indices for all parts in the mesh for which this information is missing.
     * The appearance index will be set to -1, the top spins will each use the forward
     * vertex indices, the texture coordinate indices will be set to zero, and the
     * vertex normal indices will be set equal to the vertex indices.
     */
    public void resolvePartDefaults();

    /**
     * Removes all mesh parts that are triangles with duplicate points.
     */
    public boolean removeDegenerateTriangleMeshParts();

    /**
     * Returns true if A transformation matrix has been explicitly set on the
     * object.  Note that the return value does not necessarily mean that the
     * raw geometry has been translated/rotated/etc. in any way.  See
     * the overview for IFMEGeometry for more information.
     */
    public boolean hasTransformationMatrix();

    /**
     * Gets the geometry's transformation matrix.
     */
    public void getTransformationMatrix(double[][] matrix);

    /**
     * Sets the geometry's transformation matrix.
     */
    public void setTransformationMatrix(double[][] matrix);

    /**
     * Removes a previously set transformation matrix. See the overview for
     * IFMEGeometry for more information.
     */
    public void removeTransformationMatrix();

    /**
     * Returns the geometry as a composite surface.
     */
    public IFMECompositeSurface getAsCompositeSurface();

    /**
     * Optimizes the vertex pool.  Vertexes that are not referenced by any
     * mesh part are removed.
     */
    void optimizeVertexPool();


}
