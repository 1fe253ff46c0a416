/*
 * Runs the googlebigquery reader end to end through Runner. Each test appends its own lines to
 * kReader, writes the result to a new file in the temporary directory, runs it and keeps only the
 * output features, in order. A BigQueryServer is started before every test and stopped after it,
 * serving the demo-project tables from demo.sql in pages of two rows. The tests cover plain reads,
 * where clauses, schema mode, project and table listing, execute-SQL and db-join searches, and a
 * refusal when no billing project is set.
 */
package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.BigQueryServer;
import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/** The BigQuery reader (googlebigquery) run as the host runs it, against the stand-in server on the example's tables. */
class GoogleBigQueryReaderTest
{
   @TempDir
   Path dir;

   private BigQueryServer server;

   /**
    * BQ_OAUTH_CONNECTION names the same connection, demo, that the WEB_CONNECTION session property
    * defines on the first line.
    */
   private static final String kReader = """
      SESSION_PROPERTY WEB_CONNECTION:demo token
      READER_TYPE COM.elrolix.fme.googlebigquery
      READER_KEYWORD BQ
      BQ_DATASET googlebigquery
      BQ_OAUTH_CONNECTION demo
      """;

   @BeforeEach
   void start() throws Exception
   {
      // pageSize=2 splits every result into pages of two rows, so any result of three or more rows
      // needs a follow-up page.
      server = BigQueryServer.start(new String[] { "demo-project=../examples/003-bigquery/demo.sql", "pageSize=2" });
   }

   @AfterEach
   void stop()
   {
      server.stop();
   }

   private List<IFMEFeature> run(String lines) throws Exception
   {
      // nanoTime keeps file names distinct when one test runs several mappings, as
      // listsProjectNamesAndTableNames does.
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      Files.writeString(file, kReader + lines);
      return new Runner(file).run().stream().map(Output::feature).collect(Collectors.toList());
   }

   @Test
   void readsEveryRowAcrossPagesWithTypedAttributes() throws Exception
   {
      // There are three rows and pages of two, so the reader must fetch the second page; stopping
      // after the first would give 2.
      List<IFMEFeature> rows = run("READER_PARAMS IDs demo-project.sales.orders\n");
      assertEquals(3, rows.size());
      for (IFMEFeature f : rows)
      {
         // The table is asked for with dots only, but features come back typed as
         // project:dataset.table.
         assertEquals("demo-project:sales.orders", f.getFeatureType());
      }
      IFMEFeature ann = rows.get(0);
      assertEquals(IFMEFeature.FME_ATTR_INT64, ann.getAttributeType("id"));
      assertEquals(12.5, ann.getDoubleAttribute("amount"));
      assertTrue(ann.getBooleanAttribute("paid"));
      assertEquals("20240301101530.25", ann.getStringAttribute("placed"));
      assertEquals("20240331", ann.getStringAttribute("due"));
      // An empty cell becomes a null attribute rather than a missing one, so the null flag is
      // checked instead of attributeExists.
      assertTrue(rows.get(1).getAttributeNullMissingAndType("due").isNull());
   }

   @Test
   void fmeWhereSelectsTheMatchingRows() throws Exception
   {
      // The quotes keep the spaces of the where text inside one fme_where value; this constraint
      // replaces READER_PARAMS IDs as the way to choose the table.
      List<IFMEFeature> rows = run("CONSTRAINT fme_search_type=fme_all_features fme_feature_type{0}=demo-project.sales.orders "
         + "\"fme_where=WHERE amount > 10\"\n");
      // Only two of the three orders have an amount above 10, so the third customer is filtered
      // out.
      assertEquals(List.of("Ann", "O'Neil"), customers(rows));
   }

   @Test
   void schemaModeGivesTheColumnsAndTheirTypes() throws Exception
   {
      List<IFMEFeature> schema = run("READER_PARAMS IDs demo-project.sales.orders\nSCHEMA YES\n");
      assertEquals(1, schema.size());
      assertEquals("integer", schema.get(0).getStringAttribute("id"));
      assertEquals("timestamp", schema.get(0).getStringAttribute("placed"));
   }

   @Test
   void listsProjectNamesAndTableNames() throws Exception
   {
      // Listing needs SCHEMA YES as well, and each project or table name comes back as a feature
      // type.
      assertEquals(List.of("demo-project"), types(run("READER_PARAMS RETRIEVE_ALL_PROJECT_NAMES YES\nSCHEMA YES\n")));
      assertEquals(List.of("demo-project:sales.customers", "demo-project:sales.orders"),
         types(run("READER_PARAMS RETRIEVE_ALL_TABLE_NAMES YES\nSCHEMA YES\n")));
   }

   @Test
   void executeSqlRunsTheStatementUnderTheBillingProject() throws Exception
   {
      // The statement names its table in bracketed project:dataset.table form, and
      // BQ_BILLING_PROJECT supplies the project the statement runs under.
      List<IFMEFeature> rows = run("BQ_BILLING_PROJECT demo-project\nCONSTRAINT fme_search_type=fme_execute_sql "
         + "\"fme_sql_statement=SELECT customer FROM [demo-project:sales.orders] WHERE NOT paid\"\n");
      assertEquals(List.of("Bob"), customers(rows));
   }

   @Test
   void dbJoinFindsTheRowOfAQuotedKeyValue() throws Exception
   {
      // The key value contains an apostrophe, so it must be quoted correctly inside the generated
      // lookup for the single matching row, id 3, to be found.
      List<IFMEFeature> rows = run("BQ_BILLING_PROJECT demo-project\nCONSTRAINT fme_search_type=fme_db_join "
         + "fme_feature_type{0}=demo-project.sales.orders fme_select_columns{0}=id fme_key_columns{0}=customer "
         + "fme_key_values{0}=O'Neil\n");
      assertEquals(1, rows.size());
      assertEquals(3, rows.get(0).getLongAttribute("id"));
   }

   @Test
   void executeSqlWithoutBillingProjectIsRefused() throws Exception
   {
      // The same kind of statement without BQ_BILLING_PROJECT has to throw; the message is passed
      // along so that a failure shows it.
      Exception e = assertThrows(Exception.class, () -> run("CONSTRAINT fme_search_type=fme_execute_sql "
         + "\"fme_sql_statement=SELECT 1 FROM [demo-project:sales.orders]\"\n"));
      assertTrue(e.getMessage().contains("billing project"), e.getMessage());
   }

   private static List<String> customers(List<IFMEFeature> rows) throws Exception
   {
      List<String> names = new java.util.ArrayList<>();
      for (IFMEFeature f : rows)
      {
         names.add(f.getStringAttribute("customer"));
      }
      return names;
   }

   private static List<String> types(List<IFMEFeature> features)
   {
      return features.stream().map(IFMEFeature::getFeatureType).collect(Collectors.toList());
   }
}
