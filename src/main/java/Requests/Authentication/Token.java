/*
 * Holds a token type and an access token, both set once in the constructor and only read back;
 * Example passes "Bearer" and its token argument.
 */
package Requests.Authentication;

/**
 * The token a caller holds: its type (such as "Bearer") and the access token itself.
 */
public class Token {

    private final String tokenType;
    private final String accessToken;

    public Token(String tokenType, String accessToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
