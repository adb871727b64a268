/*
 * Saves and restores the pet across MIDlet restarts. Phone runs the emulator with an in-memory
 * record store and restarts the MIDlet in the same JVM, so what Konec writes is still there for
 * the next Phone. The third test swaps in a record store manager that reports no free space, and
 * restores the earlier one in finally so that later tests keep a working store.
 */
package landenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Konec saves the pet in the record store "prefs"; after a restart Pokračovat brings it back. */
public class SavedGameTest
{
    @Test
    public void konecSavesAndPokracovatBringsThePetBack() throws Exception
    {
        Phone phone = new Phone().newGame(1);
        GameModel pet = phone.canvas.state;
        pet.stats = new int[] {61, 62, 63, 64};
        pet.rabbitCount = 4;
        phone.key(-7).choose("Konec");
        phone.waitEnd();

        Phone again = new Phone().waitPhase(5);
        again.choose("Pokračovat").waitPhase(8);
        GameModel loaded = again.canvas.state;
        assertArrayEquals(new int[] {61, 62, 63, 64}, loaded.stats);
        assertEquals(4, loaded.rabbitCount);
        // Feed count 1 is a new game's starting count, saved and read back unchanged.
        assertEquals(1, loaded.feedCount);
        assertFalse(loaded.isMale);
    }

    @Test
    public void genderChosenAfterACancelledFormKeepsTheSavedRecordInStep() throws Exception
    {
        // Zrušit on the boy/girl form still starts the game.
        Phone phone = new Phone().newGame(-1);
        phone.canvas.state.stats = new int[] {41, 42, 43, 44};
        phone.canvas.state.rabbitCount = 5;
        long started = phone.canvas.startMillis;
        phone.key(-7).choose("Konec");
        phone.waitEnd();

        Phone again = new Phone().waitPhase(5);
        // The gender is chosen in Nastavení before the saved game is loaded. The test expects the
        // loaded stats, rabbits and start time to be unchanged and genderChoice to follow the new
        // choice.
        again.choose("Nastavení").chooseGender(1).waitPhase(5).choose("Pokračovat").waitPhase(8);
        GameModel loaded = again.canvas.state;
        assertArrayEquals(new int[] {41, 42, 43, 44}, loaded.stats);
        assertEquals(5, loaded.rabbitCount);
        assertEquals(started, again.canvas.startMillis);
        assertFalse(loaded.isMale);
        assertEquals(1, again.canvas.genderChoice);
    }

    @Test
    public void aFullPhoneWarnsThatTheGameCannotBeSavedThenEnds() throws Exception
    {
        Phone phone = new Phone().waitPhase(5);
        RecordStoreManager memory = Phone.emulator.getRecordStoreManager();
        Phone.emulator.setRecordStoreManager(new MemoryRecordStoreManager()
        {
            public int getSizeAvailable(RecordStoreImpl store)
            {
                // With no free space, the save that follows the boy/girl choice fails.
                return 0;
            }
        });
        try
        {
            phone.choose("Nová hra").waitFor(() -> phone.canvas.phase == 1 || phone.canvas.phase == 23,
                    "the warning or the boy/girl form");
            if (phone.canvas.phase == 1)
            {
                phone.answer(true);
            }
            phone.chooseGender(0).waitFor(() -> phone.canvas.phase != 23, "the save");
            assertEquals(1, phone.canvas.phase);
            // The first item of the form is expected to begin with these eleven characters.
            assertEquals("Hru bohužel", ((StringItem) phone.canvas.form.get(0)).getText().substring(0, 11));
            phone.answer(true).waitEnd();
        }
        finally
        {
            Phone.emulator.setRecordStoreManager(memory);
        }
    }
}
