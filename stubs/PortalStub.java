// Stand-in for the portal's mobile_api.php, which can't be had here: only the "notifications" action
// that the app calls, computed from a JSON file {"token":"…","notifications":[{"id":…,"title":…,"body":…},…]}.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalStub extends Dispatcher {
    private final JSONObject data;

    public PortalStub(String file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    @Override public MockResponse dispatch(RecordedRequest r) {
        try {
            HttpUrl u = r.getRequestUrl();
            if (!"notifications".equals(u.queryParameter("action")))
                return reply(404, new JSONObject().put("ok", false).put("code", "unknown_action").put("message", "Bilinmeyen işlem."));
            if (!("Bearer " + data.getString("token")).equals(r.getHeader("Authorization")))
                return reply(401, new JSONObject().put("ok", false).put("message", "Oturum gerekli."));
            String after = u.queryParameter("after_id");
            long afterId = after == null ? 0 : Long.parseLong(after);
            JSONArray all = data.getJSONArray("notifications");
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getLong("id") > afterId) items.add(all.getJSONObject(i));
            items.sort(Comparator.comparingLong(o -> o.optLong("id")));
            return reply(200, new JSONObject().put("ok", true).put("items", new JSONArray(items)));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody("<html>" + e + "</html>");
        }
    }

    private static MockResponse reply(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }
}
