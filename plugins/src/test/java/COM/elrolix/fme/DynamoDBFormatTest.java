/*
 * End-to-end checks of the DynamoDB reader and writer. Each test writes a mapping file with the
 * local endpoint, runs it through Runner, and inspects either the returned features or the
 * database through the AWS SDK client. start launches dynalite on a free port and writes the
 * shared orders table once, so the reader tests all see the same three items. Writer tests use
 * tables of their own and leave orders untouched. The schema test adds 101 tables that stay until
 * the server stops.
 */
package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/**
 * The DynamoDB format (COM.elrolix.fme.dynamodb) run as the host runs it, on dynalite (npm, installed
 * into node_modules/ by .ci/run or examples/dynalite.sh), started here on 127.0.0.1 at a free port.
 */
class DynamoDBFormatTest
{
   /**
    * Static, so one directory holds every test's mapping files for the lifetime of the class.
    */
   @TempDir
   static Path dir;

   /**
    * Kept so that stop can end the server process.
    */
   private static Process dynalite;
   private static String endpoint;

   private static final String kHeader = "KW_DATASET dynamodb\nKW_ENDPOINT @EP\nKW_AWS_REGION us-east-1\n"
      + "KW_AWS_ACCESS_KEY local\nKW_AWS_SECRET local\n";
   private static final String kWriter = "WRITER_TYPE COM.elrolix.fme.dynamodb\nWRITER_KEYWORD KW\n" + kHeader;
   private static final String kReader = "READER_TYPE COM.elrolix.fme.dynamodb\nREADER_KEYWORD KW\n" + kHeader;
   /**
    * TABLE is a placeholder for each test's table name; the key spec makes id the partition key
    * and ts the sort key, as the writer test asserts.
    */
   private static final String kOrders = "WRITER_PARAMS TABLE id number,partition ts number,sort customer string total number "
      + "dynamodb_read_capacity 5 dynamodb_write_capacity 5 ";
   /**
    * Three items; id 1 appears twice with different ts values, so both are kept only because ts is
    * part of the key.
    */
   private static final String kFeatures = """
      FEATURE orders id=1 ts=100 customer=ann total=12.5
      FEATURE orders id=1 ts=200 customer=ann total=30
      FEATURE orders id=2 ts=100 customer=bob total=7
      """;

   @BeforeAll
   static void start() throws Exception
   {
      // Silences the SDK v1 deprecation message in the test output.
      System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
      Path cli = Path.of("..", "node_modules", "dynalite", "cli.js").toAbsolutePath();
      // An assumption failing in @BeforeAll aborts the class, so every test is reported as skipped
      // rather than failed.
      assumeTrue(Files.exists(cli), "dynalite is not installed (npm install --no-save dynalite@4.0.0)");
      int port;
      // Binding port 0 lets the OS pick a free port, which is released on close and then passed to
      // dynalite.
      try (ServerSocket s = new ServerSocket(0))
      {
         port = s.getLocalPort();
      }
      dynalite = new ProcessBuilder("node", cli.toString(), "--host", "127.0.0.1", "--port", String.valueOf(port),
         "--createTableMs", "0", "--deleteTableMs", "0").redirectErrorStream(true).start();
      // Blocks until dynalite prints its first line, taken as the sign that it is up; because of
      // redirectErrorStream, an error message also ends the wait.
      new BufferedReader(new InputStreamReader(dynalite.getInputStream())).readLine();
      // KW_BATCH_SIZE 2 below splits the three features into a batch of two and a batch of one, so
      // setup also exercises more than one batch.
      endpoint = "http://127.0.0.1:" + port;
      // the table the readers read: partition key id, sort key ts, a global secondary index by customer
      run(kWriter + kOrders.replace("TABLE", "orders") + "dynamodb_secondary_index_group YES dynamodb_secondary_index_type GSI "
         + "dynamodb_secondary_index_name by-customer dynamodb_secondary_hash_key customer dynamodb_secondary_range_key total "
         + "dynamodb_secondary_projection ALL dynamodb_secondary_read_capacity 5 dynamodb_secondary_write_capacity 5\n"
         + "KW_BATCH_SIZE 2\n" + kFeatures);
   }

   @AfterAll
   static void stop()
   {
      // Null when the assumption skipped the class before the process started.
      if (dynalite != null)
      {
         dynalite.destroy();
      }
   }

   private static List<Output> run(String mapping) throws Exception
   {
      // nanoTime keeps file names distinct within the shared directory.
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      Files.writeString(file, mapping.replace("@EP", endpoint));
      // Returns every feature the mapping produced; writer mappings are run for their effect on
      // the database.
      return new Runner(file).run();
   }

   private static AmazonDynamoDB client()
   {
      // The region and static credentials match the mapping header.
      return AmazonDynamoDBClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
         .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local"))).build();
   }

   /** Each feature as "id/ts/total" (sorted), the attributes the jobs change. */
   private static TreeSet<String> keys(List<Output> out) throws Exception
   {
      TreeSet<String> keys = new TreeSet<>();
      for (Output o : out)
      {
         IFMEFeature f = o.feature();
         // The assertions expect numbers as written in kFeatures, for example 1/100/12.5.
         keys.add(f.getStringAttribute("id") + "/" + f.getStringAttribute("ts") + "/" + f.getStringAttribute("total"));
      }
      return keys;
   }

   @Test
   void writerCreatesTablesWithKeysAndSecondaryIndexes() throws Exception
   {
      // Uses a table of its own so orders is not changed; the LSI reuses partition key id with
      // total as its range key.
      run(kWriter + kOrders.replace("TABLE", "orders_lsi") + "dynamodb_secondary_index_group YES dynamodb_secondary_index_type LSI "
         + "dynamodb_secondary_range_key total dynamodb_secondary_projection KEYS_ONLY\n" + kFeatures);
      AmazonDynamoDB client = client();
      TableDescription gsi = client.describeTable("orders").getTable();
      // Here gsi is the orders table built in start, whose key schema and global index are
      // checked.
      assertEquals(List.of(new KeySchemaElement("id", "HASH"), new KeySchemaElement("ts", "RANGE")), gsi.getKeySchema());
      assertEquals("by-customer", gsi.getGlobalSecondaryIndexes().get(0).getIndexName());
      assertEquals(List.of(new KeySchemaElement("customer", "HASH"), new KeySchemaElement("total", "RANGE")),
         gsi.getGlobalSecondaryIndexes().get(0).getKeySchema());
      TableDescription lsi = client.describeTable("orders_lsi").getTable();
      // No LSI name was given, so the expected name is built from the partition key and the range
      // key: id and total give id-total-index.
      assertEquals("id-total-index", lsi.getLocalSecondaryIndexes().get(0).getIndexName());
      // KEYS_ONLY affects only the index, so all three items are still in the table.
      assertEquals(3, client.scan(new ScanRequest("orders_lsi")).getCount());
      // Releases the SDK client's resources once the checks are done.
      client.shutdown();
   }

   @Test
   void writerUpdatesAndDeletesByFeatureOperation() throws Exception
   {
      // Fills orders_upd with the three features first.
      run(kWriter + kOrders.replace("TABLE", "orders_upd") + "\n" + kFeatures);
      // Expected outcome, as the set below shows: 1/100 gets total 99, 2/100 is removed, 1/200
      // keeps 30, and the UPDATE of 9/9 adds no item.
      run(kWriter + "WRITER_PARAMS orders_upd id number,partition ts number,sort total number dynamodb_mode DELETE\n"
         + "FEATURE orders_upd fme_db_operation=UPDATE id=1 ts=100 total=99\n"
         + "FEATURE orders_upd fme_db_operation=DELETE id=2 ts=100\n"
         + "FEATURE orders_upd fme_db_operation=UPDATE id=9 ts=9 total=1\n");
      assertEquals(new TreeSet<>(List.of("1/100/99", "1/200/30")), keys(run(kReader + "READER_PARAMS IDs orders_upd\n")));
   }

   @Test
   void readerScansTheTable() throws Exception
   {
      List<Output> out = run(kReader + "READER_PARAMS IDs orders\n");
      assertEquals(new TreeSet<>(List.of("1/100/12.5", "1/200/30", "2/100/7")), keys(out));
      // The feature type of each result is the table name.
      assertEquals("orders", out.get(0).feature().getFeatureType());
   }

   @Test
   void readerQueriesByHashKeyAndRangeCondition() throws Exception
   {
      // Hash 1 with ts between 50 and 150 matches only 1/100; 1/200 is outside the range and 2/100
      // has another hash.
      List<Output> out = run(kReader + "READER_PARAMS IDs orders\nKW_QUERY_GROUP YES\nKW_QUERY_HASH 1\n"
         + "KW_QUERY_RANGE_GROUP YES\nKW_QUERY_RANGE_OP BETWEEN\nKW_QUERY_RANGE_1 50\nKW_QUERY_RANGE_2 150\n");
      assertEquals(new TreeSet<>(List.of("1/100/12.5")), keys(out));
   }

   @Test
   void readerQueriesASecondaryIndex() throws Exception
   {
      // The index is given with its hash and range attributes; customer ann with total at least 20
      // leaves only 1/200/30, since 1/100 has 12.5.
      List<Output> out = run(kReader + "READER_PARAMS IDs orders\nKW_SECONDARY_INDEX \"by-customer: customer, total\"\n"
         + "KW_QUERY_GROUP YES\nKW_QUERY_HASH ann\nKW_QUERY_RANGE_GROUP YES\nKW_QUERY_RANGE_OP GE\nKW_QUERY_RANGE_1 20\n");
      assertEquals(new TreeSet<>(List.of("1/200/30")), keys(out));
   }

   @Test
   void readerAddsTheItemAsRawJson() throws Exception
   {
      // The constraint names both key columns, id=2 and ts=100, so exactly one item comes back.
      List<Output> out = run(kReader + "READER_PARAMS IDs orders\nKW_RAW_JSON YES\n"
         + "CONSTRAINT fme_search_type=fme_db_join fme_feature_type{0}=orders fme_key_columns{0}=id fme_key_values{0}=2 "
         + "fme_key_columns{1}=ts fme_key_values{1}=100\n");
      assertEquals(1, out.size());
      JSONObject json = new JSONObject(out.get(0).feature().getStringAttribute("dynamodb_json"));
      // similar compares JSON objects regardless of key order; the expected numbers are JSON
      // numbers, not strings.
      assertTrue(json.similar(new JSONObject("{\"total\":7,\"id\":2,\"ts\":100,\"customer\":\"bob\"}")), json.toString());
   }

   @Test
   void eachJoinConstraintGetsItsOwnItem() throws Exception
   {
      // ID and TS are placeholders, filled in separately for each constraint.
      String join = "CONSTRAINT fme_search_type=fme_db_join fme_feature_type{0}=orders fme_key_columns{0}=id "
         + "fme_key_values{0}=ID fme_key_columns{1}=ts fme_key_values{1}=TS\n";
      List<Output> out = run(kReader + "READER_PARAMS IDs orders\n" + join.replace("ID", "1").replace("TS", "200")
         + join.replace("ID", "2").replace("TS", "100"));
      // keys returns a sorted set, so this list order is fixed whatever order the reader used.
      assertEquals(List.of("1/200/30", "2/100/7"), List.copyOf(keys(out)));
   }

   @Test
   void schemaModeTypesTheAttributesAndListsEveryTableName() throws Exception
   {
      // In schema mode the single orders feature holds type names such as number and string as its
      // attribute values.
      List<Output> schema = run(kReader + "READER_PARAMS IDs orders\nSCHEMA YES\n");
      assertEquals(1, schema.size());
      assertEquals("number", schema.get(0).feature().getStringAttribute("total"));
      assertEquals("string", schema.get(0).feature().getStringAttribute("customer"));

      // more than one page of ListTables (100 names)
      AmazonDynamoDB client = client();
      // These 101 names, together with the other tables, exceed the 100 that one ListTables page
      // returns, so listing all names needs more than one page.
      for (int i = 0; i < 101; i++)
      {
         client.createTable(new CreateTableRequest("many" + i, List.of(new KeySchemaElement("k", "HASH")))
            .withAttributeDefinitions(new AttributeDefinition("k", "S")).withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
      }
      client.shutdown();
      List<Output> names = run(kReader + "READER_PARAMS RETRIEVE_ALL_TABLE_NAMES YES\nSCHEMA YES\n");
      List<String> types = names.stream().map(o -> o.feature().getFeatureType()).collect(Collectors.toList());
      // Checks the first and last created names and orders rather than an exact count, since other
      // tests add tables too.
      assertTrue(types.contains("orders") && types.contains("many0") && types.contains("many100"), types.toString());
   }

   @Test
   void missingRegionStopsTheReader() throws Exception
   {
      // Without the region line the run fails, and Runner surfaces the reader's message in the
      // exception.
      Exception e = assertThrows(Exception.class, () -> run(kReader.replace("KW_AWS_REGION us-east-1\n", "")
         + "READER_PARAMS IDs orders\n"));
      assertEquals("DynamoDB: Error setting the DynamoDB region", e.getMessage());
   }
}
