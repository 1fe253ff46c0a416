/*
 * Maps an FME geometry to the name of a Teradata spatial type. The visit method matching the
 * geometry's kind stores a name in visitedGeometryType, and the caller reads it afterwards with
 * getVisitedGeometryType. Points, lines, polygons, their multi forms and aggregates get a name,
 * and null geometry gives teradata_none. Every other kind throws FMEException and stores nothing.
 * Only the outer geometry is classified, because no visit method looks at its parts. The stored
 * name lasts between visits, so a reused instance keeps its old value when a visit throws.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEArc;
import COM.elrolix.fmeobjects.IFMEBRepSolid;
import COM.elrolix.fmeobjects.IFMEBox;
import COM.elrolix.fmeobjects.IFMECSGSolid;
import COM.elrolix.fmeobjects.IFMEClothoid;
import COM.elrolix.fmeobjects.IFMECompositeSolid;
import COM.elrolix.fmeobjects.IFMECompositeSurface;
import COM.elrolix.fmeobjects.IFMEDonut;
import COM.elrolix.fmeobjects.IFMEEllipse;
import COM.elrolix.fmeobjects.IFMEExtrusion;
import COM.elrolix.fmeobjects.IFMEFace;
import COM.elrolix.fmeobjects.IFMEGeometryVisitor;
import COM.elrolix.fmeobjects.IFMELine;
import COM.elrolix.fmeobjects.IFMEMesh;
import COM.elrolix.fmeobjects.IFMEMultiArea;
import COM.elrolix.fmeobjects.IFMEMultiCurve;
import COM.elrolix.fmeobjects.IFMEMultiPoint;
import COM.elrolix.fmeobjects.IFMEMultiSolid;
import COM.elrolix.fmeobjects.IFMEMultiSurface;
import COM.elrolix.fmeobjects.IFMEMultiText;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMEOrientedArc;
import COM.elrolix.fmeobjects.IFMEPath;
import COM.elrolix.fmeobjects.IFMEPoint;
import COM.elrolix.fmeobjects.IFMEPolygon;
import COM.elrolix.fmeobjects.IFMERectangleFace;
import COM.elrolix.fmeobjects.IFMEText;
import COM.elrolix.fmeobjects.IFMETriangleFan;
import COM.elrolix.fmeobjects.IFMETriangleStrip;

public class TeradataGeometryTypeMapper
  implements IFMEGeometryVisitor
{
  /**
   * Shared by every visit method that rejects a geometry kind. These throws also use error number
   * 0 and pass null as the last argument.
   */
  private static final String UNEXPECTED_GEOMETRY_MESSAGE = "Unexpected geometry type";
  private static final int DEFAULT_ERROR_NUMBER = 0;
  /**
   * Holds the result of the latest visit that did not throw. It starts as teradata_none, so
   * reading it before any visit gives the no-geometry name.
   */
  private String visitedGeometryType;

  public TeradataGeometryTypeMapper()
  {
    this.visitedGeometryType = "teradata_none";
  }

  /**
   * Package-private. Read it after a visit and before the next one to get that visit's result.
   */
  String getVisitedGeometryType() {
    return this.visitedGeometryType;
  }

  /**
   * Fixed at 1, whatever geometry has been visited.
   */
  public final int getVersion()
  {
    return 1;
  }

  public void visitAggregate(IFMEAggregate aggregate)
    throws FMEException
  {
    // Every aggregate maps to a geometry collection without its members being checked, so an
    // aggregate holding arcs or text still maps without error.
    this.visitedGeometryType = "teradata_geometrycollection";
  }

  public void visitPoint(IFMEPoint point) throws FMEException {
    this.visitedGeometryType = "teradata_point";
  }

  public void visitMultiPoint(IFMEMultiPoint point) throws FMEException {
    this.visitedGeometryType = "teradata_multipoint";
  }

  /**
   * Arcs are rejected and no linear form is produced; the caller gets an FMEException and the
   * stored name stays unchanged.
   */
  public void visitArc(IFMEArc arc) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitLine(IFMELine line) throws FMEException {
    this.visitedGeometryType = "teradata_linestring";
  }

  /**
   * Paths are rejected even when every segment is a line, because only the kind decides the
   * result.
   */
  public void visitPath(IFMEPath path) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  /**
   * Every multi-curve maps to multilinestring, and its parts are not checked for arcs.
   */
  public void visitMultiCurve(IFMEMultiCurve curve) throws FMEException {
    this.visitedGeometryType = "teradata_multilinestring";
  }

  public void visitMultiArea(IFMEMultiArea area) throws FMEException {
    this.visitedGeometryType = "teradata_multipolygon";
  }

  public void visitPolygon(IFMEPolygon polygon) throws FMEException {
    this.visitedGeometryType = "teradata_polygon";
  }

  /**
   * A donut gets the same name as a plain polygon.
   */
  public void visitDonut(IFMEDonut donut) throws FMEException {
    this.visitedGeometryType = "teradata_polygon";
  }

  /**
   * Text has no spatial type name here.
   */
  public void visitText(IFMEText text) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitMultiText(IFMEMultiText text) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitEllipse(IFMEEllipse ellipse) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  /**
   * Sets the same value as the constructor, so a reused instance does not report an earlier type
   * for a null geometry.
   */
  public void visitNull(IFMENull nullGeometry) throws FMEException {
    this.visitedGeometryType = "teradata_none";
  }

  /**
   * From here on, surfaces, faces, meshes and solids all throw; no 3D kind maps.
   */
  public void visitTriangleFan(IFMETriangleFan fan) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitTriangleStrip(IFMETriangleStrip strip) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitFace(IFMEFace face) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitRectangleFace(IFMERectangleFace face) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitCompositeSurface(IFMECompositeSurface surface) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  /**
   * Multi-surfaces throw even though multi-areas map to multipolygon.
   */
  public void visitMultiSurface(IFMEMultiSurface surface) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitExtrusion(IFMEExtrusion extrusion) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitBox(IFMEBox box) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitBRepSolid(IFMEBRepSolid solid) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitCSGSolid(IFMECSGSolid solid) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitCompositeSolid(IFMECompositeSolid solid) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitMultiSolid(IFMEMultiSolid solid) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitMesh(IFMEMesh mesh) throws FMEException {
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitOrientedArc(IFMEOrientedArc arc)
    throws FMEException
  {
    // Oriented arcs throw, the same as plain arcs.
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }

  public void visitClothoid(IFMEClothoid clothoid)
    throws FMEException
  {
    // Clothoids throw like every other curved kind, leaving the earlier name in place.
    throw new FMEException(UNEXPECTED_GEOMETRY_MESSAGE, DEFAULT_ERROR_NUMBER, null);
  }
}
