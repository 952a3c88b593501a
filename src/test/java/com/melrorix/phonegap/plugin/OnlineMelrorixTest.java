/*
 * Runs the OnlineMelrorix plug-in's parseOnline against a Thrift server started on a free local
 * port, and against a port where nothing listens. The first argument packs host, port and code
 * separated by backticks. The second is an id that the answer carries back.
 */
package com.melrorix.phonegap.plugin;

import static org.junit.Assert.assertEquals;

import com.melrorix.example.CordovaHost;
import com.melrorix.webservice.OnlineMelrorixServer;

import java.net.ServerSocket;
import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.apache.thrift.server.TServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineMelrorixTest {

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed on return, so the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static PluginResult parseOnline(CordovaHost host, int port, String code) throws Exception {
        return host.execute("OnlineMelrorix", "parseOnline", new JSONArray().put("127.0.0.1`" + port + "`" + code).put("42"), "o");
    }

    @Test
    public void parseOnlineAnswersWithTheServicesResultAndTheId() throws Exception {
        int port = freePort();
        TServer server = OnlineMelrorixServer.create(port);
        // serve blocks, so it runs on a thread of its own. The finally block stops it even when an
        // assertion fails.
        new Thread(server::serve).start();
        try {
            CordovaHost host = new CordovaHost(List.of(), null);
            assertEquals(PluginResult.Status.NO_RESULT, parseOnline(host, port, "acag").getStatus());
            // execute returns NO_RESULT, yet the first entry is the OK result. So the answer was
            // sent to the callback before execute added its own returned result.
            PluginResult sent = host.results.get(0);
            assertEquals(PluginResult.Status.OK, sent.getStatus());
            JSONObject result = new JSONObject(sent.getMessage());
            assertEquals("abcd", result.getString("result"));
            assertEquals("42", result.getString("id"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void nothingListeningGivesAnException() throws Exception {
        // A fresh free port with no server behind it makes the connection fail, and the plug-in
        // returns that failure as JSON_EXCEPTION.
        PluginResult result = parseOnline(new CordovaHost(List.of(), null), freePort(), "code");
        assertEquals(PluginResult.Status.JSON_EXCEPTION, result.getStatus());
    }
}
