/*
 * Stand-in for the host library's Dropbox entry point (the host library cannot be had here): makes an
 * IDropboxClient on the Dropbox SDK (com.dropbox.core). When the system property fme.dropbox.endpoint
 * is set (e.g. http://127.0.0.1:PORT, the stand-in server COM.elrolix.fme.host.DropboxServer), every
 * request goes there instead of the Dropbox hosts.
 */
package COM.elrolix.fmeserver.plugin.dropbox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.utility.ILogger;

public class Dropbox
{
   public static IDropboxClient createClient(ILogger logger, String accessToken, IFMEProxyConfig proxy)
   {
      StandardHttpRequestor.Config.Builder config = StandardHttpRequestor.Config.builder();
      String proxyAuthorization = null;
      if (proxy != null && proxy.isEnabled())
      {
         config.withProxy(new Proxy("socks".equalsIgnoreCase(proxy.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
            new InetSocketAddress(proxy.getHost(), proxy.getPort())));
         if (proxy.getCredentials() != null)
         {
            proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString((proxy.getCredentials().getUserName() + ":"
               + proxy.getCredentials().getPassword()).getBytes(StandardCharsets.UTF_8));
         }
      }
      String endpoint = System.getProperty("fme.dropbox.endpoint");
      String authorization = proxyAuthorization;
      StandardHttpRequestor requestor = new StandardHttpRequestor(config.build())
      {
         @Override
         protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException
         {
            HttpURLConnection conn = super.prepRequest(endpoint == null ? url : url.replaceFirst("^https://[^/]+", endpoint), headers, streaming);
            if (authorization != null)
            {
               conn.setRequestProperty("Proxy-Authorization", authorization);
            }
            return conn;
         }
      };
      return new Client(new DbxClientV2(DbxRequestConfig.newBuilder("fme-dropbox").withHttpRequestor(requestor).build(), accessToken));
   }

   private static class Client implements IDropboxClient
   {
      private final DbxClientV2 client_;

      Client(DbxClientV2 client)
      {
         client_ = client;
      }

      /** The API names the root "" and every other path without a trailing slash. */
      private static String api(String path)
      {
         return path.equals("/") ? "" : path;
      }

      /** Runs a call, turning a missing path into FileNotFoundException and a refused call into FMEDropboxException. */
      private interface Call<T>
      {
         T run() throws Exception;
      }

      private static <T> T call(String path, Call<T> call) throws Exception
      {
         try
         {
            return call.run();
         }
         catch (GetMetadataErrorException e)
         {
            throw e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound() ? notFound(path, e) : e;
         }
         catch (ListFolderErrorException e)
         {
            throw e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound() ? notFound(path, e) : e;
         }
         catch (DeleteErrorException e)
         {
            throw e.errorValue.isPathLookup() && e.errorValue.getPathLookupValue().isNotFound() ? notFound(path, e) : e;
         }
         catch (DownloadErrorException e)
         {
            throw e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound() ? notFound(path, e) : e;
         }
         catch (BadRequestException e)
         {
            throw new FMEDropboxException(e.getMessage(), 400, e);
         }
         catch (InvalidAccessTokenException e)
         {
            throw new FMEDropboxException(e.getMessage(), 401, e);
         }
      }

      private static FileNotFoundException notFound(String path, DbxException e)
      {
         FileNotFoundException f = new FileNotFoundException(path);
         f.initCause(e);
         return f;
      }

      private Metadata metadata(String path) throws Exception
      {
         return api(path).isEmpty() ? null : call(path, () -> client_.files().getMetadata(path));
      }

      @Override
      public boolean fileExists(String path) throws Exception
      {
         try
         {
            metadata(path);
            return true;
         }
         catch (FileNotFoundException e)
         {
            return false;
         }
      }

      @Override
      public boolean isFile(String path) throws Exception
      {
         return metadata(path) instanceof FileMetadata;
      }

      @Override
      public int getNumberOfEntriesInPath(String path) throws Exception
      {
         return listObjectsInPath(path).size();
      }

      @Override
      public void deleteFileOrFolder(String path) throws Exception
      {
         call(path, () -> client_.files().deleteV2(path));
      }

      @Override
      public List<FMEMetadata> listObjectsInPath(String path) throws Exception
      {
         return list(path, false);
      }

      @Override
      public List<FMEMetadata> listObjectsInPathRecursive(String path) throws Exception
      {
         return list(path, true);
      }

      private List<FMEMetadata> list(String path, boolean recursive) throws Exception
      {
         List<FMEMetadata> list = new ArrayList<>();
         ListFolderResult result = call(path, () -> client_.files().listFolderBuilder(api(path)).withRecursive(recursive).start());
         while (true)
         {
            for (Metadata m : result.getEntries())
            {
               FMEMetadata md = new FMEMetadata();
               md.name = m.getName();
               md.path = m.getPathDisplay();
               md.type = m instanceof FileMetadata ? FMEMetadata.ObjectType.FILE
                  : m instanceof FolderMetadata ? FMEMetadata.ObjectType.FOLDER : FMEMetadata.ObjectType.OTHER;
               if (m instanceof FileMetadata f)
               {
                  md.numBytes = f.getSize();
                  md.revision = f.getRev();
                  md.modTime = f.getServerModified();
               }
               list.add(md);
            }
            if (!result.getHasMore())
            {
               return list;
            }
            String cursor = result.getCursor();
            result = call(path, () -> client_.files().listFolderContinue(cursor));
         }
      }

      @Override
      public void uploadFile(String path, InputStream data) throws Exception
      {
         call(path, () -> client_.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(data));
      }

      @Override
      public void createFolder(String path) throws Exception
      {
         try
         {
            call(path, () -> client_.files().createFolderV2(path));
         }
         catch (CreateFolderErrorException e)
         {
            if (!(e.errorValue.isPath() && e.errorValue.getPathValue().isConflict()))
            {
               throw e;
            }
         }
      }

      @Override
      public String createSharedLink(String path) throws Exception
      {
         try
         {
            return call(path, () -> client_.sharing().createSharedLinkWithSettings(path)).getUrl();
         }
         catch (CreateSharedLinkWithSettingsErrorException e)
         {
            if (e.errorValue.isSharedLinkAlreadyExists() && e.errorValue.getSharedLinkAlreadyExistsValue() != null
               && e.errorValue.getSharedLinkAlreadyExistsValue().isMetadata())
            {
               return e.errorValue.getSharedLinkAlreadyExistsValue().getMetadataValue().getUrl();
            }
            throw e;
         }
      }

      @Override
      public void downloadFile(String path, OutputStream out) throws Exception
      {
         call(path, () -> client_.files().download(path).download(out));
      }
   }
}
