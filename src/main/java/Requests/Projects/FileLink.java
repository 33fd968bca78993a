/*
 * Nothing in this class sets url; it is only read back.
 */
package Requests.Projects;

/**
 * The JSON answer of the files/{fileId}/link endpoint: a URL that serves the file's bytes.
 */
public class FileLink {

    private String url;

    public String getUrl() {
        return url;
    }
}
