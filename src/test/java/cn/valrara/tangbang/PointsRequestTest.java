package cn.valrara.tangbang;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.volley.request.VolleyHelper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The app's request layer (PointsRequest through VolleyHelper) against stubs/server, via the api.server setting. */
@RunWith(RobolectricTestRunner.class)
public class PointsRequestTest {

    @BeforeClass
    public static void pointAtStubServer() throws Exception {
        System.setProperty("api.server", StubServer.start());
    }

    private JSONObject response;
    private Map<String, String> sentParams;
    private String failure;

    /** Sends a PointsRequest the way TangApi.sendRequest does and waits for the answer. */
    private void send(String url, Map<String, String> params) throws Exception {
        response = null;
        failure = null;
        final ApiResponseListener listener = new ApiResponseListener() {
            @Override
            public void onResponse(JSONObject result, Map<String, String> params) {
                response = result;
                sentParams = params;
            }

            @Override
            public void onFail(String error) {
                failure = error;
            }
        };
        VolleyHelper.addToQueue(new PointsRequest(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFail(String.valueOf(error.networkResponse == null ? error : error.networkResponse.statusCode));
            }
        }, params), url);
        AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return response != null || failure != null;
            }
        });
    }

    private Map<String, String> login(String phone, String plainPassword) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "2");
        send("http://api.prod.example/im/api/v1/others/server_info.json", params);
        String cid = response.getJSONObject("data").getString("server_time");
        params.put("phone", phone);
        params.put("password", StubServer.md5(StubServer.md5(plainPassword) + cid));
        params.put("token", cid);
        send("http://api.prod.server.example/im/api/v1/users/login.json", params);
        return params;
    }

    @Test
    public void dataReachesTheListener() throws Exception {
        Map<String, String> params = login("13800000001", "123456");
        assertEquals("OK", response.getJSONObject("result").getString("status"));
        assertEquals(2000, response.getJSONObject("result").getInt("code"));
        assertEquals("10001", response.getJSONObject("data").getString("user_id"));
        assertEquals(params, sentParams);

        Map<String, String> session = new HashMap<String, String>();
        session.put("user_session_key", response.getJSONObject("data").getString("user_session_key"));
        send("http://api.prod.example/im/api/v1/users/user_info.json", session);
        JSONObject user = response.getJSONObject("data");
        assertEquals("糖友小王", user.getString("nick_name"));
        assertEquals(2, user.getInt("follow_size")); // 糖友小李 and 糖友小张
        assertNull(user.opt("password"));
    }

    @Test
    public void errorResults() throws Exception {
        // a wrong password is an error result that the listener gets, with the message the app shows
        login("13800000002", "654321");
        assertNull(failure);
        assertEquals("FAIL", response.getJSONObject("result").getString("status"));
        assertEquals("密码错误", response.getJSONObject("result").getString("message"));

        // a stale session key is the 4014 result that sends the app back to login
        Map<String, String> session = new HashMap<String, String>();
        session.put("user_session_key", "stale");
        send("http://api.prod.example/im/api/v1/users/user_info.json", session);
        assertEquals("4014", response.getJSONObject("result").getString("code"));

        // an HTTP error reaches onFail
        send("http://api.prod.example/im/api/v1/users/no_such_call.json", session);
        assertNull(response);
        assertNotNull(failure);
        assertEquals("404", failure);
    }
}
