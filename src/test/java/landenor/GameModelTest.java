/*
 * Drives GameModel directly, with no emulator: each test builds a model, fixes its static dice and
 * moves startTime back so that the next performAction sees that much time passed. The assertions
 * then read what the action or the elapsed steps set: stats, mode, timers, counts, face and
 * message indexes. GameModel.random is static, so every test sets it anew through pet and does not
 * rely on an earlier test.
 */
package landenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Random;

import org.junit.Test;

/** The pet's rules, timers and absences; time passes by moving the model's clock back. */
public class GameModelTest
{
    /** Dice that always give the same value: 0 the lowest, -1 the highest. */
    static Random dice(final int value)
    {
        // Only the no-argument nextInt is overridden; nextInt(bound), nextDouble and the rest
        // still draw from the real generator, since java.util.Random builds them on next(bits).
        return new Random()
        {
            public int nextInt()
            {
                return value;
            }
        };
    }

    static GameModel pet(int dice)
    {
        GameModel pet = new GameModel();
        // The dice are set after construction, so any draw the constructor makes uses the previous
        // dice.
        GameModel.random = dice(dice);
        return pet;
    }

    /** Lets units of ten seconds pass, then applies the action. */
    static boolean act(GameModel pet, int action, long units)
    {
        // One unit is 10000 ms, so 360 units move the clock back an hour and 0 units apply the
        // action with no time passed; the tests use action 0 just to let time pass.
        pet.startTime -= units * 10000L;
        return pet.performAction(action);
    }

    @Test
    public void pettingFollowsTheMoodBands()
    {
        // Each row holds stats[0], the expected pendingAnim and the expected messageIndex[0]; at
        // 20, petting is expected to give animation 13 and message 21.
        int[][] bands = {{75, 6, 4}, {65, 4, 4}, {45, 4, 4}, {20, 13, 21}};
        for (int[] band : bands)
        {
            GameModel pet = pet(-1);
            act(pet, 0, 0);
            pet.stats[0] = band[0];
            act(pet, 4, 0);
            assertEquals("animation at " + band[0], band[1], pet.pendingAnim);
            assertEquals("message at " + band[0], band[2], pet.messageIndex[0]);
        }
    }

    @Test
    public void idleRulesOfHigherPriorityWin()
    {
        GameModel hungry = pet(-1);
        hungry.stats[3] = 5;
        act(hungry, 0, 0);
        assertEquals(13, hungry.messageIndex[0]);

        GameModel starved = pet(-1);
        starved.stats[3] = 0;
        act(starved, 0, 0);
        assertEquals(4, starved.mode);
        assertEquals(0, starved.pendingAnim);
    }

    @Test
    public void reactionMessageAndFaceLastTwoUnits()
    {
        GameModel pet = pet(-1);
        act(pet, 5, 0);
        assertTrue(pet.message.startsWith("Nebijte"));
        act(pet, 0, 0);
        assertEquals(7, pet.pendingAnim);
        assertArrayEquals(new int[] {2, 10}, pet.face);
        assertEquals(18, pet.messageIndex[0]);

        act(pet, 0, 2);
        assertEquals(6, pet.pendingAnim);
        assertArrayEquals(new int[] {10, 10}, pet.face);
    }

    @Test
    public void sleepEndsWhenWokenOrAtTheWakeHour()
    {
        GameModel pet = pet(-1);
        act(pet, 6, 0);
        assertEquals(3, pet.mode);
        assertTrue(pet.sleepTimer >= 360);
        act(pet, 7, 0);
        assertEquals(0, pet.mode);
        assertEquals("Nechte nás|spát!", pet.message);

        act(pet, 6, 0);
        pet.sleepTimer = 2;
        act(pet, 0, 1);
        assertEquals(3, pet.mode);
        act(pet, 0, 1);
        assertEquals(0, pet.mode);

        act(pet, 6, 0);
        pet.sleepTimer = 10;
        // Ten units are left and five pass, so five remain: the sleep timer counts down one per
        // unit.
        act(pet, 0, 5);
        assertEquals(3, pet.mode);
        assertEquals(5, pet.sleepTimer);
    }

    @Test
    public void walkLastsHoursAndBringsARabbitOrIsRefused()
    {
        GameModel pet = pet(0);
        act(pet, 8, 0);
        assertEquals(2, pet.mode);
        // 3 * 2 * 360 units is six hours at ten seconds a unit.
        assertEquals(3 * 2 * 360, pet.busyTimer);
        pet.busyTimer = 1;
        act(pet, 0, 1);
        assertEquals(0, pet.mode);
        assertEquals(1, pet.rabbitCount);
        assertArrayEquals(new int[] {8, 0}, pet.face);

        GameModel weak = pet(0);
        weak.stats[0] = 20;
        act(weak, 8, 0);
        assertEquals(6, weak.mode);
        assertEquals(0, weak.busyTimer);
    }

    @Test
    public void longAbsenceIsSettledAtOnce()
    {
        GameModel pet = pet(-1);
        pet.stats = new int[] {50, 50, 95, 50};
        // 4000 units are 40000 seconds, a little over eleven hours, all settled in one call.
        act(pet, 0, 4000);
        assertArrayEquals(new int[] {45, 49, 99, 42}, pet.stats);

        GameModel asleep = pet(-1);
        asleep.mode = 3;
        asleep.sleepTimer = 2000;
        asleep.stats = new int[] {50, 50, 95, 50};
        act(asleep, 0, 2000);
        assertEquals(0, asleep.sleepTimer);
        assertEquals(52, asleep.stats[0]);
        assertEquals(48, asleep.stats[3]);

        GameModel fed = pet(-1);
        act(fed, 1, 400);
        assertEquals(0, fed.feedCount);
        assertEquals(1, fed.messageIndex[0]);

        GameModel night = pet(0);
        night.calendar.set(Calendar.HOUR_OF_DAY, 23);
        // Here simulate(true) is called directly, after 400 units pass with the model's calendar
        // at 23 o'clock.
        night.startTime -= 400 * 10000L;
        night.simulate(true);
        assertEquals(3, night.mode);
    }

    @Test
    public void newHourMayBringAFish()
    {
        GameModel pet = pet(0x10000000);
        pet.stats[2] = 95;
        // Setting lastHour to the hour after the current one makes the next step see an hour
        // change.
        pet.lastHour = (pet.getHour() + 1) % 24;
        act(pet, 0, 0);
        assertEquals(2, pet.feedCount);
        assertArrayEquals(new int[] {6, 0}, pet.face);
    }

    @Test
    public void clockSetBackIsRefused()
    {
        GameModel pet = pet(-1);
        // A startTime one minute in the future gives a negative elapsed time; the action is
        // expected to be refused, with feedCount still at its starting 1.
        pet.startTime += 60000L;
        assertFalse(pet.performAction(1));
        assertEquals(1, pet.feedCount);
        assertTrue(pet.errorMessage.startsWith("Neplatný údaj o čase"));
    }
}
