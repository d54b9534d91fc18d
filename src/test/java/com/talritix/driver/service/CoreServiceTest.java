/*
 * Tests CoreService and NetTask against the stub server. The service tests start CoreService from
 * the intent that a logged-in MainActivity sends. They count the stub's logged reports against a
 * baseline taken first, and advance the main looper's clock to reach the periodic position
 * reports. The retry test sends one NetTask through a private RequestQueue whose network is a
 * FlakyStack, which records every URL it is given and fails a set number of them.
 */
package com.talritix.driver.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.talritix.driver.AppTest;
import com.talritix.driver.StubServer;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The core service's reports and IP list, and the retry on a listed host. */
public class CoreServiceTest extends AppTest {

    /**
     * These strings are the keys StubServer.count matches; each test reads a baseline first,
     * because the counts include earlier tests' requests.
     */
    private static final String ONLINE = "ONLINE report from driver 10001";
    private static final String POSITION = "POSITION report from driver 10001";

    /** Starts the service from the intent the logged-in MainActivity sent on resume. */
    private ServiceController<CoreService> startService() {
        Intent intent = shadowOf(loggedInMain()).getNextStartedService();
        assertEquals(CoreService.class.getName(), intent.getComponent().getClassName());
        // The service gets onCreate and then one start command with flags 0 and start id 1, as a
        // real start would deliver.
        return Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void storesTheIpListAndReportsOnlineAndPositionWhileRunning() {
        int online = StubServer.count(ONLINE);
        int position = StubServer.count(POSITION);
        ServiceController<CoreService> service = startService();
        // The first entry of the stored IP list is non-empty only once the service has fetched and
        // saved the list.
        waitUntil("the reports and the IP list", () -> StubServer.count(ONLINE) == online + 1
                && StubServer.count(POSITION) == position + 1 && AppInfoHelper.getIPList(app)[0].length() > 0);
        assertArrayEquals(new String[]{"127.0.0.1:8018"}, AppInfoHelper.getIPList(app));

        // Idling runs the main-looper tasks due within five minutes, which is where the next
        // position report is scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil("the next position report", () -> StubServer.count(POSITION) == position + 2);

        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Ten more minutes after destroy add no report, so destroying the service stops the
        // schedule.
        assertEquals(position + 2, StubServer.count(POSITION));
    }

    @Test
    public void sendsNoPositionWhenSendingIsOff() {
        int position = StubServer.count(POSITION);
        // The setting is stored before the service starts, so the service reads it from the start.
        AppInfoHelper.setSendLocation(app, false);
        int online = StubServer.count(ONLINE);
        startService();
        waitUntil("the online report", () -> StubServer.count(ONLINE) == online + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        long settled = System.currentTimeMillis() + 500;
        // An absence can't be awaited, so the test gives requests already sent half a second of
        // wall time to reach the stub before counting.
        waitUntil("the requests in flight", () -> System.currentTimeMillis() > settled);
        assertEquals(position, StubServer.count(POSITION));
        // With sending off, the stub still logs a request matching this pattern.
        assertTrue(StubServer.count("(location_enable=0)") > 0);
    }

    /** A network that answers the first host with a 503, or fails without a connection. */
    private static class FlakyStack extends HurlStack {
        final List<String> urls = new ArrayList<>();
        final boolean noConnection;
        final int failures;

        FlakyStack(boolean noConnection, int failures) {
            this.noConnection = noConnection;
            this.failures = failures;
        }

        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
            urls.add(request.getUrl());
            // The first `failures` requests fail and the later ones reach the real HurlStack; with
            // failures 1, the first attempt gets a 503 and the second reaches the server.
            if (urls.size() > failures) {
                return super.performRequest(request, headers);
            }
            if (noConnection) {
                throw new IOException("connection refused");
            }
            return new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), 503, "Service Unavailable");
        }
    }

    private Object[] get(FlakyStack stack) {
        // A queue with no cache and this stack lets every attempt pass through performRequest, so
        // urls holds each host tried.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        queue.start();
        Object[] outcome = new Object[1];
        new NetTask(Request.Method.GET, NetTask.APIAction.USER_INFO_GET, queue, app,
                response -> outcome[0] = response, error -> outcome[0] = error,
                RuntimeInfo.getRuntimeInfo(app).getData(), null).start();
        // outcome[0] holds the response string or the VolleyError from the error listener, so the
        // test waits for either.
        waitUntil("an outcome", () -> outcome[0] != null);
        queue.stop();
        return outcome;
    }

    @Test
    public void retriesOnceOnAListedHostUnlessThereIsNoConnection() {
        login(null, PHONE);
        // Storing one listed host gives the retry somewhere to go.
        AppInfoHelper.setIPList(app, "127.0.0.1:8018");

        FlakyStack once = new FlakyStack(false, 1);
        String answer = (String) get(once)[0];
        assertTrue(answer, answer.contains("\"status\": 0") || answer.contains("\"status\":0"));
        assertTrue(once.urls.get(0).startsWith("http://api.logistics.example:8018/user/get_userinfo?"));
        // The retry keeps the path and swaps the configured host for the listed one.
        assertTrue(once.urls.get(1).startsWith("http://127.0.0.1:8018/user/get_userinfo?"));

        FlakyStack always = new FlakyStack(false, 9);
        assertTrue(get(always)[0] instanceof com.android.volley.ServerError);
        // With nine failures allowed, only two attempts are made: the request is retried once, and
        // the second 503 is returned as a ServerError.
        assertEquals(2, always.urls.size());

        FlakyStack offline = new FlakyStack(true, 9);
        assertTrue(get(offline)[0] instanceof NoConnectionError);
        // An IOException without a response becomes a NoConnectionError in BasicNetwork, and no
        // retry follows, so one URL is recorded.
        assertEquals(1, offline.urls.size());
    }
}
