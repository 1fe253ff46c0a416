/*
 * Runs each vendor creator through Runner, writing one mapping file per run. settings() builds the
 * READER or WRITER lines that point a creator at a connection string, so the writer and the reader
 * of one case share the same URL. The parameterized non-spatial test writes PEOPLE and reads it
 * back. The spatial test writes a linestring and a point, then reads them back both plainly and
 * through an envelope search. The remaining tests check the URL built from a server setting and
 * the msaccess format on a file in the temporary directory.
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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/**
 * The vendor formats of 031-035 run as the host runs them: each through its own connection-string
 * setting on H2 in the vendor's mode (the vendor drivers are not on the classpath, so DriverManager
 * hands the URL to H2), and MS Access through UCanAccess on a local file. See JdbcTest for why the
 * package is COM.elrolix.fme.
 */
class JdbcVendorTest
{
   @TempDir
   Path dir;

   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      Files.writeString(file, mapping);
      return new Runner(file);
   }

   /**
    * direction is READER or WRITER and prefixes _TYPE, _KEYWORD and _TYPE_NAME. The keyword is
    * always V_1, so the mapping's other V_1_ lines, such as DEF, apply to whichever side this sets
    * up; V_1_SPECIFY_JDBC_CONN_GROUP Yes accompanies V_1_CONNECTION_STRING.
    */
   private static String settings(String direction, String creator, String typeName, String url)
   {
      return direction + "_TYPE COM.elrolix.fme.jdbc." + creator + "\n" + direction + "_KEYWORD V_1\n"
         + direction + "_TYPE_NAME " + typeName + "\nV_1_DATASET 127.0.0.1\nV_1_SPECIFY_JDBC_CONN_GROUP Yes\n"
         + "V_1_CONNECTION_STRING " + url + "\n";
   }

   /** Writes two rows with the vendor's writer (or the generic one for a read-only format), reads them back. */
   @ParameterizedTest
   @CsvSource({
      "db2.Db2Nonspatial, DB2, MODE=DB2, db2_type, true",
      "informix.InformixNonspatial, INFORMIX, MODE=Regular, infx_type, true",
      "ingres.IngresNonspatial, INGRES, MODE=Regular, ingres_type, true",
      "sapase.SapSybaseAse, SYBASE_ASE, MODE=MSSQLServer, sapase_type, true",
      "teradata.TeradataNonSpatialCreator, TERADATA, MODE=Regular, teradata_type, true",
      "mssql.MssqlNonspatial, MSSQL_JDBC_2, MODE=MSSQLServer, mssql_type, true",
      "mssql.MssqlAzureNonspatial, MSSQL_AZURE_JDBC_2, MODE=MSSQLServer, mssql_type, true",
      "snowflake.SnowflakeNonSpatial, SNOWFLAKE, MODE=PostgreSQL, snowflake_type, true",
      "saphana.SapHanaCloudNonspatial, SAPHANA_CLOUD, jdbc:sap://127.0.0.1:30015?databaseName=, saphana_type, true",
      "hive.HiveCreator, HIVE, MODE=MySQL, hive_type, false",
      "denodo.Denodo, DENODO, MODE=PostgreSQL, denodo_type, false" })
   void vendorFormatWritesAndReadsThroughItsConnectionString(String creator, String typeName, String mode, String typeAttr,
      boolean vendorWriter) throws Exception
   {
      // An H2 database in the vendor's mode, or the stand-in driver where H2 lacks the format's SQL
      String url = mode.startsWith("jdbc:") ? mode + System.nanoTime()
         : "jdbc:h2:mem:" + System.nanoTime() + ";" + mode + ";DB_CLOSE_DELAY=-1";
      // When vendorWriter is false, as in the hive and denodo rows, the generic Jdbc writer fills
      // the table under the same V_1 keyword and URL.
      String writer = vendorWriter ? settings("WRITER", creator, typeName, url)
         : "WRITER_TYPE COM.elrolix.fme.jdbc.Jdbc\nWRITER_KEYWORD V_1\nV_1_DATASET " + url + "\n";
      runner(writer + """
         V_1_DEF PEOPLE fme_table_handling CREATE_IF_MISSING ID integer NAME varchar(20) BORN date
         FEATURE PEOPLE ID=1 NAME=Ann BORN=19800102
         FEATURE PEOPLE ID=2 NAME=Bob BORN=19911231
         """).run();
      // The reader is always the vendor's creator, whichever writer filled the table.
      List<Output> read = runner(settings("READER", creator, typeName, url) + "READER_PARAMS IDs PEOPLE\n").run();
      assertEquals(2, read.size());
      IFMEFeature bob = read.get(1).feature();
      // For every vendor, ID has to read as the int 2 and BORN as eight digits.
      assertEquals(2, bob.getIntAttribute("ID"));
      assertEquals("Bob", bob.getStringAttribute("NAME"));
      assertEquals("19911231", bob.getStringAttribute("BORN"));
      // Each format adds its own type attribute, named by typeAttr, such as db2_type; the name is
      // passed as the message so a failing case identifies itself.
      assertTrue(bob.attributeExists(typeAttr), typeAttr);
   }

   /** The spatial writers store the geometry on the stand-in driver (through the connection string) and read it back (with vendor DDL). */
   @ParameterizedTest
   @CsvSource({
      "saphana.SapHanaSpatial, jdbc:sap://127.0.0.1:30015?databaseName=#, saphana_linestring, EPSG:4326, SPATIAL, ID integer",
      "teradata.TeradataSpatialCreator, jdbc:teradata://127.0.0.1/DATABASE=#, teradata_linestring, EPSG:4326, SPATIAL, 'ID integer,PrimaryIndex'",
      "ingres.IngresSpatial, jdbc:ingres://127.0.0.1:21064/#;auto=multi, ingres_linestring, EPSG:4326, SPATIAL, ID integer NOTE longvarchar",
      "snowflake.SnowflakeSpatial, jdbc:snowflake://a#.snowflakecomputing.com/, snowflake_linestring, LL-WGS84, SPATIAL, 'ID number(10,0)'",
      "mssql.MssqlSpatial, jdbc:sqlserver://127.0.0.1;databaseName=#, mssql_linestring, EPSG:4326, MSSQL_SPATIAL_2, ID integer",
      "mssql.MssqlSpatial, 'h#,1433', mssql_linestring, EPSG:4326, MSSQL_SPATIAL, ID integer",
      "mssql.MssqlAzureSpatial, jdbc:sqlserver://127.0.0.1;databaseName=#, mssql_linestring, EPSG:4326, MSSQL_AZURE_SPATIAL_2, ID integer" })
   void spatialFormatStoresTheGeometryAndReadsItBackWithItsCoordinateSystem(String creator, String url, String geometryType,
      String coordSys, String typeName, String columns) throws Exception
   {
      // Each # becomes a nanoTime value, giving every case its own database. In the 'h#,1433' row
      // the result is h followed by digits, then ,1433: a server and port pair rather than a URL.
      url = url.replace("#", String.valueOf(System.nanoTime()));
      // SQL Server without _2 in its format name connects to its _SERVER setting (here the url) instead
      String server = "V_1_SERVER " + url + "\n";
      // columns replaces COLUMNS, so each case gets its own DDL; for example, the teradata row
      // adds PrimaryIndex and the snowflake row declares number(10,0). Both features carry
      // EPSG:4326.
      runner(settings("WRITER", creator, typeName, url) + server + """
         V_1_DEF ROADS COLUMNS
         FEATURE ROADS ID=1 "@wkt=LINESTRING(0 0,10 5)" @coordsys=EPSG:4326
         FEATURE ROADS ID=2 "@wkt=POINT(20 30)" @coordsys=EPSG:4326
         """.replace("COLUMNS", columns)).run();
      // The reader gets the same settings and the same server line as the writer.
      List<Output> read = runner(settings("READER", creator, typeName, url) + server + "READER_PARAMS IDs ROADS\n").run();
      assertEquals(2, read.size());
      IFMEFeature road = read.get(0).feature();
      // The attribute name is the creator's package prefix plus _type, so mssql.MssqlSpatial gives
      // mssql_type, which must hold geometryType.
      assertEquals(geometryType, road.getStringAttribute(creator.substring(0, creator.indexOf('.')) + "_type"));
      // Every case wrote EPSG:4326, yet the snowflake row expects LL-WGS84 when reading back.
      assertEquals(coordSys, road.getCoordSys());
      // The linestring is looked for in Runner.describe output, in WKT with a space after each
      // comma.
      assertTrue(Runner.describe(road).contains("LINESTRING (0 0, 10 5)"), Runner.describe(road));
      // The polygon spans x 15 to 25 and y 25 to 35. It covers the point (20 30) but not the
      // linestring, which stays within x 0 to 10 and y 0 to 5, so only ID 2 comes back.
      List<Output> within = runner(settings("READER", creator, typeName, url) + server
         + "CONSTRAINT fme_search_type=fme_envelope_intersects fme_feature_type{0}=ROADS \"@wkt=POLYGON((15 25,25 25,25 35,15 25))\"\n").run();
      assertEquals(1, within.size());
      assertEquals(2, within.get(0).feature().getIntAttribute("ID"));
   }

   @Test
   void sqlServerWithoutTheSuffixBuildsItsOwnUrlFromTheServerSetting() throws Exception
   {
      // The server is given as host,port, and there is no connection string.
      String settings = "MS_1_DATASET sales\nMS_1_SERVER 127.0.0.1,1433\nMS_1_USER_NAME sa\n";
      Runner writer = runner("WRITER_TYPE COM.elrolix.fme.jdbc.mssql.MssqlNonspatial\nWRITER_KEYWORD MS_1\n" + settings + """
         MS_1_DEF ORDERS fme_table_handling DROP_CREATE ID integer
         FEATURE ORDERS ID=7
         """);
      writer.run();
      assertTrue(writer.log().lines().stream().anyMatch(l -> l.contains("jdbc:sqlserver://127.0.0.1:1433, {database=sales")),
         writer.log().lines().toString());
      List<Output> read = runner("READER_TYPE COM.elrolix.fme.jdbc.mssql.MssqlNonspatial\nREADER_KEYWORD MS_1\n" + settings
         + "READER_PARAMS IDs ORDERS\n").run();
      // Reading ID 7 back shows that the reader reached the same database through the same
      // settings.
      assertEquals(7, read.get(0).feature().getIntAttribute("ID"));
   }

   /**
    * ACC_1_DATASET is the path of the .accdb file.
    */
   private String access(String direction, Path file)
   {
      return direction + "_TYPE COM.elrolix.fme.jdbc.msaccess.MsAccess\n" + direction + "_KEYWORD ACC_1\nACC_1_DATASET " + file + "\n";
   }

   @Test
   void msAccessWritesAndReadsALocalFile() throws Exception
   {
      // The file does not exist yet; the writer creates it with ACC_1_VERSION 2010.
      Path file = dir.resolve("people.accdb");
      runner(access("WRITER", file) + """
         ACC_1_VERSION 2010
         ACC_1_DEF PEOPLE fme_table_handling CREATE_IF_MISSING ID integer NAME varchar(20)
         FEATURE PEOPLE ID=1 NAME=Ann
         FEATURE PEOPLE ID=2 NAME=Bob
         """).run();
      List<Output> read = runner(access("READER", file) + "READER_PARAMS IDs PEOPLE\n").run();
      assertEquals(2, read.size());
      assertEquals("Bob", read.get(1).feature().getStringAttribute("NAME"));
      // A row without geometry carries msaccess_type set to msaccess_none.
      assertEquals("msaccess_none", read.get(1).feature().getStringAttribute("msaccess_type"));
   }

   @Test
   void msAccessWriterRefusesAPassword() throws Exception
   {
      Runner r = runner(access("WRITER", dir.resolve("locked.accdb")) + """
         ACC_1_VERSION 2010
         ACC_1_PASSWORD secret
         ACC_1_DEF PEOPLE ID integer
         FEATURE PEOPLE ID=1
         """);
      // Setting a password on the writer must throw, and the log must contain 930044.
      assertThrows(Exception.class, r::run);
      assertTrue(r.log().lines().stream().anyMatch(l -> l.contains("930044")), r.log().lines().toString());
   }
}
