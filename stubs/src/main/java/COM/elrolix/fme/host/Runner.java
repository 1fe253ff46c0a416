/*
 * Part of the host stand-in in stubs/ (the host program cannot be had here): the runner that does the
 * host's part. It reads a mapping file (see HostMappingFile) with these directives of its own:
 *   SERVER <class> [args]            start a stand-in server first (its static start(String[]))
 *   FREE_PORT <NAME>                 before the SERVER lines, set system property NAME to a free port
 *                                    on 127.0.0.1 unless it is set already
 *   SERVER COM.elrolix.fme.host.Runner <mapping file> [text]   run a second mapping file alongside
 *                                    (e.g. the other end of a connection); this run starts once the
 *                                    other's log has a line containing text; main() waits for it
 *   SESSION_PROPERTY <name> [values] a session property that IFMESession.getProperties answers
 *   NAMED_CONNECTION <name> key=value ...  a named connection (FMENamedConnectionEnv) of the host's store
 *   READER_TYPE <creator class>, READER_KEYWORD <KW>, <KW>_DATASET <dataset>, READER_PARAMS [k v ...]
 *   SCHEMA YES                       read the schema features instead of the data features
 *   CONSTRAINT name=value ...        a constraint feature for setConstraints; each line is read in turn
 *   WRITER_TYPE <creator class>, WRITER_KEYWORD <KW>, <KW>_DATASET <dataset>, WRITER_PARAMS [k v ...]
 *   READER_TYPE_NAME / WRITER_TYPE_NAME <name>   the format name handed to the creator (default: the class)
 *   FACTORY_DEF <class> [KEYWORD value ...]   a factory; several are chained in their order
 *   FEATURE <type> name=value ...    an input feature when there is no reader
 * In FEATURE and CONSTRAINT lines, @wkt=<WKT> sets the geometry and @coordsys=<name> the coordinate system.
 * Clauses of the keywords a factory registers as value keywords are not passed to processClause.
 * Features go reader (or FEATURE lines) -> factories -> writer, and every one that comes out is printed.
 */
package COM.elrolix.fme.host;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.FMESession;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;

public class Runner
{
   private static final String[] kTypeNames = { "undefined", "boolean", "int8", "uint8", "int16", "uint16", "int32",
      "uint32", "real32", "real64", "real80", "string", "encoded", "int64", "uint64" };

   private final List<List<String>> lines_;
   private final HostMappingFile mappingFile_;
   private final FMESession session_ = new FMESession();
   private final HostLogFile log_ = new HostLogFile(System.out);
   private final List<IFMEFactory> factories_ = new ArrayList<>();
   private final List<HostFactoryBridge> bridges_ = new ArrayList<>();
   private IFMEWriter writer_;
   private final List<Output> output_ = new ArrayList<>();
   private static final List<Thread> kAlongside = new ArrayList<>();

   public Runner(Path mappingFile) throws Exception
   {
      lines_ = HostMappingFile.parse(mappingFile);
      mappingFile_ = new HostMappingFile(lines_, "");
   }

   public HostLogFile log()
   {
      return log_;
   }

   /** The features that came out so far, also when run() failed. */
   public List<Output> output()
   {
      return new ArrayList<>(output_);
   }

   private List<List<String>> all(String directive)
   {
      List<List<String>> found = new ArrayList<>();
      for (List<String> line : lines_)
      {
         if (line.get(0).equals(directive))
         {
            List<String> expanded = new ArrayList<>();
            line.subList(1, line.size()).forEach(t -> expanded.add(HostMappingFile.expand(t)));
            found.add(expanded);
         }
      }
      return found;
   }

   private String value(String directive)
   {
      List<List<String>> found = all(directive);
      return found.isEmpty() || found.get(0).isEmpty() ? null : String.join(" ", found.get(0));
   }

   private ArrayList<String> openParameters(String keyword, String paramsDirective) throws Exception
   {
      ArrayList<String> parameters = new ArrayList<>();
      parameters.add(new HostMappingFile(lines_, keyword).fetchString("_DATASET"));
      all(paramsDirective).forEach(parameters::addAll);
      return parameters;
   }

   /** Builds a feature from "name=value" tokens, with @wkt and @coordsys for geometry. */
   private IFMEFeature feature(String type, List<String> tokens) throws Exception
   {
      IFMEFeature f = session_.createFeature();
      f.setFeatureType(type);
      for (String token : tokens)
      {
         int eq = token.indexOf('=');
         String name = token.substring(0, eq);
         String v = token.substring(eq + 1);
         if (name.equals("@wkt"))
         {
            f.importGeometryFromOGCWKT(v);
            f.getGeometry().setName(""); // a feature's own geometry: named, with the empty name
         }
         else if (name.equals("@coordsys"))
         {
            f.setCoordSys(v);
         }
         else
         {
            f.setStringAttribute(name, v);
         }
      }
      return f;
   }

   /** Runs the mapping file and returns every feature that came out, with its factory tag ("" otherwise). */
   public List<Output> run() throws Exception
   {
      for (List<String> name : all("FREE_PORT"))
      {
         if (System.getProperty(name.get(0), System.getenv(name.get(0))) == null)
         {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
               System.setProperty(name.get(0), String.valueOf(socket.getLocalPort()));
            }
         }
      }
      for (List<String> server : all("SERVER"))
      {
         Class.forName(server.get(0)).getMethod("start", String[].class)
            .invoke(null, (Object) server.subList(1, server.size()).toArray(new String[0]));
      }
      for (List<String> property : all("SESSION_PROPERTY"))
      {
         session_.setProperty(property.get(0), property.subList(1, property.size()));
      }
      for (List<String> connection : all("NAMED_CONNECTION"))
      {
         FMENamedConnectionEnv.getNamedConnectionEnv().addNamedConnection(connection.get(0), connection.subList(1, connection.size()));
      }
      IFMEReader reader = null;
      try
      {
         for (List<String> def : all("FACTORY_DEF"))
         {
            HostFactoryBridge bridge = new HostFactoryBridge();
            int next = factories_.size() + 1;
            bridge.handOnTo(o -> pass(next, o));
            Constructor<?> c = Class.forName(def.get(0)).getDeclaredConstructor(IFMEFactoryBridge.class);
            c.setAccessible(true);
            IFMEFactory factory = (IFMEFactory) c.newInstance(bridge);
            factory.initialize(mappingFile_, log_, session_.coordSysManager(), session_);
            for (int i = 1; i + 1 < def.size(); i += 2)
            {
               bridge.putClause(def.get(i), def.get(i + 1));
               if (!bridge.isValueKeyword(def.get(i)))
               {
                  factory.processClause(new ArrayList<>(List.of(def.get(i), def.get(i + 1))));
               }
            }
            factories_.add(factory);
            bridges_.add(bridge);
         }
         String writerType = value("WRITER_TYPE");
         if (writerType != null)
         {
            String keyword = value("WRITER_KEYWORD");
            writer_ = ((IFMEWriterCreator) Class.forName(writerType).getDeclaredConstructor().newInstance())
               .createWriter(new HostMappingFile(lines_, keyword), log_, session_.coordSysManager(), session_,
                  value("WRITER_TYPE_NAME") == null ? writerType : value("WRITER_TYPE_NAME"), keyword);
            writer_.open(openParameters(keyword, "WRITER_PARAMS"));
         }
         String readerType = value("READER_TYPE");
         if (readerType != null)
         {
            String keyword = value("READER_KEYWORD");
            reader = ((IFMEReaderCreator) Class.forName(readerType).getDeclaredConstructor().newInstance())
               .createReader(new HostMappingFile(lines_, keyword), log_, session_.coordSysManager(), session_,
                  value("READER_TYPE_NAME") == null ? readerType : value("READER_TYPE_NAME"), keyword);
            reader.open(openParameters(keyword, "READER_PARAMS"));
            boolean schema = "YES".equalsIgnoreCase(value("SCHEMA"));
            List<List<String>> constraints = all("CONSTRAINT");
            for (int i = 0; i < Math.max(1, constraints.size()); i++)
            {
               if (!constraints.isEmpty())
               {
                  reader.setConstraints(feature("", constraints.get(i)));
               }
               for (IFMEFeature f = session_.createFeature(); (f = schema ? reader.readSchema(f) : reader.read(f)) != null; f = session_.createFeature())
               {
                  pass(0, new Output("", f));
               }
            }
         }
         else
         {
            for (List<String> line : all("FEATURE"))
            {
               pass(0, new Output("", feature(line.get(0), line.subList(1, line.size()))));
            }
         }
         for (IFMEFactory factory : factories_)
         {
            factory.close();
         }
         if (writer_ != null)
         {
            writer_.close();
         }
         if (reader != null)
         {
            reader.close();
         }
      }
      catch (Exception e)
      {
         List<AutoCloseable> aborts = new ArrayList<>();
         for (IFMEFactory factory : factories_)
         {
            aborts.add(factory::abort);
         }
         if (writer_ != null)
         {
            aborts.add(writer_::abort);
         }
         if (reader != null)
         {
            aborts.add(reader::abort);
         }
         // Every abort runs; the first error is the one reported, with the aborts' own failures added.
         for (AutoCloseable abort : aborts)
         {
            try
            {
               abort.close();
            }
            catch (Exception later)
            {
               e.addSuppressed(later);
            }
         }
         throw e;
      }
      return output_;
   }

   /** Sends a feature through the factories from the index-th on, then to the writer, and records it. */
   private void pass(int index, Output o) throws Exception
   {
      if (index < factories_.size())
      {
         List<String> tags = bridges_.get(index).inputTags();
         factories_.get(index).process(o.feature(), tags.isEmpty() ? "INPUT" : tags.get(0));
         return;
      }
      synchronized (output_) // a factory may output from its own threads
      {
         System.out.println((o.tag().isEmpty() ? "" : "[" + o.tag() + "] ") + describe(o.feature()));
         output_.add(o);
         if (writer_ != null)
         {
            writer_.write(o.feature());
         }
      }
   }

   /** A feature as text: its type, its attributes with their types, coordinate system and geometry. */
   public static String describe(IFMEFeature f)
   {
      StringBuilder s = new StringBuilder("Feature '" + f.getFeatureType() + "'");
      ArrayList<String> names = new ArrayList<>();
      f.getAllAttributeNames(names);
      for (String name : names)
      {
         int type = f.getAttributeType(name);
         String value;
         try
         {
            value = f.getAttributeNullMissingAndType(name).isNull() ? "<null>" : f.getStringAttribute(name);
         }
         catch (Exception e)
         {
            value = "<" + e.getMessage() + ">";
         }
         s.append("\n  ").append(name).append(" (").append(type < kTypeNames.length ? kTypeNames[type] : type)
            .append(") = ").append(value);
      }
      if (!f.getCoordSys().isEmpty())
      {
         s.append("\n  coordinate system: ").append(f.getCoordSys());
      }
      if (f.hasGeometry())
      {
         try
         {
            s.append("\n  geometry: ").append(f.exportGeometryToOGCWKT());
         }
         catch (Exception e)
         {
            s.append("\n  geometry: ").append(f.getGeometry().getClass().getSimpleName());
         }
      }
      return s.toString();
   }

   /** SERVER directive: runs a second mapping file on its own thread; returns once its log has a line containing args[1]. */
   public static void start(String[] args) throws Exception
   {
      Runner runner = new Runner(Path.of(args[0]));
      Thread thread = new Thread(() -> {
         try
         {
            System.out.println(runner.run().size() + " feature(s) from " + args[0]);
         }
         catch (Exception e)
         {
            System.out.println("Translation of " + args[0] + " failed: " + e);
         }
      }, "runner " + args[0]);
      synchronized (kAlongside)
      {
         kAlongside.add(thread);
      }
      thread.start();
      while (args.length > 1 && thread.isAlive() && runner.log().lines().stream().noneMatch(l -> l.contains(args[1])))
      {
         Thread.sleep(20);
      }
   }

   public static void main(String[] args)
   {
      try
      {
         List<Output> out = new Runner(Path.of(args[0])).run();
         System.out.println(out.size() + " feature(s)");
         for (Thread thread : new ArrayList<>(kAlongside))
         {
            thread.join();
         }
         System.exit(0);
      }
      catch (Exception e)
      {
         Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
         System.out.println("Translation failed: " + t);
         System.exit(1);
      }
   }
}
