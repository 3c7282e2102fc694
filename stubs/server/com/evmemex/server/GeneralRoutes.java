// Part of the stand-in for the app's REST server: app status, server address, culture, option lists and logs.
package com.evmemex.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeneralRoutes {

    /** Notification opens and advertising figures the app reported, as "member:type" lines. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    GeneralRoutes(StubServer server) {
        JSONObject s = server.settings;
        server.route("/api/General/AppStatus", false, c -> new JSONObject().put("resultDict", appStatus(s)));
        server.route("/api/General/GetAppURL", false, c -> StubServer.reply(true, "", new JSONObject()
                .put("apiurl", server.url()).put("webViewURL", server.url()).put("appleSignInUrl", s.optString("appleSignInUrl"))));
        server.route("/api/General/GetCulture", false, c -> StubServer.reply(true, "", new JSONObject().put("culture", s.getString("culture"))));
        server.route("/api/General/AppTypeList", false, c -> StubServer.reply(true, "", new JSONObject(s.getJSONObject("appTypeList").toString())));
        server.route("/api/General/UseWebViewOrNative", false, c -> StubServer.reply(true, "", new JSONObject().put("app", "native")));
        server.route("/api/General/GetRegisterPage", false, c -> StubServer.reply(true, "", new JSONObject().put("page", s.getString("registerPage"))));
        server.route("/api/General/ReOpen", true, c -> StubServer.reply(true, "", new JSONObject()
                .put("appStatus", appStatus(s))
                .put("showWebview", server.setting.webPrompt(c.member))
                .put("updateUserDeviceToken", new JSONObject().put("result", "1").put("message", ""))));
        server.route("/api/General/AddAdvertisementActionFigure", false, c -> {
            reports.add((c.member == null ? "" : c.member.pkey) + ":" + c.get("advType") + "/" + c.get("actionType"));
            return StubServer.reply(true, "", null);
        });
        server.route("/api/NotificationAccessLog/Add", true, c -> {
            reports.add(c.member.pkey + ":" + c.get("notificationType"));
            return StubServer.reply(true, "", null);
        });
    }

    /** The app-status block: forceUpdate "0" go on, "1" force update, "2" optional update; maintenance; blocked. */
    static JSONObject appStatus(JSONObject settings) throws Exception {
        JSONObject st = settings.getJSONObject("appStatus");
        JSONObject status = new JSONObject().put("result", "1").put("message", st.optString("message"))
                .put("forceUpdate", st.optString("forceUpdate", "0")).put("maintenance", st.optBoolean("maintenance"));
        if (st.optBoolean("blocked")) {
            status.put("useAppRights", new JSONObject().put("canUseApp", false).put("reConnectInterval", "3600"));
        }
        return status;
    }
}
