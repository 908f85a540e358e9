/*
 * Runs Auth.authenticate against a local HttpServer that answers with a fixed status and body. It
 * checks which profile is picked, how the UUID is formatted, and which message each failure
 * carries.
 */
package com.landalor.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Auth's handling of the answers a sign-in server may give, from a server in the test. */
class AuthTest {

    /** Answers every request with this status and body, and returns its address. */
    private static String serve(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth/authenticate", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as the content length; every body here is non-empty,
            // since a length of 0 would switch HttpServer to chunked encoding.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The address ends in two slashes, while the handler answers only under
        // /auth/authenticate.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "//";
    }

    private static String failure(int status, String body) throws IOException {
        String url = serve(status, body);
        return assertThrows(Auth.AuthenticationException.class, () -> Auth.authenticate(url, "a", "b")).getMessage();
    }

    @Test
    void firstAvailableProfileIsTakenWhenNoneIsSelectedAndItsUuidGetsDashes() throws Exception {
        // With selectedProfile null, the first entry of availableProfiles is used, and its 32 hex
        // digits come back split 8-4-4-4-12, so 0123456789abcdef0123456789abcdef becomes
        // 01234567-89ab-cdef-0123-456789abcdef.
        Auth.AuthResult result = Auth.authenticate(serve(200, "{\"accessToken\": \"t\", \"selectedProfile\": null,"
                + " \"availableProfiles\": [{\"id\": \"0123456789abcdef0123456789abcdef\", \"name\": \"first\"}, {\"id\": \"x\", \"name\": \"second\"}]}"),
                "a", "b");
        assertEquals("first", result.getUsername());
        assertEquals("01234567-89ab-cdef-0123-456789abcdef", result.getUuid());
        assertEquals("t", result.getAccessToken());
        // The server sent no clientToken, so none is reported.
        assertEquals(null, result.getClientToken());
    }

    @Test
    void failuresTellWhatWentWrong() throws Exception {
        // The error field of a failing answer is shown as is; a body that is not JSON falls back
        // to the HTTP status.
        assertEquals("Authentication failed: Forbidden", failure(403, "{\"error\": \"Forbidden\"}"));
        assertEquals("Authentication failed: HTTP 500", failure(500, "not json"));
        assertEquals("No access token in response", failure(200, "{\"selectedProfile\": {\"id\": \"1\", \"name\": \"n\"}}"));
        assertEquals("No profile found for this account", failure(200, "{\"accessToken\": \"t\", \"availableProfiles\": []}"));
        assertEquals("No UUID in profile", failure(200, "{\"accessToken\": \"t\", \"selectedProfile\": {\"name\": \"n\"}}"));
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + closedPort;
        assertEquals("Could not connect to auth server",
                assertThrows(Auth.AuthenticationException.class, () -> Auth.authenticate(closed, "a", "b")).getMessage());
    }
}
