/*
 * Implements ResourceManager over WebDAV-style HTTP, using MKCOL, DELETE, MOVE, GET, PUT and POST,
 * and PROPFIND for listings and metadata. PROPFIND listings are cached per directory relative
 * path, and creating, deleting and uploading patch that cache in place instead of fetching again.
 * Member hrefs become relative paths by cutting off the unescaped host path, and are then matched
 * against Resource.getRelativePath to find sizes, dates and existence. checkResponseErrors maps
 * responses to exceptions, and each request path consumes the response entity in a finally block
 * so the connection is released. Downloads, uploads and posts retry up to RETRIES times.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.XMLEncrypter;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.entities.http.BufferingInputStream;
import de.evbenia.persistence.entities.http.BufferingOutputStream;
import de.evbenia.persistence.entities.http.HttpMkcol;
import de.evbenia.persistence.entities.http.HttpMove;
import de.evbenia.persistence.entities.http.HttpPropFind;
import de.evbenia.persistence.entities.http.RemoteResource;
import de.evbenia.persistence.entities.http.ResponseContainer;
import de.evbenia.persistence.process.ResourceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;

public class HttpResourceManager extends ResourceManager {

  /**
   * Attempt count for GET, PUT and POST, and for the read-backs that verify each PUT.
   */
  private static final int RETRIES = 3;

  public final AuthorizingHttpClient client = new AuthorizingHttpClient();
  /**
   * Maps a directory's relative path to its last PROPFIND result, or to a listing patched locally
   * after mkdir, delete or upload.
   */
  Map<String,ResponseContainer> cache = new HashMap<String,ResponseContainer>();

  /**
   * The cast requires the client's provider to be an HttpCredentialsProvider.
   */
  public void addAuth(Auth auth) {
    ((HttpCredentialsProvider)client.createCredentialsProvider()).addAuth(auth);
  }
  
  public boolean createRootDir(Resource res) throws IOException {
    return mkdirs(res);
  }

  /**
   * A file is replaced by its containing directory. Missing directories are created top-down: for
   * "/a/b/" it sends MKCOL for root/a/ and then root/a/b/. The result is true if any segment
   * existed or was created.
   */
  public boolean mkdirs(Resource res) throws IOException {
    try {
      if (!res.isDirectory()) {
        res = res.getDirectory();
      }
      if (exists(res, true)) {
        return true;
      }
    }
    catch (FileNotFoundException e) {
      //It is save to continue
    }
    Resource iter = getRoot(res);
    if (iter.equals(res)) {
      //We have only a root
      return internalMkdir(res);
    }
    String path = getDirectoryPath(res);
    //Omit leading slash
    path = path.substring(1);
    String[] split = path.split("/");
    boolean exist = false;
    for (int i=0; i < split.length; i++) {
      String segment = split[i];
      iter = iter.createResource(segment + "/");
      exist |= internalMkdir(iter);
    }
    return exist;
  }
  
  /**
   * Only 201 Created counts as creation. 404 and codes of 300 or more throw, and any other code
   * returns false.
   */
  private synchronized boolean internalMkdir(Resource res) throws IOException {
    try {
      if (exists(res, true)) {
        return true;
      }
    }
    catch (FileNotFoundException e) {
      //It is save to continue
    }
    HttpMkcol request = new HttpMkcol(getFullPath(res));
    HttpResponse response = null;
    try {
      response = client.execute(request, res);
      if (response != null) {
        int sc = response.getStatusLine().getStatusCode();
        if (sc == HttpStatus.SC_CREATED) {
          //We update the cache on our own
          Resource parent = res.getParent();
          if (parent == null) {
            parent = res.host.getRootResource();
          }
          ResponseContainer responses = cache.get(parent.getRelativePath());
          RemoteResource rres = new RemoteResource();
          rres.href = new URL(res.getFullPath()).getPath();
          rres.lastModified = new Date();
          if (responses != null) {
            responses.addMember(rres);
          }
          responses = new ResponseContainer(res.host);
          responses.addMember(rres);
          cache.put(res.getRelativePath(), responses);
          return true;
        }
      }
      checkResponseErrors(res, response);
    }
    finally {
      if (response != null) {
        EntityUtils.consume(response.getEntity());
      }
    }
    return false;
  }
  
  public boolean exists(Resource res, boolean force) throws IOException {
    // The listing fetched is the resource itself for a root, the parent for a directory, or the
    // containing directory for a file. A match also copies length and lastModified into res, using
    // 0 for no date.
    Resource parent = res.isRoot()?res:(res.isDirectory()?res.getParent():res.getDirectory());
    ResponseContainer responses = getPropFindResponses(parent, force);
    if (responses != null) {
      String resPath = res.getRelativePath();
      String hostPath = XMLEncrypter.unEscape(res.host.getPath());
      for (RemoteResource rres : responses.getMembers()) {
        // length-1 keeps the leading slash: host path "/dav/" and href "/dav/a/b.txt" give
        // "/a/b.txt".
        String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length() - 1) : rres.href;
        if (resPath.equals(relPath)) {
          res.length = rres.length;
          res.lastModified = rres.lastModified != null ? rres.lastModified.getTime() : 0;
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * A resource already absent, or one whose listing returns 404, counts as deleted without a
   * request. For a BadHttpResponseException, success may be set by a 404, a 409 or the resource
   * being gone, but the exception is still rethrown, so the cache update is skipped. A
   * ClientProtocolException is printed and false is returned.
   */
  public synchronized boolean delete(Resource res) throws IOException {
    boolean success = false;
    try {
      success = !exists(res, true);
    }
    catch (FileNotFoundException e) {
      success = true;
    }
    if (!success) {
      try {
        HttpDelete request = new HttpDelete(getFullPath(res));
        HttpResponse response = null;
        try {
          response = client.execute(request, res);
          checkResponseErrors(res, response);
          success = true;
        }
        catch (FileNotFoundException e) {
          success = true;
        }
        catch (BadHttpResponseException e) {
          if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND 
              || e.getStatusCode() == HttpStatus.SC_CONFLICT) {
            success = true;
          }
          try {
            success |= !exists(res, true);
          }
          catch (IOException e1) {
            //Do nothing
          }
          throw e;
        }
        finally {
          if (response != null) {
            EntityUtils.consume(response.getEntity());
          }
        }
      }
      catch (ClientProtocolException e) {
        e.printStackTrace();
      }
    }
    if (success) {
      //We update cache on out own
      Resource parent = res.isDirectory() ? res.getParent() : res.getDirectory();
      if (parent == null) {
        parent = res.host.getRootResource();
      }
      String relPath = parent.getRelativePath();
      ResponseContainer responses = cache.get(relPath);
      String resPath = res.getRelativePath();
      // Only if the parent listing held the resource are the other keys starting with the parent
      // path dropped. With parent "/a/", keys "/a/b/" and "/a/c/x/" are removed, while "/a/" and
      // "/ab/" stay.
      if (responses != null && responses.removeMember(resPath)) {
        //Cache entries below the parent are invalid
        for(Iterator<String> it=cache.keySet().iterator(); it.hasNext();) {
          String path = it.next();
          if (!path.equals(relPath) && path.startsWith(relPath)) {
            it.remove();
          }
        }
      }
    }
    return success;
  }

  public synchronized void rename(Resource res, String newName) throws IOException {
    HttpMove request = new HttpMove(getFullPath(res));
    Resource newRes = getRenamedResource(res, newName);
    String newFull = new URL(getFullPath(newRes)).toString();
    // Destination must be the absolute URL of the target, built from the renamed resource.
    request.setHeader("Destination", newFull);
    HttpResponse response = null;
    try  {
      response = client.execute(request, res);
      checkResponseErrors(res, response);
    }
    finally {
      if (response != null) {
        EntityUtils.consume(response.getEntity());
      }
    }
    // The path changes only after a successful MOVE; checkResponseErrors throws otherwise.
    res.path = getRelativePath(newRes);
  }
    
  /**
   * Lists with a forced PROPFIND and skips the entry equal to the directory itself. A null listing
   * or a cancel gives an empty list, while an empty listing throws FileNotFoundException.
   */
  public List<Resource> members(Resource res) throws IOException {
    if (!res.isDirectory()) {
      throw new IOException("Cannot get members from a file: " + res.getName());
    }
    List<Resource> result = new ArrayList<Resource>();
    try {
      ResponseContainer responses = getPropFindResponses(res, true);
      if (responses != null) {
        List<RemoteResource> members = responses.getMembers();
        if (members.isEmpty()) {
          throw new FileNotFoundException("Resource " + res.getName());
        }
        String resPath = res.getRelativePath();
        for (RemoteResource rres : members) {
          String hostPath = XMLEncrypter.unEscape(res.host.getPath());
          String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length() - 1) : rres.href;
          if (!resPath.equals(relPath)) {
            Resource member = createResource(getRoot(res), relPath);
            member.length = rres.length;
            member.lastModified = rres.lastModified != null ? rres.lastModified.getTime() : 0;
            result.add(member);
          }
        }
      }
    }
    catch (UserCanceledException e) {
      //result stays empty
    }
    //We sort the HTTP returned lists as if they were local directories
    Collections.sort(result, new Comparator<Resource>() {
      public int compare(Resource o1, Resource o2) {
        //sort by last modified
        long l1 = o1.lastModified;
        long l2 = o2.lastModified;
        // A larger lastModified sorts first: for o1=100 and o2=200 it returns 1, so o2 precedes o1
        // and the newest comes first.
        return l2 - l1 > 0 ? 1 : (l2 == l1 ? 0 : -1);
      }
    });
    return result;
  }

  /**
   * Returns the length of the matching listing member. A missing listing or no match, including a
   * file that does not exist, throws NoConnectionException.
   */
  public long getSize(Resource res) throws IOException {
    ResponseContainer responses = getPropFindResponses(res, true);
    if (responses != null) {
      String resPath = res.getRelativePath();
      for (RemoteResource rres : responses.getMembers()) {
        String hostPath = XMLEncrypter.unEscape(res.host.getPath());
        String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length() - 1) : rres.href;
        if (resPath.equals(relPath)) {
          return rres.length;
        }
      }
    }
    throw new NoConnectionException(getFullPath(res));
  }

  /**
   * The date is taken from the listing and may be null if the server gave none.
   */
  public Date getLastModified(Resource res) throws IOException {
    ResponseContainer responses = getPropFindResponses(res, true);
    if (responses != null) {
      String resPath = res.getRelativePath();
      for (RemoteResource rres : responses.getMembers()) {
        String hostPath = XMLEncrypter.unEscape(res.host.getPath());
        String relPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length() - 1) : rres.href;
        if (resPath.equals(relPath)) {
          return rres.lastModified;
        }
      }
    }
    throw new NoConnectionException(getFullPath(res));
  }
  
  public void setLastModified(Resource res, Date date) {
    // Does nothing
  }

  public synchronized InputStream getInputStream(Resource res) throws IOException {
    if (res.isDirectory()) {
      throw new IOException("Cannot get input stream from a directory: " + res.getName());
    }
    HttpResponse response = null;
    InputStream is = null;
    BufferingInputStream bis = null;
    Exception ex = null;
    // i lives outside the loop so the check after it can tell whether every attempt failed.
    int i = 1;
    for(; i <= RETRIES; i++) {
      try {
        HttpGet request = new HttpGet(getFullPath(res));
        response = client.execute(request, res);
        checkResponseErrors(res, response);
        // A 204 stops retrying with no stream, ending in the final IOException below.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
          break;
        }
        HttpEntity entity = response.getEntity();
        long length = entity.getContentLength();
        if (length > Integer.MAX_VALUE) {
          throw new IOException("Cannot handle input larger than "
                  + Integer.MAX_VALUE + " bytes");
        }
        // Only failures while reading the body are retried; errors from checkResponseErrors and
        // the size check propagate at once.
        try {
          is = entity.getContent();
          bis = new BufferingInputStream(res).fill(is, (int) length);
          break;
        }
        catch (IOException e) {
          ex = e;
        }
        catch (IllegalStateException e) {
          ex = e;
        }
      }
      finally {
        if (response != null) {
          EntityUtils.consume(response.getEntity());
        }
      }
    }
    // i passes RETRIES only when every attempt hit a read failure, because success and 204 break
    // out early.
    if (i > RETRIES) {
      throw new IOException("Loading of '" + res.getName() + "' failed "
          + "even after 3rd trial.", ex);
    }
    if (bis != null) {
      return bis;
    }
    throw new IOException("Could not get input stream for " + getRelativePath(res));
  }
  
  /**
   * Missing buffered output is logged and an empty buffer is skipped. Each PUT is checked by
   * reading the file back up to RETRIES times: a length mismatch leaves the inner loop for a new
   * PUT, a byte mismatch reads again at once, and an IOException waits 2, 4, then 6 seconds. After
   * RETRIES PUTs without a match it throws.
   */
  public synchronized void sendContent(Resource res) throws IOException {
    BufferingOutputStream os = outPutStreams.get(res);
    if (os == null || (os.size() == 0)) {
      if (os == null) {
        Logger.logInternalError(this, 
            "No output stream to send content of resource " + res + " "
            + " at " + SimpleDateFormat.getInstance().format(new Date())
            , null);
      }
      return;
    }
    HttpResponse response = null;
    //It might happen that the directory does not yet exist, when the first client writes to a new file
    mkdirs(res);
    for (int i=1; i <= RETRIES; i++) {
      try {
        HttpPut request = new HttpPut(getFullPath(res));
        request.setEntity(os.getHttpEntity());
        request.setHeader("Content-Type", "application/octet-stream");
        response = client.execute(request, res);
        //A conflict is not treated as an error
        if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_CONFLICT) {
          checkResponseErrors(res, response);
        }
      }
      finally {
        if (response != null) {
          EntityUtils.consume(response.getEntity());
        }
      }
      for (int j=1; j <= RETRIES; j++) {
        try {
          // getInputStream in this class returns a BufferingInputStream, so the cast holds.
          BufferingInputStream bis = (BufferingInputStream)getInputStream(res);
          if (bis.available() != os.size())
            break; // length does not match, repeat put
          if (!os.checkSameBytes(bis)) {
            continue; // any bytes different, try again
          }
          //If we are here, the envelope seems to have been sent completly
          //We should update cache info
          ResponseContainer responses = cache.get(res.getDirectory().getRelativePath());
          if (responses != null) {
            RemoteResource rres = new RemoteResource();
            rres.href = new URL(res.getFullPath()).getPath();
            rres.length = bis.available();
            rres.lastModified = new Date();
            responses.addMember(rres);
          }
          outPutStreams.remove(res);
          return;
        }
        catch (IOException e) {
          //Maybe sending is not yet finished, try again in a bit
          try {
            Thread.sleep(2000 * j);
          } catch (InterruptedException e1) {
            //Do nothing
          }
        }
      }
    }
    throw new IOException("Saving of " + res.getName()+ " failed " 
        + "even after 3rd trial.");
  }

  /**
   * Sends xml as an octet-stream body and returns the response body as a string, or null for 204
   * or no body. 409 does not count as an error. A failure reading the body skips to the next
   * attempt; other IOExceptions are rethrown at once.
   */
  public String post(Resource res, String xml) throws IOException {
    HttpResponse response = null;
    InputStream is = null;
    BufferingInputStream bis = null;
    String content = null;
    BufferingOutputStream os = new BufferingOutputStream(res);
    os.write(StringUtil.toByteArray(xml));
    for (int i=1; i <= RETRIES; i++) {
      bis = null;
      content = null;
      try {
        HttpPost request = new HttpPost(getFullPath(res));
        request.setEntity(os.getHttpEntity());
        request.setHeader("Content-Type", "application/octet-stream");
        response = client.execute(request, res);
        if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
          HttpEntity entity = response.getEntity();
          long length = entity.getContentLength();
          if (length > Integer.MAX_VALUE) {
            throw new IOException("Cannot handle input larger than " + Integer.MAX_VALUE + " bytes");
          }
          try {
            is = entity.getContent();
            bis = new BufferingInputStream(res).fill(is, (int) length);
          }
          catch (IOException e) {
            continue;
          }
          catch (IllegalStateException e) {
            continue;
          }
        }
        if (bis != null) {
          // The body is read before the status check, so an error response's body is kept for the
          // exception.
          content = FileUtil.read(bis);
        }
        //A conflict is not treated as an error
        if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_CONFLICT) {
          checkResponseErrors(res, response);
        }
        return content;
     }
     catch (IOException e) {
       // content is still null when the failure came before the body was read.
       if (e instanceof BadHttpResponseException) {
         ((BadHttpResponseException)e).reason = content;
       }
       throw e;
     }
     finally {
       if (response != null) {
         EntityUtils.consume(response.getEntity());
       }
     }
    }
    throw new IOException("PUT " + res.getName()+ " failed "
        + "even after 3rd trial.");
  }

  /**
   * Null means no response and gives NoConnectionException; 404 gives FileNotFoundException, codes
   * of 300 or more give BadHttpResponseException, and 1xx and 2xx pass.
   */
  private void checkResponseErrors(Resource res, HttpResponse response) throws IOException {
    if (response == null) {
      throw new NoConnectionException(getFullPath(res));
    }
    int sc = response.getStatusLine().getStatusCode();
    if (sc == HttpStatus.SC_NOT_FOUND) {
      throw new FileNotFoundException(res.toString());
    }
    if (sc >= HttpStatus.SC_MULTIPLE_CHOICES) {
      throw new BadHttpResponseException(sc);
    }
  }

  private synchronized ResponseContainer getPropFindResponses(Resource res, boolean force) throws IOException {
    // A directory is listed itself and a file through its directory, falling back to the host
    // root.
    Resource parent = res.isDirectory() ? res : res.getDirectory();
    if (parent == null) {
      parent = res.host.getRootResource();
    }
    ResponseContainer responses = null;
    String resPath = parent.getRelativePath();
    // force always issues a PROPFIND; otherwise the cache is used when it has the path. A null
    // response or a 404 returns null, and an empty result clears the entry but is still returned.
    if (force || !cache.containsKey(resPath)) {
      HttpResponse response = null;
      try {
        HttpPropFind request = new HttpPropFind(getFullPath(parent));
        response = client.execute(request, parent);
        if (response == null) {
          return null;
        }
        checkResponseErrors(parent, response);
        responses = HttpPropFind.getResponses(response);
        if (responses.isEmpty()) {
          cache.remove(resPath);
        }
        else {
          cache.put(resPath, responses);
        }
      }
      catch (FileNotFoundException e) {
        return null;
      }
      finally {
        if (response != null) {
          EntityUtils.consume(response.getEntity());
        }
      }
    }
    else {
      //Retrieve cache entry
      responses = cache.get(resPath);
    }
    return responses;
  }

}
