/*
 * Wraps a project id set once and read back by getId.
 */
package Requests.Projects;

public class Project {

    private final String id;

    public Project(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
