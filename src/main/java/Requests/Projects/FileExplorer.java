/*
 * Wraps a project file REST API with Jersey client calls: upload a local file as multipart form
 * data, fetch a file's body as a string, or fetch a download link and stream the linked content to
 * a local file. Each call builds its own client, targets projects/{id}/files/..., sends an
 * Authorization header built from the token, and closes the client in a finally block. HTTP 403
 * and 404 map to checked exceptions in all three calls, and the two download calls also map 400.
 * The download calls address a file by the Base64 text of its path inside the project, while
 * upload sanitizes the file name before sending it.
 */
package Requests.Projects;

import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.Normalizer;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

public class FileExplorer {

    /**
     * Matches runs of combining marks, modifier letters (Lm) and modifier symbols (Sk); it is
     * applied only after NFD decomposition, which is what splits an accent off its base letter.
     */
    private static final Pattern DIACRITICS_AND_FRIENDS
            = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+");

    /**
     * Posts to projects/{id}/files/{projectFolderPath} and parses the reply as a FileUpload; any
     * status other than 403 and 404 goes on to that parse.
     */
    public static FileUpload uploadFile(String host, Token token, Project project, String projectFolderPath, String localFilePath, String fileName) throws Requests.Projects.ProjectOrFileNotFoundException, Requests.Projects.PermissionException  {
        //Create a FileDataBodyPart which we will use to upload a literal file. 
        FileDataBodyPart filePart = new FileDataBodyPart("file", new File(localFilePath));
        // Declared as null outside the try so the finally block can tell which objects were
        // actually created before a failure.
        MultiPart multipartEntity = null;
        FormDataMultiPart form = null;
        Client client = null;
        try {   
            //Create a client
            client = ClientBuilder.newClient();
            WebTarget webTarget = client.target(host).register(MultiPartFeature.class);
            //Set meta data for file that will be used when uploading
            filePart.setContentDisposition(FormDataContentDisposition.name("file").fileName(validateFileName(fileName)).build());
            //Create multipart form for upload file.
            form = new FormDataMultiPart();
            form.field("uploadType", "multipart");
            multipartEntity = form.bodyPart(filePart);
            
            //invoke action for upload file.
            Response response = webTarget.path("projects").path(project.getId()).path("files").path(projectFolderPath).request(MediaType.APPLICATION_JSON + ";charset=UTF-8").header("Authorization", "Bearer " + token.getAccessToken()).post(Entity.entity(multipartEntity, "multipart/form-data"));
            int status = response.getStatus();
            if (status == Response.Status.FORBIDDEN.getStatusCode()) {
                throw new PermissionException();
            } else if (status == Response.Status.NOT_FOUND.getStatusCode()) {
                throw new ProjectOrFileNotFoundException();
            }

            // The upload call fixes the scheme to "Bearer", whereas both download calls use the
            // token's own type.
            return response.readEntity(FileUpload.class);
        }
        finally {
            // Close errors are swallowed so they cannot replace the result or the exception
            // already leaving the try block.
            if (multipartEntity != null) {
                //close multipart file.
                try {
                    multipartEntity.close();
                }
                catch (IOException e) { }
                multipartEntity = null;
            }
            if (form != null) {
                //close multipart form file.
                try {
                    form.close();
                }
                catch (IOException e) { }
                form = null;
            }
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Drops spaces, quotes, slashes, brackets, backslash and the other listed symbols, then
     * removes accents; dots, hyphens and underscores survive. For example, "Relatório final
     * (v2).pdf" becomes "Relatoriofinalv2.pdf". fileName must not be null.
     */
    private static String validateFileName(String fileName) {
        fileName = fileName.replaceAll("[ \"'!@#$%¨&*()+`´{}^~:;?/°><,|\\[\\]\\\\]", "");
        return stripDiacritics(fileName);
    }

    /**
     * NFD rewrites "ó" as "o" plus a combining acute accent, which the pattern then deletes.
     */
    private static String stripDiacritics(String text) {
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        text = DIACRITICS_AND_FRIENDS.matcher(text).replaceAll("");
        return text;
    }

    /**
     * Returns the body as a string on 200 and throws on 400, 403 and 404; any other status closes
     * the client and returns null.
     */
    public static String downloadFile(String host, Token token, Project project, String projectFolderPath, String fileName) throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException  {
        //Create a client
        Client client = ClientBuilder.newClient();
        WebTarget webTarget = client.target(host);
        
        //The file id is the Base64 of its path inside the project
        String fileId = Base64.getEncoder().encodeToString(
                                    projectFolderPath.equals("root") ? 
                                       fileName.getBytes() : (projectFolderPath + ((fileName == null) ? "" : ("/" + fileName))).getBytes()
        );
        // For the folder "root" the id is the bare file name, which must be non-null there;
        // otherwise it is folder + "/" + name, or the folder alone when name is null. For example,
        // "docs" and "a.txt" encode "docs/a.txt" to "ZG9jcy9hLnR4dA==". getBytes uses the platform
        // default charset.
        WebTarget fileTarget = webTarget.path("projects").path(project.getId()).path("files").path(fileId);
        
        Invocation.Builder invocationBuilder = fileTarget.request();
        Response response = invocationBuilder.header("Authorization", token.getTokenType() + " " + token.getAccessToken()).get();
        try {
            int status = response.getStatus();
            if (status == Response.Status.OK.getStatusCode()) {
                String file = response.readEntity(String.class);
                return file;
            } else if (status == Response.Status.BAD_REQUEST.getStatusCode()) {
                throw new InvalidLoginOrPasswordException();
            } else if (status == Response.Status.FORBIDDEN.getStatusCode()) {
                throw new PermissionException();
            } else if (status == Response.Status.NOT_FOUND.getStatusCode()) {
                throw new ProjectOrFileNotFoundException();
            }
        } finally {
            client.close();
        }
        
        return null;
    }

    /**
     * Asks the API for a FileLink as JSON, then reads the linked URL directly, without the
     * Authorization header, and writes its bytes to destinFileName.
     */
    public static void downloadLargeFile(String host, Token token, Project project, String projectFolderPath, String fileName, String destinFileName) throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException  {
        //Create a client
        Client client = ClientBuilder.newClient();
        WebTarget webTarget = client.target(host);
        
        //The file id is the Base64 of its path inside the project
        String fileId = Base64.getEncoder().encodeToString(
                                    projectFolderPath.equals("root") ? 
                                       fileName.getBytes() : (projectFolderPath + ((fileName == null) ? "" : ("/" + fileName))).getBytes()
        );
        // Uses the same Base64 id rule as downloadFile, with "link" appended to request a URL
        // instead of the content.
        WebTarget linkTarget = webTarget.path("projects").path(project.getId()).path("files").path(fileId).path("link");
        
        Invocation.Builder invocationBuilder = linkTarget.request(MediaType.APPLICATION_JSON + ";charset=UTF-8");
        Response response = invocationBuilder.header("Authorization", token.getTokenType() + " " + token.getAccessToken()).get();
        try {
            int status = response.getStatus();
            if (status == Response.Status.OK.getStatusCode()) {
                FileLink link = response.readEntity(FileLink.class);
            
                try {
                    File file = new File(destinFileName);
                    // getAbsoluteFile makes sure a bare relative name still has a parent directory
                    // to create.
                    file.getAbsoluteFile().getParentFile().mkdirs(); 
                    // If the file already exists this returns false, and the FileOutputStream
                    // below then truncates it before writing.
                    file.createNewFile();
                    URL website = new URL(link.getUrl());
                    try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                            FileOutputStream fos = new FileOutputStream(destinFileName)) {
                        // Writes from position 0 and, because the source is a blocking stream,
                        // keeps copying until that stream ends; the huge count only sets an upper
                        // limit.
                        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    }
                }
                catch (MalformedURLException e) {
                    // I/O failures are wrapped as unchecked so the method still declares only the
                    // three API exceptions.
                    throw new UncheckedIOException(e);
                }   
                catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }  
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            
            } else if (status == Response.Status.BAD_REQUEST.getStatusCode()) {
                throw new InvalidLoginOrPasswordException();
            } else if (status == Response.Status.FORBIDDEN.getStatusCode()) {
                throw new PermissionException();
            } else if (status == Response.Status.NOT_FOUND.getStatusCode()) {
                throw new ProjectOrFileNotFoundException();
            }
        } finally {
            // Runs for every status, including ones not handled above, which then return with no
            // file written.
            client.close();
        }
        
    }
}
