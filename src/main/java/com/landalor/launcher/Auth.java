/*
 * Logs a user in by POSTing credentials as JSON to a server's /auth/authenticate endpoint and
 * turns the reply into an AuthResult. The reply's access token and one profile's id and name are
 * required, and a client token is optional. An id of 32 hex digits is rewritten in dashed
 * 8-4-4-4-12 form. Every failure, whether an HTTP error, a network fault or a malformed reply,
 * comes out as an AuthenticationException with a short message.
 */
package com.landalor.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Authentication with auth servers using the standard authentication protocol.
 */
public final class Auth {

    /**
     * One default Gson instance is shared by all calls, both to serialize the request and to parse
     * replies.
     */
    private static final Gson gson = new Gson();

    /**
     * Authentication result containing access token and user info.
     */
    public static class AuthResult {
        private final String accessToken;
        private final String uuid;
        private final String username;
        private final String clientToken;

        public AuthResult(String accessToken, String uuid, String username, String clientToken) {
            this.accessToken = accessToken;
            this.uuid = uuid;
            this.username = username;
            this.clientToken = clientToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getUuid() {
            return uuid;
        }

        public String getUsername() {
            return username;
        }

        public String getClientToken() {
            return clientToken;
        }

        @Override
        public String toString() {
            // Shows only the first 8 characters of a longer id followed by "...", and leaves out
            // both tokens. A 36-character dashed id prints as its first group plus "...".
            String shortUuid = uuid.length() > 8 ? uuid.substring(0, 8) + "..." : uuid;
            return "AuthResult(username='" + username + "', uuid='" + shortUuid + "')";
        }
    }

    /**
     * Authentication error exception.
     */
    public static class AuthenticationException extends Exception {
        public AuthenticationException(String message) {
            super(message);
        }

        public AuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Make authentication request to the standard authentication protocol authentication endpoint.
     */
    private static AuthResult requestAuthentication(String authServer, String username, String password) throws AuthenticationException {
        // Normalize auth server URL
        String normalizedAuthServer = authServer.replaceAll("/+$", "");
        // Trailing slashes were stripped above, so "host/" and "host//" both become
        // "host/auth/authenticate" with no doubled slash.
        String url = normalizedAuthServer + "/auth/authenticate";

        // Build the authentication request payload
        JsonObject agent = new JsonObject();
        agent.addProperty("name", "Minecraft");
        agent.addProperty("version", 1);

        JsonObject payload = new JsonObject();
        payload.add("agent", agent);
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        // requestUser is sent as true along with the agent block and the credentials.
        payload.addProperty("requestUser", true);

        try {
            // Make HTTP POST request
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading are each limited to 30 seconds. When either limit runs out,
            // the SocketTimeoutException branch below handles it.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body can only be written through getOutputStream because this is set.
            connection.setDoOutput(true);

            // Send request body
            try (OutputStream os = connection.getOutputStream()) {
                os.write(gson.toJson(payload).getBytes(StandardCharsets.UTF_8));
            }

            // Reading the status code completes the exchange, since the body was flushed and
            // closed by the try block above. Only 200 counts as success.
            int responseCode = connection.getResponseCode();

            // Handle error responses
            if (responseCode != 200) {
                String errorMessage;
                // If there is no error stream, building the reader fails, and the catch falls back
                // to "HTTP <code>". The same fallback applies to a body that is not a JSON object.
                try (InputStream errorStream = connection.getErrorStream();
                     InputStreamReader errorReader = new InputStreamReader(errorStream, StandardCharsets.UTF_8)) {
                    JsonObject errorData = gson.fromJson(errorReader, JsonObject.class);
                    // errorMessage is preferred over error. If both are missing, the text is
                    // "Unknown error".
                    if (errorData.has("errorMessage")) {
                        errorMessage = errorData.get("errorMessage").getAsString();
                    } else if (errorData.has("error")) {
                        errorMessage = errorData.get("error").getAsString();
                    } else {
                        errorMessage = "Unknown error";
                    }
                } catch (Exception e) {
                    errorMessage = "HTTP " + responseCode;
                }
                throw new AuthenticationException("Authentication failed: " + errorMessage);
            }

            // Parse successful response
            JsonObject data;
            try (InputStream inputStream = connection.getInputStream();
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                data = gson.fromJson(reader, JsonObject.class);
            }

            // Extract access token
            if (!data.has("accessToken")) {
                throw new AuthenticationException("No access token in response");
            }
            String accessToken = data.get("accessToken").getAsString();

            // Extract profile information (selectedProfile, else the first of availableProfiles)
            JsonObject profile = null;
            // A selectedProfile that is present but JSON null counts as absent, so the first entry
            // of availableProfiles is used instead.
            if (data.has("selectedProfile") && !data.get("selectedProfile").isJsonNull()) {
                profile = data.getAsJsonObject("selectedProfile");
            } else if (data.has("availableProfiles")) {
                JsonArray profiles = data.getAsJsonArray("availableProfiles");
                if (!profiles.isEmpty()) {
                    profile = profiles.get(0).getAsJsonObject();
                }
            }

            if (profile == null) {
                throw new AuthenticationException("No profile found for this account");
            }

            // Extract UUID and username
            if (!profile.has("id")) {
                throw new AuthenticationException("No UUID in profile");
            }
            String uuid = profile.get("id").getAsString();

            if (!profile.has("name")) {
                throw new AuthenticationException("No username in profile");
            }
            String profileName = profile.get("name").getAsString();

            // Format UUID with dashes if it doesn't have them
            String formattedUuid = uuid;
            String cleanUuid = uuid.replace("-", "");
            // Dashes are removed first, so an id that is already dashed is rebuilt the same way.
            // For example, 32 digits become groups of 8, 4, 4, 4 and 12. Any other length is kept
            // unchanged.
            if (cleanUuid.length() == 32) {
                formattedUuid = cleanUuid.substring(0, 8) + "-" +
                        cleanUuid.substring(8, 12) + "-" +
                        cleanUuid.substring(12, 16) + "-" +
                        cleanUuid.substring(16, 20) + "-" +
                        cleanUuid.substring(20);
            }

            // Extract client token if present
            String clientToken = data.has("clientToken")
                    ? data.get("clientToken").getAsString()
                    : null;

            return new AuthResult(accessToken, formattedUuid, profileName, clientToken);

        } catch (AuthenticationException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new AuthenticationException("Connection to auth server timed out");
        } catch (ConnectException e) {
            throw new AuthenticationException("Could not connect to auth server");
        } catch (IOException e) {
            throw new AuthenticationException("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new AuthenticationException("Invalid response from auth server: " + e.getMessage(), e);
        }
    }

    /**
     * Authenticate with an auth server using the provided credentials.
     */
    public static AuthResult authenticate(String authServer, String username, String password) throws AuthenticationException {
        // Only passes the arguments through. The server URL may have trailing slashes.
        return requestAuthentication(authServer, username, password);
    }
}
