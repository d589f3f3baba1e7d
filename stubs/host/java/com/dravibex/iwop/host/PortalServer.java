// Stand-in for the portal server: a small HTTP server (JDK com.sun.net.httpserver, org.json) serving, from portal-data.json, every endpoint the app calls.
package com.dravibex.iwop.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The portal server stand-in. Start it with {@link #start(int)}; the app's login public key is
 * {@link #getLoginPublicKey()}, the SMS gateway stand-in keeps the codes it sends
 * ({@link #lastSmsCode(String)}) and prints them. State (sessions, bind ids, tickets, codes,
 * uploaded files, records) lives in memory; users, tenants, apps, messages and files come from the
 * data file (system property iwop.portal.data, default stubs/host/portal-data.json).
 */
public class PortalServer implements HttpHandler {

    private static final String SESSION_COOKIE = "SESSION";

    private final HttpServer mServer;
    private final KeyPair mLoginKeys;
    private final JSONObject mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mFsSecret = new byte[32];

    private final Map<String, String> mSmsCodes = new HashMap<>();      // phone -> last code sent
    private final Map<String, JSONObject> mBindIds = new HashMap<>();   // bindId -> {userId, pwdVersion}
    private final Map<String, String[]> mTickets = new HashMap<>();     // one-time ticket -> {userId, bindId}
    private final Map<String, Session> mSessions = new HashMap<>();     // session cookie -> session
    private final Map<String, Integer> mUnread = new HashMap<>();       // userId|group -> unread count
    private final Map<String, byte[]> mFiles = new HashMap<>();         // file key -> bytes
    private final Map<String, String> mFileTypes = new HashMap<>();     // file key -> content type
    private final Map<String, JSONArray> mRecords = new HashMap<>();    // record collection -> records

    private static class Session {
        String userId;
        int tenantId;
        String bindId;
        Set<String> ssoApps = new HashSet<>();   // apps signed on to in the current tenant
    }

    private static class Req {
        HttpExchange ex;
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        Session session;
        JSONObject user;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws JSONException {
            String s = text().trim();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }
    }

    private PortalServer(int port, String dataPath) throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mLoginKeys = generator.generateKeyPair();
        mRandom.nextBytes(mFsSecret);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public static PortalServer start() {
        return start(80);
    }

    public static PortalServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new PortalServer(port, System.getProperty("iwop.portal.data", "stubs/host/portal-data.json"));
        } catch (Exception e) {
            throw new IllegalStateException("portal server failed to start: " + e, e);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * The login public key, Base64 of its X.509 encoding, as LoginEntryScheduler reads it.
     */
    public String getLoginPublicKey() {
        return Base64.getEncoder().encodeToString(mLoginKeys.getPublic().getEncoded());
    }

    /**
     * The last SMS code sent to this phone that has not been used yet, or null.
     */
    public synchronized String lastSmsCode(String phone) {
        return mSmsCodes.get(phone);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        PortalServer server = start(port);
        System.out.println("[PortalServer] listening on http://127.0.0.1:" + server.getPort());
        System.out.println("[PortalServer] login public key: " + server.getLoginPublicKey());
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int i = pair.indexOf('=');
                    String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                    r.query.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
            r.body = readAll(ex.getRequestBody());
            synchronized (this) {
                r.session = mSessions.get(cookie(ex, SESSION_COOKIE));
                if (r.session != null) {
                    r.user = userById(r.session.userId);
                }
                route(r);
            }
        } catch (JSONException | IllegalArgumentException e) {
            error(ex, 400, "bad_request", "请求格式错误:" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "server_error", e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws Exception {
        String p = r.path;
        String m = r.method;
        if (p.equals("/cas/m/login.do") && m.equals("POST")) {
            login(r, "m");
        } else if (p.equals("/cas/third/private/weChat/login.do") && m.equals("POST")) {
            login(r, "wechat");
        } else if (p.equals("/cas/third/private/validate") && m.equals("POST")) {
            login(r, "sso");
        } else if (p.equals("/cas/m/send-sms.do") && m.equals("POST")) {
            sendLoginSms(r);
        } else if (p.equals("/validate")) {
            validate(r);
        } else if (p.equals("/handshake")) {
            if (needSession(r)) json(r, 200, new JSONObject().put("userId", r.user.optString("id")).put("tenantId", r.session.tenantId));
        } else if (p.equals("/logout")) {
            logout(r);
        } else if (p.equals("/services/user-tenants")) {
            if (needSession(r)) json(r, 200, userTenants(r.user));
        } else if (p.equals("/services/tenant") && m.equals("POST")) {
            changeTenant(r);
        } else if (p.equals("/services/user-apps")) {
            if (needSession(r)) json(r, 200, tenantApps(r, r.session.tenantId));
        } else if (p.equals("/services/standalone-data")) {
            standaloneData(r);
        } else if (p.equals("/services/public/maintenance")) {
            json(r, 200, mData.getJSONObject("notice"));
        } else if (p.equals("/services/public/sms-code")) {
            smsCode(r);
        } else if (p.equals("/services/public/phone")) {
            maskedPhone(r);
        } else if (p.equals("/services/public/password") && m.equals("POST")) {
            resetPassword(r);
        } else if (p.equals("/services/phone") && m.equals("POST")) {
            setPhone(r);
        } else if (p.equals("/services/weChat-account") && m.equals("POST")) {
            bindWeChat(r);
        } else if (p.equals("/services/weChat-account") && m.equals("DELETE")) {
            unbindWeChat(r);
        } else if (p.equals("/notify-message/history-message-group")) {
            if (needSession(r)) json(r, 200, notifyGroups(r));
        } else if (p.equals("/notify-message/history-messages")) {
            if (needSession(r)) json(r, 200, historyMessages(r));
        } else if (p.equals("/notify-message/history-message")) {
            historyMessage(r);
        } else if (p.equals("/notify-message/messages-update-unread-count") && m.equals("POST")) {
            updateUnread(r);
        } else if (p.equals("/app/update.json")) {
            JSONObject update = new JSONObject(mData.getJSONObject("update").toString());
            update.put("url", absolute(r, update.optString("url")));
            json(r, 200, update);
        } else if (p.equals("/app/download")) {
            String apk = absolute(r, mData.getJSONObject("update").optString("url"));
            send(r, 200, "text/html;charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>下载</title></head><body>"
                    + "<a href=\"" + apk + "\">下载最新版本 " + mData.getJSONObject("update").optString("version") + "</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (mData.getJSONObject("downloads").has(p)) {
            send(r, 200, "application/vnd.android.package-archive", zip(new JSONObject()
                    .put("package.json", mData.getJSONObject("downloads").getJSONObject(p).toString())));
        } else if (mData.getJSONObject("packages").has(p)) {
            send(r, 200, "application/zip", zip(mData.getJSONObject("packages").getJSONObject(p)));
        } else if (mData.getJSONObject("pages").has(p)) {
            send(r, 200, "text/html;charset=utf-8", mData.getJSONObject("pages").getString(p).getBytes(StandardCharsets.UTF_8));
        } else if (p.startsWith("/images/") && p.endsWith(".png")) {
            // app icons are served to a session only; avatars and article images are public
            if (!p.startsWith("/images/app-") || needSession(r)) send(r, 200, "image/png", image(p));
        } else if (p.startsWith("/sso/")) {
            ssoCheck(r, p.substring("/sso/".length()));
        } else if (p.startsWith("/apps/") && (p.contains("/api/") || p.contains("/records/"))) {
            appApi(r, p);
        } else if (p.equals("/fs/type")) {
            if (needSession(r)) json(r, 200, new JSONObject().put("type", mData.getJSONObject("fs").optString("type")));
        } else if (p.equals("/fs/form-signature") && m.equals("POST")) {
            signature(r, false);
        } else if (p.equals("/fs/put-signature") && m.equals("POST")) {
            signature(r, true);
        } else if (p.equals("/fs/upload") && m.equals("POST")) {
            formUpload(r);
        } else if (p.startsWith("/fs/objects/")) {
            fsObject(r, p.substring("/fs/objects/".length()));
        } else if (p.startsWith("/records/")) {
            records(r, p.substring("/records/".length()));
        } else if (p.equals("/echo") || p.startsWith("/echo/")) {
            echo(r);
        } else if (p.startsWith("/status/")) {
            int status = Integer.parseInt(p.substring("/status/".length()));
            json(r, status, new JSONObject().put("code", "status_" + status).put("desc", "状态码 " + status));
        } else {
            error(r.ex, 404, "not_found", "找不到 " + p);
        }
    }

    // ------------------------------------------------------------------ login

    /**
     * The encrypted envelope {data, salt, version}: salt is the RSA-encrypted 40-character string,
     * the AES key is its characters 0-15 and the IV its characters 20-35; data is the Base64
     * AES/CBC ciphertext of the login JSON. The answer's secures is {bindId, ticket} encrypted
     * with the same key and IV.
     */
    private void login(Req r, String endpoint) throws Exception {
        JSONObject envelope = r.json();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, mLoginKeys.getPrivate());
        String salt = new String(rsa.doFinal(Base64.getMimeDecoder().decode(envelope.getString("salt"))), StandardCharsets.UTF_8);
        String key = salt.substring(0, 16);
        String iv = salt.substring(20, 36);
        JSONObject in = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key, iv,
                Base64.getMimeDecoder().decode(envelope.getString("data"))), StandardCharsets.UTF_8));

        JSONObject user;
        String bindId = null;
        if (endpoint.equals("m") && in.has("bindId")) {
            bindId = in.getString("bindId");
            JSONObject bind = mBindIds.get(bindId);
            if (bind == null) {
                error(r.ex, 401, "no_binding_info", "绑定信息不存在,请重新登录");
                return;
            }
            user = userById(bind.getString("userId"));
            if (user.optInt("pwdVersion") != bind.getInt("pwdVersion")) {
                mBindIds.remove(bindId);
                error(r.ex, 401, "password_changed", "密码已修改,请重新登录");
                return;
            }
        } else if (endpoint.equals("m") && in.has("username")) {
            user = userByLogin(in.optString("username"));
            if (user == null || !user.optString("password").equals(in.optString("password"))) {
                error(r.ex, 401, "bad_credentials", "用户名或密码错误");
                return;
            }
        } else if (endpoint.equals("m")) {
            user = userByPhone(in.optString("phone"));
            if (user == null) {
                error(r.ex, 404, "user_not_found", "该手机号未注册");
                return;
            }
            if (!useSmsCode(in.optString("phone"), in.optString("code"))) {
                error(r.ex, 401, "bad_sms_code", "验证码错误或已失效");
                return;
            }
        } else if (endpoint.equals("sso")) {
            JSONObject ticket = null;
            JSONArray tickets = mData.getJSONArray("ssoTickets");
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                if (t.getString("ticket").equals(in.optString("ticket")) && t.getString("from").equals(in.optString("from"))) {
                    ticket = t;
                }
            }
            if (ticket == null) {
                error(r.ex, 401, "invalid_ticket", "单点登录票据无效");
                return;
            }
            user = userById(ticket.getString("userId"));
        } else {
            JSONObject account = in.has("openid") || in.has("unionid")
                    ? weChatAccount(in.optString("openid"), in.optString("unionid"))
                    : weChatAccountByCode(in.optString("code"));
            if (account == null && !in.has("openid") && !in.has("unionid")) {
                error(r.ex, 401, "invalid_code", "微信授权码无效");
                return;
            }
            if (account == null || account.isNull("userId")) {
                error(r.ex, 408, "no_binding_info", "该微信尚未绑定账号");
                return;
            }
            user = userById(account.getString("userId"));
        }

        if (bindId == null) {
            bindId = newId("BIND-");
            mBindIds.put(bindId, new JSONObject().put("userId", user.getString("id")).put("pwdVersion", user.optInt("pwdVersion")));
        }
        String ticket = newId("TGT-");
        mTickets.put(ticket, new String[]{user.getString("id"), bindId});
        String secures = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv,
                new JSONObject().put("bindId", bindId).put("ticket", ticket).toString().getBytes(StandardCharsets.UTF_8)));
        json(r, 200, new JSONObject().put("user", userJson(user)).put("secures", secures));
    }

    private void sendLoginSms(Req r) throws Exception {
        JSONObject envelope = r.json();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, mLoginKeys.getPrivate());
        String salt = new String(rsa.doFinal(Base64.getMimeDecoder().decode(envelope.getString("salt"))), StandardCharsets.UTF_8);
        JSONObject in = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, salt.substring(0, 16), salt.substring(20, 36),
                Base64.getMimeDecoder().decode(envelope.getString("data"))), StandardCharsets.UTF_8));
        String phone = in.optString("phone");
        if (userByPhone(phone) == null) {
            error(r.ex, 404, "user_not_found", "该手机号未注册");
            return;
        }
        sendSms(phone, in.optString("type"));
        json(r, 200, new JSONObject().put("phone", mask(phone)));
    }

    /**
     * Exchanges a one-time ticket for a session cookie.
     */
    private void validate(Req r) throws Exception {
        String[] ticket = mTickets.remove(r.query.get("ticket"));
        if (ticket == null) {
            error(r.ex, 401, "invalid_ticket", "票据无效或已使用");
            return;
        }
        JSONObject user = userById(ticket[0]);
        Session session = new Session();
        session.userId = ticket[0];
        session.bindId = ticket[1];
        session.tenantId = user.optInt("tenantId");
        String id = newId("");
        mSessions.put(id, session);
        r.ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
        json(r, 200, userJson(user));
    }

    private void logout(Req r) throws Exception {
        if (r.session != null) {
            mSessions.values().remove(r.session);
            if (r.session.bindId != null) {
                mBindIds.remove(r.session.bindId);
            }
        }
        r.ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        json(r, 200, new JSONObject());
    }

    // ------------------------------------------------------------------ tenants and apps

    private JSONArray userTenants(JSONObject user) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray ids = user.getJSONArray("tenants");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject tenant = new JSONObject(tenant(ids.getInt(i)).toString());
            tenant.remove("appIds");
            out.put(tenant);
        }
        return out;
    }

    private void changeTenant(Req r) throws Exception {
        if (!needSession(r)) return;
        int tenantId = r.json().getInt("tenantId");
        if (!contains(r.user.getJSONArray("tenants"), tenantId)) {
            error(r.ex, 403, "tenant_forbidden", "无权访问该租户");
            return;
        }
        r.session.tenantId = tenantId;
        r.session.ssoApps.clear();
        JSONObject tenant = new JSONObject(tenant(tenantId).toString());
        tenant.remove("appIds");
        json(r, 200, tenant);
    }

    /**
     * The apps of a tenant, AppsBean keys; a packageUrl or requestRoot on this server is made absolute.
     */
    private JSONArray tenantApps(Req r, int tenantId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject tenant = tenant(tenantId);
        if (tenant == null) {
            return out;
        }
        JSONArray ids = tenant.getJSONArray("appIds");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject app = new JSONObject(app(ids.getString(i)).toString());
            for (String key : new String[]{"packageUrl", "requestRoot"}) {
                if (app.optString(key).startsWith("/")) {
                    app.put(key, absolute(r, app.getString(key)));
                }
            }
            out.put(app);
        }
        return out;
    }

    private boolean appInCurrentTenant(Req r, String appId) throws JSONException {
        JSONObject tenant = tenant(r.session.tenantId);
        if (tenant == null) {
            return false;
        }
        JSONArray ids = tenant.getJSONArray("appIds");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(appId)) return true;
        }
        return false;
    }

    /**
     * The app's SSO check: 200 when the session's current tenant has the app, 403 otherwise.
     */
    private void ssoCheck(Req r, String appId) throws Exception {
        if (!needSession(r)) return;
        if (!appInCurrentTenant(r, appId)) {
            error(r.ex, 403, "forbidden", "没有访问该应用的权限");
            return;
        }
        r.session.ssoApps.add(appId);
        json(r, 200, new JSONObject().put("appId", appId).put("userId", r.user.getString("id")));
    }

    /**
     * An app's own API under its requestRoot: ".../records/<name>" keeps records (an upload task's
     * data URL), anything else answers as /echo; both once the session has signed on to the app,
     * else 418 (the app's SSO must be renewed).
     */
    private void appApi(Req r, String p) throws Exception {
        if (!needSession(r)) return;
        JSONArray apps = mData.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String root = app.optString("requestRoot");
            if (root.isEmpty() || !p.startsWith(root + "/") || !r.session.ssoApps.contains(app.getString("id"))) {
                continue;
            }
            if (p.startsWith(root + "/records/")) {
                records(r, p.substring((root + "/records/").length()));
            } else {
                echo(r);
            }
            return;
        }
        error(r.ex, 418, "sso_required", "应用登录已失效");
    }

    /**
     * Launch parameters of a standalone app, all strings, with a one-time ticket the app can
     * exchange at validate.
     */
    private void standaloneData(Req r) throws Exception {
        if (!needSession(r)) return;
        String appId = r.query.get("appId");
        JSONObject app = appId == null ? null : app(appId);
        if (app == null || !appInCurrentTenant(r, appId) || !"standalone".equals(app.optString("runMode"))) {
            error(r.ex, 403, "forbidden", "没有访问该应用的权限");
            return;
        }
        JSONObject out = new JSONObject(mData.getJSONObject("standaloneData").getJSONObject(appId).toString());
        String ticket = newId("ST-");
        mTickets.put(ticket, new String[]{r.user.getString("id"), null});
        out.put("userId", r.user.getString("id"))
                .put("loginId", r.user.getString("loginId"))
                .put("tenantId", String.valueOf(r.session.tenantId))
                .put("ticket", ticket);
        json(r, 200, out);
    }

    // ------------------------------------------------------------------ account

    /**
     * Sends a code by phoneNumber (any well-formed number) or by loginId (to that user's phone).
     */
    private void smsCode(Req r) throws Exception {
        String phone = r.query.get("phoneNumber");
        if (r.query.containsKey("loginId")) {
            JSONObject user = userByLogin(r.query.get("loginId"));
            if (user == null) {
                error(r.ex, 404, "user_not_found", "用户不存在");
                return;
            }
            phone = user.optString("phone");
            if (phone.isEmpty()) {
                error(r.ex, 404, "no_phone", "该账号未绑定手机号");
                return;
            }
        }
        if (phone == null || !phone.matches("1\\d{10}")) {
            error(r.ex, 400, "bad_phone", "手机号格式不正确");
            return;
        }
        sendSms(phone, r.query.get("type"));
        json(r, 200, new JSONObject().put("phone", mask(phone)));
    }

    private void maskedPhone(Req r) throws Exception {
        JSONObject user = userByLogin(r.query.get("loginId"));
        if (user == null) {
            error(r.ex, 404, "user_not_found", "用户不存在");
        } else {
            json(r, 200, new JSONObject().put("phone", mask(user.optString("phone"))));
        }
    }

    /**
     * Body {phoneNumber | loginId, code, password}: the code must be the one sent to the user's
     * phone. Bind ids issued before become "password_changed".
     */
    private void resetPassword(Req r) throws Exception {
        JSONObject in = r.json();
        String account = in.optString("phoneNumber", in.optString("loginId"));
        JSONObject user = userByLogin(account);
        if (user == null) {
            error(r.ex, 404, "user_not_found", "用户不存在");
            return;
        }
        if (user.optString("phone").isEmpty()) {
            error(r.ex, 400, "no_phone", "该账号未绑定手机号");
            return;
        }
        if (!useSmsCode(user.getString("phone"), in.optString("code"))) {
            error(r.ex, 401, "bad_sms_code", "验证码错误或已失效");
            return;
        }
        user.put("password", in.getString("password"))
                .put("pwdVersion", user.optInt("pwdVersion") + 1)
                .put("isReset", false);
        json(r, 200, new JSONObject());
    }

    /**
     * Body {phone, code}: sets the session user's phone after checking the code sent to it.
     */
    private void setPhone(Req r) throws Exception {
        if (!needSession(r)) return;
        JSONObject in = r.json();
        String phone = in.optString("phone");
        JSONObject owner = userByPhone(phone);
        if (owner != null && owner != r.user) {
            error(r.ex, 409, "phone_used", "该手机号已被其他账号使用");
            return;
        }
        if (!useSmsCode(phone, in.optString("code"))) {
            error(r.ex, 401, "bad_sms_code", "验证码错误或已失效");
            return;
        }
        r.user.put("phone", phone);
        json(r, 200, userJson(r.user));
    }

    /**
     * Body: the WeChat user data (openid, unionid, nickname, headimgurl). One WeChat user per
     * account.
     */
    private void bindWeChat(Req r) throws Exception {
        if (!needSession(r)) return;
        JSONObject in = r.json();
        String openid = in.optString("openid");
        String unionid = in.optString("unionid");
        if (openid.isEmpty() && unionid.isEmpty()) {
            error(r.ex, 400, "bad_request", "缺少微信用户信息");
            return;
        }
        String userId = r.user.getString("id");
        JSONObject account = weChatAccount(openid, unionid);
        if (account != null && !account.isNull("userId") && !account.getString("userId").equals(userId)) {
            error(r.ex, 409, "wechat_bound", "该微信已绑定其他账号");
            return;
        }
        JSONArray accounts = mData.getJSONArray("weChatAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (userId.equals(accounts.getJSONObject(i).optString("userId"))) {
                accounts.getJSONObject(i).put("userId", JSONObject.NULL);
            }
        }
        if (account == null) {
            account = new JSONObject().put("openid", openid).put("unionid", unionid)
                    .put("nickName", in.optString("nickname", in.optString("nickName")))
                    .put("headimgurl", in.optString("headimgurl"));
            accounts.put(account);
        }
        account.put("userId", userId);
        if (r.user.optString("headImageUrl").isEmpty()) {
            r.user.put("headImageUrl", account.optString("headimgurl"));
        }
        JSONObject user = userJson(r.user);
        json(r, 200, new JSONObject().put("userId", userId).put("openid", account.optString("openid"))
                .put("headImageUrl", user.getString("headImageUrl")).put("bindInfos", user.getJSONArray("bindInfos")));
    }

    private void unbindWeChat(Req r) throws Exception {
        if (!needSession(r)) return;
        String userId = r.user.getString("id");
        boolean found = false;
        JSONArray accounts = mData.getJSONArray("weChatAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (userId.equals(accounts.getJSONObject(i).optString("userId"))) {
                accounts.getJSONObject(i).put("userId", JSONObject.NULL);
                found = true;
            }
        }
        if (!found) {
            error(r.ex, 404, "no_binding_info", "当前账号未绑定微信");
            return;
        }
        json(r, 200, new JSONObject().put("userId", userId).put("bindInfos", userJson(r.user).getJSONArray("bindInfos")));
    }

    // ------------------------------------------------------------------ messages

    private List<JSONObject> groupMessages(int tenantId, int group, String groupType) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray messages = mData.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if (msg.getInt("tenantId") == tenantId && msg.getInt("group") == group
                    && (groupType == null || groupType.equals(msg.optString("groupType")))) {
                out.add(msg);
            }
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(Long.parseLong(b.optString("msgId")), Long.parseLong(a.optString("msgId")));
            }
        });
        return out;
    }

    private int unread(JSONObject user, JSONObject group) throws JSONException {
        Integer count = mUnread.get(user.getString("id") + "|" + group.getInt("group"));
        return count != null ? count : group.optInt("unreadCount");
    }

    private JSONArray notifyGroups(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray groups = mData.getJSONArray("notifyGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.getInt("tenantId") != r.session.tenantId) continue;
            List<JSONObject> messages = groupMessages(group.getInt("tenantId"), group.getInt("group"), group.getString("groupType"));
            JSONObject latest = messages.isEmpty() ? new JSONObject() : messages.get(0);
            out.put(new JSONObject()
                    .put("group", group.getInt("group"))
                    .put("groupName", group.getString("groupName"))
                    .put("groupType", group.getString("groupType"))
                    .put("unreadCount", unread(r.user, group))
                    .put("lastTitle", latest.optString("alert"))
                    .put("lastTime", latest.optLong("createTime")));
        }
        return out;
    }

    /**
     * Newest first, count items, older than lastId (or msgId) when given. Reading the first page
     * marks the group read.
     */
    private JSONArray historyMessages(Req r) throws JSONException {
        int group = Integer.parseInt(r.query.get("group"));
        int count = Integer.parseInt(r.query.get("count"));
        String cursor = r.query.get("lastId") != null ? r.query.get("lastId") : r.query.get("msgId");
        JSONArray out = new JSONArray();
        for (JSONObject msg : groupMessages(r.session.tenantId, group, r.query.get("groupType"))) {
            if (out.length() >= (count > 0 ? count : 20)) break;
            if (cursor == null || Long.parseLong(msg.getString("msgId")) < Long.parseLong(cursor)) {
                out.put(msg);
            }
        }
        if (cursor == null) {
            mUnread.put(r.user.getString("id") + "|" + group, 0);
        }
        return out;
    }

    private void historyMessage(Req r) throws Exception {
        if (!needSession(r)) return;
        JSONArray messages = mData.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if (msg.getString("msgId").equals(r.query.get("msgId")) && contains(r.user.getJSONArray("tenants"), msg.getInt("tenantId"))) {
                json(r, 200, msg);
                return;
            }
        }
        error(r.ex, 404, "not_found", "消息不存在");
    }

    /**
     * Body {group, groupType, num}: num is added to the user's unread count of the group.
     */
    private void updateUnread(Req r) throws Exception {
        if (!needSession(r)) return;
        JSONObject in = r.json();
        JSONArray groups = mData.getJSONArray("notifyGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.getInt("group") == in.getInt("group") && group.getString("groupType").equals(in.optString("groupType"))) {
                int count = Math.max(0, unread(r.user, group) + in.getInt("num"));
                mUnread.put(r.user.getString("id") + "|" + group.getInt("group"), count);
                json(r, 200, new JSONObject().put("group", group.getInt("group"))
                        .put("groupType", group.getString("groupType")).put("unreadCount", count));
                return;
            }
        }
        error(r.ex, 404, "not_found", "消息分组不存在");
    }

    // ------------------------------------------------------------------ files

    /**
     * Body {fileName, contentType, key (optional)}. Form: POST multipart to url with the fields
     * and the file part. Put: PUT the bytes to url. Both answer {key, size, url}.
     */
    private void signature(Req r, boolean put) throws Exception {
        if (!needSession(r)) return;
        JSONObject in = r.json();
        String key = in.optString("key");
        if (key.isEmpty()) {
            String name = in.optString("fileName");
            key = "uploads/" + UUID.randomUUID() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        }
        String signature = sign(key);
        JSONObject out = new JSONObject().put("key", key);
        if (put) {
            out.put("method", "PUT")
                    .put("url", absolute(r, "/fs/objects/" + key + "?signature=" + signature))
                    .put("headers", new JSONObject().put("Content-Type", in.optString("contentType", "application/octet-stream")));
        } else {
            out.put("method", "POST")
                    .put("url", absolute(r, "/fs/upload"))
                    .put("fields", new JSONObject().put("key", key).put("signature", signature));
        }
        json(r, 200, out);
    }

    private void formUpload(Req r) throws Exception {
        Map<String, Object[]> parts = multipart(r.body, r.ex.getRequestHeaders().getFirst("Content-Type"));
        String key = parts.containsKey("key") ? new String((byte[]) parts.get("key")[1], StandardCharsets.UTF_8) : "";
        String signature = parts.containsKey("signature") ? new String((byte[]) parts.get("signature")[1], StandardCharsets.UTF_8) : "";
        Object[] file = null;
        for (Object[] part : parts.values()) {
            if (part[0] != null) file = part;
        }
        if (key.isEmpty() || !sign(key).equals(signature) || file == null) {
            error(r.ex, 403, "bad_signature", "签名无效或缺少文件");
            return;
        }
        storeFile(r, key, (byte[]) file[1], (String) file[2]);
    }

    private void fsObject(Req r, String key) throws Exception {
        if (r.method.equals("PUT")) {
            if (!sign(key).equals(r.query.get("signature"))) {
                error(r.ex, 403, "bad_signature", "签名无效");
                return;
            }
            storeFile(r, key, r.body, r.ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (mFiles.containsKey(key)) {
            send(r, 200, mFileTypes.get(key), mFiles.get(key));
        } else {
            error(r.ex, 404, "not_found", "文件不存在");
        }
    }

    private void storeFile(Req r, String key, byte[] bytes, String contentType) throws Exception {
        if (contentType == null || contentType.isEmpty()) {
            contentType = URLConnection.guessContentTypeFromName(key);
        }
        mFiles.put(key, bytes);
        mFileTypes.put(key, contentType == null ? "application/octet-stream" : contentType);
        json(r, 200, new JSONObject().put("key", key).put("size", bytes.length).put("url", absolute(r, "/fs/objects/" + key)));
    }

    /**
     * Data URLs of upload tasks: the JSON body is stored in the named collection; answers
     * {id, record}.
     */
    private void records(Req r, String name) throws Exception {
        if (!needSession(r)) return;
        if (!mRecords.containsKey(name)) {
            mRecords.put(name, new JSONArray());
        }
        JSONArray list = mRecords.get(name);
        JSONObject record = new JSONObject().put("id", list.length() + 1).put("userId", r.user.getString("id"))
                .put("tenantId", r.session.tenantId).put("record", r.json());
        list.put(record);
        json(r, 200, record);
    }

    private void echo(Req r) throws Exception {
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> e : r.ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey(), String.join(", ", e.getValue()));
        }
        json(r, 200, new JSONObject()
                .put("method", r.method)
                .put("path", r.path)
                .put("query", new JSONObject(r.query))
                .put("headers", headers)
                .put("body", r.text())
                .put("user", r.user == null ? JSONObject.NULL : r.user.getString("loginId")));
    }

    // ------------------------------------------------------------------ data helpers

    private JSONObject userById(String id) throws JSONException {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(id)) return users.getJSONObject(i);
        }
        return null;
    }

    /**
     * By login id or phone.
     */
    private JSONObject userByLogin(String account) throws JSONException {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("loginId").equals(account)) return users.getJSONObject(i);
        }
        return userByPhone(account);
    }

    private JSONObject userByPhone(String phone) throws JSONException {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!phone.isEmpty() && user.optString("phone").equals(phone)) return user;
        }
        return null;
    }

    private JSONObject userJson(JSONObject user) throws JSONException {
        JSONArray bindInfos = new JSONArray();
        JSONArray accounts = mData.getJSONArray("weChatAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (user.getString("id").equals(account.optString("userId"))) {
                bindInfos.put(new JSONObject().put("platform", "wechat").put("nickName", account.optString("nickName")));
            }
        }
        return new JSONObject()
                .put("id", user.getString("id"))
                .put("name", user.getString("name"))
                .put("phone", user.optString("phone"))
                .put("tenantId", user.optInt("tenantId"))
                .put("isReset", user.optBoolean("isReset"))
                .put("loginId", user.getString("loginId"))
                .put("headImageUrl", user.optString("headImageUrl"))
                .put("bindInfos", bindInfos);
    }

    private JSONObject weChatAccount(String openid, String unionid) throws JSONException {
        JSONArray accounts = mData.getJSONArray("weChatAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if ((!openid.isEmpty() && openid.equals(account.optString("openid")))
                    || (!unionid.isEmpty() && unionid.equals(account.optString("unionid")))) {
                return account;
            }
        }
        return null;
    }

    private JSONObject weChatAccountByCode(String code) throws JSONException {
        JSONArray accounts = mData.getJSONArray("weChatAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (!code.isEmpty() && code.equals(accounts.getJSONObject(i).optString("code"))) return accounts.getJSONObject(i);
        }
        return null;
    }

    private JSONObject tenant(int id) throws JSONException {
        JSONArray tenants = mData.getJSONArray("tenants");
        for (int i = 0; i < tenants.length(); i++) {
            if (tenants.getJSONObject(i).getInt("id") == id) return tenants.getJSONObject(i);
        }
        return null;
    }

    private JSONObject app(String id) throws JSONException {
        JSONArray apps = mData.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("id").equals(id)) return apps.getJSONObject(i);
        }
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ SMS gateway stand-in

    private void sendSms(String phone, String type) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(phone, code);
        System.out.println("[PortalServer] SMS to " + phone + ": " + code + (type == null ? "" : " (" + type + ")"));
    }

    private boolean useSmsCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(mSmsCodes.get(phone))) {
            return false;
        }
        mSmsCodes.remove(phone);
        return true;
    }

    private static String mask(String phone) {
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    // ------------------------------------------------------------------ HTTP helpers

    private boolean needSession(Req r) throws IOException {
        if (r.session == null) {
            error(r.ex, 417, "session_invalid", "会话已失效,请重新登录");
            return false;
        }
        return true;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private String absolute(Req r, String path) {
        if (!path.startsWith("/")) return path;
        return "http://" + r.ex.getRequestHeaders().getFirst("Host") + path;
    }

    private static void json(Req r, int status, Object body) throws IOException {
        send(r, status, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code, String desc) throws IOException {
        byte[] bytes;
        try {
            bytes = new JSONObject().put("code", code).put("desc", desc).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void send(Req r, int status, String contentType, byte[] bytes) throws IOException {
        r.ex.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = r.method.equals("HEAD") || status == 204 || status == 304 || bytes.length == 0;
        r.ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            r.ex.getResponseBody().write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * multipart/form-data parts by name: {file name or null, bytes, content type or null}.
     */
    private static Map<String, Object[]> multipart(byte[] body, String contentType) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            String partType = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
            }
            parts.put(name, new Object[]{headerParam(headers, "filename"), Arrays.copyOfRange(body, headerEnd + 4, next - 2), partType});
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String param) {
        int i = headers.indexOf(" " + param + "=\"");
        if (i < 0) return null;
        int start = i + param.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ crypto and content

    private static byte[] aes(int mode, String key, String iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(input);
    }

    private String sign(String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mFsSecret, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(key.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String newId(String prefix) {
        byte[] bytes = new byte[18];
        mRandom.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * A zip of the given name -> text entries.
     */
    private static byte[] zip(JSONObject files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        Iterator<String> names = files.keys();
        while (names.hasNext()) {
            String name = names.next();
            zip.putNextEntry(new ZipEntry(name));
            zip.write(files.getString(name).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    /**
     * A 96x96 PNG whose colours follow from the path, for app icons, avatars and article images.
     */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (path.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.getHSBColor(hue, 0.25f, 1f));
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
