// Stand-in for the project back end, which can't be had here: it serves the calls FileExplorer
// makes, on Jersey's JDK HTTP container, over a data folder laid out as data/<project>/<path>.
// Usage: ProjectServer <port> <data folder> <token>=<project>[,<project>...] ...

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

@javax.ws.rs.Path("/")
public class ProjectServer {

    private final Path data;
    private final Map<String, List<String>> grants = new HashMap<>();

    private ProjectServer(Path data, String... grants) {
        this.data = data;
        for (String grant : grants) {
            String[] tokenAndProjects = grant.split("=", 2);
            this.grants.put(tokenAndProjects[0], Arrays.asList(tokenAndProjects[1].split(",")));
        }
    }

    public static void main(String[] args) {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("ProjectServer listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on port (0 takes a free one) and answers it, already serving. */
    public static HttpServer start(int port, Path data, String... grants) {
        ResourceConfig config = new ResourceConfig().register(new ProjectServer(data, grants)).register(MultiPartFeature.class);
        return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), config);
    }

    @POST
    @javax.ws.rs.Path("projects/{project}/files/{folder: .+}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> upload(@HeaderParam("Authorization") String authorization, @PathParam("project") String project, @PathParam("folder") String folder,
            @FormDataParam("file") InputStream content, @FormDataParam("file") FormDataContentDisposition disposition) throws IOException {
        String name = disposition.getFileName();
        String path = folder.equals("root") ? name : folder + "/" + name;
        Path file = projectFolder(authorization, project).resolve(path);
        Files.createDirectories(file.getParent());
        Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        return Map.of("name", name, "id", Base64.getEncoder().encodeToString(path.getBytes()));
    }

    @GET
    @javax.ws.rs.Path("projects/{project}/files/{fileId: .+}")
    @Produces(MediaType.TEXT_PLAIN)
    public String download(@HeaderParam("Authorization") String authorization, @PathParam("project") String project, @PathParam("fileId") String fileId) throws IOException {
        Path file = existing(projectFolder(authorization, project), fileId);
        if (!Files.isDirectory(file)) {
            return Files.readString(file);
        }
        try (Stream<Path> names = Files.list(file)) {
            return names.map(name -> name.getFileName() + "\n").sorted().collect(Collectors.joining());
        }
    }

    @GET
    @javax.ws.rs.Path("projects/{project}/files/{fileId: .+}/link")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> link(@HeaderParam("Authorization") String authorization, @PathParam("project") String project, @PathParam("fileId") String fileId, @Context UriInfo uriInfo) {
        existing(projectFolder(authorization, project), fileId);
        return Map.of("url", uriInfo.getBaseUriBuilder().path("links").path(project).path(fileId).build().toString());
    }

    /** What a link names: the file's bytes, with no Authorization header asked for. */
    @GET
    @javax.ws.rs.Path("links/{project}/{fileId: .+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public File linked(@PathParam("project") String project, @PathParam("fileId") String fileId) {
        return existing(data.resolve(project), fileId).toFile();
    }

    /** 400 for a missing or unknown "Bearer" token, 403 for a token not granted the project. */
    private Path projectFolder(String authorization, String project) {
        List<String> projects = authorization == null || !authorization.startsWith("Bearer ") ? null : grants.get(authorization.substring(7));
        if (projects == null) {
            throw new WebApplicationException(Status.BAD_REQUEST);
        }
        if (!projects.contains(project)) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }
        return data.resolve(project);
    }

    /** The file or folder whose path inside the project is the Base64 fileId; 404 where there is none. */
    private static Path existing(Path projectFolder, String fileId) {
        Path file = projectFolder.resolve(new String(Base64.getDecoder().decode(fileId)));
        if (!Files.exists(file)) {
            throw new WebApplicationException(Status.NOT_FOUND);
        }
        return file;
    }
}
