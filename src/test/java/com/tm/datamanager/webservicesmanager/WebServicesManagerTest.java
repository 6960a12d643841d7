/*
 * Robolectric tests drive WebServicesManager against a local HttpServer that answers with the
 * request path. They check environment restore, GET and POST, error paths, parallel requests and
 * lists, cancellation, the environment dialog, dummy answers, request logs, HTTPS through
 * BaseCertified, and cookies. Results are collected in the answers and errors lists. Volley
 * delivers on the main looper, so waitFor keeps idling that looper until the expected count
 * appears. setUp runs DataManager.init before each test, because the tests save the ENVIRONMENT
 * index through the preferences the manager reads.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shared sinks for every request's listeners; sendAndWait measures progress by their combined
     * size.
     */
    private final List<Object> answers = new ArrayList<>();
    private final List<VolleyError> errors = new ArrayList<>();
    private HttpServer server;
    private String url;
    private TestConfiguration configuration;

    static class TestConfiguration extends WebServicesConfiguration {
        @Override
        public VolleyError checkError(String response) {
            // Everything after the marker becomes the message: "ERROR:bad" gives "bad", and
            // "fail/ERROR:boom" (marker at 5, cut at 11) gives "boom". A body without the marker
            // is an answer.
            int error = response.indexOf("ERROR:");
            return error < 0 ? null : new VolleyError(response.substring(error + 6));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next lines.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        start(server);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        configuration = new TestConfiguration();
        // The second environment points at port 1, where none of the test's servers listen;
        // requests there are expected to end in the default error message.
        configuration.setENVIRONMENTS(new String[]{url, "http://127.0.0.1:1"});
        configuration.setENVIRONMENTS_NAMES(new String[]{"LOCAL", "CLOSED"});
        DataManager.init(context);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(HttpServer server) {
        // A cached pool lets /slow sleep without holding up other requests served at the same
        // time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        // getPath returns the decoded path, so "/a%C3%B1o" arrives as "/año".
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // By default the answer is the path without its slash: "/parallel" answers "parallel".
        String answer = path.substring(1);
        if (path.equals("/echo")) {
            // The fields are joined by single spaces. An absent query or header prints as "null",
            // and an empty body leaves two spaces, as in "GET q=1  h null".
            answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body
                    + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestHeaders().getFirst("Content-Type");
        } else if (path.equals("/slow")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
        } else if (path.equals("/cookie")) {
            // String.valueOf turns a missing Cookie header into "null". The Set-Cookie header is
            // added so the next request can send it back.
            answer = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
        }
        // In ISO-8859-1, "año" is three bytes with ñ as one byte, so it decodes back only when the
        // client also uses ISO-8859-1.
        byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
        // Paths starting with /fail get status 500 but still carry their body, so the error
        // message can come from it.
        exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private CustomRequest<String> request(int method, String path, String body) {
        return new CustomRequest<>(method, path, body, answers::add, errors::add);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 15 s deadline; each pass runs the tasks posted to the main looper, then sleeps 10 ms
        // so network threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with "timed out" if the condition still does not hold at the deadline.
        assertTrue("timed out", done.getAsBoolean());
    }

    private void sendAndWait(WebServicesManager manager, CustomRequest<String> request) throws InterruptedException {
        // Taking a baseline first means the wait ends on the next callback, whether it is an
        // answer or an error.
        int finished = answers.size() + errors.size();
        manager.addRequest(request, "TAG");
        waitFor(() -> answers.size() + errors.size() > finished);
    }

    @Test
    public void start_restoresSavedEnvironment() {
        // Nothing is saved yet, so getInt gives 0 and the first environment, the local server, is
        // chosen.
        new WebServicesManager(context, configuration, null);
        assertEquals(url, configuration.getEnvironment());

        // Saving 1 selects the second pair, CLOSED and port 1.
        DataManager.getPreferencesManagerInstance().setValue(1, "ENVIRONMENT");
        new WebServicesManager(context, configuration, null);
        assertEquals("CLOSED", configuration.getEnvironmentName());
        assertEquals("http://127.0.0.1:1", configuration.getEnvironment());
    }

    @Test
    public void addRequest_sendsGetAndPostToEnvironment() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        // The test expects "?q=1" to travel as the query of a GET, with an empty body.
        CustomRequest<String> get = request(Request.Method.GET, "/echo", "?q=1");
        get.setHeaders(Map.of("X-Test", "h"));
        sendAndWait(manager, get);
        CustomRequest<String> post = request(Request.Method.POST, "/echo", null);
        // The space in "b c" is expected to be form-encoded as "b+c".
        post.setParams(new HashMap<>(Map.of("a", "b c")));
        sendAndWait(manager, post);
        // Set after the manager was built; the expected "año" depends on decoding with it.
        configuration.setResponseCodification("ISO-8859-1");
        sendAndWait(manager, request(Request.Method.GET, "/a%C3%B1o", null));

        assertEquals(List.of("GET q=1  h null", "POST null a=b+c null application/x-www-form-urlencoded; charset=UTF-8", "año"), answers);
    }

    @Test
    public void failedRequests_endInErrorListener() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        // The server answers "ERROR:bad" with status 200, yet checkError turns it into an error.
        sendAndWait(manager, request(Request.Method.GET, "/ERROR:bad", ""));
        // A 500 answer still reaches the error listener with the message taken from its body.
        sendAndWait(manager, request(Request.Method.GET, "/fail/ERROR:boom", ""));
        // This constructor names its own base URL and has no success listener; failing to connect
        // gives the default message.
        sendAndWait(manager, new CustomRequest<>(Request.Method.GET, "http://127.0.0.1:1", "/x", "", null, errors::add));

        assertEquals(0, answers.size());
        assertEquals("bad", errors.get(0).getMessage());
        assertEquals("boom", errors.get(1).getMessage());
        assertEquals(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE(), errors.get(2).getMessage());
    }

    @Test
    public void addParallelRequest_isAnswered() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        manager.addParallelRequest(request(Request.Method.GET, "/parallel", ""), "TAG");
        waitFor(() -> answers.size() == 1);
        assertEquals("parallel", answers.get(0));
    }

    private List<Integer> sendList(WebServicesManager manager, String... paths) throws InterruptedException {
        final List<Integer> answersWhenFinished = new ArrayList<>();
        // The listener records how many answers exist when it fires. A single entry means it fired
        // once, and its value tells whether every answer came first.
        CustomRequestParallelList list = new CustomRequestParallelList(() -> answersWhenFinished.add(answers.size()));
        for (String path : paths) {
            list.add(request(Request.Method.GET, path, ""));
        }
        manager.addParallelRequestList(list, "TAG");
        waitFor(() -> answers.size() == paths.length);
        // An extra idle runs a finish callback posted after the last answer before the list is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answersWhenFinished;
    }

    @Test
    public void addParallelRequestList_inDummyMode_tellsOnceWhenAllHaveFinished() throws Exception {
        // The test relies on -1 selecting dummy answers from the map given to the constructor.
        DataManager.getPreferencesManagerInstance().setValue(-1, "ENVIRONMENT");
        WebServicesManager manager = new WebServicesManager(context, configuration,
                new HashMap<>(Map.of("/one", "1", "/two", "2")));
        // [2] means the listener fired once, after both dummy answers.
        assertEquals(List.of(2), sendList(manager, "/one", "/two"));
    }

    @Test
    public void addParallelRequestList_tellsOnceAfterTheLastAnswer() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        // /slow answers about 1.5 s after the others, yet the listener fires once, with all three
        // answers in.
        assertEquals(List.of(3), sendList(manager, "/one", "/slow", "/three"));
    }

    @Test
    public void cancelRequest_givesCancelErrorAndNoAnswer() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        manager.addParallelRequest(request(Request.Method.GET, "/slow", ""), "CANCEL");
        manager.addRequest(request(Request.Method.GET, "/slow", ""), "CANCEL");
        // The cancel is sent at once, while both requests are still waiting on the server's 1.5 s
        // sleep.
        manager.cancelRequest("CANCEL");
        // The 2 s sleep outlasts that wait, and the idle then delivers whatever the requests
        // produced.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, errors.size());
        // Both the parallel and the queued request are expected to end as CancelError.
        assertTrue(errors.get(0) instanceof CancelError && errors.get(1) instanceof CancelError);
        assertEquals(0, answers.size());
    }

    @Test
    public void configureEnvironment_savesChoiceAndTellsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        List<String> chosen = new ArrayList<>();
        manager.configureEnvironment(activity, chosen::add);
        // The test expects dialog item 2 to be the CLOSED environment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("CLOSED"), chosen);
        // After the choice, the toast shows the chosen URL.
        assertEquals("http://127.0.0.1:1", ShadowToast.getTextOfLatestToast());
        // Clearing the environment first shows that the new manager takes port 1 from the saved
        // choice.
        configuration.setEnvironment(null);
        new WebServicesManager(context, configuration, null);
        assertEquals("http://127.0.0.1:1", configuration.getEnvironment());
    }

    @Test
    public void dummyMode_answersFromDummyResponsesByPath() throws Exception {
        DataManager.getPreferencesManagerInstance().setValue(-1, "ENVIRONMENT");
        // -1 selects dummy mode, and this map becomes the answer for "/users".
        WebServicesManager manager = new WebServicesManager(context, configuration,
                new HashMap<>(Map.of("/users", "dummy años")));
        // The dummy body is turned into bytes and read back with this charset, so "años" survives
        // the round trip.
        configuration.setResponseCodification("ISO-8859-1");
        sendAndWait(manager, request(Request.Method.GET, "/users", ""));
        sendAndWait(manager, request(Request.Method.GET, "/missing", ""));

        assertEquals(List.of("dummy años"), answers);
        // A path missing from the map ends in the default error message.
        assertEquals(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE(), errors.get(0).getMessage());
    }

    @Test
    public void requestLogs_goToLogAndToEmptiedFile() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), configuration.getFILE_LOG());
        // The old contents are expected to be cleared when the manager is built.
        Files.writeString(log.toPath(), "old run\n");
        configuration.setSHOW_REQUEST_LOGS(true);
        configuration.setSHOW_REQUEST_LOGS_FILE(true);
        DataManager.getPreferencesManagerInstance().setValue(-1, "ENVIRONMENT");
        WebServicesManager manager = new WebServicesManager(context, configuration,
                new HashMap<>(Map.of("/users", "dummy users")));
        assertEquals("", Files.readString(log.toPath()));
        sendAndWait(manager, request(Request.Method.GET, "/users", "?id=1"));
        sendAndWait(manager, request(Request.Method.GET, "/missing", null));

        // One line per step: the request path with its query, the answered path with its body, and
        // the error line for the missing path.
        assertEquals("REQUEST: /users?id=1\nRESPONSE: /users dummy users\nREQUEST: /missing\nERROR:  \n",
                Files.readString(log.toPath()));
        List<String> logged = ShadowLog.getLogsForTag("DATAMANAGER").stream().map(item -> item.msg).toList();
        // The same steps are expected in logcat under the DATAMANAGER tag.
        assertTrue(logged.toString(), logged.containsAll(List.of("REQUEST: ", "/users?id=1", "/users dummy users", "ERROR: ")));
    }

    @Test
    public void certified_reachesSelfSignedHttpsServer() throws Exception {
        File keystore = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // Runs keytool from the running JDK to make an RSA key with a self-signed certificate in a
        // PKCS12 file; exit code 0 is required.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "password").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keystore), "password".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "password".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server only presents its key, so default trust managers and randomness are enough.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        start(https);
        try {
            configuration.setENVIRONMENTS(new String[]{"https://127.0.0.1:" + https.getAddress().getPort()});
            // The test relies on BaseCertified to accept the self-signed certificate of this
            // server.
            configuration.setCertified(new BaseCertified());
            WebServicesManager manager = new WebServicesManager(context, configuration, null);
            sendAndWait(manager, request(Request.Method.GET, "/secure", ""));
            assertEquals(List.of("secure"), answers);
        } finally {
            // The HTTPS server is stopped here even if an assertion fails; the plain server is
            // stopped in tearDown.
            https.stop(0);
        }
    }

    @Test
    public void saveCookies_sendsServerCookieBack() throws Exception {
        configuration.setSAVECOOKIES(true);
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        sendAndWait(manager, request(Request.Method.GET, "/cookie", ""));
        sendAndWait(manager, request(Request.Method.GET, "/cookie", ""));
        // The first request carries no cookie, so the answer is "null". The server then sets
        // session=abc, which the second request is expected to send back.
        assertEquals(List.of("null", "session=abc"), answers);
    }
}
