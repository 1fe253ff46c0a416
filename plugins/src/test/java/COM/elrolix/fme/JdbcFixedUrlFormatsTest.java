/*
 * Runs the cloudspanner, athena and ldap formats through Runner, writing each mapping to its own
 * file in the temporary directory. The Spanner tests write with one mapping and read back with a
 * second one, and both start with the kSpanner connection lines. The Athena test has a SERVER line
 * create and fill a table behind a jdbc:awsathena URL before reading it. The LDAP tests start an
 * in-memory directory from directory.ldif for each mapping and shut it down afterwards. Several
 * assertions inspect the log lines a run recorded, such as the SQL a writer issued.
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

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.LdapDirectory;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/**
 * Cloud Spanner, Athena and LDAP (032 creators), whose URLs are fixed in the code, run as the host runs
 * them against the stand-in driver (H2) and the in-memory directory. Package as JdbcTest explains.
 */
class JdbcFixedUrlFormatsTest
{
   @TempDir
   Path dir;

   /**
    * Unique file names let one test write several mappings into the same temporary directory.
    */
   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      Files.writeString(file, mapping);
      return new Runner(file);
   }

   /**
    * kSpanner is placed in front of both the writer and the reader mapping, so both reach the same
    * shop database.
    */
   private static final String kSpanner = """
      CLOUDSPANNER_1_DATASET shop
      CLOUDSPANNER_1_PROJECT p
      CLOUDSPANNER_1_INSTANCE i
      CLOUDSPANNER_1_DATABASE shop
      WEB_CONNECTION:CLOUDSPANNER_JDBC token
      """;

   @Test
   void spannerWritesWithItsKeyAfterTheColumnsUpdatesAllButTheKeyAndReadsBack() throws Exception
   {
      // id is the primary key and name is the match column; the third feature updates the row Desk
      // from price 120 to 99.5.
      Runner writer = runner(kSpanner + """
         WRITER_TYPE COM.elrolix.fme.jdbc.cloudspanner.CloudSpanner
         WRITER_KEYWORD CLOUDSPANNER_1
         CLOUDSPANNER_1_DEF items fme_table_handling DROP_CREATE fme_feature_operation MULTIPLE fme_selection_method MATCH_COLUMNS fme_match_columns name id int64,PrimaryKey name string(20) price float64
         FEATURE items fme_db_operation=INSERT id=1 name=Lamp price=19.5
         FEATURE items fme_db_operation=INSERT id=2 name=Desk price=120
         FEATURE items fme_db_operation=UPDATE id=2 name=Desk price=99.5
         """);
      writer.run();
      // The logged UPDATE sets only price and finds the row by name; the key id and the match
      // column are both left out of the SET list.
      assertTrue(writer.log().lines().contains("INFORM 930042: Cloud Spanner Writer, UPDATE \"items\" SET \"price\" = ? WHERE \"name\" = ?"),
         writer.log().lines().toString());
      // Reading back returns only the two inserted rows, because the update changed one of them in
      // place.
      List<Output> read = runner(kSpanner + "READER_TYPE COM.elrolix.fme.jdbc.cloudspanner.CloudSpanner\nREADER_KEYWORD CLOUDSPANNER_1\nREADER_PARAMS IDs items\n").run();
      assertEquals(2, read.size());
      IFMEFeature desk = read.get(1).feature();
      assertEquals(IFMEFeature.FME_ATTR_INT64, desk.getAttributeType("id"));
      assertEquals(99.5, desk.getDoubleAttribute("price"));
      // A row without geometry carries cloudspanner_type set to cloudspanner_none.
      assertEquals("cloudspanner_none", desk.getStringAttribute("cloudspanner_type"));
   }

   @Test
   void spannerRefusesATableWithoutPrimaryKey() throws Exception
   {
      // The DEF of nokey declares no PrimaryKey, so creating the table has to fail.
      Runner r = runner(kSpanner + """
         WRITER_TYPE COM.elrolix.fme.jdbc.cloudspanner.CloudSpanner
         WRITER_KEYWORD CLOUDSPANNER_1
         CLOUDSPANNER_1_DEF nokey fme_table_handling CREATE_IF_MISSING id int64
         FEATURE nokey id=1
         """);
      // Both the thrown exception and an ERROR 932964 line in the log are required.
      assertThrows(IllegalArgumentException.class, r::run);
      assertTrue(r.log().lines().stream().anyMatch(l -> l.startsWith("ERROR 932964")), r.log().lines().toString());
   }

   @Test
   void athenaReadsATableWithTypedAttributes() throws Exception
   {
      // The host part is unique for each run, and the replaceAll below reuses it as the region.
      // For example, a URL containing athena.r123.amazonaws.com yields the line
      // ATHENA_1_AWS_REGION r123.
      String url = "jdbc:awsathena://athena.r" + System.nanoTime() + ".amazonaws.com:443";
      // The SERVER line runs the CREATE and the INSERT through StandInDriver under this URL before
      // the reader connects, so the reader finds exactly one row.
      List<Output> read = runner("SERVER COM.elrolix.fme.host.StandInDriver " + url
         + " \"CREATE TABLE trips (id BIGINT, city VARCHAR(30), started TIMESTAMP)\" \"INSERT INTO trips VALUES (7, 'Oslo', TIMESTAMP '2026-03-01 08:15:00')\"\n"
         + url.replaceAll(".*athena\\.(\\w+)\\..*", "ATHENA_1_AWS_REGION $1\n") + """
         READER_TYPE COM.elrolix.fme.jdbc.athena.Athena
         READER_KEYWORD ATHENA_1
         ATHENA_1_DATASET default
         ATHENA_1_ACCESS_KEY_ID key
         ATHENA_1_SECRET_ACCESS_KEY secret
         READER_PARAMS IDs trips
         """).run();
      assertEquals(1, read.size());
      IFMEFeature trip = read.get(0).feature();
      assertEquals(IFMEFeature.FME_ATTR_INT64, trip.getAttributeType("id"));
      assertEquals("7", trip.getStringAttribute("id"));
      assertEquals("Oslo", trip.getStringAttribute("city"));
      // The timestamp comes back as fourteen digits followed by a point and nine fractional
      // digits.
      assertEquals("20260301081500.000000000", trip.getStringAttribute("started"));
   }

   private static final String kLdap = """
      READER_TYPE COM.elrolix.fme.jdbc.ldap.Ldap
      READER_KEYWORD LDAP_1
      LDAP_1_DATASET 127.0.0.1
      LDAP_1_PORT ${LDAP_PORT}
      """;

   private List<Output> ldap(String mapping) throws Exception
   {
      // Each call starts a new directory holding the entries of directory.ldif under
      // dc=example,dc=com.
      InMemoryDirectoryServer server = LdapDirectory.start(new String[] { "dc=example,dc=com", "../examples/jdbc-new-ldap/directory.ldif" });
      try
      {
         return runner(kLdap + mapping).run();
      }
      finally
      {
         // shutDown(true) runs in finally, so the directory is closed even when the run throws,
         // before the next test starts another one.
         server.shutDown(true);
      }
   }

   @Test
   void ldapReadsTheEntriesUnderADnWithTheirAttributes() throws Exception
   {
      // oneLevelScope returns only the direct children of ou=people, which are two entries here;
      // each x fills the type position after an attribute name in the DEF.
      List<Output> read = ldap("LDAP_1_SEARCH_SCOPE oneLevelScope\nLDAP_1_DEF ou=people,dc=example,dc=com DN x cn x telephoneNumber x\n");
      assertEquals(2, read.size());
      IFMEFeature ann = read.get(0).feature();
      assertEquals("ou=people,dc=example,dc=com", ann.getFeatureType());
      assertEquals("uid=ann,ou=people,dc=example,dc=com", ann.getStringAttribute("DN"));
      assertEquals("Ann Lee", ann.getStringAttribute("cn"));
      // The two values of the multi-valued telephoneNumber come back as one string joined by a
      // comma.
      assertEquals("555-0101,555-0102", ann.getStringAttribute("telephoneNumber"));
   }

   @Test
   void ldapListsTheDnsUnderTheServersNamingContextWithoutBaseDn() throws Exception
   {
      // No base DN is set, so listing starts from the directory's naming context. The names are
      // sorted before comparing because the reader's order is not checked.
      List<Output> tables = ldap("READER_PARAMS RETRIEVE_ALL_TABLE_NAMES YES\nSCHEMA YES\n");
      assertEquals(List.of("ou=groups,dc=example,dc=com", "ou=people,dc=example,dc=com"),
         tables.stream().map(o -> o.feature().getFeatureType()).sorted().toList());
   }
}
