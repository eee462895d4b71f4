/*
 * Resolves the address of the MQTT service and fetches the user's MQTT connection settings using
 * signed HTTP POST requests. doPost decides where the host comes from. When the config links an
 * HTTP token, it checks once whether XMHttp can be loaded, records the outcome in rootHostState,
 * and then takes the host, service version and token from XMHttp. Otherwise fetchHostFromRoot asks
 * a root service for the host. Both requests carry a Timestamp header and a Signature that
 * RequestSigner computes from the app key, the secret and that timestamp. Before each request, the
 * process-wide HttpsURLConnection defaults are set to a fresh SSL context and to a hostname
 * verifier that logs each host.
 */
package com.xm.xm_mqtt;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.xm.xm_mqtt.bean.HostBean;
import com.jalvivia.xmapi.XMHttp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.json.JSONObject;

public abstract class MqttHostResolver {

    /**
     * Set once installSslDefaults succeeds, so later calls return at once; nothing in this class
     * resets it, and doPost sets the defaults itself without consulting it.
     */
    private static boolean sslInstalled;
    /**
     * Only doPost changes this: it goes from -1 to 1 the first time XMHttp loads, or to 0 if
     * loading throws. At 0, the linked-token path never reaches XMHttp or fetchHostFromRoot, so
     * every later call ends with "no_host".
     */
    private static int rootHostState = -1;    //-1 - no init; 1- succeed; 0 -failure

    private static void log(String message) {
        MqttClient.getInstance().log(message);
    }

    /**
     * Returns the versionName of the app's package, or "" when the context is null or the package
     * lookup throws NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        if (context == null) {
            return "";
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // platform verifier, captured before the logging verifier below is installed as default
    private static final HostnameVerifier systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    // logs each verified host, then defers to the platform verifier
    private static HostnameVerifier loggingVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            debugLog("hostname" + ":" + hostname);
            return systemVerifier.verify(hostname, session);
        }
    };

    public static class TrustAllManager implements TrustManager, X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        private TrustAllManager() {
        }
    }

    public static void installSslDefaults() {
        try {
            if (sslInstalled) {
                return;
            }
            // Initialising with null key managers, trust managers and random source makes the
            // context use the platform defaults for each.
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            // loggingVerifier still delegates to systemVerifier, so hostname checks keep their
            // platform result and only gain a log line.
            HttpsURLConnection.setDefaultHostnameVerifier(loggingVerifier);
            sslInstalled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static void debugLog(String tag) {
        log(tag);
    }

    /**
     * Returns the host from the root service's reply. Returns the text "110400" when the reply
     * carries that code. Returns null for any other reply, or when any step throws, because the
     * outer catch prints and swallows every exception.
     */
    public static String fetchHostFromRoot() {
        try {
            installSslDefaults();

            // The root service's address is a setting (luna.xm.root), else its own; a plain-HTTP address is reached too.
            URL url = new URL(System.getProperty("luna.xm.root", "https://root.example/") + "v1/api/app/host");
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            JSONObject jsonObject = new JSONObject();
            // The body's signature uses its own sign_ts. The header Signature below is computed
            // again from the later header Timestamp, so the two timestamps can differ by the
            // milliseconds between them.
            final long sign_ts = System.currentTimeMillis();
            String sign = RequestSigner.sign(MqttClient.getInstance().getAppKeyValue(), MqttClient.getInstance().getAppSecretValue(), sign_ts);
            jsonObject.put(XmMqttKeys.AuthKeys.CodeKey, XmMqttManager.get().getMqttConfigSetting().getCode());
            jsonObject.put(XmMqttKeys.AuthKeys.AppKeyKey, MqttClient.getInstance().getAppKeyValue());
            jsonObject.put(XmMqttKeys.AuthKeys.SignKey, sign);
            jsonObject.put(XmMqttKeys.AuthKeys.SignTsKey, sign_ts);

            String json = jsonObject.toString();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000);
            conn.setRequestProperty("RequestId", UUID.randomUUID().toString());
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(json.length()));
            conn.setRequestProperty("Content-Type", "application/json");
            final long timestamp = System.currentTimeMillis();
            conn.setRequestProperty("Timestamp", String.valueOf(timestamp));
            conn.setRequestProperty("Version", XmMqttManager.get().getMqttConfigSetting().getServiceVersion());
            conn.setRequestProperty("SecretId", MqttClient.getInstance().getAppKeyValue());

            String signature = RequestSigner.sign(MqttClient.getInstance().getAppKeyValue(), MqttClient.getInstance().getAppSecretValue(), timestamp);
            conn.setRequestProperty("Signature", signature);
            conn.connect();

            OutputStream os = null;
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            StringBuffer strBuf = null;
            try {
                debugLog("getMQTTHostUrl params:" + json);
                os = conn.getOutputStream();
                os.write(json.getBytes("utf-8"));
                os.close();
                int code = conn.getResponseCode();
                debugLog("getMQTTHostUrl code:" + code);

                // Any status of 300 or more, redirects included, throws here; the outer catch
                // turns that into a null result.
                if (code >= 300) {
                    throw new Exception("https post failed, response code " + conn.getResponseCode());
                }
                is = conn.getInputStream();
                isr = new InputStreamReader(is, "utf-8");
                br = new BufferedReader(isr);
                strBuf = new StringBuffer();
                String line = null;
                // Lines are joined without their line breaks before the result is parsed as JSON
                // below.
                while ((line = br.readLine()) != null) {
                    strBuf.append(line);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (br != null) {
                    br.close();
                }
            }
            String result = strBuf.toString();
            debugLog("getMQTTHostUrl result:" + result);
            // With the shared Gson instance, a true result yields payload.host and code 110400
            // yields "110400". Any other reply falls through to return null.
            HostBean hostBean = GsonProvider.getGson().fromJson(result, HostBean.class);
            if (hostBean.isResult()) {
                return hostBean.getPayload().getHost();
            } else if (hostBean.getCode() == 110400) {
                return "110400";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * host 解析
     */
    @SneakyThrows
    public static String doPost() {
        // Returns the raw response body of the settings request, or one of three markers: "{}"
        // when XMHttp fails to load, "no_host" when no host is found, or "110400" passed through
        // from fetchHostFromRoot. I/O exceptions are rethrown, and @SneakyThrows lets checked ones
        // out without a throws clause.
        log("start doPost 1");
        // The Version header defaults to 1.0. It becomes the configured service version on later
        // linked-token calls, and XMHttp's version whenever XMHttp loaded.
        String nexRev = "1.0";
        if (XmMqttManager.get().getMqttConfigSetting().isLinkedHttpToken()) {
            try {
                if (rootHostState == -1) {
                    // Loading by name only on the first linked-token call turns a missing class
                    // into a caught exception before any XMHttp method is used.
                    Class.forName("com.jalvivia.xmapi.XMHttp");
                    MqttClient.getInstance().log("get root host start");
                    rootHostState = 1;
                } else {
                    nexRev = XmMqttManager.get().getMqttConfigSetting().getServiceVersion();
                }
            } catch (Exception e) {
                rootHostState = 0;
                MqttClient.getInstance().log("get root host error:" + e.getLocalizedMessage());
                // Only the call that first fails to load XMHttp returns "{}"; afterwards
                // rootHostState is 0 and the check is not repeated.
                return "{}";
            }
        }
        String url = null;
        if (rootHostState == 1 && XmMqttManager.get().getMqttConfigSetting().isLinkedHttpToken()) {
            url = XMHttp.getHost();
            MqttClient.getInstance().log("get root host succeed :" + url);
            nexRev = XMHttp.getServiceVersion();
        }
        log("start doPost 6 :" + url);
        MqttClient.getInstance().log("root host:" + url + "  type:" + rootHostState);
        // With a linked token the root service is never asked, so an empty XMHttp host gives
        // "no_host". Without one, fetchHostFromRoot supplies the host: null gives "no_host" and
        // "110400" is returned unchanged.
        if (TextUtils.isEmpty(url)) {
            if (!XmMqttManager.get().getMqttConfigSetting().isLinkedHttpToken()) {
                url = fetchHostFromRoot();
            }
            if (TextUtils.isEmpty(url)) {
                return "no_host";
            } else if ("110400".equals(url)) {
                return url;
            }
        }

        // The body is always the empty object "{}", so Content-Length below is 2; the request is
        // described entirely by headers.
        String params = new JSONObject().toString();

        OutputStream os = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        HttpURLConnection conn = null;
        StringBuffer strBuf = new StringBuffer();
        try {
            URL u = new URL(url);

            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
            // These defaults are reset on every call regardless of sslInstalled, and new
            // HttpsURLConnection instances inherit them.
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(loggingVerifier);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(15000);
            String authorization = null;
            String target = null;
            boolean errorCode = false;

            boolean isHttpToken = XmMqttManager.get().getMqttConfigSetting().isLinkedHttpToken();
            boolean isRootHost =  rootHostState == 1;
            // An XMHttp token is used only when the token is linked and XMHttp loaded. An empty
            // token falls back to MqttClient's authorization.
            if (isHttpToken && isRootHost) {
                authorization = XMHttp.getToken();
                strBuf.append("get http token\n");
            }
            if (TextUtils.isEmpty(authorization)) {
                authorization = MqttClient.getInstance().getAuthorization();
                strBuf.append("getAuthorization\n");
            }
            // With an authorization, the action is GetUserMQTTS and the token is sent. Without
            // one, the action is GetMQTTWakeSDK and no Authorization header is set.
            if (!TextUtils.isEmpty(authorization)) {
                conn.setRequestProperty("Action", "GetUserMQTTS");
                conn.setRequestProperty("Authorization", authorization);
            } else {
                target = "GetMQTTWakeSDK";
                conn.setRequestProperty("Action", target);
            }
            // The log shows only whether an authorization exists, never its value. The buffer is
            // then replaced so it can collect the response body.
            strBuf.append("mqtt url:" + new String(url)).append("\nAction:" + conn.getRequestProperty("Action")).append("\nVersion:" + nexRev)
                    .append("\nAuthorization:" + (TextUtils.isEmpty(authorization) ? "none" : "set"));
            MqttClient.getInstance().log(strBuf.toString());
            strBuf = new StringBuffer();
            String ver = getAppVersion(MqttClient.getInstance().getApplication());
            String model = getDeviceModel();
            String osVer = getOsVersion();
            // Example: version 2.1, brand B, model M and OS 14 give "Android/2.1/B/M/14".
            String useragent = "Android/" + ver + "/" + getDeviceBrand() + "/" + model + "/" + osVer;
            conn.setRequestProperty("User-Agent", useragent);
            conn.setRequestProperty("RequestId", UUID.randomUUID().toString());
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(params.length()));
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Lang", "zh-Hans-CN");
            final long timestamp = System.currentTimeMillis();
            conn.setRequestProperty("Timestamp", "" + timestamp);
            conn.setRequestProperty("Version", nexRev);
            conn.setRequestProperty("SecretId", MqttClient.getInstance().getAppKeyValue());

            String signature = RequestSigner.sign(MqttClient.getInstance().getAppKeyValue(), MqttClient.getInstance().getAppSecretValue(), timestamp);
            conn.setRequestProperty("Signature", signature);
            conn.connect();
            os = conn.getOutputStream();
            os.write(params.getBytes("utf-8"));
            os.close();

            // Any status other than 200 is read from the error stream. If that stream is null, the
            // body stays empty. errorCode makes the body get logged, but it is returned either
            // way.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
                errorCode = true;
            }

            if (is != null) {
                isr = new InputStreamReader(is, "utf-8");
                br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    strBuf.append(line);
                }
            }

            url = strBuf.toString();
            if (errorCode) {
                log(url);
            }
            // Success and error bodies are returned alike, so callers have to inspect the content
            // to tell them apart.
            return url;
        } catch (Exception e) {
            throw e;
        } finally {
            if (os != null)
                os.close();
            if (is != null)
                is.close();
            if (isr != null)
                isr.close();
            if (br != null)
                br.close();
        }
    }
}
