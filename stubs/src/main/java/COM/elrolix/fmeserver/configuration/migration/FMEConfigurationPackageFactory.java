/*
 * Stand-in for the server library's package factory (the library cannot be had here): reads and writes
 * properties, filters and item trees as XML (dom4j), a single item as JSON (org.json), and the
 * package as a .fsconfig zip: entry package.xml (<fsconfig> with <properties> and <package>) and one
 * entry files/<n>_<name> per item file, named by the file's path attribute in package.xml.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;

public class FMEConfigurationPackageFactory
{
   private static final String kPackageEntry = "package.xml";
   private static final String kFilesFolder = "files/";

   /** Properties from the <property category="..." name="...">value</property> children of an element. */
   public static IFMEPropertyAccessor buildProperties(Element element)
   {
      IFMEPropertyAccessor properties = new FMEPropertyAccessor();
      for (Element property : element.elements("property"))
      {
         properties.setProperty(property.attributeValue("category"), property.attributeValue("name"), property.getText());
      }
      return properties;
   }

   /** A package from a <package> element of <item> elements. */
   public static IFMEConfigurationPackage buildPackage(Node pkgNode, IFMEPropertyAccessor properties)
   {
      IFMEConfigurationPackage pkg = new FMEConfigurationPackage(properties);
      for (IFMEConfigurationItem item : buildItems((Element) pkgNode, null))
      {
         pkg.addItem(item);
      }
      return pkg;
   }

   /** The item tree as the XML text of a <package> element. */
   public static String serializePackage(IFMEConfigurationPackage pkg)
   {
      return packageElement(pkg, null).asXML();
   }

   public static IFMEConfigurationFilter buildFilter(Node filterNode)
   {
      Element element = (Element) filterNode;
      IFMEConfigurationFilter filter = new FMEConfigurationFilter(element.attributeValue("name"));
      addFilters(filter, element);
      return filter;
   }

   private static void addFilters(IFMEConfigurationFilter filter, Element element)
   {
      for (Element child : element.elements("filter"))
      {
         addFilters(filter.add(child.attributeValue("name")), child);
      }
   }

   /** The filter as <filter name="..."> elements, nested like the filter. */
   public static Element serializeFilterElement(IFMEConfigurationFilter filter)
   {
      Element element = DocumentHelper.createElement("filter");
      element.addAttribute("name", filter.getName());
      for (IFMEConfigurationFilter child : filter.getChildren())
      {
         element.add(serializeFilterElement(child));
      }
      return element;
   }

   /** The item with its dependencies and file descriptors, without its children, as JSON. */
   public static String serializeItemOnly(IFMEConfigurationItem item)
   {
      JSONArray dependencies = new JSONArray();
      for (IFMEConfigurationItemDependency dependency : item.getDependencies())
      {
         dependencies.put(new JSONObject().put("uri", dependency.getURI()).put("type", dependency.getType().toString()));
      }
      JSONArray files = new JSONArray();
      for (IFMEConfigurationItemFile file : item.getFiles())
      {
         files.put(new JSONObject().put("name", file.getName()).put("type", file.getType()).put("uri", file.getURI()));
      }
      return new JSONObject().put("type", item.getType()).put("name", item.getName()).put("uri", item.getURI())
         .put("dependencies", dependencies).put("files", files).toString();
   }

   /** The item that serializeItemOnly wrote, without children and without file contents. */
   public static IFMEConfigurationItem buildItem(String content) throws FMEConfigurationException
   {
      try
      {
         JSONObject json = new JSONObject(content);
         IFMEConfigurationItem item = new FMEConfigurationItem(json.getString("type"), json.getString("name"), json.getString("uri"));
         JSONArray dependencies = json.optJSONArray("dependencies");
         for (int i = 0; dependencies != null && i < dependencies.length(); i++)
         {
            JSONObject dependency = dependencies.getJSONObject(i);
            item.getDependencies().add(new FMEConfigurationItemDependency(dependency.getString("uri"),
               IFMEConfigurationItemDependency.Type.valueOf(dependency.getString("type").toUpperCase())));
         }
         JSONArray files = json.optJSONArray("files");
         for (int i = 0; files != null && i < files.length(); i++)
         {
            JSONObject file = files.getJSONObject(i);
            item.getFiles().add(new FMEConfigurationItemFile(file.getString("name"), file.getString("type"), file.getString("uri")));
         }
         return item;
      }
      catch (JSONException | IllegalArgumentException | NullPointerException e)
      {
         throw new FMEConfigurationException("Invalid configuration item: " + e.getMessage(), e);
      }
   }

   /** Writes the package, with the bytes of every item file, to a zip file. */
   public static void toZip(IFMEConfigurationPackage pkg, File zip) throws FMEConfigurationException
   {
      List<IFMEConfigurationItemFile> files = new ArrayList<>();
      Element root = DocumentHelper.createElement("fsconfig");
      Element properties = root.addElement("properties");
      if (pkg.getProperties() instanceof FMEPropertyAccessor)
      {
         for (Map.Entry<String, Map<String, String>> category : ((FMEPropertyAccessor) pkg.getProperties()).asMap().entrySet())
         {
            for (Map.Entry<String, String> property : category.getValue().entrySet())
            {
               properties.addElement("property").addAttribute("category", category.getKey())
                  .addAttribute("name", property.getKey()).setText(property.getValue() == null ? "" : property.getValue());
            }
         }
      }
      root.add(packageElement(pkg, files));
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
      {
         out.putNextEntry(new ZipEntry(kPackageEntry));
         out.write(DocumentHelper.createDocument(root).asXML().getBytes("UTF-8"));
         for (int i = 0; i < files.size(); i++)
         {
            File file = files.get(i).getFile();
            if (file == null)
            {
               throw new IOException("No content for file " + files.get(i).getURI());
            }
            out.putNextEntry(new ZipEntry(zipPath(i, files.get(i))));
            Files.copy(file.toPath(), out);
         }
      }
      catch (IOException e)
      {
         throw new FMEConfigurationException("Unable to write " + zip + ": " + e, e);
      }
   }

   /**
    * Reads a package zip and extracts its files into extractDir. Every item file points at its
    * extracted path, also when the zip lacks that entry (the reader then reports the file missing).
    */
   public static IFMEConfigurationPackage fromZip(File zip, String extractDir) throws FMEConfigurationException
   {
      try (ZipFile zipFile = new ZipFile(zip))
      {
         Element root = readPackageXml(zipFile);
         File dir = new File(extractDir);
         IFMEConfigurationPackage pkg = new FMEConfigurationPackage(buildProperties(root.element("properties")));
         for (IFMEConfigurationItem item : buildItems(root.element("package"), dir))
         {
            pkg.addItem(item);
         }
         Enumeration<? extends ZipEntry> entries = zipFile.entries();
         while (entries.hasMoreElements())
         {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (name.startsWith(kFilesFolder) && name.indexOf('/', kFilesFolder.length()) < 0 && !name.contains(".."))
            {
               File target = new File(dir, name);
               target.getParentFile().mkdirs();
               try (InputStream in = zipFile.getInputStream(entry))
               {
                  Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
               }
            }
         }
         return pkg;
      }
      catch (IOException | DocumentException e)
      {
         throw new FMEConfigurationException("Unable to read " + zip + ": " + e, e);
      }
   }

   /** The names of the package's top-level items (its categories), read without extracting files. */
   public static List<String> extractFilter(File zip) throws FMEConfigurationException
   {
      try (ZipFile zipFile = new ZipFile(zip))
      {
         List<String> categories = new ArrayList<>();
         for (Element item : readPackageXml(zipFile).element("package").elements("item"))
         {
            categories.add(item.attributeValue("name"));
         }
         return categories;
      }
      catch (IOException | DocumentException e)
      {
         throw new FMEConfigurationException("Unable to read " + zip + ": " + e, e);
      }
   }

   private static Element readPackageXml(ZipFile zipFile) throws IOException, DocumentException
   {
      ZipEntry entry = zipFile.getEntry(kPackageEntry);
      if (entry == null)
      {
         throw new IOException("No " + kPackageEntry + " in the package");
      }
      try (InputStream in = zipFile.getInputStream(entry))
      {
         Document doc = new SAXReader().read(in);
         if (doc.getRootElement().element("package") == null)
         {
            throw new DocumentException("No package element in " + kPackageEntry);
         }
         return doc.getRootElement();
      }
   }

   private static String zipPath(int index, IFMEConfigurationItemFile file)
   {
      return kFilesFolder + index + "_" + String.valueOf(file.getName()).replaceAll("[^A-Za-z0-9._-]", "_");
   }

   /** A <package> element of the item tree; with files given, each file gets its zip path and is collected. */
   private static Element packageElement(IFMEConfigurationPackage pkg, List<IFMEConfigurationItemFile> files)
   {
      Element element = DocumentHelper.createElement("package");
      for (IFMEConfigurationItem item : pkg.getItems())
      {
         addItemElement(element, item, files);
      }
      return element;
   }

   private static void addItemElement(Element parent, IFMEConfigurationItem item, List<IFMEConfigurationItemFile> files)
   {
      Element element = parent.addElement("item").addAttribute("type", item.getType()).addAttribute("name", item.getName())
         .addAttribute("uri", item.getURI());
      for (IFMEConfigurationItemDependency dependency : item.getDependencies())
      {
         element.addElement("dependency").addAttribute("uri", dependency.getURI()).addAttribute("type", dependency.getType().toString());
      }
      for (IFMEConfigurationItemFile file : item.getFiles())
      {
         Element fileElement = element.addElement("file").addAttribute("name", file.getName()).addAttribute("type", file.getType())
            .addAttribute("uri", file.getURI());
         if (files != null)
         {
            fileElement.addAttribute("path", zipPath(files.size(), file));
            files.add(file);
         }
      }
      for (IFMEConfigurationItem child : item.getItems())
      {
         addItemElement(element, child, files);
      }
   }

   /** The <item> children of an element; with extractDir given, each file points at its path there. */
   private static List<IFMEConfigurationItem> buildItems(Element parent, File extractDir)
   {
      List<IFMEConfigurationItem> items = new ArrayList<>();
      for (Element element : parent.elements("item"))
      {
         IFMEConfigurationItem item = new FMEConfigurationItem(element.attributeValue("type"), element.attributeValue("name"),
            element.attributeValue("uri"));
         for (Element dependency : element.elements("dependency"))
         {
            item.getDependencies().add(new FMEConfigurationItemDependency(dependency.attributeValue("uri"),
               IFMEConfigurationItemDependency.Type.valueOf(dependency.attributeValue("type").toUpperCase())));
         }
         for (Element fileElement : element.elements("file"))
         {
            IFMEConfigurationItemFile file = new FMEConfigurationItemFile(fileElement.attributeValue("name"),
               fileElement.attributeValue("type"), fileElement.attributeValue("uri"));
            String path = fileElement.attributeValue("path");
            if (extractDir != null && path != null)
            {
               file.setFile(new File(extractDir, path));
            }
            item.getFiles().add(file);
         }
         for (IFMEConfigurationItem child : buildItems(element, extractDir))
         {
            item.addItem(child);
         }
         items.add(item);
      }
      return items;
   }
}
