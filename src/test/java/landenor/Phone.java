package landenor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts Glum2MIDlet in MicroEmulator's headless mode and plays it as a player does: menu items
 * are selected in their lists, forms are answered with their commands, keys go to the canvas.
 */
class Phone
{
    static Common emulator;

    /** The JAD whose attributes the MIDlet reads; a test may point it elsewhere before the first start. */
    static String jad = "target/glum2.jad";

    final Glum2MIDlet midlet;
    final GameCanvas canvas;

    Phone() throws Exception
    {
        if (emulator == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", jad, "landenor.Glum2MIDlet"});
            emulator = (Common) MIDletBridge.getMicroEmulator();
        }
        else
        {
            emulator.initMIDlet(true);
        }
        midlet = (Glum2MIDlet) MIDletBridge.getCurrentMIDlet();
        Field game = Glum2MIDlet.class.getDeclaredField("game");
        game.setAccessible(true);
        canvas = (GameCanvas) game.get(midlet);
    }

    Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the condition holds. */
    Phone waitFor(BooleanSupplier condition, String what) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("waited for " + what + "; phase " + canvas.phase + ", screen " + current());
            }
        }
        return this;
    }

    /** Waits until the MIDlet has ended. */
    Phone waitEnd() throws InterruptedException
    {
        return waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, "the end of the MIDlet");
    }

    /** Waits until the game's loop reaches the phase. */
    Phone waitPhase(int phase) throws InterruptedException
    {
        return waitFor(() -> canvas.phase == phase, "phase " + phase);
    }

    /** The game's menu once it is on the screen. */
    List menu() throws InterruptedException
    {
        waitFor(() -> (canvas.phase == 5 || canvas.phase == 10) && current() == canvas.list, "a menu");
        return canvas.list;
    }

    /** The items of the menu on the screen. */
    String[] items() throws InterruptedException
    {
        List list = menu();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Selects the item of the list on the screen. */
    Phone choose(String item) throws InterruptedException
    {
        List list = menu();
        int i = java.util.Arrays.asList(items()).indexOf(item);
        if (i < 0)
        {
            throw new AssertionError(item + " not in " + java.util.Arrays.toString(items()));
        }
        list.setSelectedIndex(i, true);
        canvas.commandAction(List.SELECT_COMMAND, list);
        return this;
    }

    /** Answers the game's form once it is on the screen, with OK or Zrušit. */
    Phone answer(boolean ok) throws InterruptedException
    {
        waitFor(() -> canvas.form != null && current() == canvas.form, "a form");
        canvas.commandAction(ok ? canvas.okCommand : canvas.cancelCommand, canvas.form);
        return this;
    }

    /** Nová hra from the main menu: OK to the warning, then Kluk (0), Holka (1) or Zrušit (-1). */
    Phone newGame(int gender) throws InterruptedException
    {
        waitPhase(5).choose("Nová hra");
        waitFor(() -> canvas.phase == 1 || canvas.phase == 23, "the warning or the boy/girl form");
        if (canvas.phase == 1)
        {
            answer(true).waitPhase(23);
        }
        return chooseGender(gender).waitPhase(8);
    }

    /** Answers the boy/girl form: Kluk (0), Holka (1) or Zrušit (-1). */
    Phone chooseGender(int gender) throws InterruptedException
    {
        waitPhase(23).waitFor(() -> current() == canvas.form, "the boy/girl form");
        if (gender >= 0)
        {
            ((ChoiceGroup) canvas.form.get(0)).setSelectedIndex(gender, true);
        }
        return answer(gender >= 0);
    }

    /** Opens Akce from the game screen with the left soft key. */
    Phone akce() throws InterruptedException
    {
        waitPhase(8).key(-6).waitPhase(10);
        return this;
    }

    /** Presses and releases a key on the game screen. */
    Phone key(int keyCode)
    {
        canvas.lastKeyTime = 0;
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        return this;
    }
}
