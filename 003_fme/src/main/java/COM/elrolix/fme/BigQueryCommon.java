/*
 * Builds a BigQuery client, walks the paged listings of projects, datasets and tables, starts
 * legacy-SQL query jobs and waits on them, and writes result rows and schemas onto features as
 * attributes. buildService comes first, and the other calls take the client it returns; apart from
 * constants the class holds no state. A row goes through putRowOnFeature, putCells, cellValue and
 * putValue. putValue calls putCells again for RECORD fields, so nested records become dotted
 * attribute names. Schemas take the parallel path of putFieldsOnFeature and putFields, so a nested
 * field gets the same dotted name in the schema as in the rows, apart from the {i} of repeated
 * values.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;

import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Data;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.ProjectList;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableRow;
import com.google.api.services.bigquery.model.TableSchema;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

// Helpers of the Google BigQuery reader: the client, listings, query jobs and the mapping of
// table rows and schemas onto features
public final class BigQueryCommon
{
    // When set, the service's root URL (e.g. "http://127.0.0.1:8080/"); else the client's default
    public static final String kRootUrlProperty = "googlebigquery.root.url";

    /**
     * Sent by buildService as the client's application name.
     */
    private static final String kApplicationName = "googlebigquery";
    /**
     * Pause between status requests in waitForJob, in milliseconds.
     */
    private static final long kJobPollMillis = 1000;
    /**
     * Formats whole epoch seconds in UTC, e.g. 0 gives "19700101000000"; timestamp appends any
     * fraction after it.
     */
    private static final DateTimeFormatter kTimestampFormat =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private BigQueryCommon()
    {
    }

    public static Bigquery buildService(HttpTransport transport,
                                        JsonFactory jsonFactory,
                                        GoogleCredential credential)
    {
        Bigquery.Builder builder =
            new Bigquery.Builder(transport, jsonFactory, credential)
                .setApplicationName(kApplicationName);
        // Read on every call, so the property may change between builds; the empty default keeps
        // the builder's own root URL.
        String rootUrl = System.getProperty(kRootUrlProperty, "");
        if (!rootUrl.isEmpty())
        {
            builder.setRootUrl(rootUrl.endsWith("/") ? rootUrl : rootUrl + "/");
        }
        return builder.build();
    }

    /**
     * Wraps the id and secret as "installed" application details; neither is checked, so null or
     * empty values pass straight through.
     */
    public static GoogleClientSecrets createClientSecrets(String clientId, String clientSecret)
    {
        GoogleClientSecrets.Details details = new GoogleClientSecrets.Details()
            .setClientId(clientId)
            .setClientSecret(clientSecret);
        return new GoogleClientSecrets().setInstalled(details);
    }

    // All pages of the project list, gathered into the first
    public static ProjectList listProjects(Bigquery bigQuery) throws IOException
    {
        // The first page is also the object returned, so its other fields survive while its
        // project list is replaced by the projects of all pages.
        ProjectList projects = bigQuery.projects().list().execute();
        List<ProjectList.Projects> all =
            new ArrayList<ProjectList.Projects>(emptyIfNull(projects.getProjects()));
        // Each pass fetches the page named by the previous page's token and stops at a page
        // without one; a page with a null list adds nothing.
        for (ProjectList page = projects; page.getNextPageToken() != null; )
        {
            page = bigQuery.projects().list().setPageToken(page.getNextPageToken()).execute();
            all.addAll(emptyIfNull(page.getProjects()));
        }
        // Clearing the token makes the result read as one complete page.
        return projects.setProjects(all).setNextPageToken(null);
    }

    // Every table of every dataset of every project the credentials can list
    public static List<TableList.Tables> listAllTables(Bigquery bigQuery) throws IOException
    {
        // Nests three paged walks: projects (through listProjects), the datasets of each project
        // and the tables of each dataset. A null token asks for the first page, and each do-while
        // runs at least once, so an empty dataset still costs one request.
        List<TableList.Tables> tables = new ArrayList<TableList.Tables>();
        for (ProjectList.Projects project : emptyIfNull(listProjects(bigQuery).getProjects()))
        {
            String projectId = project.getProjectReference().getProjectId();
            String datasetToken = null;
            do
            {
                DatasetList datasets = bigQuery.datasets().list(projectId)
                    .setPageToken(datasetToken).execute();
                for (DatasetList.Datasets dataset : emptyIfNull(datasets.getDatasets()))
                {
                    String datasetId = dataset.getDatasetReference().getDatasetId();
                    // Each dataset starts its own table walk from the first page.
                    String tableToken = null;
                    do
                    {
                        TableList page = bigQuery.tables().list(projectId, datasetId)
                            .setPageToken(tableToken).execute();
                        tables.addAll(emptyIfNull(page.getTables()));
                        tableToken = page.getNextPageToken();
                    } while (tableToken != null);
                }
                datasetToken = datasets.getNextPageToken();
            } while (datasetToken != null);
        }
        return tables;
    }

    // Table names in the form "<projectId>:<datasetId>.<tableId>"
    public static List<String> getTableNames(List<TableList.Tables> tables)
    {
        List<String> names = new ArrayList<String>();
        for (TableList.Tables table : tables)
        {
            TableReference ref = table.getTableReference();
            // E.g. project p, dataset d and table t give "p:d.t", the colon form that parseTableId
            // reads back.
            names.add(ref.getProjectId() + ":" + ref.getDatasetId() + "." + ref.getTableId());
        }
        return names;
    }

    /**
     * A null list gives a new, modifiable list, not a shared empty one, so callers may add to it;
     * a non-null list is returned itself, not copied.
     */
    public static <T> List<T> emptyIfNull(List<T> list)
    {
        return (list == null) ? new ArrayList<T>() : list;
    }

    // The keyword's value; a missing or empty keyword throws
    public static String getKeywordValue(IFMEMappingFile mappingFile, String keyword) throws Exception
    {
        // A blank value counts as missing, and the returned value is trimmed, e.g. "  x " gives
        // "x".
        String value = mappingFile.fetchString(keyword);
        if (value == null || value.trim().isEmpty())
        {
            // %0 is filled by plain replacement, not by formatting, so the keyword appears exactly
            // as written.
            throw new Exception("Google BigQuery: No value for keyword '%0'".replace("%0", keyword));
        }
        return value.trim();
    }

    // The built-in client secret is the only encrypted value; its key is not in this source tree,
    // so only the empty value (no built-in secret) opens
    public static String decrypt(String encrypted) throws Exception
    {
        // Only an empty input is returned; any other value throws the message below.
        if (encrypted.isEmpty())
        {
            return encrypted;
        }
        throw new Exception("Google BigQuery: The built-in client cannot be used. Set _USE_CUSTOM_CLIENT, _CLIENT_ID and _CLIENT_SECRET");
    }

    // "WHERE a = 1" gives "a = 1"; a clause without WHERE is kept as it is
    public static String stripWhere(String clause)
    {
        String trimmed = clause.trim();
        // Matches the first five characters without regard to case, then requires whitespace or
        // the end after them. So "WHERE" gives "", "where  x > 1" gives "x > 1", and "WHEREVER =
        // 1" is kept whole.
        if (trimmed.regionMatches(true, 0, "WHERE", 0, 5) &&
            (trimmed.length() == 5 || Character.isWhitespace(trimmed.charAt(5))))
        {
            return trimmed.substring(5).trim();
        }
        return trimmed;
    }

    // "<projectId>:<datasetId>.<tableId>" or "<projectId>.<datasetId>.<tableId>" gives
    // {projectId, datasetId, tableId}
    public static String[] parseTableId(String tableId) throws Exception
    {
        // The last colon splits off the project, so a project id with a colon keeps it:
        // "dom:p:d.t" gives project "dom:p" and rest "d.t".
        int colon = tableId.lastIndexOf(':');
        String project;
        String rest;
        if (colon >= 0)
        {
            project = tableId.substring(0, colon);
            rest = tableId.substring(colon + 1);
        }
        else
        {
            // Without a colon, the first dot ends the project, so "p.d.t" gives project "p" and
            // rest "d.t". With no dot at all, dot is -1, the rest is the whole name and the
            // project is empty, which the check below rejects.
            int dot = tableId.indexOf('.');
            project = (dot < 0) ? "" : tableId.substring(0, dot);
            rest = tableId.substring(dot + 1);
        }
        // The first dot of the rest splits dataset from table, so the table part may hold more
        // dots. Both parts must be non-empty, so "p:.t", "p:d." and "p:d" all throw.
        int dot = rest.indexOf('.');
        if (project.isEmpty() || dot <= 0 || dot == rest.length() - 1)
        {
            throw new Exception(
                "Google BigQuery: Invalid table name '%0'. Expected <project>:<dataset>.<table>"
                    .replace("%0", tableId));
        }
        return new String[] { project, rest.substring(0, dot), rest.substring(dot + 1) };
    }

    // Starts a legacy-SQL query job billed to the project
    public static JobReference startQuery(Bigquery bigQuery,
                                          String projectId,
                                          String sql,
                                          boolean useCachedResults,
                                          boolean allowLargeResults,
                                          String writeDisposition,
                                          String destinationTableId) throws Exception
    {
        // Inserted under projectId, the project billed for the job, while the destination table
        // may sit in another project parsed from destinationTableId. The write disposition goes to
        // the job unchecked. The method returns as soon as the job is inserted; waitForJob needs
        // the returned reference.
        JobConfigurationQuery query = new JobConfigurationQuery()
            .setQuery(sql)
            .setUseLegacySql(true)
            .setUseQueryCache(useCachedResults)
            .setAllowLargeResults(allowLargeResults)
            .setWriteDisposition(writeDisposition);
        // A null or empty destination leaves no destination table set on the job.
        if (destinationTableId != null && !destinationTableId.isEmpty())
        {
            // A malformed name throws here, before any request is sent.
            String[] ids = parseTableId(destinationTableId);
            query.setDestinationTable(new TableReference()
                .setProjectId(ids[0]).setDatasetId(ids[1]).setTableId(ids[2]));
        }
        Job job = new Job().setConfiguration(new JobConfiguration().setQuery(query));
        return bigQuery.jobs().insert(projectId, job).execute().getJobReference();
    }

    // Polls the job until it is done; a job that ends in error throws
    public static void waitForJob(Bigquery bigQuery, String projectId, String jobId) throws Exception
    {
        // Only the state DONE ends the loop. A missing status or any other state waits
        // kJobPollMillis and asks again, and an interrupt during the sleep leaves by
        // InterruptedException.
        while (true)
        {
            Job job = bigQuery.jobs().get(projectId, jobId).execute();
            if (job.getStatus() != null && "DONE".equals(job.getStatus().getState()))
            {
                if (job.getStatus().getErrorResult() != null)
                {
                    // A done job with an error result is reported as an IOException carrying the
                    // service's message.
                    throw new IOException(job.getStatus().getErrorResult().getMessage());
                }
                return;
            }
            Thread.sleep(kJobPollMillis);
        }
    }

    // Names the schema's fields after the given names, position by position
    public static TableSchema renameSchemaElements(TableSchema schema, List<String> names)
    {
        // Changes the field objects in place and returns the same schema. Only the shorter of the
        // two lengths is renamed, so three fields and two names leave the third field's name
        // unchanged.
        List<TableFieldSchema> fields = emptyIfNull(schema.getFields());
        for (int i = 0; i < fields.size() && i < names.size(); i++)
        {
            fields.get(i).setName(names.get(i));
        }
        return schema;
    }

    // One attribute per field, typed after the field's type; a RECORD field gives
    // "<field>.<subfield>" attributes and a REPEATED field the list "<field>{i}"
    public static void putRowOnFeature(TableRow row, TableSchema schema, IFMEFeature feature)
        throws Exception
    {
        // Starts with an empty prefix; cells and schema fields are matched by position.
        putCells(row.getF(), schema.getFields(), "", feature);
    }

    private static void putCells(List<?> cells,
                                 List<TableFieldSchema> fields,
                                 String prefix,
                                 IFMEFeature feature) throws Exception
    {
        // Null lists count as empty, and the loop stops at the shorter list, so extra cells or
        // fields are skipped.
        cells = emptyIfNull(cells);
        fields = emptyIfNull(fields);
        for (int i = 0; i < fields.size() && i < cells.size(); i++)
        {
            TableFieldSchema field = fields.get(i);
            Object value = cellValue(cells.get(i));
            String name = prefix + field.getName();
            // A repeated field's value is a list of cells, each unwrapped again. tags = [a, b]
            // gives "tags{0}" = a and "tags{1}" = b, and a repeated record gives names such as
            // "rec{0}.x". A repeated field whose value is not a list, such as null, falls to the
            // plain name.
            if ("REPEATED".equalsIgnoreCase(field.getMode()) && value instanceof List)
            {
                List<?> items = (List<?>) value;
                for (int j = 0; j < items.size(); j++)
                {
                    putValue(field, name + "{" + j + "}", cellValue(items.get(j)), feature);
                }
            }
            else
            {
                putValue(field, name, value, feature);
            }
        }
    }

    private static Object cellValue(Object cell)
    {
        // A cell is a map holding its value under "v"; anything else gives null, which putValue
        // writes as a null attribute.
        return (cell instanceof Map) ? ((Map<?, ?>) cell).get("v") : null;
    }

    private static void putValue(TableFieldSchema field,
                                 String name,
                                 Object value,
                                 IFMEFeature feature) throws Exception
    {
        // String.valueOf turns a missing type into "NULL", which falls to the string branches
        // below.
        String type = String.valueOf(field.getType()).toUpperCase();
        if (type.equals("RECORD") || type.equals("STRUCT"))
        {
            // A record's value is a map whose "f" holds its cells. They are walked against the
            // subfields with the record's name and a dot as prefix. A record that is not a map,
            // null included, writes no attribute at all.
            if (value instanceof Map)
            {
                putCells((List<?>) ((Map<?, ?>) value).get("f"), field.getFields(),
                         name + ".", feature);
            }
            return;
        }
        // Catches both Java null and the client library's null marker; the null attribute keeps
        // the column's type.
        if (value == null || Data.isNull(value))
        {
            feature.setAttributeNullWithType(name, attributeType(type));
            return;
        }
        // Values arrive as text and each branch parses them, so a malformed number throws
        // NumberFormatException out of the read.
        String text = value.toString();
        switch (type)
        {
            case "INTEGER":
            case "INT64":
                feature.setLongAttribute(name, Long.parseLong(text));
                break;
            case "FLOAT":
            case "FLOAT64":
                feature.setDoubleAttribute(name, Double.parseDouble(text));
                break;
            case "BOOLEAN":
            case "BOOL":
                // parseBoolean never throws: only "true", in any case, gives true.
                feature.setBooleanAttribute(name, Boolean.parseBoolean(text));
                break;
            case "BYTES":
                // BYTES values arrive Base64-encoded and are stored decoded.
                feature.setByteArrayAttribute(name, Base64.getDecoder().decode(text));
                break;
            case "TIMESTAMP":
                feature.setStringAttribute(name, timestamp(text));
                break;
            case "DATE":
            case "TIME":
            case "DATETIME":
                // "2020-01-02T03:04:05.5" gives "20200102030405.5"
                feature.setStringAttribute(name, text.replaceAll("[-:T ]", ""));
                break;
            default:
                // STRING, NUMERIC and any other type not named above stay text.
                feature.setStringAttribute(name, text);
        }
    }

    /**
     * Gives the type of a null attribute. Integer, float and boolean types keep their own type;
     * every other type, BYTES included, gives string.
     */
    private static int attributeType(String type)
    {
        switch (type)
        {
            case "INTEGER":
            case "INT64":
                return IFMEFeature.FME_ATTR_INT64;
            case "FLOAT":
            case "FLOAT64":
                return IFMEFeature.FME_ATTR_REAL64;
            case "BOOLEAN":
            case "BOOL":
                return IFMEFeature.FME_ATTR_BOOLEAN;
            default:
                return IFMEFeature.FME_ATTR_STRING;
        }
    }

    // Seconds since the epoch ("1.5E9") as "yyyyMMddHHmmss[.fraction]" in UTC
    private static String timestamp(String seconds)
    {
        // BigDecimal reads E notation exactly, e.g. "1.5E9" gives "20170714024000". FLOOR keeps
        // negative instants right: "-0.5" gives whole -1 and fraction .5, so "19691231235959.5".
        // longValueExact throws if the whole part does not fit a long.
        BigDecimal s = new BigDecimal(seconds);
        BigDecimal whole = s.setScale(0, RoundingMode.FLOOR);
        String text = kTimestampFormat.format(Instant.ofEpochSecond(whole.longValueExact()));
        BigDecimal fraction = s.subtract(whole).stripTrailingZeros();
        // The stripped fraction lies in (0, 1), so its plain text starts with "0"; dropping that
        // leaves the dot and digits, e.g. 0.250 appends ".25".
        return (fraction.signum() == 0) ? text : text + fraction.toPlainString().substring(1);
    }

    // One sequenced attribute per field: its name and its type in lower case; the subfields of a
    // RECORD field are named "<field>.<subfield>"
    public static void putFieldsOnFeature(List<TableFieldSchema> fields, IFMEFeature feature)
    {
        // Types are lower-cased, e.g. INTEGER gives "integer"; a record adds no attribute of its
        // own, only its leaf fields do.
        putFields(fields, "", feature);
    }

    private static void putFields(List<TableFieldSchema> fields, String prefix, IFMEFeature feature)
    {
        for (TableFieldSchema field : emptyIfNull(fields))
        {
            // A missing type becomes "null" and is stored as that type text.
            String type = String.valueOf(field.getType()).toLowerCase();
            if (type.equals("record") || type.equals("struct"))
            {
                putFields(field.getFields(), prefix + field.getName() + ".", feature);
            }
            else
            {
                feature.setSequencedAttribute(prefix + field.getName(), type);
            }
        }
    }
}
