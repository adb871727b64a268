/*
 * Tests Web skóre against ScoreServer, which is started fresh before each test on a port the
 * system picks and is set as the JVM's HTTP proxy. Both the emulated phone and request then reach
 * it, whatever host the URL names. A fresh server has no players, so the first registration gets
 * number 1. request lets a test act as another phone, either to fill the table or to check what
 * the phone's result stored.
 */
package landenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scores.ScoreServer;

/** Web skóre against the score server stand-in, which the emulator reaches as its HTTP proxy. */
public class ScoreTest
{
    HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        server = ScoreServer.start(0);
        proxy(server.getAddress().getPort());
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    static void proxy(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These properties are JVM-wide: they stay set after the test until the next call replaces
        // them.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Sends a request to the server as another phone would, and returns the answer. */
    static String request(String query) throws Exception
    {
        try (Scanner answer = new Scanner(new URL("http://scores.example/glum/glumogochi.php" + query).openStream()))
        {
            return answer.nextLine();
        }
    }

    /** Opens Web skóre from the game screen and waits for the nickname form. */
    static Phone webScore(Phone phone) throws Exception
    {
        phone.key(-7).choose("Web skóre");
        return phone.waitFor(() -> phone.canvas.nameField != null && phone.current() == phone.canvas.form, "the nickname form");
    }

    static Phone nickname(Phone phone, String nick) throws Exception
    {
        phone.canvas.nameField.setString(nick);
        return phone.answer(true);
    }

    /** The texts of the form on the screen, each item's label and text on a line. */
    static String shown(Phone phone) throws Exception
    {
        phone.waitPhase(1).waitFor(() -> phone.current() == phone.canvas.form, "a form");
        Form form = phone.canvas.form;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++)
        {
            StringItem item = (StringItem) form.get(i);
            text.append(item.getLabel()).append(' ').append(item.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void registersTheNicknameAndShowsRankAndTop5() throws Exception
    {
        request("?a=PRVNI,CZ,X,1");
        // This gives player 1, PRVNI, a score of 500 seconds, so the phone's new player ranks
        // second with 0 and gets number 2, which is held in score.
        request("?b=1,CZ,1,500,0;50;50;50;50;1;0;1000,9,X,1");
        Phone phone = nickname(webScore(new Phone().newGame(0)), "Glum_2");
        String form = shown(phone);
        assertEquals(2, phone.canvas.score);
        assertEquals("Glum_2", phone.canvas.playerName);
        assertTrue(form, form.contains("Pořadí 2, Skóre 0 Glum_2\n"));
        // The best five show names as the server stored them, in capitals; the empty third place
        // is expected to show score -1.
        assertTrue(form, form.contains("Pořadí 1, Skóre 500 PRVNI\nPořadí 2, Skóre 0 GLUM_2\nPořadí 3, Skóre -1 \n"));
    }

    @Test
    public void registeredPlayerSendsTheResultWithoutAskingAgain() throws Exception
    {
        Phone phone = nickname(webScore(new Phone().newGame(0)), "Glumak");
        shown(phone);
        phone.answer(false).waitPhase(5).choose("Pokračovat").waitPhase(8);
        // One hour back makes the next result 3600 seconds, sent without the nickname form since
        // the number is already known.
        phone.canvas.startMillis -= 3600000L;
        phone.key(-7).choose("Web skóre");
        String form = shown(phone);
        assertTrue(form, form.contains("Pořadí 1, Skóre 3600 Glumak\n"));
        // Another result for player 1 is answered with GLUMAK, so the phone's result was kept
        // under the number it registered.
        assertTrue(form, request("?b=1,CZ,1,7200,0;50;50;50;50;1;0;1000,9,X,1").startsWith("OK|1|7200|GLUMAK|7200|"));
    }

    @Test
    public void webScoreBeforePokracovatRegistersOnceAndSendsTheSavedPet() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        // Konec saves the shifted start; after the restart the score only has to begin with 360,
        // since a few more seconds may pass.
        phone.canvas.startMillis -= 3600000L;
        phone.key(-7).choose("Konec").waitEnd();

        Phone again = new Phone().waitPhase(5);
        again.choose("Web skóre").waitFor(() -> again.canvas.nameField != null, "the nickname form");
        String form = shown(nickname(again, "sam44"));
        assertTrue(form, form.contains("Pořadí 1, Skóre 360") && form.contains(" SAM44\n"));
        again.answer(false).waitPhase(5).choose("Konec").waitEnd();

        Phone third = new Phone().waitPhase(5);
        third.choose("Web skóre");
        form = shown(third);
        // On the third start Web skóre asks for no nickname and the server still counts one
        // player, so the number was saved after the first registration.
        assertTrue(form, form.contains("Pořadí 1, Skóre 360") && form.contains("Hracu: 1"));
    }

    @Test
    public void refusedNicknamesAreAskedAgain() throws Exception
    {
        request("?a=OBSAZENO,CZ,X,1");
        Phone phone = nickname(webScore(new Phone().newGame(0)), "ab");
        assertTrue(shown(phone).contains("3-10 znaků"));
        phone.answer(true).waitFor(() -> phone.canvas.nameField != null, "the nickname form again");
        nickname(phone, "obsazeno");
        // The answer names OBSAZENO, so the nickname reached the server in capitals and matched
        // the registered one exactly.
        assertTrue(shown(phone).contains("OBSAZENO uz je obsazena"));
        phone.answer(true).waitFor(() -> phone.canvas.nameField != null, "the nickname form again");
        assertEquals(-1, phone.canvas.score);
    }

    @Test
    public void serverErrorsAndNoServerAreShown() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        phone.canvas.score = 99;
        // A number and name that the server never issued make the result come back as an unknown
        // player.
        phone.canvas.playerName = "Ztraceny";
        phone.key(-7).choose("Web skóre");
        assertTrue(shown(phone).contains("Neznamy hrac"));
        phone.answer(true).waitPhase(5).choose("Pokračovat").waitPhase(8);

        int closed;
        // Binding port 0 and closing the socket leaves a local port with no listener, so the next
        // Web skóre cannot connect.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        proxy(closed);
        phone.key(-7).choose("Web skóre");
        assertTrue(shown(phone).contains("Vaše skóre se nepodařilo poslat na server."));
    }
}
