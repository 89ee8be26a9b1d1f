package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * stubs/server endpoints of accounts: registration with an SMS code, the calls that follow a login, doctor
 * certification. Reference data: the "account" key of server-data.json.
 */
public class AccountRoutes {
    /** The last verification code made for each phone; the SMS gateway is not rebuilt, the code goes to the log. */
    public static final Map<String, String> codes = new HashMap<String, String>();
    /** statistics/user_op_log entries: "user id:type". */
    public static final List<String> opLog = new ArrayList<String>();

    static JSONObject account() throws Exception {
        return StubServer.data.getJSONObject("account");
    }

    static JSONObject byPhone(String phone) {
        for (JSONObject u : StubServer.users.values()) {
            if (u.optString("phone").equals(phone)) return u;
        }
        return null;
    }

    static void register() {
        // "data" is "0" for a number nobody has registered
        StubServer.ROUTES.put("users/is_registered", r -> byPhone(r.get("phone")) == null ? "0" : "1");
        StubServer.ROUTES.put("others/verification_code", r -> {
            if (r.get("phone").isEmpty()) throw new StubServer.Fail("4001", "请输入手机号");
            String code = String.format("%04d", new Random().nextInt(10000));
            codes.put(r.get("phone"), code);
            System.out.println("stubs/server: SMS to " + r.get("phone") + ": 验证码 " + code);
            return new JSONObject();
        });
        // the check's own answer is in data.result
        StubServer.ROUTES.put("others/check_verification_code", r -> new JSONObject().put("result",
                new JSONObject().put("status", r.get("code").equals(codes.get(r.get("phone"))) ? "OK" : "Fail")));
        StubServer.ROUTES.put("users/register", r -> {
            if (byPhone(r.get("phone")) != null) throw new StubServer.Fail("4006", "该手机号已注册");
            if (r.get("code").isEmpty() || !r.get("code").equals(codes.get(r.get("phone")))) {
                throw new StubServer.Fail("4007", "验证码错误");
            }
            codes.remove(r.get("phone"));
            int id = 10001;
            while (StubServer.users.containsKey(String.valueOf(id))) id++;
            String role = r.get("role_id");
            JSONObject user = new JSONObject(account().getJSONObject("new_user").toString())
                    .put("id", String.valueOf(id)).put("no", String.valueOf(id + 790000)).put("phone", r.get("phone"))
                    .put("password", r.get("password").toUpperCase()).put("role", role)
                    .put("role_name", account().getJSONObject("role_names").optString(role))
                    .put("nick_name", r.params.containsKey("nick_name") ? r.get("nick_name") : "糖友" + (id + 790000));
            StubServer.users.put(user.getString("id"), user);
            String key = UUID.randomUUID().toString();
            StubServer.sessions.put(key, user.getString("id"));
            return new JSONObject().put("user_id", user.getString("id")).put("user_session_key", key);
        });
        // new_password: the MD5 (32 hex, as PasswordResetActivity sends it) or the plain text
        StubServer.ROUTES.put("users/forget_password", r -> {
            JSONObject user = byPhone(r.get("phone"));
            if (user == null) throw new StubServer.Fail("4002", "该手机号尚未注册");
            if (r.get("code").isEmpty() || !r.get("code").equals(codes.get(r.get("phone")))) throw new StubServer.Fail("4007", "验证码错误");
            String password = r.get("new_password");
            if (password.isEmpty()) throw new StubServer.Fail("4001", "新密码不能为空");
            codes.remove(r.get("phone"));
            user.put("password", password.matches("[0-9a-fA-F]{32}") ? password.toUpperCase() : StubServer.md5(password));
            return new JSONObject();
        });
        StubServer.ROUTES.put("users/set_doctor_info", r -> {
            JSONObject user = r.user();
            if (!StubServer.files.containsKey(r.get("license_pic").replaceAll("^.*/files/", ""))) {
                throw new StubServer.Fail("4008", "请先上传资格证书");
            }
            user.put("doctor_info", new JSONObject().put("license_pic", r.get("license_pic")).put("name", r.get("name"))
                    .put("description", r.get("description")).put("status", "审核中"));
            return new JSONObject();
        });
        StubServer.ROUTES.put("statistics/user_op_log", r -> {
            opLog.add(r.user().getString("id") + ":" + r.get("type"));
            return new JSONObject();
        });
        StubServer.ROUTES.put("users/black_list", r -> {
            JSONArray ids = r.user().optJSONArray("black_list"), list = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) list.put(new JSONObject().put("id", ids.getString(i)));
            return new JSONObject().put("users", list);
        });
    }
}
