/*
 * Checks the main menu and the art on the first start, then that pauseApp stops the canvas's motor
 * thread and that startApp returns to the main menu, where Pokračovat resumes the same pet.
 */
package landenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The MIDlet's start, pause and start again. */
public class StartTest
{
    @Test
    public void loadsTheArtShowsTheMainMenuAndGoesOnAfterAPause() throws Exception
    {
        Phone phone = new Phone().waitPhase(5);
        // Before any game, the menu has no Pokračovat and no Web skóre.
        assertArrayEquals(new String[] {"Nová hra", "Nastavení", "Nápověda", "O aplikaci", "Konec"}, phone.items());
        for (int i = 3; i <= 5; i++)
        {
            assertNotNull(phone.canvas.images[i]);
        }

        phone.newGame(0);
        GameModel pet = phone.canvas.state;
        phone.midlet.pauseApp();
        assertNull(phone.canvas.motorThread);
        phone.midlet.startApp();
        phone.waitPhase(5).choose("Pokračovat").waitPhase(8);
        assertSame(pet, phone.canvas.state);
    }
}
