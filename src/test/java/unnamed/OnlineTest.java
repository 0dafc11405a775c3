/*
 * Plays the game's online features through Phone against a local PlayhubServer process, which is
 * started once for the class and reached through the http.proxyHost and http.proxyPort system
 * properties. Every line that process prints, one per request as "page {query}", is gathered into
 * stubLog so tests can check what the game sent. Before each test a fresh phone plays and leaves
 * three games so that fire on the menu offers OFFER_NEW_GIG. The register and logon helpers drive
 * the forms by key codes that later tests build on. Some tests point the proxy port elsewhere for
 * one test, at a port nobody listens on, at a raw socket server from server(), or at a second
 * PlayhubServer that sends an advert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

// The online jobs against the Playhub stand-in in stubs/, which the game reaches as its HTTP proxy
public class OnlineTest {
    /**
     * The shared PlayhubServer process, destroyed after the last test of the class.
     */
    static Process stub;
    static int stubPort;
    /**
     * A Vector because the reader thread in startStub appends while tests call toString; lines
     * from every started server land here and are never removed.
     */
    static final List<String> stubLog = new Vector<String>();
    Phone phone;

    /**
     * Binds port 0 so the system picks a free port, then closes the socket, so nothing listens on
     * the returned port until someone binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the current JVM's java launcher on the source file with the port and any extra
     * arguments (an advert image path), relative to the working directory.
     */
    static Process startStub(int port, String... more) throws Exception {
        List<String> command = new Vector<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("stubs/PlayhubServer.java");
        command.add(String.valueOf(port));
        for (String arg : more)
            command.add(arg);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first output line, which PlayhubServer prints only after its HttpServer
        // has started, so tests do not send requests before it listens.
        assertNotNull(out.readLine());
        // Drains the rest of the output in the background so the process never stalls on a full
        // pipe and request lines reach stubLog.
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    stubLog.add(line);
            } catch (Exception e) {
                // the stand-in has stopped
            }
        }).start();
        return process;
    }

    @BeforeClass
    public static void startTheStandIn() throws Exception {
        stubPort = freePort();
        stub = startStub(stubPort);
        // Only the host is set here; the port is set before each test, because several tests point
        // it elsewhere.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopTheStandIn() {
        stub.destroy();
    }

    @Before
    public void newPhoneWithItsFreePlaysUsed() throws Exception {
        // Restores the shared server's port after a test that redirected the proxy.
        System.setProperty("http.proxyPort", String.valueOf(stubPort));
        phone = new Phone();
        phone.toMenu();
        for (int i = 0; i < 3; i++) {
            phone.keys(-5);
            phone.until(GameScreen.GAME);
            // Leaves each started game; register relies on the fourth fire on the menu opening
            // OFFER_NEW_GIG instead of a game.
            phone.keys(-7, -2, -2, -5);
        }
    }

    private void register() throws Exception {
        phone.keys(-5);
        assertEquals(GameScreen.OFFER_NEW_GIG, phone.state());
        // Moves from the offer into the first register form, where the phone number is typed.
        phone.keys(-7, -5, -4, -7, -5);
        phone.type("1234567");
        phone.keys(-7, -7);
        assertEquals(GameScreen.REGISTER_SCR2, phone.state());
        phone.keys(-5);
        phone.type("bob");
        phone.keys(-7, -2, -5);
        phone.type("4321");
        phone.keys(-7, -2, -5);
        // Age 25 passes the form; 15 is refused in theRegisterFormsRefuseWhatIsMissingOrShort.
        phone.type("25");
        phone.keys(-7, -7);
        // Waits out the reg.php request: until polls in real time while the state is LOAD_GIG.
        phone.until(GameScreen.LOGIN);
    }

    private void logon() throws Exception {
        register();
        // From LOGIN this sends login.php with the saved player id and passcode 4321.
        phone.keys(-7);
        phone.until(GameScreen.GAME);
        phone.frames(1, 40);
    }

    // asks the server to log on the player id typed on the LOGON form
    private void logonAs(String id) throws Exception {
        phone.keys(-5);
        phone.keys(-6, -5);
        // PlayhubServer numbers players from 1000001, so 1234567 would need 234567 registrations
        // first and the server answers LOGON FAILED.
        phone.type(id);
        phone.keys(-7, -7);
    }

    @Test
    public void registerSavesThePlayerAndOpensLogon() throws Exception {
        register();
        assertEquals(GameScreen.LOGIN, phone.state());
        // The game sends the name uppercased, as the server log shows NA=BOB for the typed "bob".
        assertTrue(stubLog.toString().contains("NA=BOB"));
        // A second Platform without deleting the settings record store, so the fields below are
        // what the first one saved.
        Phone restarted = new Phone(false);
        // PlayhubServer gives ids as 1000001 plus its player count, e.g. 1000001 for its first
        // player.
        assertTrue(((String) Phone.field(restarted.screen(), "playerId")).matches("\\d{7}"));
        assertEquals(4321, Phone.field(restarted.screen(), "passcode"));
    }

    @Test
    public void theRegisterFormsRefuseWhatIsMissingOrShort() throws Exception {
        phone.keys(-5, -7);
        // One validation text per refusal, checked at the end against the prefixes in starts, in
        // the same order.
        String[] refusals = new String[6];
        phone.keys(-7);
        refusals[0] = phone.screen().validationText;
        phone.keys(-6, -2, -2, -5);
        phone.type("1234567");
        phone.keys(-7, -7);
        refusals[1] = phone.screen().validationText;
        phone.keys(-6, -1, -1, -5, -3, -7, -5, -7, -7);
        refusals[2] = phone.screen().validationText;
        phone.keys(-6, -1, -5, -4, -7, -7);
        // All first-form refusals are cleared here and the second form opens.
        assertEquals(GameScreen.REGISTER_SCR2, phone.state());
        phone.keys(-5);
        // Two letters are refused by the form, as PlayhubServer's own check also asks for at least
        // three.
        phone.type("bo");
        phone.keys(-7, -7);
        refusals[3] = phone.screen().validationText;
        phone.keys(-6, -5);
        phone.type("b");
        phone.keys(-7, -2, -2, -5);
        phone.type("15");
        phone.keys(-7, -7);
        refusals[4] = phone.screen().validationText;
        phone.keys(-6, -2, -2, -5);
        phone.type("16");
        phone.keys(-7, -7);
        refusals[5] = phone.screen().validationText;
        // Each refusal leaves the phone in MSG_VALIDATIONERROR; -6 goes back to the form, as the
        // last two lines check.
        assertEquals(GameScreen.MSG_VALIDATIONERROR, phone.state());
        String[] starts = { "THE PHONE NR", "YOU DIDN'T SPECIFY A COUNTRY", "YOU DIDN'T SPECIFY A VALID COUNTRYCODE",
                "THE USERNAME", "YOU ARE TOO YOUNG", "YOU HAVE NOT SPECIFIED" };
        for (int i = 0; i < starts.length; i++)
            assertTrue(refusals[i], refusals[i].startsWith(starts[i]));
        phone.keys(-6);
        assertEquals(GameScreen.REGISTER_SCR2, phone.state());
    }

    @Test
    public void logonWithTheRightPasscodeGoesOnlineAndAWrongOneShowsTheServersMessage() throws Exception {
        register();
        String id = (String) Phone.field(phone.screen(), "playerId");
        phone.keys(-5, -6, -7, -7);
        // Sending the form as it stands is refused locally before any request.
        assertEquals(GameScreen.MSG_VALIDATIONERROR, phone.state());
        phone.keys(-6, -5);
        phone.type(id.substring(6));
        phone.keys(-7, -2, -5);
        phone.type("9");
        // Passcode 9 does not match the saved 4321, so PlayhubServer answers error code 1 with a
        // URL field.
        phone.keys(-7, -7);
        phone.until(GameScreen.MSG_NEWUSER);
        assertEquals("LOGON FAILED", phone.screen().pageTitle);
        // The URL comes from the URL= field appended to the LOGON FAILED answer.
        assertTrue(phone.screen().serverUrl.length() > 0);
        phone.keys(-7, -5, -6);
        assertEquals(GameScreen.LOGIN, phone.state());
        phone.keys(-2, -5);
        phone.type("4321");
        phone.keys(-7, -7);
        phone.until(GameScreen.GAME);
        assertTrue(phone.screen().onlineEnabled);
    }

    @Test
    public void onlineLevelsUploadTheScoreAndPlayOnUntilLevelZero() throws Exception {
        logon();
        GemBoard board = phone.board();
        // Reaching bonusTarget ends the level, which sends score.php with GO=0 and the level
        // number.
        board.matchCount = board.bonusTarget;
        phone.until(GameScreen.MSG_LOADLEVEL);
        phone.keys(-7);
        phone.until(GameScreen.GAME);
        // "5281" is LEVEL_CODES[3] on the server, so the finished level was sent as LN=3.
        assertEquals("5281", phone.screen().levelCode);
        phone.frames(1, 40);
        board.matchCount = board.bonusTarget;
        // The test expects LN=12 in the log; PlayhubServer answers LEVEL=0 for any LN of 6 or
        // more, which ends online play at MAIN.
        board.bonusLevels = 10;
        phone.until(GameScreen.MAIN);
        assertEquals("0", phone.screen().levelCode);
        assertTrue(stubLog.toString().contains("LN=12"));
    }

    @Test
    public void anOnlineHiscoreIsUploaded() throws Exception {
        logon();
        phone.board().score = 777;
        // 200 frames of 128 ms give 25.6 s of game time, which ShellTest also uses to run a game
        // to its end.
        phone.frames(200, 128);
        phone.keys(-5);
        phone.until(GameScreen.MSG_NEWHISCORE);
        phone.keys(-7);
        phone.until(GameScreen.MAIN);
        // GO=1 makes PlayhubServer answer without a LEVEL field.
        assertTrue(stubLog.toString().contains("GO=1"));
        assertTrue(stubLog.toString().contains("TS=777"));
    }

    @Test
    public void send2FriendIsOfferedOnlineAndSendsThePhoneNr() throws Exception {
        logon();
        phone.keys(-7, -2, -2, -5, -4, -4);
        // Index 2 is offered only online; ShellTest shows the offline cycle skips it.
        assertEquals(2, phone.screen().menuIndex);
        phone.keys(-5, -7, -7);
        // An empty phone number is refused before any request.
        assertEquals(GameScreen.MSG_VALIDATIONERROR, phone.state());
        phone.keys(-6, -5);
        // Ten digits pass PlayhubServer's check of seven or more digits.
        phone.type("0612345678");
        phone.keys(-7, -7);
        phone.until(GameScreen.MAIN);
        assertTrue(stubLog.toString().contains("PN=0612345678"));
    }

    // a server on a free port that answers every request with the body, or never answers if null
    static int server(String body) throws Exception {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // The accepted socket is left open and unread, so the game's request gets no
                    // answer.
                    if (body == null)
                        continue;
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Skips the request line and headers up to the blank line that ends them.
                    while (in.readLine().length() > 0) {
                        // the request's headers
                    }
                    OutputStream out = socket.getOutputStream();
                    // An HTTP/1.0 answer with no Content-Length: closing the socket marks the end
                    // of the body.
                    out.write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes("ISO-8859-1"));
                    socket.close();
                }
            } catch (Exception e) {
                // stopped
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void withTheServerDownTheErrorPageShowsTheConnectionText() throws Exception {
        // A freshly freed port, so the game's connection is refused.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        logonAs("1234567");
        phone.until(GameScreen.MSG_NEWUSER);
        assertEquals("ERROR", phone.screen().pageTitle);
        assertEquals(phone.screen().connectionErrorText, Phone.field(phone.screen().textPage, "text"));
        phone.keys(-7);
        assertEquals(GameScreen.MAIN, phone.state());
    }

    @Test
    public void withNoAnswerForThirtySecondsTheTimeoutPageExitsTheGame() throws Exception {
        System.setProperty("http.proxyPort", String.valueOf(server(null)));
        logonAs("1234567");
        // One frame of 29000 ms of game time: still waiting, just under thirty seconds.
        phone.frames(1, 29000);
        assertEquals(GameScreen.LOAD_GIG, phone.state());
        // Two more frames of 2000 ms take the wait to 33 s, past thirty seconds.
        phone.frames(2, 2000);
        assertEquals("TIMEOUT", phone.screen().pageTitle);
        phone.keys(-7);
        // drawFrame returns -1 when the game is to end, as the wap test also expects.
        assertEquals(-1, phone.result);
    }

    @Test
    public void answersThatCannotBeReadShowTheErrorPage() throws Exception {
        // One answer without the KEY=value# form and three that each lack one of ERRORCODE,
        // ERRORMSG and ERRORTITLE.
        String[] answers = { "NOT AN ANSWER", "ERRORMSG=#ERRORTITLE=#", "ERRORCODE=0#ERRORTITLE=#",
                "ERRORCODE=0#ERRORMSG=#" };
        for (String answer : answers) {
            // A new server on a new port for each answer.
            System.setProperty("http.proxyPort", String.valueOf(server(answer)));
            logonAs("1234567");
            phone.until(GameScreen.MSG_NEWUSER);
            assertEquals(answer, "ERROR", phone.screen().pageTitle);
            phone.keys(-7);
        }
    }

    @Test
    public void anAdvertIsShownAndFireOrItsOkGoesOnWhereTheMessageWouldHave() throws Exception {
        int port = freePort();
        // This PlayhubServer appends "ADVERT=" and the image bytes to every answer, with a player
        // map of its own.
        Process advertising = startStub(port, "src/main/resources/title");
        try {
            System.setProperty("http.proxyPort", String.valueOf(port));
            register();
            assertEquals(GameScreen.FORCED_ADVERTISEMENT, phone.state());
            // 128 is the width of the title image the advert server sends.
            assertEquals(128, phone.screen().advertImage.getWidth());
            phone.keys(-5);
            // Fire on the advert goes on to LOGIN, where the registration answer leads.
            assertEquals(GameScreen.LOGIN, phone.state());
            phone.keys(-7);
            phone.until(GameScreen.FORCED_ADVERTISEMENT);
            // A tap near the bottom right corner confirms the advert like its OK.
            phone.tap(Platform.width - 10, Platform.height - 5);
            assertEquals(GameScreen.READY_TO_START_ONLINE, phone.state());
        } finally {
            // Stops the advert server so later tests use the shared one again.
            advertising.destroy();
        }
    }

    @Test
    public void wapOpensTheServersPageAndExits() throws Exception {
        List<String> requests = new Vector<String>();
        // Collects the texts MicroEmulator shows through its Message listeners, where it reports a
        // platform request.
        Message.addListener((level, title, text, e) -> requests.add(text));
        logonAs("1234567");
        phone.until(GameScreen.MSG_NEWUSER);
        assertEquals("LOGON FAILED", phone.screen().pageTitle);
        phone.keys(-6);
        assertEquals(-1, phone.result);
        // Polls up to 100 times 10 ms, a second, for the message to arrive.
        for (int i = 0; i < 100 && requests.isEmpty(); i++)
            Thread.sleep(10);
        // The URL is the one PlayhubServer appends to LOGON FAILED.
        assertEquals("[MIDlet requests that the device handle the following URL: http://www.playhub.example/]",
                requests.toString());
    }
}
