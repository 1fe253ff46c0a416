/*
 * Stand-in for the host's IFMEGeometryVisitor interface (the host program cannot be had here).
 * getVersion returns 1.
 */
package COM.elrolix.fmeobjects;

public interface IFMEGeometryVisitor
{
   public int getVersion();

   public void visitAggregate(IFMEAggregate aggregate) throws FMEException;

   public void visitPoint(IFMEPoint point) throws FMEException;

   public void visitMultiPoint(IFMEMultiPoint multiPoint) throws FMEException;

   public void visitArc(IFMEArc arc) throws FMEException;

   public void visitLine(IFMELine line) throws FMEException;

   public void visitPath(IFMEPath path) throws FMEException;

   public void visitMultiCurve(IFMEMultiCurve multiCurve) throws FMEException;

   public void visitMultiArea(IFMEMultiArea multiArea) throws FMEException;

   public void visitPolygon(IFMEPolygon polygon) throws FMEException;

   public void visitDonut(IFMEDonut donut) throws FMEException;

   public void visitText(IFMEText text) throws FMEException;

   public void visitMultiText(IFMEMultiText multiText) throws FMEException;

   public void visitEllipse(IFMEEllipse ellipse) throws FMEException;

   public void visitNull(IFMENull nullGeometry) throws FMEException;

   public void visitTriangleFan(IFMETriangleFan triangleFan) throws FMEException;

   public void visitTriangleStrip(IFMETriangleStrip triangleStrip) throws FMEException;

   public void visitFace(IFMEFace face) throws FMEException;

   public void visitRectangleFace(IFMERectangleFace rectangleFace) throws FMEException;

   public void visitCompositeSurface(IFMECompositeSurface compositeSurface) throws FMEException;

   public void visitMultiSurface(IFMEMultiSurface multiSurface) throws FMEException;

   public void visitExtrusion(IFMEExtrusion extrusion) throws FMEException;

   public void visitBox(IFMEBox box) throws FMEException;

   public void visitBRepSolid(IFMEBRepSolid bRepSolid) throws FMEException;

   public void visitCSGSolid(IFMECSGSolid cSGSolid) throws FMEException;

   public void visitCompositeSolid(IFMECompositeSolid compositeSolid) throws FMEException;

   public void visitMultiSolid(IFMEMultiSolid multiSolid) throws FMEException;

   public void visitMesh(IFMEMesh mesh) throws FMEException;

   public void visitOrientedArc(IFMEOrientedArc orientedArc) throws FMEException;

   public void visitClothoid(IFMEClothoid clothoid) throws FMEException;
}
