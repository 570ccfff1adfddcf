/*
 * Sends sign-up requests through VimoSocketNetwork to the test server and checks both ends of the
 * exchange. On success, the listener must be called on the main thread, and processServerResponse
 * must decode its reply into the UserInfo that the backend created. On failure, the tests cover
 * four cases: a non-200 status, a body without a usable response, a request the backend never
 * answers, and a port nothing listens on. Each failure must reach the listener's code and message
 * fields, which the tests read after waitFor sees done.
 */
package com.galdebex.vimo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.brivovik.network.manager.DsDomainManager;
import com.brivovik.network.model.RequestParam;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.model.info.UserInfo;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;

import org.json.JSONObject;
import org.junit.Test;

/** A request through VimoSocketNetwork.send to the stand-in backend, its decoded reply, and the failure codes. */
public class NetSocketTest extends VimoTestBase {

    /**
     * Both the -5008 and the -5007 failures carry this exact message.
     */
    private static final String UNABLE = "Unable to process your request, please try again later";

    /**
     * Always uses AT as the country; the number is the only thing that varies, and the backend
     * answers "123" with status 400.
     */
    private static RequestParam signup(String number) {
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("phoneno", number);
        param.addParam("isoCountryCode", "AT");
        return param;
    }

    /** The listener on the main thread, recording where it was called. */
    private static class MainReply extends Reply {
        /**
         * Written inside the callback and read by the test after waitFor, so volatile keeps the
         * write visible across threads.
         */
        volatile boolean onMain;

        @Override
        public void onSuccess(Object response, int requestType) {
            // Recorded before delegating, so the flag is in place by the time the base class marks
            // the reply done.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            super.onSuccess(response, requestType);
        }
    }

    @Test
    public void requestReachesStandInAndDecodedReplyReachesListener() {
        MainReply reply = new MainReply();
        // The reply comes back only through the listener, so the test polls done instead of using
        // a return value.
        VimoSocketNetwork.send(signup("436605550901"), RequestID.ServiceSignup, "authorization", reply);
        waitFor("sign-up reply", () -> reply.done);
        assertTrue(reply.onMain);
        // Decodes the raw response with the same listener, so any decoding failure lands in
        // reply.message, which the next assertion prints.
        UserInfo user = (UserInfo) VimoSocketNetwork.network().processServerResponse(reply.response, reply,
                RequestID.ServiceSignup.myReqId());
        assertNotNull(reply.message, user);
        // Compares against the user the backend stored for this number, so the id must have come
        // from the server's reply.
        assertEquals(server.backend.userByNumber("436605550901").userId, user.getUserId());
    }

    /** A reply with a status other than 200 fails with the server's status and msg; one without "response" with -5008. */
    @Test
    public void failedStatusAndMissingResponseReachOnFailure() throws Exception {
        // request returns the undecoded reply for the too-short number; a fresh listener then
        // receives the decoding result.
        Reply sent = request(signup("123"), RequestID.ServiceSignup, "authorization");
        Reply failed = new MainReply();
        assertNull(VimoSocketNetwork.network().processServerResponse(sent.response, failed, RequestID.ServiceSignup.myReqId()));
        assertEquals(400, failed.code);
        assertEquals("Invalid phone number", failed.message);

        // An absent response key and an empty response object both count as missing; the body is
        // used as the assertion message to tell the two apart.
        for (String body : new String[]{"{}", "{\"response\": {}}"}) {
            Reply bad = new MainReply();
            assertNull(VimoSocketNetwork.network().processServerResponse(new JSONObject(body), bad, RequestID.ServiceSignup.myReqId()));
            assertEquals(body, -5008, bad.code);
            assertEquals(UNABLE, bad.message);
        }
    }

    @Test
    public void unansweredRequestTimesOut() {
        // Makes the backend never answer this rpc; the finally block removes it so later tests get
        // replies again.
        server.backend.unanswered.add("register.registerRequest");
        try {
            Reply reply = new MainReply();
            // This overload passes 1000 as the timeout, so the failure comes back without a long
            // wait.
            VimoSocketNetwork.send(signup("436605550902"), RequestID.ServiceSignup, 1000, "authorization", reply);
            waitFor("timeout", () -> reply.done);
            assertEquals(-5007, reply.code);
            assertEquals(UNABLE, reply.message);
        } finally {
            server.backend.unanswered.remove("register.registerRequest");
        }
    }

    /** The directory service's port set to one nothing listens on: the server can't be reached. */
    @Test
    public void unreachableServerFails() {
        // The test uses 3019 as a port nothing listens on; the finally block puts 3010 back so
        // later tests reach the server again.
        DsDomainManager.getManager().setDsPortNo(3019);
        try {
            Reply reply = request(signup("436605550903"), RequestID.ServiceSignup, "authorization");
            assertEquals(-5002, reply.code);
            assertEquals("Network error, please try again later", reply.message);
        } finally {
            DsDomainManager.getManager().setDsPortNo(3010);
        }
    }
}
