/*
 * Plays the game screen through Phone: tests open menus with keys -6 and -7, pick items by their
 * Czech labels and wait for GameCanvas.phase to reach 5 (main menu), 8 (game screen), 10 (Akce) or
 * 1 (a form). Model fields are changed directly between steps to reach a stage such as sleep or
 * death without waiting hours. GameModel.random is static and shared with other tests, so it is
 * reset to HIGH before each step whose outcome is asserted.
 */
package landenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The jobs of the game screen, played from the menus in headless MicroEmulator. */
public class GameScreenTest
{
    /** Dice that always give the highest value, so that no chance event fires. */
    static final Random HIGH = GameModelTest.dice(-1);

    @Test
    public void newGameAsksBoyOrGirlAndShowsThePet() throws Exception
    {
        Phone phone = new Phone().newGame(1);
        GameCanvas canvas = phone.canvas;
        GameModel pet = canvas.state;
        // newGame(1) picks Holka, so the pet is expected not to be male.
        assertFalse(pet.isMale);
        assertNotNull(canvas.images[6]);
        phone.waitFor(() -> canvas.baseFrame != -1, "the pet's animation");
        phone.waitFor(() -> canvas.clockDigits[11] != '0', "the play clock");

        // With a game running, Nová hra first shows the Varování form; Zrušit goes back to the
        // menu and keeps the same model.
        phone.key(-7).choose("Nová hra").waitPhase(1);
        assertEquals("Varování", canvas.form.getTitle());
        phone.answer(false).waitPhase(5);
        assertSame(pet, canvas.state);
    }

    @Test
    public void napovedaAndOAplikaciShowTheirFormsAndReturn() throws Exception
    {
        Phone phone = new Phone();
        for (String item : new String[] {"Nápověda", "O aplikaci"})
        {
            phone.waitPhase(5).choose(item).waitPhase(1);
            assertEquals(item, phone.canvas.form.getTitle());
            phone.answer(true);
        }
        phone.waitPhase(5);
    }

    @Test
    public void everyActionReachesThePetAndShowsItsReaction() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        GameModel pet = phone.canvas.state;
        // One rabbit makes Dát králíška available for the loop.
        pet.rabbitCount = 1;
        // item, message row, first image of the animation, stage after it
        Object[][] actions = {
            {"Dát rybu", 1, 24, 0}, {"Dát lembas", 3, 24, 0}, {"Dát králíška", 2, 24, 0},
            {"Pohladit", 4, 13, 0}, {"Nakopnout", 5, 18, 0}, {"Ukázat Prsten", 11, 26, 0},
            {"Svázat", 9, 11, 1}, {"Rozvázat", 10, 9, 0}, {"Na procházku", 7, 9, 2},
        };
        for (Object[] action : actions)
        {
            GameModel.random = HIGH;
            int[] stats = pet.stats.clone();
            phone.akce().choose((String) action[0]).waitPhase(8);
            assertEquals(action[0] + " message", action[1], pet.messageIndex[0]);
            assertEquals(action[0] + " animation", action[2], phone.canvas.baseFrame);
            assertEquals(action[0] + " stage", action[3], pet.mode);
            // This fails only if the stats are unchanged and the stage is back to 0. Each action
            // that ends in stage 0 must therefore change some stat, while Svázat and Na procházku
            // are not checked.
            assertFalse(action[0] + " stats", Arrays.equals(stats, pet.stats) && (Integer) action[3] == 0);
        }
        // Na procházku leaves the pet in stage 2, where Akce offers only Zpět.
        assertArrayEquals(new String[] {"Zpět"}, phone.akce().items());
        phone.choose("Zpět").waitPhase(8);
        // Sleep is set directly, with a long timer so that it does not run out before Vzbudit is
        // chosen.
        pet.mode = 3;
        pet.sleepTimer = 1000;
        phone.akce().choose("Vzbudit").waitPhase(8);
        assertEquals(6, pet.messageIndex[0]);
        assertEquals(28, phone.canvas.baseFrame);
        assertEquals(0, pet.mode);
    }

    @Test
    public void actionMenuOffersWhatTheStageAllows() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        GameModel pet = phone.canvas.state;
        assertArrayEquals(new String[] {"Dát rybu", "Dát lembas", "Pohladit", "Nakopnout", "Ukázat Prsten",
                "Svázat", "Na procházku", "Zpět"}, phone.akce().items());
        phone.choose("Dát rybu").waitPhase(8);
        // Two rabbits are set before Akce opens again, and the list built on this opening is
        // expected to hold Dát králíška as its second item.
        pet.rabbitCount = 2;
        assertEquals("Dát králíška", phone.akce().items()[1]);
        phone.choose("Zpět").waitPhase(8);
        // Stage 1 (after Svázat) allows only Rozvázat, and stage 3 only Vzbudit.
        pet.mode = 1;
        assertArrayEquals(new String[] {"Rozvázat", "Zpět"}, phone.akce().items());
        phone.choose("Zpět").waitPhase(8);
        pet.mode = 3;
        assertArrayEquals(new String[] {"Vzbudit", "Zpět"}, phone.akce().items());
    }

    @Test
    public void kapsiskyListsLembasRabbitsAndFish() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        phone.canvas.state.rabbitCount = 3;
        phone.key(-7).choose("Kapšišky").waitPhase(8);
        assertEquals("králíšek: 3|rybiška: 1", phone.canvas.messageText);
    }

    @Test
    public void nastaveniChangesTheTitleInMessages() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        // Nastavení shows the boy/girl form again; after it the main menu returns and Pokračovat
        // goes back to the game.
        phone.key(-7).choose("Nastavení").chooseGender(1).waitPhase(5).choose("Pokračovat");
        GameModel.random = HIGH;
        phone.akce().choose("Pohladit").waitPhase(8);
        assertEquals("Hodňoušek|paniška", phone.canvas.state.message);
        assertEquals(1, phone.canvas.genderChoice);
    }

    @Test
    public void deathTakesAkceAndKapsiskyFromTheMenu() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        // stats[3] at 0 makes the pet die into stage 4, as GameModelTest also expects.
        phone.canvas.state.stats[3] = 0;
        // twenty seconds pass, so the reaction shown now runs out
        phone.canvas.state.startTime -= 20000;
        phone.waitFor(() -> phone.canvas.dead, "the pet's death");
        assertEquals(4, phone.canvas.state.mode);
        phone.key(-7);
        assertArrayEquals(new String[] {"Pokračovat", "Nová hra", "Nastavení", "Nápověda", "Web skóre",
                "O aplikaci", "Konec"}, phone.items());
    }

    @Test
    public void washingTheDisplayShowsTheWhiteOverlay() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        // Stage 7 with no reaction left is expected to show the white overlay and return the pet
        // to stage 0.
        phone.canvas.state.mode = 7;
        phone.canvas.state.reactionTimer = 0;
        phone.waitFor(() -> phone.canvas.overlay == 1, "the white overlay");
        assertEquals(8, phone.canvas.phase);
        assertEquals(0, phone.canvas.state.mode);
    }

    @Test
    public void akceWhileTheDisplayIsWashedOffersOnlyZpet() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        // the next idle step comes in three seconds
        phone.canvas.playTimer = 2999;
        phone.canvas.state.reactionTimer = 0;
        // Stage 7 is set while the idle step is still three seconds away, so Akce opens before the
        // overlay and lists only Zpět.
        phone.canvas.state.mode = 7;
        assertArrayEquals(new String[] {"Zpět"}, phone.akce().items());
        phone.choose("Zpět").waitPhase(8);
        phone.waitFor(() -> phone.canvas.overlay == 1, "the white overlay");
        assertEquals(0, phone.canvas.state.mode);
    }

    @Test
    public void clockSetBackWarnsThenEnds() throws Exception
    {
        Phone phone = new Phone().newGame(0);
        // A start one hour in the future makes the elapsed time negative; the warning form is
        // expected, and OK ends the MIDlet and stops the motor thread.
        phone.canvas.state.startTime = System.currentTimeMillis() + 3600000L;
        phone.waitPhase(1).answer(true);
        phone.waitEnd();
        assertNull(phone.canvas.motorThread);

        Phone acting = new Phone().newGame(0).akce();
        acting.canvas.state.startTime = System.currentTimeMillis() + 3600000L;
        // The same clock check runs when an action is chosen from Akce: the phase drops below 9,
        // to the form in phase 1.
        acting.choose("Pohladit").waitFor(() -> acting.canvas.phase < 9, "the action");
        assertEquals(1, acting.canvas.phase);
        acting.answer(true).waitEnd();
    }
}
