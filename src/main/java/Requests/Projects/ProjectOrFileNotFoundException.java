package Requests.Projects;

/**
 * The server answered 404: the project, folder or file does not exist.
 */
public class ProjectOrFileNotFoundException extends Exception {
}
