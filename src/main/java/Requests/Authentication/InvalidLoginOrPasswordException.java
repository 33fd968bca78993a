package Requests.Authentication;

/**
 * The server answered 400: the token is missing or not known.
 */
public class InvalidLoginOrPasswordException extends Exception {
}
