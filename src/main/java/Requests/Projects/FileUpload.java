/*
 * Both fields are only read here; the test decodes id to "docs/new/Acaofinal.txt" for folder
 * "docs/new".
 */
package Requests.Projects;

/**
 * The JSON answer to an upload: the stored file's name, and its id, the Base64 of its path
 * inside the project as downloadFile builds it.
 */
public class FileUpload {

    private String name;
    private String id;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
