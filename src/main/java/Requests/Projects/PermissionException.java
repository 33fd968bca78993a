package Requests.Projects;

/**
 * The server answered 403: the token is not granted the project.
 */
public class PermissionException extends Exception {
}
