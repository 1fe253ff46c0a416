/*
 * Stand-in for the host's geometry tools (the host program cannot be had here). Builds the
 * in-memory geometries of stubs/; OGC WKB/WKT import goes through JTS. fromJts and toJts are the
 * bridge to JTS for the feature's WKB/WKT import/export and bounding box.
 */
package COM.elrolix.fmeobjects;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

public class FMEGeometryTools implements IFMEGeometryTools
{
   private static final GeometryFactory FACTORY = new GeometryFactory();

   public FMEGeometryTools()
   {
   }

   @Override
   public IFMENull createNull()
   {
      return new FMENull(null, 0L);
   }

   @Override
   public IFMEAggregate createAggregate()
   {
      return new FMEAggregate(null, 0L);
   }

   /** A 2D point at (0, 0). */
   @Override
   public IFMEPoint createPoint()
   {
      return new FMEPoint(null, 0L);
   }

   @Override
   public IFMELine createLineXY(int numPoints, double[] xs, double[] ys)
   {
      FMELine line = new FMELine(null, 0L);
      for (int i = 0; i < numPoints; i++)
         line.addCoord(xs[i], ys[i], 0);
      return line;
   }

   @Override
   public IFMELine createLineXYZ(int numPoints, double[] xs, double[] ys, double[] zs)
   {
      FMELine line = new FMELine(null, 0L);
      for (int i = 0; i < numPoints; i++)
         line.addCoord(xs[i], ys[i], zs[i]);
      line.is3D_ = true;
      return line;
   }

   /** The polygon takes the curve itself as its boundary. */
   @Override
   public IFMEPolygon createPolygonByCurve(IFMECurve boundary)
   {
      FMEPolygon polygon = new FMEPolygon(null, 0L);
      polygon.parts_.add(boundary);
      return polygon;
   }

   /** Deep copy of a stand-in geometry. */
   @Override
   public IFMEGeometry createGeometryCopy(IFMEGeometry geometry)
   {
      if (!(geometry instanceof FMEGeometry))
         throw FMEGeometry.unsupported();
      return ((FMEGeometry) geometry).copy();
   }

   /** The stand-in does no refinement: the geometry itself is returned. */
   @Override
   public IFMEGeometry refineGeometry(IFMEGeometry geometry, int options)
   {
      return geometry;
   }

   @Override
   public void dispose()
   {
   }

   public IFMEGeometry importGeometryFromOGCWKB(byte[] wkb, boolean flag, int[] options) throws FMEException
   {
      try
      {
         Geometry g = new WKBReader(FACTORY).read(wkb);
         if (options != null && options.length > 1 && g.getSRID() != 0)
         {
            options[0] = 1; // an EWKB SRID: flag, then the SRID
            options[1] = g.getSRID();
         }
         return fromJts(g);
      }
      catch (ParseException | RuntimeException e)
      {
         throw new FMEException("Could not import the OGC WKB geometry: " + e.getMessage(), 0, null);
      }
   }

   /** The WKT comes as bytes. */
   public IFMEGeometry importGeometryFromOGCWKT(byte[] wkt, boolean flag, int[] options) throws FMEException
   {
      try
      {
         return fromJts(new WKTReader(FACTORY).read(new String(wkt, StandardCharsets.UTF_8)));
      }
      catch (ParseException | RuntimeException e)
      {
         throw new FMEException("Could not import the OGC WKT geometry: " + e.getMessage(), 0, null);
      }
   }

   /**
    * SQL Server's binary in the stand-in's form, EWKB (see FMEFeature.exportGeometryToOGCWKB): coordSys is set to
    * "EPSG:<srid>" of its SRID (empty without one) and the geometry takes the name given. Geography is not flipped.
    */
   public IFMEGeometry importGeometryFromMSSQL(byte[] data, String name, boolean geography, StringBuffer coordSys) throws FMEException
   {
      int[] srid = new int[2];
      IFMEGeometry g = importGeometryFromOGCWKB(data, false, srid);
      g.setName(name);
      coordSys.setLength(0);
      coordSys.append(srid[0] == 1 ? "EPSG:" + srid[1] : "");
      return g;
   }

   /**
    * Points, lines, polygons (donuts when they have holes), multi-points, -lines and -polygons and
    * collections (aggregates). An empty or null geometry gives a null geometry. Z is kept when a
    * vertex has one.
    */
   public static IFMEGeometry fromJts(Geometry g)
   {
      if (g == null || g.isEmpty())
         return new FMENull(null, 0L);
      if (g instanceof Point)
         return line(new FMEPoint(null, 0L), g.getCoordinates());
      if (g instanceof LineString)
         return line(new FMELine(null, 0L), g.getCoordinates());
      if (g instanceof Polygon)
      {
         Polygon polygon = (Polygon) g;
         FMEGeometry area = polygon.getNumInteriorRing() == 0 ? new FMEPolygon(null, 0L) : new FMEDonut(null, 0L);
         area.parts_.add(line(new FMELine(null, 0L), polygon.getExteriorRing().getCoordinates()));
         for (int i = 0; i < polygon.getNumInteriorRing(); i++)
            area.parts_.add(line(new FMELine(null, 0L), polygon.getInteriorRingN(i).getCoordinates()));
         return area;
      }
      FMEAggregate aggregate = g instanceof MultiPoint ? new FMEMultiPoint(null, 0L)
         : g instanceof MultiLineString ? new FMEMultiCurve(null, 0L)
         : g instanceof MultiPolygon ? new FMEMultiArea(null, 0L)
         : new FMEAggregate(null, 0L);
      for (int i = 0; i < g.getNumGeometries(); i++)
         aggregate.appendPart(fromJts(g.getGeometryN(i)));
      return aggregate;
   }

   private static FMEGeometry line(FMEGeometry target, Coordinate[] coords)
   {
      target.coords_.clear();
      for (Coordinate c : coords)
      {
         boolean hasZ = !Double.isNaN(c.getZ());
         target.addCoord(c.x, c.y, hasZ ? c.getZ() : 0);
         target.is3D_ |= hasZ;
      }
      return target;
   }

   /**
    * The inverse of fromJts; a path of lines becomes one line string and a null geometry an empty
    * collection. 2D geometries get XY coordinates only. Other kinds (arcs, ellipses, text,
    * surfaces, solids) throw IllegalArgumentException.
    */
   public static Geometry toJts(IFMEGeometry g)
   {
      if (g instanceof FMENull)
         return FACTORY.createGeometryCollection();
      if (g instanceof FMEPoint)
         return FACTORY.createPoint(coords((FMEGeometry) g)[0]);
      if (g instanceof FMELine || g instanceof FMEPath)
         return FACTORY.createLineString(coords((FMEGeometry) g));
      if (g instanceof FMEPolygon || g instanceof FMEDonut)
      {
         List<IFMEGeometry> rings = ((FMEGeometry) g).parts_;
         LinearRing[] holes = new LinearRing[rings.size() - 1];
         for (int i = 0; i < holes.length; i++)
            holes[i] = ring(rings.get(i + 1));
         return FACTORY.createPolygon(ring(rings.get(0)), holes);
      }
      if (g instanceof FMEAggregate)
      {
         FMEAggregate aggregate = (FMEAggregate) g;
         int n = aggregate.numParts();
         if (g instanceof FMEMultiPoint)
         {
            Point[] points = new Point[n];
            for (int i = 0; i < n; i++)
               points[i] = (Point) toJts(aggregate.getPartAt(i));
            return FACTORY.createMultiPoint(points);
         }
         if (g instanceof FMEMultiCurve)
         {
            LineString[] lines = new LineString[n];
            for (int i = 0; i < n; i++)
               lines[i] = (LineString) toJts(aggregate.getPartAt(i));
            return FACTORY.createMultiLineString(lines);
         }
         if (g instanceof FMEMultiArea)
         {
            Polygon[] polygons = new Polygon[n];
            for (int i = 0; i < n; i++)
               polygons[i] = (Polygon) toJts(aggregate.getPartAt(i));
            return FACTORY.createMultiPolygon(polygons);
         }
         if (g.getClass() == FMEAggregate.class)
         {
            Geometry[] parts = new Geometry[n];
            for (int i = 0; i < n; i++)
               parts[i] = toJts(aggregate.getPartAt(i));
            return FACTORY.createGeometryCollection(parts);
         }
      }
      throw new IllegalArgumentException("No JTS form for " + (g == null ? "null" : g.getClass().getSimpleName()));
   }

   /** The vertices of a point, a line or a path of lines. */
   private static Coordinate[] coords(FMEGeometry g)
   {
      List<Coordinate> out = new ArrayList<>();
      if (g instanceof FMEPath)
      {
         for (IFMEGeometry segment : g.parts_)
         {
            if (!(segment instanceof FMELine))
               throw new IllegalArgumentException("No JTS form for a path segment of type " + segment.getClass().getSimpleName());
            Coordinate[] part = coords((FMELine) segment);
            for (int i = 0; i < part.length; i++)
               if (i > 0 || out.isEmpty() || !out.get(out.size() - 1).equals3D(part[i]))
                  out.add(part[i]);
         }
         return out.toArray(new Coordinate[0]);
      }
      boolean is3D = g.is3D();
      for (double[] p : g.coords_)
         out.add(is3D ? new Coordinate(p[0], p[1], p[2]) : new CoordinateXY(p[0], p[1]));
      return out.toArray(new Coordinate[0]);
   }

   private static LinearRing ring(IFMEGeometry curve)
   {
      if (!(curve instanceof FMELine || curve instanceof FMEPath))
         throw new IllegalArgumentException("No JTS form for a boundary of type " + curve.getClass().getSimpleName());
      Coordinate[] c = coords((FMEGeometry) curve);
      if (c.length > 0 && !c[0].equals3D(c[c.length - 1]))
      {
         Coordinate[] closed = new Coordinate[c.length + 1];
         System.arraycopy(c, 0, closed, 0, c.length);
         closed[c.length] = c[0].copy();
         c = closed;
      }
      return FACTORY.createLinearRing(c);
   }
}
