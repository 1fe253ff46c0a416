/*
 * Runs the teradata and teradata_spatial formats through Runner on StandInDriver. Each test
 * instance uses its own host name, so tests never see each other's tables. runner() places
 * kConnection in front of every mapping and replaces @HOST@, including inside SERVER lines a test
 * adds; read() prepends the reader type lines. Most tests first run the kItems writer and then
 * read the table back with various searches, checking rows, schema, spatial output and what an
 * aborted write leaves behind.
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

/** The Teradata formats of 002 run as the host runs them, on the stand-in driver of stubs/ (a fresh host each). */
class TeradataFormatTest
{
   @TempDir
   Path dir;

   /**
    * JUnit creates a new instance for each test, so every test gets a new host name here.
    */
   private final String host = "td" + System.nanoTime();

   private static final String kConnection = "TD_1_DATASET MY_DS\nTD_1_HOST @HOST@\nTD_1_PORT 1025\nTD_1_USER_NAME dbc\nTD_1_PASSWORD dbc\n";

   /**
    * The table is dropped first and written in UPDATE mode keyed on id. Three inserts follow, then
    * id 2 is changed to TWO at 9.99 and id 3 is deleted, which leaves rows 1 and 2.
    */
   private static final String kItems = """
      WRITER_TYPE COM.elrolix.fme.teradata
      WRITER_KEYWORD TD_1
      TD_1_DEF items teradata_drop_table yes teradata_mode UPDATE teradata_sql_key_columns id id integer,prikey label varchar(20) price decimal(10,2) made timestamp
      FEATURE items id=1 label=one price=1.50 fme_db_operation=INSERT
      FEATURE items id=2 label=two price=2.50 fme_db_operation=INSERT
      FEATURE items id=3 label=three price=3.50 fme_db_operation=INSERT
      FEATURE items id=2 label=TWO price=9.99 fme_db_operation=UPDATE
      FEATURE items id=3 fme_db_operation=DELETE
      """;

   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      // The replacement covers the whole mapping, so a SERVER line written with @HOST@ reaches the
      // same database as the reader.
      Files.writeString(file, (kConnection + mapping).replace("@HOST@", host));
      return new Runner(file);
   }

   private List<Output> read(String lines) throws Exception
   {
      return runner("READER_TYPE COM.elrolix.fme.teradata\nREADER_KEYWORD TD_1\n" + lines).run();
   }

   @Test
   void writerInsertsUpdatesAndDeletesAndReaderReadsTheRowsBack() throws Exception
   {
      Runner writer = runner(kItems);
      writer.run();
      // The log must report the made=timestamp setting as ignored, while the write still
      // completes.
      assertTrue(writer.log().lines().stream().anyMatch(l -> l.contains("Ignored setting made=timestamp")), writer.log().lines().toString());
      List<Output> rows = read("READER_PARAMS IDs items\n");
      // Two rows remain after the delete, and the second one carries the updated values of id 2.
      assertEquals(2, rows.size());
      IFMEFeature two = rows.get(1).feature();
      assertEquals(2, two.getIntAttribute("id"));
      assertEquals("TWO", two.getStringAttribute("label"));
      assertEquals(9.99, two.getDoubleAttribute("price"));
   }

   @Test
   void truncateTableEmptiesItBeforeWriting() throws Exception
   {
      runner(kItems).run();
      // teradata_truncate_table empties the existing items, so the single new row is all that
      // remains.
      runner("""
         WRITER_TYPE COM.elrolix.fme.teradata
         WRITER_KEYWORD TD_1
         TD_1_DEF items teradata_truncate_table yes id integer,prikey label varchar(20) price decimal(10,2)
         FEATURE items id=5 label=five price=5
         """).run();
      List<Output> rows = read("READER_PARAMS IDs items\n");
      assertEquals(1, rows.size());
      assertEquals(5, rows.get(0).feature().getIntAttribute("id"));
   }

   @Test
   void schemaModeAnswersTeradataTypes() throws Exception
   {
      runner(kItems).run();
      IFMEFeature items = read("READER_PARAMS IDs items\nSCHEMA YES\n").get(0).feature();
      // fme_geometry{0} holds teradata_none for a table without geometry, and a column declared
      // integer is reported as int.
      assertEquals("teradata_none", items.getStringAttribute("fme_geometry{0}"));
      assertEquals("int", items.getStringAttribute("id"));
      assertEquals("varchar(20)", items.getStringAttribute("label"));
      assertEquals("decimal(10,2)", items.getStringAttribute("price"));
   }

   @Test
   void allTableNamesAreThoseOfTheDatabaseOnly() throws Exception
   {
      // The SERVER line creates mine in MY_DS, plus a second mine in the schema MYXDS; only the
      // first one may be listed.
      List<Output> tables = read("""
         SERVER COM.elrolix.fme.host.StandInDriver jdbc:teradata://@HOST@/DATABASE=MY_DS "CREATE TABLE mine (a INTEGER)" "CREATE SCHEMA MYXDS" "CREATE TABLE MYXDS.mine (a INTEGER)"
         READER_PARAMS RETRIEVE_ALL_TABLE_NAMES YES
         SCHEMA YES
         """);
      assertEquals(1, tables.size());
      assertEquals("mine", tables.get(0).feature().getFeatureType());
   }

   @Test
   void executeSqlAndDbJoinRunTheirSelects() throws Exception
   {
      runner(kItems).run();
      // The five constraints run in order within one reader, and their outputs come back in the
      // same order.
      List<Output> rows = read("""
         CONSTRAINT fme_search_type=fme_execute_sql "fme_sql_statement=SELECT label FROM items WHERE id = 2"
         CONSTRAINT fme_search_type=fme_db_join fme_feature_type{0}=items fme_key_columns{0}=id fme_key_values{0}=1
         CONSTRAINT fme_search_type=fme_execute_sql "fme_sql_statement=SELECT auth_srid FROM sysspatial.spatial_ref_sys"
         CONSTRAINT fme_search_type=fme_execute_sql "fme_sql_statement=DELETE FROM items WHERE id = 1"
         CONSTRAINT fme_search_type=fme_execute_sql "fme_sql_statement=SELECT label FROM items"
         """);
      // Five statements give four features because the DELETE produces none.
      assertEquals(4, rows.size());
      assertEquals("TWO", rows.get(0).feature().getStringAttribute("label"));
      assertEquals("one", rows.get(1).feature().getStringAttribute("label"));
      // The column label comes back in upper case as AUTH_SRID.
      assertEquals(4326, rows.get(2).feature().getIntAttribute("AUTH_SRID"));
      // a statement that is not a SELECT runs and gives no feature
      assertEquals("TWO", rows.get(3).feature().getStringAttribute("label"));
   }

   @Test
   void tableNamedWithADollarIsCreatedAndItsDecimalKeepsEveryDigit() throws Exception
   {
      // The table name contains a $, and decimal(20,2) holds 18 digits before the point and 2
      // after.
      runner("""
         WRITER_TYPE COM.elrolix.fme.teradata
         WRITER_KEYWORD TD_1
         TD_1_DEF sums$ teradata_drop_table yes id integer,prikey amount decimal(20,2)
         FEATURE sums$ id=1 amount=123456789012345678.91
         """).run();
      // The CAST to VARCHAR lets the value be compared as text, so no digits are lost to a double.
      List<Output> rows = read("CONSTRAINT fme_search_type=fme_execute_sql \"fme_sql_statement=SELECT CAST(amount AS VARCHAR(30)) AS a FROM sums$\"\n");
      assertEquals("123456789012345678.91", rows.get(0).feature().getStringAttribute("a"));
   }

   @Test
   void spatialWriterRegistersItsColumnAndReaderReadsGeometryEnvelopeAndExtents() throws Exception
   {
      // Both stores features carry EPSG:4326, while the plain point has no coordinate system.
      runner("""
         WRITER_TYPE COM.elrolix.fme.teradata_spatial
         WRITER_KEYWORD TD_1
         TD_1_DEF stores teradata_drop_table yes teradata_geometry_column shape id integer,prikey name varchar(20)
         FEATURE stores id=1 name=North "@wkt=POINT(1 2)" @coordsys=EPSG:4326
         FEATURE stores id=2 name=South "@wkt=POLYGON((10 10,14 10,14 13,10 10))" @coordsys=EPSG:4326
         TD_1_DEF plain teradata_drop_table yes teradata_geometry_column shape id integer,prikey
         FEATURE plain id=3 "@wkt=POINT(5 5)"
         """).run();
      List<Output> out = runner("""
         READER_TYPE COM.elrolix.fme.teradata_spatial
         READER_KEYWORD TD_1
         CONSTRAINT fme_search_type=fme_envelope_intersects fme_feature_type{0}=stores "@wkt=POLYGON((11 11,20 11,20 20,11 11))"
         CONSTRAINT fme_search_type=fme_metadata fme_feature_type{0}=stores fme_extents=yes fme_coordinate_system=yes
         CONSTRAINT fme_search_type=fme_all_features fme_feature_type{0}=plain
         """).run();
      // The envelope spans x 11 to 20 and y 11 to 20. It meets South (x 10 to 14, y 10 to 13) but
      // not North at (1 2), so one feature comes back; adding the metadata feature and plain's
      // point makes 3.
      assertEquals(3, out.size());
      IFMEFeature south = out.get(0).feature();
      assertEquals("South", south.getStringAttribute("name"));
      assertEquals("EPSG:4326", south.getCoordSys());
      assertEquals("POLYGON ((10 10, 14 10, 14 13, 10 10))", south.exportGeometryToOGCWKT());
      IFMEFeature meta = out.get(1).feature();
      assertEquals("EPSG:4326", meta.getStringAttribute("fme_coordinate_system"));
      // The extents cover both stores features: min x 1 comes from North, and max y 13 comes from
      // South.
      assertEquals(1.0, meta.getDoubleAttribute("fme_min_x"));
      assertEquals(13.0, meta.getDoubleAttribute("fme_max_y"));
      assertEquals("POINT (5 5)", out.get(2).feature().exportGeometryToOGCWKT());
      // A point written without @coordsys reads back with an empty coordinate system.
      assertEquals("", out.get(2).feature().getCoordSys());
   }

   @Test
   void abortedWriterCommitsNoPendingRow() throws Exception
   {
      // The second feature names the type unknown, which has no DEF, so the run aborts.
      Runner writer = runner("""
         WRITER_TYPE COM.elrolix.fme.teradata
         WRITER_KEYWORD TD_1
         TD_1_DEF items teradata_drop_table yes id integer,prikey
         FEATURE items id=1
         FEATURE unknown id=2
         """);
      Exception e = assertThrows(Exception.class, writer::run);
      assertTrue(e.getMessage().contains("feature type 'unknown' not found"), e.getMessage());
      // The row with id 1, written before the abort, is not committed, so reading items returns
      // nothing.
      assertEquals(0, read("READER_PARAMS IDs items\n").size());
   }
}
