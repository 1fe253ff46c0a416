/*
 * Runs each vendor format through Runner, usually a write mapping followed by a read mapping on
 * the same database, and checks the features and log that come back. host is a fresh name per test
 * and replaces HOST in every mapping, so one test's tables never reach another's. DIR becomes the
 * temporary folder that holds the Access file. Some tests check the log for the SQL or connection
 * text a format produced rather than its data.
 */
package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/**
 * The vendor formats of 005 run as the host runs them: MS Access on a real .accdb file, the others
 * through the stand-in database driver of stubs/ (each database is named after a fresh host).
 */
class VendorFormatTest
{
   @TempDir
   Path dir;

   /**
    * JUnit makes a new instance for each test method, so each test gets its own host name.
    */
   private String host = "h" + System.nanoTime();

   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      // HOST is replaced first, so a temporary path that happens to contain "HOST" is inserted
      // afterwards and left intact.
      Files.writeString(file, mapping.replace("HOST", host).replace("DIR", dir.toString()));
      return new Runner(file);
   }

   /**
    * Shorthand for tests that need the outputs but not the log.
    */
   private List<Output> run(String mapping) throws Exception
   {
      return runner(mapping).run();
   }

   @Test
   void accessWriterCreatesTheFileAndReaderReadsItBack() throws Exception
   {
      // Creates the file and the stock table with two rows; the read below opens the same file.
      run("""
         WRITER_TYPE COM.elrolix.fme.MsAccess
         WRITER_KEYWORD A_1
         A_1_DATASET DIR/shop.accdb
         A_1_VERSION 2010
         A_1_DEF stock fme_table_handling CREATE_IF_MISSING id long item text(20) price currency
         FEATURE stock id=1 item=apple price=1.25
         FEATURE stock id=2 item=pear price=0.80
         """);
      List<Output> read = run("READER_TYPE COM.elrolix.fme.MsAccess\nREADER_KEYWORD A_2\nA_2_DATASET DIR/shop.accdb\nREADER_PARAMS IDs stock\n");
      assertEquals(2, read.size());
      IFMEFeature pear = read.get(1).feature();
      assertEquals(2, pear.getIntAttribute("id"));
      assertEquals("pear", pear.getStringAttribute("item"));
      // The currency column reads back as text, so the test parses it, and 0.80 compares equal to
      // 0.8.
      assertEquals(0.8, Double.parseDouble(pear.getStringAttribute("price")));
   }

   @Test
   void accessWriterRefusesAPassword() throws Exception
   {
      // A password on the writer must make the run throw and log message number 930044.
      Runner r = runner("""
         WRITER_TYPE COM.elrolix.fme.MsAccess
         WRITER_KEYWORD A_1
         A_1_DATASET DIR/locked.accdb
         A_1_VERSION 2010
         A_1_PASSWORD secret
         """);
      assertThrows(Exception.class, r::run);
      assertTrue(r.log().lines().stream().anyMatch(l -> l.contains("930044")), r.log().lines().toString());
   }

   @Test
   void mssqlSpatialWritesGeometryAndReadsItBackWithinAnEnvelope() throws Exception
   {
      run("""
         WRITER_TYPE COM.elrolix.fme.MssqlSpatial
         WRITER_KEYWORD M_1
         M_1_DATASET gisdb
         M_1_SERVER HOST,1433
         M_1_DEF parcels fme_table_handling CREATE_IF_MISSING id integer name varchar(20)
         FEATURE parcels id=1 name=Ann "@wkt=POINT(1 2)" @coordsys=EPSG:32633
         FEATURE parcels id=2 name=Bob "@wkt=POLYGON((10 10,14 10,14 13,10 10))" @coordsys=EPSG:32633
         """);
      // The two constraints run in order: the metadata search gives the extents feature at index
      // 0, then the envelope search gives the rows.
      List<Output> read = run("""
         READER_TYPE COM.elrolix.fme.MssqlSpatial
         READER_KEYWORD M_2
         M_2_DATASET gisdb
         M_2_SERVER HOST,1433
         CONSTRAINT fme_search_type=fme_metadata fme_feature_type{0}=parcels
         CONSTRAINT fme_search_type=fme_envelope_intersects fme_feature_type{0}=parcels "@wkt=POLYGON((11 11,20 11,20 20,11 11))"
         """);
      // The envelope from 11 11 to 20 20 meets only Bob's polygon, whose box is 10..14 by 10..13.
      // Ann's point at 1 2 lies outside, so the extents plus one row give 2.
      assertEquals(2, read.size());
      IFMEFeature extents = read.get(0).feature();
      // The extents cover both rows: max x 14 comes from Bob's polygon and min y 2 from Ann's
      // point.
      assertEquals(14.0, extents.getDoubleAttribute("fme_max_x"));
      assertEquals(2.0, extents.getDoubleAttribute("fme_min_y"));
      IFMEFeature bob = read.get(1).feature();
      assertEquals("Bob", bob.getStringAttribute("name"));
      assertEquals("mssql_polygon", bob.getStringAttribute("mssql_type"));
      // WKT comes back in the exporter's spaced form, not as it was written.
      assertEquals("POLYGON ((10 10, 14 10, 14 13, 10 10))", bob.exportGeometryToOGCWKT());
      assertEquals("EPSG:32633", bob.getCoordSys());
   }

   @Test
   void db2WriterCreatesTheTableAndReaderReadsItBack() throws Exception
   {
      // Only row 9 sets note; the others leave it unset.
      run("""
         WRITER_TYPE COM.elrolix.fme.Db2Nonspatial
         WRITER_KEYWORD D_1
         D_1_DATASET HOST
         D_1_DATABASE sales
         D_1_DEF orders fme_table_handling CREATE_IF_MISSING id integer item varchar(20) price decimal(10,2) shipped date note long_varchar
         FEATURE orders id=7 item=apple price=9.5 shipped=20240105
         FEATURE orders id=8 item=pear price=123.45 shipped=20240211
         FEATURE orders id=9 item=plum price=4567.8 shipped=20241231 note=late
         """);
      List<Output> read = run("READER_TYPE COM.elrolix.fme.Db2Nonspatial\nREADER_KEYWORD D_2\nD_2_DATASET HOST\nD_2_DATABASE sales\nREADER_PARAMS IDs orders\n");
      assertEquals(3, read.size());
      assertEquals(9, read.get(2).feature().getIntAttribute("id"));
      // decimal(10,2) pads to two places, so 4567.8 gives "4567.80"; the date written as 20241231
      // reads back in the same form.
      assertEquals("4567.80", read.get(2).feature().getStringAttribute("price"));
      assertEquals("20241231", read.get(2).feature().getStringAttribute("shipped"));
      assertEquals("late", read.get(2).feature().getStringAttribute("note"));
      // A row without geometry reports db2_none as its type.
      assertEquals("db2_none", read.get(0).feature().getStringAttribute("db2_type"));
   }

   @Test
   void denodoSchemaAnswersDenodoTypeNames() throws Exception
   {
      // The SERVER line names a driver class, a jdbc:vdb URL on HOST and the CREATE TABLE that
      // defines customers for the schema read.
      List<Output> schema = run("""
         SERVER COM.elrolix.fme.host.StandInDriver jdbc:vdb://HOST:9999/admin "CREATE TABLE customers (id INTEGER, name VARCHAR(20), balance DOUBLE PRECISION)"
         READER_TYPE COM.elrolix.fme.Denodo
         READER_KEYWORD V_1
         V_1_DATASET HOST
         V_1_DATABASE admin
         READER_PARAMS IDs customers
         SCHEMA YES
         """);
      IFMEFeature customers = schema.get(0).feature();
      // Schema attributes hold Denodo type names: INTEGER reads as "int", VARCHAR as "text" and
      // DOUBLE PRECISION as "double".
      assertEquals("int", customers.getStringAttribute("id"));
      assertEquals("text", customers.getStringAttribute("name"));
      assertEquals("double", customers.getStringAttribute("balance"));
   }

   @Test
   void sapHanaSpatialWritesEwkbAndReadsItBackWithItsCoordinateSystem() throws Exception
   {
      Runner writer = runner("""
         WRITER_TYPE COM.elrolix.fme.SapHanaSpatial
         WRITER_KEYWORD S_1
         S_1_DATASET HOST
         S_1_DATABASE gis
         S_1_DEF roads saphana_storage_type column id integer
         FEATURE roads id=1 "@wkt=LINESTRING(0 0,10 5)" @coordsys=EPSG:4326
         """);
      writer.run();
      // Checked in the log: a column table with the SRID 4326 in its geometry type, and an insert
      // that passes the geometry as EWKB.
      assertTrue(writer.log().lines().stream().anyMatch(l -> l.contains("CREATE COLUMN TABLE") && l.contains("ST_GEOMETRY(4326)")));
      assertTrue(writer.log().lines().stream().anyMatch(l -> l.contains("VALUES (?, ST_GeomFromEWKB(?))")));
      // The second constraint, with fme_extents=yes, adds an extents feature after the road, at
      // index 1.
      List<Output> read = run("""
         READER_TYPE COM.elrolix.fme.SapHanaSpatial
         READER_KEYWORD S_2
         S_2_DATASET HOST
         S_2_DATABASE gis
         CONSTRAINT fme_search_type=fme_all_features fme_feature_type{0}=roads
         CONSTRAINT fme_search_type=fme_metadata fme_feature_type{0}=roads fme_extents=yes
         """);
      IFMEFeature road = read.get(0).feature();
      assertEquals("saphana_linestring", road.getStringAttribute("saphana_type"));
      assertEquals("EPSG:4326", road.getCoordSys());
      assertEquals("LINESTRING (0 0, 10 5)", road.exportGeometryToOGCWKT());
      // The line from 0 0 to 10 5 gives a max y of 5.
      assertEquals(5.0, read.get(1).feature().getDoubleAttribute("fme_max_y"));
   }

   @Test
   void athenaReadsWithTheKeysOfTheMappingFile() throws Exception
   {
      Runner r = runner("""
         SERVER COM.elrolix.fme.host.StandInDriver jdbc:awsathena://athena.HOST.amazonaws.com:443 "CREATE TABLE logs (ts TIMESTAMP, status INTEGER)" "INSERT INTO logs VALUES (TIMESTAMP '2024-01-02 03:04:05', 200)"
         READER_TYPE COM.elrolix.fme.Athena
         READER_KEYWORD T_1
         T_1_DATASET athena
         T_1_AWS_REGION HOST
         T_1_ACCESS_KEY_ID AKIDEXAMPLE
         T_1_SECRET_ACCESS_KEY secret
         READER_PARAMS IDs logs
         """);
      List<Output> read = r.run();
      // The timestamp '2024-01-02 03:04:05' reads back with nine fractional digits.
      assertEquals("20240102030405.000000000", read.get(0).feature().getStringAttribute("ts"));
      assertEquals(200, read.get(0).feature().getIntAttribute("status"));
      // The access key id must reach the connection as its user, which the log shows.
      assertTrue(r.log().lines().stream().anyMatch(l -> l.contains("user=AKIDEXAMPLE")), r.log().lines().toString());
   }
}
