package landenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadsTheArtAndShowsTheMainMenu() throws Exception
    {
        Phone phone = new Phone().waitPhase(5);
        assertArrayEquals(new String[] {"Nová hra", "Nastavení", "Nápověda", "O aplikaci", "Konec"}, phone.items());
        for (int i = 3; i <= 5; i++)
        {
            assertNotNull(phone.canvas.images[i]);
        }
    }
}
