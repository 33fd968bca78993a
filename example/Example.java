/*
 * Uploads the file args[3] into the "root" folder of project args[2] on host args[0], using a
 * "Bearer" token built from args[1]. It then reads the stored file back twice: downloadFile gives
 * its text to print, and downloadLargeFile saves it in the working directory, whose size is
 * printed last.
 */
import Requests.Authentication.Token;
import Requests.Projects.FileExplorer;
import Requests.Projects.FileUpload;
import Requests.Projects.Project;

import java.io.File;

/**
 * Uploads a local file into a project's top folder, prints its text back, and saves it again
 * through a link. Arguments: host, access token, project id, local file.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String host = args[0];
        Token token = new Token("Bearer", args[1]);
        Project project = new Project(args[2]);
        File local = new File(args[3]);

        // Later calls use upload.getName(), not local.getName(), because the stored name can
        // differ; the test expects "Ação final!.txt" to be stored as "Acaofinal.txt".
        FileUpload upload = FileExplorer.uploadFile(host, token, project, "root", local.getPath(), local.getName());
        System.out.println("Uploaded as " + upload.getName() + ", id " + upload.getId());
        System.out.println("Its text: " + FileExplorer.downloadFile(host, token, project, "root", upload.getName()));
        FileExplorer.downloadLargeFile(host, token, project, "root", upload.getName(), upload.getName());
        System.out.println("Saved " + upload.getName() + ": " + new File(upload.getName()).length() + " bytes");
    }
}
