/*
 * Exercises the generic Jdbc reader and writer through Runner on a new in-memory H2 database for
 * each test. Before each test, write() creates PEOPLE with the rows Ann and Bob through the
 * writer, so every test starts from the same two rows. runner() replaces the word URL in a mapping
 * with the current url field, and a test may reassign that field before building a mapping, as the
 * teradata test does. The tests read, filter, update, delete and recreate the table, inspect its
 * schema, and check the exceptions and log lines of failing writes.
 */
package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/**
 * The generic format COM.elrolix.fme.jdbc.Jdbc run as the host runs it, on H2. Kept out of the package
 * COM.elrolix.fme.jdbc: javac refuses that package (and its subpackages) while 005's class
 * COM.elrolix.fme.jdbc is on the test classpath, so the format's classes are named only as strings.
 */
class JdbcTest
{
   @TempDir
   Path dir;

   /**
    * url is set anew in write() before each test; runner() reads it at the moment it builds a
    * mapping.
    */
   private String url;

   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      // This is a plain text replace, so every occurrence of URL in the mapping is substituted,
      // including any inside feature values.
      Files.writeString(file, mapping.replace("URL", url));
      return new Runner(file);
   }

   /**
    * The reader and the writer use different keywords, JDBC_1 and JDBC_2, so their settings never
    * mix when both appear.
    */
   private static final String kReader = "READER_TYPE COM.elrolix.fme.jdbc.Jdbc\nREADER_KEYWORD JDBC_1\nJDBC_1_DATASET URL\n";
   private static final String kWriter = "WRITER_TYPE COM.elrolix.fme.jdbc.Jdbc\nWRITER_KEYWORD JDBC_2\nJDBC_2_DATASET URL\n";
   /**
    * This column list is shared by every DEF of PEOPLE; its leading space lets it follow the
    * table-handling words directly.
    */
   private static final String kColumns = " ID integer NAME varchar(20) BORN date SCORE double\n";

   @BeforeEach
   void write() throws Exception
   {
      // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the writer's connection closes,
      // so later runs in the same test still find the rows.
      url = "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
      // The writer's run yields one output for each of the two features.
      assertEquals(2, runner(kWriter + "JDBC_2_DEF PEOPLE fme_table_handling CREATE_IF_MISSING" + kColumns + """
         FEATURE PEOPLE ID=1 NAME=Ann BORN=19800102 SCORE=1.5
         FEATURE PEOPLE ID=2 NAME=Bob BORN=19911231 SCORE=2.25
         """).run().size());
   }

   /**
    * Runs the mapping and collects the NAME of each output, in output order.
    */
   private List<String> names(String mapping) throws Exception
   {
      List<String> names = new ArrayList<>();
      for (Output o : runner(mapping).run())
      {
         names.add(o.feature().getStringAttribute("NAME"));
      }
      return names;
   }

   @Test
   void readerReadsTheWrittenRowsWithTypedAttributes() throws Exception
   {
      List<Output> read = runner(kReader + "READER_PARAMS IDs PEOPLE\n").run();
      assertEquals(2, read.size());
      IFMEFeature bob = read.get(1).feature();
      assertEquals("PEOPLE", bob.getFeatureType());
      // A column declared integer reads back as a 32-bit integer, and the date column as eight
      // digits.
      assertEquals(IFMEFeature.FME_ATTR_INT32, bob.getAttributeType("ID"));
      assertEquals("Bob", bob.getStringAttribute("NAME"));
      assertEquals("19911231", bob.getStringAttribute("BORN"));
      assertEquals(2.25, bob.getDoubleAttribute("SCORE"));
      assertEquals("jdbc_none", bob.getStringAttribute("jdbc_type"));
   }

   @Test
   void whereConstraintFiltersTheRows() throws Exception
   {
      // Bob's score of 2.25 passes SCORE > 2, but Ann's 1.5 does not.
      assertEquals(List.of("Bob"), names(kReader + "CONSTRAINT fme_search_type=fme_all_features fme_feature_type{0}=PEOPLE \"fme_where=SCORE > 2\"\n"));
   }

   @Test
   void updateAndDeleteFindTheirRowsByTheMatchColumn() throws Exception
   {
      // USE_EXISTING keeps Ann and Bob. Matching on ID makes the UPDATE rename row 1 and the
      // DELETE remove row 2, while the INSERT adds row 3.
      runner(kWriter + "JDBC_2_DEF PEOPLE fme_table_handling USE_EXISTING fme_feature_operation MULTIPLE fme_selection_method MATCH_COLUMNS fme_match_columns ID" + kColumns + """
         FEATURE PEOPLE fme_db_operation=UPDATE ID=1 NAME=Anne
         FEATURE PEOPLE fme_db_operation=DELETE ID=2
         FEATURE PEOPLE fme_db_operation=INSERT ID=3 NAME=Cy
         """).run();
      // Anne is renamed in place, Bob is gone and Cy is appended.
      assertEquals(List.of("Anne", "Cy"), names(kReader + "READER_PARAMS IDs PEOPLE\n"));
   }

   @Test
   void dropCreateReplacesTheTable() throws Exception
   {
      // DROP_CREATE removes Ann and Bob before Eve is written.
      runner(kWriter + "JDBC_2_DEF PEOPLE fme_table_handling DROP_CREATE" + kColumns + "FEATURE PEOPLE ID=5 NAME=Eve\n").run();
      assertEquals(List.of("Eve"), names(kReader + "READER_PARAMS IDs PEOPLE\n"));
      // a later start transaction keeps the table and writes from that transaction on
      runner(kWriter + "JDBC_2_START_TRANSACTION 1\nJDBC_2_TRANSACTION_INTERVAL 1\nJDBC_2_DEF PEOPLE fme_table_handling DROP_CREATE" + kColumns
         + "FEATURE PEOPLE ID=6 NAME=Fay\nFEATURE PEOPLE ID=7 NAME=Gus\nFEATURE PEOPLE ID=8 NAME=Hal\n").run();
      // With an interval of 1, each feature is its own transaction. Fay comes before transaction 1
      // and is skipped together with the drop, so Gus and Hal follow Eve.
      assertEquals(List.of("Eve", "Gus", "Hal"), names(kReader + "READER_PARAMS IDs PEOPLE\n"));
   }

   @Test
   void schemaModeListsTheTableAndItsColumnTypes() throws Exception
   {
      // Schema mode yields one feature for PEOPLE, whose attributes hold the column types as
      // declared, such as varchar(20).
      List<Output> schema = runner(kReader + "READER_PARAMS IDs PEOPLE\nSCHEMA YES\n").run();
      assertEquals(1, schema.size());
      IFMEFeature people = schema.get(0).feature();
      assertEquals("PEOPLE", people.getFeatureType());
      assertEquals("varchar(20)", people.getStringAttribute("NAME"));
      assertEquals("date", people.getStringAttribute("BORN"));
   }

   @Test
   void executeSqlAndDbJoinRunTheirSelects() throws Exception
   {
      assertEquals(List.of("Ann"), names(kReader + "CONSTRAINT fme_search_type=fme_execute_sql \"fme_sql_statement=SELECT NAME FROM PEOPLE WHERE ID = 1\"\n"));
      // db_join selects only NAME for the row whose ID equals the key value 2.
      List<Output> joined = runner(kReader + "CONSTRAINT fme_search_type=fme_db_join fme_feature_type{0}=PEOPLE fme_select_columns{0}=NAME fme_key_columns{0}=ID fme_key_values{0}=2\n").run();
      assertEquals(1, joined.size());
      assertEquals("Bob", joined.get(0).feature().getStringAttribute("NAME"));
      // SCORE is absent because only NAME was selected.
      assertTrue(!joined.get(0).feature().attributeExists("SCORE"));
   }

   @Test
   void teradataUrlPicksTheTeradataHelperWhichDoublesEmbeddedQuotes() throws Exception
   {
      // The url is reassigned before runner() builds the mapping, so this mapping gets a
      // jdbc:teradata URL instead of H2.
      url = "jdbc:teradata://127.0.0.1/DATABASE=t" + System.nanoTime();
      // The column name A"B contains a double quote.
      Runner r = runner(kWriter + "JDBC_2_DEF T fme_table_handling DROP_CREATE A\"B integer\nFEATURE T A\"B=1\n");
      r.run();
      // The logged CREATE shows the quote doubled inside the quoted identifier: A"B becomes
      // "A""B".
      assertTrue(r.log().lines().stream().anyMatch(l -> l.contains("(\"A\"\"B\" integer)")), r.log().lines().toString());
   }

   @Test
   void useExistingOnAMissingTableFails() throws Exception
   {
      Runner r = runner(kWriter + "JDBC_2_DEF NOPE fme_table_handling USE_EXISTING ID integer\nFEATURE NOPE ID=1\n");
      // The exception type is compared by its class name as a string.
      assertEquals("COM.elrolix.fme.jdbc.TableProbablyDoesntExistException", assertThrows(Exception.class, r::run).getClass().getName());
      // A log line containing 930023 is also required.
      assertTrue(r.log().lines().stream().anyMatch(l -> l.contains("930023")), r.log().lines().toString());
   }
}
