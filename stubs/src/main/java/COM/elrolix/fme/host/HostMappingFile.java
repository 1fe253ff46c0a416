/*
 * Part of the host stand-in in stubs/ (the host program cannot be had here): the mapping file.
 * A text file of lines "KEYWORD value value ...": '#' starts a comment line, double quotes hold a
 * value with blanks, and ${name} is replaced by the system property (else environment variable) name.
 * A view is bound to a reader's or writer's keyword: fetchString("_HOST") answers the line
 * <KEYWORD>_HOST (or, failing that, the line _HOST), fetchDefLines() the lines <KEYWORD>_DEF.
 * An absent keyword throws.
 */
package COM.elrolix.fme.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;

public class HostMappingFile implements IFMEMappingFile
{
   private static final Pattern kToken = Pattern.compile("\"([^\"]*)\"|(\\S+)");
   private static final Pattern kProperty = Pattern.compile("\\$\\{([^}]+)\\}");

   private final List<List<String>> lines_;
   private final String keyword_;

   public HostMappingFile(List<List<String>> lines, String keyword)
   {
      lines_ = lines;
      keyword_ = keyword == null ? "" : keyword;
   }

   public static List<List<String>> parse(Path file) throws IOException
   {
      List<List<String>> lines = new ArrayList<>();
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
      {
         if (line.trim().isEmpty() || line.trim().startsWith("#"))
         {
            continue;
         }
         List<String> tokens = new ArrayList<>();
         Matcher m = kToken.matcher(line);
         while (m.find())
         {
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
         }
         lines.add(tokens);
      }
      return lines;
   }

   /** Replaces ${name} by the system property name, else the environment variable name. */
   public static String expand(String value)
   {
      Matcher m = kProperty.matcher(value);
      StringBuilder out = new StringBuilder();
      while (m.find())
      {
         String v = System.getProperty(m.group(1), System.getenv(m.group(1)));
         if (v == null)
         {
            throw new IllegalArgumentException("No system property or environment variable '" + m.group(1) + "'");
         }
         m.appendReplacement(out, Matcher.quoteReplacement(v));
      }
      m.appendTail(out);
      return out.toString();
   }

   /** The expanded line whose first token is key, or null. */
   public List<String> line(String key)
   {
      for (List<String> line : lines_)
      {
         if (line.get(0).equals(key))
         {
            List<String> expanded = new ArrayList<>();
            line.forEach(t -> expanded.add(expand(t)));
            return expanded;
         }
      }
      return null;
   }

   private List<String> find(String key) throws Exception
   {
      List<String> line = line(keyword_ + key);
      if (line == null && !keyword_.isEmpty())
      {
         line = line(key);
      }
      if (line == null)
      {
         throw new Exception("Mapping file has no keyword '" + keyword_ + key + "'");
      }
      return line;
   }

   @Override
   public String fetchString(String key) throws Exception
   {
      return String.join(" ", find(key).subList(1, find(key).size()));
   }

   @Override
   public boolean fetchBoolean(String key) throws Exception
   {
      String v = fetchString(key);
      return v.equalsIgnoreCase("YES") || v.equalsIgnoreCase("TRUE");
   }

   @Override
   public int fetchInt(String key) throws Exception
   {
      return Integer.parseInt(fetchString(key).trim());
   }

   @Override
   public ArrayList<String> fetchStringArray(String key) throws Exception
   {
      return new ArrayList<>(find(key));
   }

   @Override
   public Iterator<ArrayList<String>> fetchDefLines()
   {
      List<ArrayList<String>> defs = new ArrayList<>();
      for (List<String> line : lines_)
      {
         if (line.get(0).equals(keyword_ + "_DEF"))
         {
            ArrayList<String> expanded = new ArrayList<>();
            line.forEach(t -> expanded.add(expand(t)));
            defs.add(expanded);
         }
      }
      return defs.iterator();
   }
}
