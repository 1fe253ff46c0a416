/*
 * Before each test, writes a two-row PEOPLE table into a fresh in-memory H2 database. Each test
 * then runs a reader mapping on it, covering typed rows, schema mode, an execute-SQL constraint
 * and a refused dataset. Every mapping is written to a temporary file with URL replaced and run
 * through Runner.
 */
package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/** The generic JDBC format (COM.elrolix.fme.jdbc) run as the host runs it, on H2. */
class JdbcFormatTest
{
   @TempDir
   Path dir;

   private String url;

   /**
    * A nanoTime file name gives every call its own file, so several runners in one test never
    * share one.
    */
   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      Files.writeString(file, mapping.replace("URL", url));
      return new Runner(file);
   }

   /**
    * Reader header shared by the reading tests; runner replaces URL, and the trailing newline lets
    * further lines be appended.
    */
   private static final String kReader = "READER_TYPE COM.elrolix.fme.jdbc\nREADER_KEYWORD JDBC_1\nJDBC_1_DATASET URL\n";

   @BeforeEach
   void write() throws Exception
   {
      // nanoTime names a fresh database per test, so one test's rows never reach another.
      // DB_CLOSE_DELAY=-1 keeps the database alive after the writer's run, so the reader finds it.
      url = "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
      List<Output> written = runner("""
         WRITER_TYPE COM.elrolix.fme.jdbc
         WRITER_KEYWORD JDBC_2
         JDBC_2_DATASET URL
         JDBC_2_JAVA_DRIVER_CLASS org.h2.Driver
         JDBC_2_DEF PEOPLE fme_table_handling CREATE_IF_MISSING ID integer NAME varchar(20) SCORE double
         FEATURE PEOPLE ID=1 NAME=Ann SCORE=1.5
         FEATURE PEOPLE ID=2 NAME=Bob SCORE=2.25
         """).run();
      assertEquals(2, written.size());
   }

   @Test
   void readerReadsTheWrittenRowsWithTypedAttributes() throws Exception
   {
      List<Output> read = runner(kReader + "READER_PARAMS IDs PEOPLE\n").run();
      assertEquals(2, read.size());
      // Relies on the rows coming back in the order they were written, so index 1 is Bob.
      IFMEFeature bob = read.get(1).feature();
      assertEquals("PEOPLE", bob.getFeatureType());
      // ID was declared integer, so it reads back as a 32-bit attribute.
      assertEquals(IFMEFeature.FME_ATTR_INT32, bob.getAttributeType("ID"));
      assertEquals(2, bob.getIntAttribute("ID"));
      assertEquals("Bob", bob.getStringAttribute("NAME"));
      assertEquals(2.25, bob.getDoubleAttribute("SCORE"));
   }

   @Test
   void schemaModeListsTheTableAndItsColumns() throws Exception
   {
      List<Output> schema = runner(kReader + "READER_PARAMS IDs PEOPLE\nSCHEMA YES\n").run();
      assertEquals(1, schema.size());
      IFMEFeature people = schema.get(0).feature();
      assertEquals("PEOPLE", people.getFeatureType());
      assertTrue(people.attributeExists("ID") && people.attributeExists("NAME") && people.attributeExists("SCORE"));
   }

   @Test
   void executeSqlConstraintRunsASelect() throws Exception
   {
      List<Output> rows = runner(kReader
         + "CONSTRAINT fme_search_type=fme_execute_sql \"fme_sql_statement=SELECT NAME FROM PEOPLE WHERE ID = 2\"\n").run();
      assertEquals(1, rows.size());
      assertEquals("Bob", rows.get(0).feature().getStringAttribute("NAME"));
   }

   @Test
   void datasetWithoutJdbcPrefixIsRefused() throws Exception
   {
      // The dataset lacks the jdbc: prefix; the run must throw and log message number 930045.
      Runner r = runner("READER_TYPE COM.elrolix.fme.jdbc\nREADER_KEYWORD JDBC_1\nJDBC_1_DATASET h2:mem:x\n");
      assertThrows(Exception.class, r::run);
      assertTrue(r.log().lines().stream().anyMatch(l -> l.contains("930045")), r.log().lines().toString());
   }
}
