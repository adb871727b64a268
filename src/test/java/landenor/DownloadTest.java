/*
 * Plays Nová hra against a ScoreServer on a free local port, with Allow-Download added to the JAD,
 * and checks that the pet the server holds for an earlier player replaces the fresh one. The
 * server is filled first by a registration and a result, whose fields become the expected stats,
 * counts, start time, name and player number.
 */
package landenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scores.ScoreServer;

/** With no saved game and the JAD's Allow-Download, Nová hra fetches the pet's position from the server. */
public class DownloadTest
{
    @Test
    public void downloadedPositionIsStoredAndPlayed() throws Exception
    {
        HttpServer server = ScoreServer.start(0);
        ScoreTest.proxy(server.getAddress().getPort());
        long now = System.currentTimeMillis() / 1000L;
        ScoreTest.request("?a=STAHNI,CZ,X,1");
        ScoreTest.request("?b=1,CZ,3,7200,0;70;60;95;40;2;3;" + now + ",100,X,1");
        byte[] jad = Files.readAllBytes(Paths.get("target/glum2.jad"));
        Files.write(Paths.get("target/download.jad"), (new String(jad, "UTF-8") + "Allow-Download: 1\n").getBytes("UTF-8"));
        // Phone reads jad only when it first starts the emulator, so this copy takes effect only
        // if no earlier Phone was created in this JVM.
        Phone.jad = "target/download.jad";

        Phone phone = new Phone().waitPhase(5).choose("Nová hra");
        phone.waitPhase(1).answer(true).chooseGender(1).waitPhase(8);
        GameModel pet = phone.canvas.state;
        assertEquals(70, pet.stats[0]);
        assertArrayEquals(new int[] {95, 40}, new int[] {pet.stats[2], pet.stats[3]});
        assertArrayEquals(new int[] {3, 2}, new int[] {pet.rabbitCount, pet.feedCount});
        assertEquals((now - 7200) * 1000L, phone.canvas.startMillis);
        assertEquals("STAHNI", phone.canvas.playerName);
        assertEquals(1, phone.canvas.score);
        phone.waitFor(() -> phone.canvas.baseFrame != -1, "the pet's animation");
        server.stop(0);
    }
}
