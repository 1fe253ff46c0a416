/*
 * Stand-in for the host's mesh (the host program cannot be had here). No caller reads a mesh, so
 * every mesh member throws UnsupportedOperationException.
 */
package COM.elrolix.fmeobjects;

/**
 * Only the constructor and visit do anything here, and visit dispatches to visitMesh. Building a
 * mesh or reading its vertices, normals, texture coordinates, parts or transformation matrix
 * always throws.
 */
class FMEMesh extends FMEGeometry implements IFMEMesh
{
   FMEMesh(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitMesh(this);
   }

   @Override
   public int maxEdgeNumber()
   {
      throw unsupported();
   }

   @Override
   public IFMEMeshPartIterator getPartIterator()
   {
      throw unsupported();
   }

   @Override
   public void destroyPartIterator(IFMEMeshPartIterator iterator)
   {
      throw unsupported();
   }

   @Override
   public int numVertices()
   {
      throw unsupported();
   }

   @Override
   public void getVertices(double[] xs, double[] ys, double[] zs) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void getVerticesInLocalCoordinates(double[] xs, double[] ys, double[] zs) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void getVertexAt(int index, FMECoord3D coord3d) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void appendVertex(double x, double y, double z)
   {
      throw unsupported();
   }

   @Override
   public void appendVertices(int numVertices, double[] xs, double[] ys, double[] zs)
   {
      throw unsupported();
   }

   @Override
   public int numTextureCoordinates()
   {
      throw unsupported();
   }

   @Override
   public boolean hasTextureCoordinatesU()
   {
      throw unsupported();
   }

   @Override
   public boolean hasTextureCoordinatesV()
   {
      throw unsupported();
   }

   @Override
   public boolean hasTextureCoordinatesW()
   {
      throw unsupported();
   }

   @Override
   public boolean hasTextureCoordinatesQ()
   {
      throw unsupported();
   }

   @Override
   public void getTextureCoordinates(double[] us, double[] vs, double[] ws, double[] qs) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public double[] getTextureCoordinateAt(int index) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void appendTextureCoordinate(double u, double v, double w, double q)
   {
      throw unsupported();
   }

   @Override
   public void appendTextureCoordinates(int numTextureCoordinates, double[] us, double[] vs, double[] ws, double[] qs)
   {
      throw unsupported();
   }

   @Override
   public int numVertexNormals()
   {
      throw unsupported();
   }

   @Override
   public void getVertexNormals(double[] xs, double[] ys, double[] zs) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void getVertexNormalsInLocalCoordinates(double[] xs, double[] ys, double[] zs) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void getVertexNormalAt(int index, FMECoord3D normal) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void appendVertexNormal(FMECoord3D normal)
   {
      throw unsupported();
   }

   @Override
   public void appendVertexNormals(int numNormals, double[] xs, double[] ys, double[] zs)
   {
      throw unsupported();
   }

   @Override
   public boolean addMeshPart(int appearance, int[] indices, int[] spins, int[] textureIndices, int polygonFlags)
   {
      throw unsupported();
   }

   @Override
   public void addMeshPartExtended(int appearance, int[] fspins, int[] bspins, int[] textureIndices, int[] vertices, int partFlags, int polygonFlagsFront, boolean fronttexEnabled, boolean backtexEnabled) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public IFMEMultiSurface getAsMultiSurface()
   {
      throw unsupported();
   }

   @Override
   public void appendMeshCopy(IFMEMesh m)
   {
      throw unsupported();
   }

   @Override
   public void appendMesh(IFMEMesh m)
   {
      throw unsupported();
   }

   @Override
   public void resolvePartDefaults()
   {
      throw unsupported();
   }

   @Override
   public boolean removeDegenerateTriangleMeshParts()
   {
      throw unsupported();
   }

   @Override
   public boolean hasTransformationMatrix()
   {
      throw unsupported();
   }

   @Override
   public void getTransformationMatrix(double[][] matrix)
   {
      throw unsupported();
   }

   @Override
   public void setTransformationMatrix(double[][] matrix)
   {
      throw unsupported();
   }

   @Override
   public void removeTransformationMatrix()
   {
      throw unsupported();
   }

   @Override
   public IFMECompositeSurface getAsCompositeSurface()
   {
      throw unsupported();
   }

   @Override
   public void optimizeVertexPool()
   {
      throw unsupported();
   }
}
