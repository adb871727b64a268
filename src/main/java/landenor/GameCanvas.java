/*
 * Runs a virtual-pet game on a fixed 128x128 canvas. One background thread steps an integer phase
 * through loading, menus, modal forms, the live game tick, web score exchange and save-game
 * download, while the LCDUI callbacks only record input and move phase. Modal screens share one
 * pattern: showMessage or a form sets selectedIndex and fallbackPhase and enters phase 1, a
 * command moves phase to 2, and run then jumps to the OK or cancel phase. During play, phase 8
 * drives GameModel through applyAction every few seconds, advances the clock and message lines,
 * and steps the sprite script in frameTable, all drawn into an off-screen buffer that paint
 * copies. Progress is kept in the "prefs" record store through saveGame and loadGame.
 */
package landenor;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the game thread's Runnable and as the CommandListener for every form and list it
 * shows; all screens share the single form, list and gauge fields below, so each new screen
 * replaces the previous reference.
 */
class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    // Animation script. The top two bits give the entry type (0xC0000000 jumps to the index
    // in the low 30 bits, 0x40000000 and 0x80000000 slide the sprite vertically), bits 14-29
    // hold the duration and the low 13 bits the image index (0x1FFF = no image).
    public static final int[] frameTable = new int[] {
        16384008, -1073741824, 12288000, 12288000, -1073741822, 13107209, 13107210,
        -1073741819, 12288011, 8192012, -1073741816, 11468813, 6553614, -1073741813, 12288000, 12288000,
        -1073741810, 163840015, 3276816, 278528015, 9830417, 245760015, 3276816, -1073741807, 13107218, 13107219,
        -1073741800, 6553624, 6553625, -1073741797, 16384026, 16384027, -1073741794, 49152028, 8192029, -1073741791,
        24576030, 19660831, -1073741788, 32768000, 32768000, -1073741785, 32768032, 16384033, -1073741782, 16384034,
        16384035, -1073741779, 16392191, -1073741776, 1077018633, 163848191, -1073741773, -2144206839, 163848191,
        -1073741770, 16392191, -1073741768
    };
    /**
     * Bit i of mainMenuMask decides whether item i appears; addMenuItems keeps array order, so a
     * list row differs from the array index whenever lower bits are clear.
     */
    public static final String[] mainMenuItems = new String[]
    {
        "Akce",
        "Pokračovat",
        "Kapšišky",
        "Nová hra",
        "Nastavení",
        "Nápověda",
        "Web skóre",
        "O aplikaci",
        "Konec",
    };
    /**
     * Phase entered when the matching item of mainMenuItems is chosen; mapMenuIndex turns the
     * visible row back into an index here. For example the third item leads to phase 33, which
     * lists the carried items.
     */
    public static final int[] mainMenuMasks = new int[]
    {
        0x09, 0x18, 0x21, 0x22, 0x16, 0x1E, 0x1C, 0x1F, 0x19
    };
    /**
     * Replaced by computeMainMask before each main menu build in phase 3, and phase 5 maps the
     * selection with that same value.
     */
    public int mainMenuMask = 0xCF;

    /**
     * Filtered by actionMask the same way; the last item leads to phase 19, which goes back to
     * where the menu was opened from.
     */
    public static final String[] actionMenuItems = new String[]
    {
        "Dát rybu",
        "Dát lembas",
        "Dát králíška",
        "Pohladit",
        "Nakopnout",
        "Ukázat Prsten",
        "Svázat",
        "Rozvázat",
        "Na procházku",
        "Vzbudit",
        "Zpět",
    };
    /**
     * Phase for each action item: phases 11 to 18, 20 and 21 pass one GameModel action code to
     * doAction, and phase 19 goes back.
     */
    public static final int[] actionMenuMasks = new int[]
    {
        0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x14, 0x12, 0x15, 0x13
    };
    /**
     * Recomputed by computeActionMask when phase 9 builds the menu and read again by phase 10 to
     * map the chosen row, so both must see the same value.
     */
    public int actionMask = 0xFFFFFFFF;

    // action menu mask for each stage
    public int[] actionMasks = new int[]
    {
        0x57F, 0x480, 0x400, 0x600, 0x400, 0x0, 0x400, 0x400
    };

    /**
     * Created in run rather than the constructor, so they are null until the thread starts;
     * commandAction compares commands by identity.
     */
    public Command okCommand;
    public Command cancelCommand;

    /**
     * Holds a downloaded save between phases 35 and 36: bytes 0 to 60 are the game record in
     * saveGame's layout and bytes 61 to 70 the nickname, ended by a zero byte or the tenth byte.
     */
    public byte[] downloadBuffer;

    /**
     * Set once at thread start from the microedition.platform system property.
     */
    public boolean isNokia3650 = false;

    /**
     * Side result of wrapAdd (true when the last call wrapped), also set true by animate after a
     * script step; each caller reads it right after the call that set it, so any wrapAdd call in
     * between changes its meaning.
     */
    public boolean atLimit;
    public boolean visible = true;
    /**
     * Time of the last accepted game key or command; keyReleased ignores game keys within one
     * second of it.
     */
    public long lastKeyTime;
    public GameModel state;
    /**
     * Milliseconds until the next idle game step in phase 8; -1 makes the first step happen on the
     * first pass, and 2999 waits about three seconds.
     */
    public int playTimer;
    /**
     * Reset to 999 and reduced by 1000 on each pass, so it wraps every pass and the clock branch
     * in phase 8 runs on every frame while not stopped.
     */
    public int clockTimer;
    /**
     * Passes left for the current message line; 0 means no line is shown, and then the status bars
     * and clock are drawn in that area instead.
     */
    public int lineTimer;
    /**
     * Lines still to show, separated by '|'; null once the last line has been drawn.
     */
    public String messageText;
    /**
     * Set when the death animation starts; phase 8 then skips all timers and animation.
     */
    public boolean dead;
    public boolean gameStarted;

    /**
     * One-shot flag: a phase that sets it false makes the next pass skip the frame delay, and the
     * loop then sets it back to true, so a phase change is acted on without a 100 ms pause.
     */
    public boolean skipWait = true;
    /**
     * The running game thread; run loops only while this field still refers to the current thread,
     * so clearing or replacing it ends the loop at the next check, and volatile makes that change
     * visible across threads.
     */
    public volatile Thread motorThread = null;

    public final Glum2MIDlet midlet;
    public final Display display;

    /**
     * Current step of the run state machine, written by run, commandAction and keyReleased; -1
     * paints a black screen and is set after quitting.
     */
    public int phase = -1;

    /**
     * Phase to return to when a menu or form is finished or cancelled; 8 means the game was
     * running, 3 the main menu.
     */
    public int returnPhase = -1;

    public long startTime;

    /**
     * Counts loading steps 0 to 16 in phase 4; paint draws a bar 128 * loadProgress / 16 pixels
     * wide, so 8 gives 64 pixels.
     */
    public int loadProgress;

    public int lastKeyCode;
    public int lastGameAction;

    public Form form;
    public List list;
    public Gauge gauge;
    public Displayable returnDisplayable;
    /**
     * -1 while a form waits for input, 1 after OK, 0 after Cancel.
     */
    public int commandResult;
    /**
     * Has two uses: the row chosen in phases 5 and 10 (-1 nothing yet, -2 cancelled), and the
     * phase that phase 2 enters after OK.
     */
    public int selectedIndex;
    /**
     * Phase entered from phase 2 after Cancel.
     */
    public int fallbackPhase;

    /**
     * Real length of the last pass including the wait; the game and animation timers subtract it.
     */
    public int frameMillis;
    /**
     * Work time of the last pass before any wait.
     */
    public int frameTime;

    /**
     * Whole seconds of loop running time, counted from frameMillis through secondAccumulator.
     */
    public int playSeconds;
    public long secondAccumulator;

    /**
     * Icon cells shown by drawIcons in its two boxes; -1 hides a box.
     */
    public int leftIcon = -1;
    public int rightIcon = -1;

    /**
     * Slots: 0 to 2 hold the current animation frames (0 also holds the splash image while
     * loading), 3 the bottom panel, 4 the backdrop behind the clock, 5 the icon sheet and 6 the
     * scene background.
     */
    public Image[] images = new Image[7];
    /**
     * Mutable off-screen picture the game draws into; paint copies it only in phases 8 and 100.
     */
    public Image buffer = Image.createImage(128, 128);
    public Graphics bufferGraphics = buffer.getGraphics();

    /**
     * Background last loaded by updateBackground, so a reload happens only when the time of day
     * changes; -1 forces the first load.
     */
    public int backgroundIndex = -1;
    boolean stopped;
    /**
     * -1 until chosen, then the ChoiceGroup index; 1 makes state.isMale false and any other value
     * makes it true.
     */
    public int genderChoice = -1;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Current entry in frameTable; baseFrame is the image index held in images[0] for the loaded
     * animation.
     */
    public int frameIndex = -1;
    public int baseFrame = -1;
    /**
     * Milliseconds left on the current frameTable entry.
     */
    public int moveTimer;
    /**
     * Top edge of the sprite for sliding entries, moved in 10-pixel steps.
     */
    public int spriteY;
    /**
     * 1 makes paint fill the screen white instead of copying buffer.
     */
    public int overlay;

    /**
     * Elapsed game time split into parts, kept in step with clockDigits by advanceClock.
     */
    public int days;
    public int hours;
    public int minutes;
    public int seconds;
    public int millis;

    /**
     * Time of the previous advanceClock call; -1 makes the next call rebuild every digit from
     * startMillis.
     */
    public long lastTick = -1L;
    /**
     * Start of the current game; saved and restored with the game and sent as elapsed seconds in
     * uploads.
     */
    public long startMillis;
    /**
     * Time of death, or -1 while alive; once set the clock and the uploaded elapsed time stop
     * there.
     */
    public long endMillis = -1L;
    /**
     * Clock text in the form DDD:HH:MM:SS, changed digit by digit by advanceClock.
     */
    public char[] clockDigits = new char[]{'0', '0', '0', ':', '0', '0', ':', '0', '0', ':', '0', '0'};

    public int retries = -1;
    /**
     * Number taken from the server's reply when registering, -1 before that; sent as the first
     * field of every score upload.
     */
    public int score = -1;
    public String playerName;

    /**
     * True when the prefs store exists; decides whether Continue and Web score appear and whether
     * starting over asks first.
     */
    public boolean hasRecord;
    /**
     * Games started so far; saved with the game and sent in uploads.
     */
    public int gameCount = 0;

    public TextField nameField;

    /**
     * Only keeps the references; commands, store checks and loading happen later on the game
     * thread.
     */
    public GameCanvas(Glum2MIDlet midlet, Display display)
    {
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * Only records what was chosen; the game thread acts on it on its next pass. Phase 1 moves to
     * 2, phases 5 and 10 store the chosen row, phase 23 only gets commandResult set below, and
     * other phases ignore commands. lastKeyTime is updated first so a key released just after a
     * command is ignored.
     */
    public void commandAction(Command c, Displayable d)
    {
        lastKeyTime = System.currentTimeMillis();
        switch (phase)
        {
            case 1:
                if (c == okCommand)
                {
                    phase = 2;
                    commandResult = 1;
                    return;
                }
                if (c == cancelCommand)
                {
                    phase = 2;
                    commandResult = 0;
                }
                return;
            case 5:
            case 10:
                if (c == cancelCommand)
                {
                    selectedIndex = -2;
                    break;
                }
                if (c != List.SELECT_COMMAND && c != okCommand)
                {
                    break;
                }
                // Both implicit selection and OK take the highlighted row.
                selectedIndex = list.getSelectedIndex();
                break;
            case 23:
                break;
            default:
                return;
        }
        // Reached only from phases 5, 10 and 23.
        if (c == okCommand) commandResult = 1;
        else if (c == cancelCommand) commandResult = 0;
    }

    /**
     * The new thread replaces the old one in motorThread, so a thread still looping sees the
     * change and leaves its loop.
     */
    public synchronized void startThread()
    {
        motorThread = new Thread(this);
        motorThread.start();
    }

    /**
     * Does not interrupt; the thread finishes its current pass and delay before it sees the
     * change.
     */
    public synchronized void stopThread()
    {
        motorThread = null;
    }

    /**
     * The whole game loop: one-time setup, then one phase step per pass, aiming at 100 ms per
     * pass. An exception inside a step shows an error form and the loop goes on with phase as it
     * was; only InterruptedException from the wait ends the loop.
     */
    public void run()
    {
        // progress marker for error reports
        int step = 0;
        if (System.getProperty("microedition.platform").toLowerCase().startsWith("nokia3650"))
        {
            isNokia3650 = true;
        }

        Thread tr = Thread.currentThread();

        okCommand = new Command("OK", Command.OK, 2);
        cancelCommand = new Command("Zrušit", Command.CANCEL, 2);

        try
        {
            // Opening without creating throws when the store is missing, and the catch turns that
            // into hasRecord false.
            RecordStore rs = RecordStore.openRecordStore("prefs", false);
            if (rs.getNumRecords() >= 0)
            {
                this.hasRecord = true;
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            hasRecord = false;
        }
        // drawClock and drawMessage measure text with font, so the buffer must draw with the same
        // font.
        bufferGraphics.setFont(font);
        try
        {
            phase = 0;
            while (tr == motorThread)
            {
                long now = System.currentTimeMillis();

                display.getCurrent();
                try
                {
                    switch (phase)
                    {
                        // Shows the splash image and moves on to loading.
                        case 0:
                        {
                            byte[] data = loadResource(0);
                            images[0] = Image.createImage(data, 0, data.length);
                            repaint();
                            phase = 4;
                            startTime = System.currentTimeMillis();
                            break;
                        }
                        // Closes a modal form: restores the screen that was current before it and
                        // enters the OK phase in selectedIndex or the cancel phase in
                        // fallbackPhase.
                        case 2:
                            if (returnDisplayable != null)
                            {
                                display.setCurrent(returnDisplayable);
                            }
                            phase = commandResult == 1 ? selectedIndex : fallbackPhase;
                            skipWait = false;
                            break;
                        // Builds the main menu; on later visits the existing list is emptied by
                        // deleting row 0 until delete throws, then refilled, since the allowed
                        // items may have changed.
                        case 3:
                            if (list == null)
                            {
                                list = new List("Glum", List.IMPLICIT);
                                computeMainMask();
                                addMenuItems(list, mainMenuItems, mainMenuMask);
                                list.setCommandListener(this);
                                list.addCommand(List.SELECT_COMMAND);
                                display.setCurrent(list);
                            }
                            else
                            {
                                boolean more = true;
                                do
                                {
                                    try
                                    {
                                        list.delete(0);
                                    }
                                    catch (Exception e)
                                    {
                                        more = false;
                                    }
                                }
                                while (more);
                                computeMainMask();
                                addMenuItems(list, mainMenuItems, mainMenuMask);
                            }
                            selectedIndex = -1;
                            // Phase 5 then waits for commandAction to set selectedIndex.
                            phase = 5;
                            returnDisplayable = list;
                            break;
                        // Composes the scene in buffer piece by piece and loads the panel, clock
                        // backdrop and icon sheet, calling repaintNow after each step so the
                        // progress bar moves during the blocking loads; the sixteen increments
                        // fill the bar exactly.
                        case 4:
                        {
                            loadProgress = 0;
                            byte[] data = loadResource(1);
                            Image bgr = Image.createImage(data, 0, data.length);
                            loadProgress++;
                            repaintNow();
                            // Each piece is drawn straight into buffer, so only the composed
                            // picture is kept.
                            bufferGraphics.drawImage(bgr, 0, 0, Graphics.TOP | Graphics.LEFT);
                            loadProgress++;
                            repaintNow();

                            data = loadResource(2);
                            loadProgress++;
                            repaintNow();
                            bgr = Image.createImage(data, 0, data.length);
                            loadProgress++;
                            repaintNow();
                            bufferGraphics.drawImage(bgr, 0, 16, Graphics.TOP | Graphics.LEFT);
                            loadProgress++;
                            repaintNow();

                            data = loadResource(3);
                            loadProgress++;
                            repaintNow();
                            bgr = Image.createImage(data, 0, data.length);
                            loadProgress++;
                            repaintNow();
                            bufferGraphics.drawImage(bgr, 108, 16, Graphics.TOP | Graphics.LEFT);
                            loadProgress++;
                            repaintNow();

                            data = loadResource(4);
                            loadProgress++;
                            repaintNow();
                            bgr = Image.createImage(data, 0, data.length);
                            loadProgress++;
                            repaintNow();
                            bufferGraphics.drawImage(bgr, 0, 86, Graphics.TOP | Graphics.LEFT);
                            loadProgress++;
                            repaintNow();

                            data = loadResource(5);
                            loadProgress++;
                            repaintNow();
                            images[3] = Image.createImage(data, 0, data.length);

                            loadProgress++;
                            repaintNow();
                            data = loadResource(6);
                            loadProgress++;
                            repaintNow();
                            images[4] = Image.createImage(data, 0, data.length);

                            loadProgress++;
                            repaintNow();
                            data = loadResource(7);
                            loadProgress++;
                            repaintNow();
                            images[5] = Image.createImage(data, 0, data.length);

                            // Draws onto the panel just loaded into images[3].
                            drawMessage(bufferGraphics, "Už jduuu...", null);

                            // Releases the splash image and opens the main menu.
                            if (System.currentTimeMillis() - startTime >= 0)
                            {
                                images[0] = null;
                                phase = 3;
                            }
                            break;
                        }
                        // Maps the chosen row to a phase, and a cancel (-2) returns to phase 3.
                        // Phase 9 reuses list for the action menu; any other phase drops it.
                        case 5:
                            if (selectedIndex != -1)
                            {
                                returnPhase = 3;
                                phase = mapMenuIndex(selectedIndex, mainMenuMask, mainMenuMasks, 3);
                                if (phase != 9)
                                {
                                    list = null;
                                    // Starting over while a game or save exists asks first: OK
                                    // re-enters phase 34, Cancel returns to the menu.
                                    if (phase == 34 && (gameStarted || hasRecord))
                                    {
                                        showMessage("Varování", "Pokud začnete novou hru, momentální pozice se přemaže!", 34, 3);
                                    }
                                    else
                                    {
                                        display.setCurrent(this);
                                    }
                                }
                                skipWait = false;
                            }
                            break;
                        // Resets the timers, clock and model for a new game, then falls into phase
                        // 7.
                        case 6:
                            phase = 7;
                            stopped = false;
                            leftIcon = -1;
                            rightIcon = -1;
                            playTimer = -1;
                            clockTimer = -1;
                            lastTick = -1;
                            startMillis = System.currentTimeMillis();
                            dead = false;
                            returnPhase = -1;
                            endMillis = -1;

                            state = new GameModel();
                            gameCount++;
                            display.setCurrent(this);
                            /* fall through */
                        case 7:
                            // Common start of a new or continued game. Without a gender choice it
                            // opens the gender form (phase 22), which returns to phase 8 and saves
                            // there; otherwise it saves now and starts play.
                            gameStarted = true;
                            lineTimer = 0;
                            state.isMale = genderChoice != 1;
                            updateBackground();
                            if (genderChoice == -1)
                            {
                                returnDisplayable = this;
                                phase = 22;
                                returnPhase = 8;
                                skipWait = false;
                                break;
                            }
                            saveGame();
                            // saveGame opens a warning and sets phase 1 when storage is short;
                            // breaking here keeps that form in charge.
                            if (phase == 1)
                            {
                                break;
                            }
                            phase = 8;
                            /* fall through */
                        case 8:
                            step = 1;
                            if (!dead)
                            {
                                // Idle model steps wait while message lines show. playTimer starts
                                // at -1 and wraps on the first pass, so the first step runs at
                                // once; afterwards 2999 leaves about three seconds between steps.
                                if (lineTimer < 1)
                                {
                                    playTimer = wrapAdd(playTimer, 0, 100000, -frameMillis);
                                    if (atLimit)
                                    {
                                        playTimer = 2999;
                                        applyAction(0);
                                        updateBackground();
                                        repaint();
                                    }
                                }
                                step = 2;
                                if (!stopped)
                                {
                                    // 999 minus 1000 always drops below 0, so this branch runs on
                                    // every pass while not stopped.
                                    clockTimer = wrapAdd(clockTimer, 0, 100000, -1000);
                                    if (atLimit)
                                    {
                                        clockTimer = 999;
                                        advanceClock(now);
                                        step = 3;
                                        if (lineTimer > 0)
                                        {
                                            // Counts lines down one per pass; stepping from 1 to 0
                                            // falls below the minimum 1 and wraps, so a line set
                                            // to 20 stays about 20 passes, roughly two seconds at
                                            // 100 ms, before the next line or the clock returns.
                                            lineTimer = wrapAdd(lineTimer, 1, 100000, -1);
                                            if (atLimit)
                                            {
                                                if (messageText == null)
                                                {
                                                    lineTimer = 0;
                                                }
                                                else
                                                {
                                                    showNextLine();
                                                }
                                            }
                                        }
                                        step = 4;
                                        // The clock and bars share the bottom area with message
                                        // lines, so they are drawn only when no line is showing.
                                        if (lineTimer < 1)
                                        {
                                            drawClock();
                                        }
                                        repaint();
                                    }
                                }
                                // The sprite script advances by frameMillis even while a line is
                                // showing or the clock is stopped.
                                animate(true, false);
                            }
                            break;
                        // Builds the action menu from the current mode and the carried items.
                        case 9:
                            computeActionMask();
                            if (list == null)
                            {
                                list = new List("Akce", List.IMPLICIT);
                                addMenuItems(list, actionMenuItems, actionMask);
                                list.setCommandListener(this);
                                list.addCommand(List.SELECT_COMMAND);

                                display.setCurrent(list);
                            }
                            else
                            {
                                boolean more = true;
                                do
                                {
                                    try
                                    {
                                        list.delete(0);
                                    }
                                    catch (Exception e)
                                    {
                                        more = false;
                                    }
                                }
                                while (more);

                                addMenuItems(list, actionMenuItems, actionMask);
                            }
                            display.setCurrent(list);
                            selectedIndex = -1;

                            phase = 10;
                            /* fall through */
                        case 10:
                            if (selectedIndex != -1)
                            {
                                phase = mapMenuIndex(selectedIndex, actionMask, actionMenuMasks, returnPhase);
                                if (phase != 3)
                                {
                                    list = null;
                                    display.setCurrent(this);
                                }
                                skipWait = false;
                            }
                            break;
                        // Each action phase passes one GameModel action code to doAction, which
                        // normally returns to phase 8.
                        case 11:
                            doAction(1);
                            break;
                        case 12:
                            doAction(2);
                            break;
                        case 13:
                            doAction(3);
                            break;
                        case 14:
                            doAction(4);
                            break;
                        case 15:
                            doAction(5);
                            break;
                        case 16:
                            doAction(12);
                            break;
                        case 17:
                            doAction(10);
                            break;
                        case 18:
                            doAction(8);
                            break;
                        // Back item: returns to the game if the menu was opened from it, otherwise
                        // to the main menu.
                        case 19:
                            if (returnPhase == 8)
                            {
                                phase = 8;
                            }
                            else
                            {
                                phase = 3;
                            }
                            skipWait = false;
                            break;
                        case 20:
                            doAction(11);
                            break;
                        case 21:
                            doAction(7);
                            break;
                        // Builds the gender form with any earlier choice preselected; Cancel is
                        // offered only when changing the choice during play, so the first choice
                        // cannot be skipped.
                        case 22:
                        {
                            form = new Form("Kluk nebo holka?");
                            ChoiceGroup group = new ChoiceGroup("Chce si se mnou hrát kluk nebo holka?", ChoiceGroup.EXCLUSIVE);
                            group.append("Kluk", null);
                            group.append("Holka", null);
                            form.append(group);
                            if (genderChoice > -1) group.setSelectedIndex(genderChoice, true);
                            form.setCommandListener(this);
                            form.addCommand(okCommand);

                            if (returnPhase == 8) form.addCommand(cancelCommand);

                            display.setCurrent(form);
                            // Stays -1 until commandAction reports OK or Cancel.
                            commandResult = -1;
                            phase = 23;
                        }
                            /* fall through */
                        case 23:
                            if (commandResult > -1)
                            {
                                if (commandResult == 1)
                                {
                                    // The form's only item is the ChoiceGroup, at index 0.
                                    genderChoice = ((ChoiceGroup) form.get(0)).getSelectedIndex();
                                    if (state != null)
                                    {
                                        state.isMale = genderChoice != 1;
                                    }
                                }
                                saveGame();
                                if (phase == 1)
                                {
                                    break;
                                }
                                form = null;
                                display.setCurrent(returnDisplayable);
                                phase = returnPhase;
                                skipWait = false;
                            }
                            break;
                        // Continue: resumes a running game, or builds a fresh model, loads the
                        // saved state into it and starts it through phase 7.
                        case 24:
                            if (gameStarted)
                            {
                                display.setCurrent(this);
                                list = null;
                                phase = 8;
                            }
                            else
                            {
                                state = new GameModel();
                                stopped = false;
                                leftIcon = -1;
                                rightIcon = -1;
                                playTimer = -1;
                                clockTimer = -1;
                                lastTick = -1;
                                startMillis = System.currentTimeMillis();
                                dead = false;
                                returnPhase = -1;
                                loadGame();
                                phase = 7;
                            }
                            skipWait = false;
                            break;
                        case 25:
                            midlet.quit();
                            phase = -1;
                            break;
                        // A registered player goes straight to the upload; otherwise it asks for a
                        // nickname.
                        case 26:
                            if (playerName != null && score != -1)
                            {
                                phase = 28;
                                skipWait = false;
                                break;
                            }
                            form = new Form("Web skóre");
                            nameField = new TextField("přezdívka", playerName, 12, TextField.ANY);
                            form.append(nameField);
                            form.setCommandListener(this);
                            form.addCommand(okCommand);
                            form.addCommand(cancelCommand);
                            // OK and Cancel both lead to phase 27 through phase 2, where
                            // commandResult tells them apart.
                            selectedIndex = 27;
                            fallbackPhase = 27;
                            phase = 1;
                            display.setCurrent(form);
                            break;
                        // Validates and registers the nickname. A reply starting with '~' shows
                        // its text after the first '|' and lets the player retry (OK to 26, Cancel
                        // to the menu); one starting with '!' only returns to the menu; anything
                        // else must be the number stored in score, or the catch reports a
                        // communication error.
                        case 27:
                        {
                            String nickname = nameField.getString().trim();
                            nameField = null;
                            if (list != null) display.setCurrent(list);
                            if (commandResult == 0)
                            {
                                phase = 3;
                                nameField = null;
                                form = null;
                                skipWait = false;
                                break;
                            }
                            if (!isValidNick(nickname))
                            {
                                showMessage("Varování", "Přezdívka musí být 3-10 znaků dlouhá a může obsahovat jen písmena a číslice.",
                                        26, 3);
                                skipWait = false;
                                break;
                            }
                            try
                            {
                                String text = httpGet("http://scores.example/glum/glumogochi.php",
                                        "?a=" + urlEncode(nickname)
                                                + "," + "CZ"
                                                + "," + urlEncode(System.getProperty("microedition.platform"))
                                                + "," + midlet.getAppProperty("MIDlet-Version"),
                                        "Registruji hráče");
                                // A failed connection also lands here, since httpGet then returns
                                // text starting with '~|'.
                                if (text.startsWith("~"))
                                {
                                    showMessage("Varování", text.substring(text.indexOf("|", 0) + 1, text.length()), 26, 3);
                                    break;
                                }
                                if (text.startsWith("!"))
                                {
                                    showMessage("Varování", text.substring(text.indexOf("|", 0) + 1, text.length()), 3, -1);
                                    break;
                                }
                                // The player is stored and saved only after the number parses, so
                                // a bad reply leaves both unchanged.
                                score = Integer.parseInt(text);
                                playerName = nickname;
                                saveGame();
                                if (phase == 1)
                                {
                                    break;
                                }
                                phase = 28;
                                skipWait = false;
                            }
                            catch (Exception e)
                            {
                                showMessage("Varování", "Chyba komunikace!", 3, -1);
                            }
                            break;
                        }
                        // Before an upload a saved game is loaded if none is running, so the
                        // values sent are the stored ones; without a name it registers first.
                        case 28:
                            if (!gameStarted)
                            {
                                state = new GameModel();
                                loadGame();
                            }
                            if (playerName == null)
                            {
                                phase = 26;
                                skipWait = false;
                                break;
                            }
                            phase = 29;
                            /* fall through */
                        case 29:
                        {
                            // Sends score, the fixed "CZ" field, gameCount, seconds since start
                            // (until death if dead), then mode, the four stats and the two item
                            // counts joined by ';', then the current time in seconds, playSeconds,
                            // the platform and the application version, all separated by ','.
                            String query = "?b=" + score + "," + "CZ" + "," + gameCount + "," +
                                    (((endMillis < 0L ? System.currentTimeMillis() : endMillis) - this.startMillis) / 1000L) +
                                    "," + state.mode + ";" + state.stats[0] + ";" + state.stats[1] + ";" + state.stats[2] + ";" + state.stats[3] + ";" + state.feedCount + ";" + state.rabbitCount +
                                    ";" + System.currentTimeMillis() / 1000L + "," + playSeconds + "," + urlEncode(System.getProperty("microedition.platform"))
                                    + "," + midlet.getAppProperty("MIDlet-Version");
                            try
                            {
                                String text = httpGet("http://scores.example/glum/glumogochi.php", query, "Posílám data");
                                // The reply is '|'-separated: a first field that is skipped, rank,
                                // points, five name and score pairs, then a closing text; every
                                // field, the last one too, must end with '|', or substring throws
                                // and the catch shows a communication error.
                                if (!text.startsWith("~") && !text.startsWith("!"))
                                {
                                    int pos, end;
                                    String field;

                                    pos = text.indexOf("|", 0) + 1;
                                    end = text.indexOf("|", pos);
                                    int rank = Integer.parseInt(text.substring(pos, end));

                                    pos = end + 1;
                                    end = text.indexOf("|", pos);
                                    int points = Integer.parseInt(text.substring(pos, end));

                                    pos = end + 1;

                                    String[] names = new String[5];
                                    int[] scores = new int[5];
                                    for (int i = 0; i < 5; i++)
                                    {
                                        end = text.indexOf("|", pos);
                                        names[i] = text.substring(pos, end);
                                        pos = end + 1;
                                        end = text.indexOf("|", pos);
                                        field = text.substring(pos, end);
                                        try
                                        {
                                            scores[i] = Integer.parseInt(field);
                                        }
                                        catch (Exception e)
                                        {
                                            // A top score that is not a number shows as -1.
                                            scores[i] = -1;
                                        }
                                        pos = end + 1;
                                    }
                                    field = text.substring(pos, text.indexOf("|", pos));
                                    gauge = null;

                                    // The result form has only Cancel; with fallbackPhase 3 and
                                    // phase 1 it returns to the main menu.
                                    form = new Form("Web skóre");
                                    form.append(new StringItem("Vaše pořadí:", null));
                                    form.append(new StringItem("Pořadí " + rank + ", " + "Skóre" + " " + points, playerName));

                                    form.append(new StringItem("\nTop 5:", null));
                                    for (int i = 0; i <= 4; i++)
                                    {
                                        form.append(new StringItem("Pořadí " + (i + 1) + ", " + "Skóre" + " " + scores[i], names[i]));
                                    }

                                    form.append(new StringItem(field, null));
                                    form.setCommandListener(this);
                                    form.addCommand(cancelCommand);
                                    display.setCurrent(form);
                                    fallbackPhase = 3;
                                    phase = 1;
                                    break;
                                }
                                showMessage("Varování", text.substring(text.indexOf("|", 0) + 1, text.length()), 3, -1);
                            }
                            catch (Exception e)
                            {
                                showMessage("Varování", "Chyba komunikace!", 3, -1);
                            }
                            break;
                        }
                        // Help text with OK back to the menu.
                        case 30:
                            showMessage("Nápověda",
                                    "Udr\u017ete Gluma p\u0159i \u017eivot\u011b co nejd\u00e9le. Krmte ho, hla\u010fte ho, kopejte ho - cokoli, o \u010dem si mysl\u00edte, \u017ee mu prosp\u011bje. Nebude to ale tak jednoduch\u00e9... Pomohou V\u00e1m sloupe\u010dky - ukazuj\u00ed zdrav\u00ed, j\u00eddlo, n\u00e1ladu, touhu po prstenu.",
                                    3, -1);
                            break;
                        // About text with OK back to the menu.
                        case 31:
                            showMessage("O aplikaci",
                                    "Glum (hra)\n(c) 2003 Example Studio\n\n" +
                                    "Vedouc\u00ed projektu\nKarel Vzor\n\n" +
                                    "Hlavn\u00ed program\u00e1tor\nTomas Priklad\n\n" +
                                    "Grafika\nLukas \"Kometa\" Ukazka\n\n" +
                                    "LOTR: TTT movie\n(c) New Line Cinema",
                                    3, -1);
                            break;
                        case 32:
                            break;
                        case 33:
                            // Three '|'-separated lines showing the carried items, shown in turn
                            // by phase 8.
                            messageText = "Lembas: hodně|králíšek: " + state.rabbitCount + "|rybiška: " + state.feedCount;
                            showNextLine();
                            playTimer = 2999;
                            phase = 8;
                            repaint();
                            break;
                        case 34:
                            // Before a new game with no save, a download is offered when the
                            // application property Allow-Download is set, and its value is sent in
                            // the request; OK downloads (35), Cancel starts a new game (6).
                            if (!hasRecord && midlet.getAppProperty("Allow-Download") != null)
                            {
                                showMessage("Stažení pozice",
                                        "Glumíšek bydlí na serveru, ale může se přestěhovat zpátky do Vašeho mobilu. Chcete stáhnout pozici ze serveru, nebo začít novou hru?",
                                        35, 6);
                                break;
                            }
                            phase = 6;
                            skipWait = false;
                            break;
                        case 35:
                        {
                            // On success the player picks a gender (phase 22) before the data is
                            // stored in phase 36.
                            String text = httpGet("http://scores.example/glum/glumdownload.php",
                                    "?c=" + midlet.getAppProperty("Allow-Download") + "," + "CZ",
                                    "Přijímám data");
                            if (!text.startsWith("~") && !text.startsWith("!"))
                            {
                                // the saved game arrives as pairs of characters, one per nibble
                                downloadBuffer = new byte[75];
                                int checksum = 0;
                                int pos = 0;
                                for (int i = 0; i < 75; i++)
                                {
                                    // Each character minus '0' gives four bits, high half first,
                                    // so the pair "12" becomes 0x12.
                                    downloadBuffer[i] = (byte) ((text.charAt(pos++) - 48 & 0xff) << 4
                                            | text.charAt(pos++) - 48 & 0xff);
                                    checksum += downloadBuffer[i];
                                }
                                // the checksum is computed but never verified
                                returnPhase = 36;
                                phase = 22;
                                break;
                            }
                            showMessage("Varování", text.substring(text.indexOf("|", 0) + 1, text.length()), 3, -1);
                            break;
                        }
                        case 36:
                            // The gender just chosen replaces byte 4 of the record before it is
                            // stored.
                            downloadBuffer[4] = (byte) (genderChoice & 0xff);
                            try
                            {
                                RecordStore.deleteRecordStore("prefs");
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore("prefs", true);
                                // Needs 576 free bytes, the same limit saveGame uses; the store
                                // was already deleted above.
                                if (store.getSizeAvailable() < 576)
                                {
                                    store.closeRecordStore();
                                    showMessage("Varování",
                                            "Hru bohužel není možné uložit. Smažte nějaké aplikace a zkuste prosím znovu.",
                                            3, -1);
                                    break;
                                }
                                store.addRecord(downloadBuffer, 0, 61);
                                int length;
                                // The nickname ends at the first zero byte or after ten bytes.
                                for (length = 0; length < 10 && downloadBuffer[61 + length] != 0; length++)
                                {
                                }
                                store.addRecord(downloadBuffer, 61, length);
                                store.closeRecordStore();
                            }
                            catch (Exception e)
                            {
                                showMessage("Varování",
                                        "Hru bohužel není možné uložit. Smažte nějaké aplikace a zkuste prosím znovu.",
                                        3, -1);
                                break;
                            }
                            // Phase 24 then loads the stored record as a continued game.
                            hasRecord = true;
                            downloadBuffer = null;
                            gameStarted = false;
                            skipWait = false;
                            gauge = null;
                            form = null;
                            display.setCurrent(this);
                            phase = 24;
                            break;
                        // Phases with no work of their own, such as 1 waiting on a form, only
                        // repaint.
                        default:
                            repaint();
                            break;
                    }
                }
                catch (Exception e)
                {
                    showError(e, "run(): " + phase + ":" + step);
                }

                // Pads each pass to 100 ms unless a phase asked to skip the wait; 30 ms of work
                // waits 70 ms, so frameMillis comes out near 100, while a pass of 100 ms or more
                // is counted as it is.
                frameTime = (int) (System.currentTimeMillis() - now);
                if (frameTime < 100)
                {
                    if (skipWait)
                    {
                        // wait needs the monitor of this object, hence the synchronized block.
                        synchronized (this) { wait(100 - frameTime); }
                    }
                    else
                    {
                        skipWait = true;
                    }
                    frameMillis = (int) (System.currentTimeMillis() - now);
                }
                else
                {
                    frameMillis = frameTime;
                }
                secondAccumulator += frameMillis;
                // The excess over 1000 ms is dropped at each reset, so 1050 ms counts one second
                // and restarts from 0.
                if (secondAccumulator >= 1000L)
                {
                    secondAccumulator = 0L;
                    playSeconds++;
                }
                // Runs any queued paint before the next pass.
                serviceRepaints();
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Draws only for the loading and game phases; other phases draw nothing here.
     */
    public void paint(Graphics g)
    {
        try
        {
            switch (phase)
            {
                case -1:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    break;
                case 4:
                    if (images[0] != null)
                    {
                        g.setFont(font);
                        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        // progress bar
                        g.setColor(0x00700000);
                        // Grows by 8 pixels per step: 128 * loadProgress / 16.
                        g.fillRect(0, 116, 128 * loadProgress >> 4, 12);
                        g.setColor(0x00FFFFFF);
                        g.drawString("Nahrávám...", 45, 118, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 8:
                case 100:
                    // The white overlay set for animation 18 hides the whole buffer.
                    if (overlay == 1)
                    {
                        g.setColor(0x00FFFFFF);
                        g.fillRect(0, 0, 128, 128);
                        break;
                    }
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            showError(e, "paint " + phase);
        }
    }

    /**
     * Records the key only; game input is handled on release.
     */
    public void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        lastGameAction = getGameAction(keyCode);
    }

    /**
     * Acts only in phase 8 and at most once per second: key code -6 or FIRE opens the action menu
     * and -7 the main menu, with returnPhase 8 so either returns to play.
     */
    public void keyReleased(int keyCode)
    {
        long now = System.currentTimeMillis();
        lastKeyCode = 0;
        lastGameAction = 0;
        if (phase == 8)
        {
            if (now - lastKeyTime < 1000L)
            {
                return;
            }
            lastKeyTime = now;
            if (keyCode == -6 || getGameAction(keyCode) == FIRE)
            {
                returnPhase = phase;
                phase = 9;
            }
            else if (keyCode == -7)
            {
                returnPhase = phase;
                phase = 3;
            }
        }
    }

    /**
     * Opens a modal text form: OK leads to okPhase and Cancel to cancelPhase via phase 2, and a
     * negative phase leaves that command out. If a message form is already open, the text is
     * appended instead, so two messages raised in one step, such as httpGet's failure and the
     * caller's own, share one form and keep the first one's phases.
     */
    public void showMessage(String title, String text, int okPhase, int cancelPhase)
    {
        if (phase == 1 && form != null)
        {
            form.append("");
            form.append(text);
            return;
        }
        commandResult = -1;
        selectedIndex = okPhase;
        fallbackPhase = cancelPhase;
        // Saved so phase 2 can bring back the screen shown before.
        returnDisplayable = display.getCurrent();
        form = new Form(title);
        form.append(text);
        form.setCommandListener(this);
        if (okPhase >= 0)
        {
            form.addCommand(okCommand);
        }
        if (cancelPhase >= 0)
        {
            form.addCommand(cancelCommand);
        }
        display.setCurrent(form);
        phase = 1;
    }

    /**
     * Shows a form with a three-step gauge, fetches url + query by GET and turns each byte of the
     * body into one char. On any failure it shows a message leading to the main menu and returns
     * the preset text starting with '~|', which callers handle like an error reply.
     */
    public String httpGet(String url, String query, String title)
    {
        form = new Form(title);
        gauge = new Gauge(title, false, 3, 0);
        form.append(gauge);
        display.setCurrent(form);
        String result = "~|Chyba spojení";
        try
        {
            HttpConnection connection = (HttpConnection) Connector.open(url + query);
            connection.setRequestMethod(HttpConnection.GET);
            gauge.setValue(1);
            InputStream stream = connection.openInputStream();
            // getLength gives -1 when the length is unknown; the buffer is presized only for a
            // positive length.
            long length = connection.getLength();
            StringBuffer sb;
            if (length > 0L)
            {
                sb = new StringBuffer((int) length);
            }
            else
            {
                sb = new StringBuffer();
            }
            gauge.setValue(2);
            int read;
            while ((read = stream.read()) != -1)
            {
                sb.append((char) read);
            }
            result = sb.toString();
            gauge.setValue(3);
            stream.close();
            connection.close();
            return result;
        }
        catch (Exception e)
        {
            showMessage("Varování",
                    "Vaše skóre se nepodařilo poslat na server. Zkuste to prosím později.", 3, -1);
        }
        return result;
    }

    /**
     * Replaces the screen with the error details; phase is left as it was.
     */
    public void showError(Exception e, String where)
    {
        Form errorForm = new Form("ERROR");
        errorForm.append("where: " + where + "\nclass: " + e.getClass().getName()
                + "\nstring: " + e.toString() + "\nmessage: " + e.getMessage());
        display.setCurrent(errorForm);
    }

    // data.bin starts with a table of little-endian offsets, one per resource
    public byte[] loadResource(int index)
    {
        // Resource i spans offsets[i] up to offsets[i + 1]: both offsets are read from byte 4 * i,
        // then the stream skips ahead to offsets[i]. For index 2 it skips 8 bytes, reads bytes 8
        // to 15, then skips offsets[2] - 16. On failure it shows the error form and returns null.
        try
        {
            InputStream is = getClass().getResourceAsStream("/res/data.bin");
            is.skip(index << 2);
            byte[] v = new byte[1];
            is.read(v);
            int i0 = v[0] & 0xff;
            is.read(v);
            int i1 = i0 | ((v[0] & 0xff) << 8);
            is.read(v);
            int i2 = i1 | ((v[0] & 0xff) << 16);
            is.read(v);
            int start = i2 | ((v[0] & 0xff) << 24);

            is.read(v);
            i0 = v[0] & 0xff;
            is.read(v);
            i1 = i0 | ((v[0] & 0xff) << 8);
            is.read(v);
            i2 = i1 | ((v[0] & 0xff) << 16);
            is.read(v);
            int end = i2 | ((v[0] & 0xff) << 24);

            is.skip(start - (index << 2) - 8);
            byte[] data = new byte[end - start];
            new DataInputStream(is).readFully(data, 0, end - start);
            is.close();
            return data;
        }
        catch (Exception e)
        {
            showError(e, "loadFile");
            return null;
        }
    }

    /**
     * Appends items[i] for each set bit i of mask, in array order; bits beyond the array are
     * ignored.
     */
    public void addMenuItems(List list, String[] items, int mask)
    {
        for (int bit = 1, index = 0; index < items.length; bit <<= 1, index++)
        {
            if ((mask & bit) != 0)
            {
                list.append(items[index], null);
            }
        }
    }

    /**
     * Starts from the mode's mask and hides the first item (bit 0) when feedCount is 0 and the
     * third (bit 2) when rabbitCount is 0; mode 0 with no rabbits turns 0x57F into 0x57B.
     */
    public void computeActionMask()
    {
        actionMask = actionMasks[state.mode];
        if (state.rabbitCount == 0) actionMask &= ~4;
        if (state.feedCount == 0) actionMask &= ~1;
    }

    /**
     * 0x1B8 always shows items 3, 4, 5, 7 and 8; adding 5 sets bits 0 and 2 for a running game not
     * in mode 4, and adding 66 sets bits 1 and 6 when a game or save exists. None of these bits
     * overlap, so the sums act as ORs; with a save but no running game the mask is 0x1FA.
     */
    public void computeMainMask()
    {
        mainMenuMask = 0x1B8;
        if (gameStarted && state.mode != 4) mainMenuMask += 5;
        if (gameStarted || hasRecord) mainMenuMask += 66;
    }

    /**
     * Turns a visible row back into an index into masks by counting set bits of mask until index +
     * 1 have been seen; a negative row returns returnPhase. With mask 0x1FA row 0 is bit 1, giving
     * masks[1]. The row must be less than the number of set bits in mask.
     */
    public int mapMenuIndex(int index, int mask, int[] masks, int returnPhase)
    {
        if (index < 0) return returnPhase;
        int bit = 1;
        int i = 0;
        index++;
        while (i < masks.length)
        {
            if ((mask & bit) != 0) index--;
            if (index == 0) break;
            i++;
            bit <<= 1;
        }
        return masks[i];
    }

    // status bars and the play clock
    public void drawClock()
    {
        // Each bar is 44 pixels at a stat of 99 and scales linearly, so 50 gives 44 * 50 / 99 =
        // 22; top to bottom they show stats[1], stats[3], stats[0] and stats[2].
        bufferGraphics.drawImage(images[3], 5, 106, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(images[4], 52, 105, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(0x00E02020);
        bufferGraphics.fillRect(6, 107, 44 * state.stats[1] / 99, 3);
        bufferGraphics.setColor(0x0025E020);
        bufferGraphics.fillRect(6, 111, 44 * state.stats[3] / 99, 3);
        bufferGraphics.setColor(0x002025E0);
        bufferGraphics.fillRect(6, 115, 44 * state.stats[0] / 99, 3);
        bufferGraphics.setColor(0x00E0DE20);
        bufferGraphics.fillRect(6, 119, 44 * state.stats[2] / 99, 3);

        // hide leading zeros of the day count while drawing
        if (this.clockDigits[0] == '0') this.clockDigits[0] = ' ';
        if (this.clockDigits[1] == '0') this.clockDigits[1] = ' ';
        String clock = new String(clockDigits);
        // Centres the text on x = 87 and draws it twice, black one pixel right and down, then
        // white, for a shadow.
        int xClock = 87 - (font.stringWidth(clock) >> 1);

        bufferGraphics.setColor(0x0000);
        bufferGraphics.drawString(clock, xClock + 1, 112, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(0x00FFFFFF);
        bufferGraphics.drawString(clock, xClock, 111, Graphics.TOP | Graphics.LEFT);
        // The zeros are put back because advanceClock carries by comparing these characters with
        // '0' to '9'.
        if (this.clockDigits[0] == ' ') this.clockDigits[0] = '0';
        if (this.clockDigits[1] == ' ') this.clockDigits[1] = '0';
    }

    /**
     * Keeps days, hours, minutes, seconds and clockDigits in step with elapsed time. The first
     * call after lastTick is -1 splits now - startMillis directly, so 90061000 ms gives
     * 001:01:01:01; later calls add now - lastTick and carry one second at a time, resetting
     * seconds at 60, minutes at 60 and hours at 24. After death now is pinned to endMillis, so the
     * clock stops.
     */
    public void advanceClock(long now)
    {
        if (endMillis > 0L) now = endMillis;
        if (lastTick != -1L)
        {
            // Milliseconds short of a full second stay in millis for the next call.
            millis += (int) (now - lastTick);
            while (millis >= 1000)
            {
                millis -= 1000;
                seconds++;
                clockDigits[11]++;
                if (clockDigits[11] > '9')
                {
                    clockDigits[11] = '0';
                    clockDigits[10]++;
                }
                if (seconds >= 60)
                {
                    clockDigits[10] = '0';
                    clockDigits[11] = '0';
                    seconds = 0;
                    minutes++;
                    clockDigits[8]++;
                    if (clockDigits[8] > '9')
                    {
                        clockDigits[8] = '0';
                        clockDigits[7]++;
                    }

                    if (minutes >= 60)
                    {
                        clockDigits[7] = '0';
                        clockDigits[8] = '0';
                        minutes = 0;
                        hours++;
                        clockDigits[5]++;
                        if (clockDigits[5] > '9')
                        {
                            clockDigits[5] = '0';
                            clockDigits[4]++;
                        }

                        if (hours >= 24)
                        {
                            clockDigits[5] = '0';
                            clockDigits[4] = '0';
                            hours = 0;
                            days++;
                            clockDigits[2]++;
                            if (clockDigits[2] > '9')
                            {
                                clockDigits[2] = '0';
                                clockDigits[1]++;
                                if (clockDigits[1] > '9')
                                {
                                    clockDigits[1] = '0';
                                    clockDigits[0]++;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            long t = now - startMillis;
            days = (int) (t / 86400000L);
            t = t % 86400000L;
            hours = (int) (t / 3600000L);
            t = t % 3600000L;
            minutes = (int) (t / 60000L);
            t = t % 60000L;
            seconds = (int) (t / 1000L);
            millis = (int) (t % 1000L);

            int value = days;
            clockDigits[0] = (char) ('0' + value / 100);
            value = value % 100;
            clockDigits[1] = (char) ('0' + value / 10);
            value = value % 10;
            clockDigits[2] = (char) ('0' + value);

            value = hours;
            clockDigits[4] = (char) ('0' + value / 10);
            clockDigits[5] = (char) ('0' + value % 10);

            value = minutes;
            clockDigits[7] = (char) ('0' + value / 10);
            clockDigits[8] = (char) ('0' + value % 10);

            value = seconds;
            clockDigits[10] = (char) ('0' + value / 10);
            clockDigits[11] = (char) ('0' + value % 10);
        }
        lastTick = now;
    }

    /**
     * Draws the bottom panel and centres one or two lines on x = 64 over a one- or two-pixel
     * shadow. The colours are set on bufferGraphics while the text goes to g; every caller passes
     * bufferGraphics, so they match.
     */
    public void drawMessage(Graphics g, String line1, String line2)
    {
        bufferGraphics.drawImage(images[3], 5, 106, Graphics.TOP | Graphics.LEFT);

        bufferGraphics.setColor(0x0000);
        if (line2 != null)
        {
            g.drawString(line1, 128 / 2 - (font.stringWidth(line1) >> 1) + 1, 110, Graphics.TOP | Graphics.LEFT);
            g.drawString(line2, 128 / 2 - (font.stringWidth(line2) >> 1) + 1, 120, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setColor(0x00FEFFAF);
            g.drawString(line1, 128 / 2 - (font.stringWidth(line1) >> 1), 109, Graphics.TOP | Graphics.LEFT);
            g.drawString(line2, 128 / 2 - (font.stringWidth(line2) >> 1), 119, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawString(line1, 128 / 2 - (font.stringWidth(line1) >> 1) + 2, 112, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setColor(0x00FEFFAF);
            g.drawString(line1, 128 / 2 - (font.stringWidth(line1) >> 1), 111, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * serviceRepaints returns only after paint has run, so each loading step shows even though
     * this thread is busy.
     */
    public void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Loads the images of animation number animation and starts it. Each image goes to slot image
     * - baseFrame, the first entry's image being baseFrame in slot 0; slots 0 to 2 are cleared
     * first, and the bits in loaded stop an image from being read twice. Loading stops at the
     * first jump entry or an entry without an image.
     */
    public void loadAnimation(int animation)
    {
        images[0] = null;
        images[1] = null;
        images[2] = null;
        frameIndex = 0;
        // skip to the start of the requested animation
        for (int skipped = 0; skipped < animation; skipped++)
        {
            while ((frameTable[frameIndex] & 0xC0000000) != 0xC0000000)
            {
                frameIndex++;
            }
            frameIndex++;
        }
        int index = frameIndex;
        baseFrame = -1;
        int loaded = 0;
        for (; (frameTable[index] & 0xC0000000) != 0xC0000000 && (frameTable[index] & 0x1FFF) != 0x1FFF; index++)
        {
            if (baseFrame == -1)
            {
                baseFrame = frameTable[index] & 0x1FFF;
                byte[] data = loadResource(baseFrame);
                images[0] = Image.createImage(data, 0, data.length);
                loaded = 1;
            }
            else
            {
                int image = frameTable[index] & 0x1FFF;
                if ((loaded & 1 << image - baseFrame) == 0)
                {
                    loaded |= 1 << image - baseFrame;
                    byte[] data = loadResource(image);
                    images[image - baseFrame] = Image.createImage(data, 0, data.length);
                }
            }
        }
        // The first entry's duration starts moveTimer; a sliding entry also sets the start height,
        // 16 for 0x40000000, which moves down, and 86 for 0x80000000, which moves up.
        moveTimer = (frameTable[frameIndex] & 0x3FFFC000) >> 14;
        int type = frameTable[frameIndex] & 0xC0000000;
        if (type == 0x40000000)
        {
            spriteY = 16;
        }
        else if (type == 0x80000000)
        {
            spriteY = 86;
        }
        // Draws the first frame at once without stepping.
        animate(false, true);
    }

    /**
     * With advance, counts moveTimer down by frameMillis and steps the script when it runs out or
     * hits 0; with force, redraws even when no step happened. atLimit is set true after a step so
     * the drawing part runs.
     */
    public void animate(boolean advance, boolean force)
    {
        if (advance)
        {
            moveTimer = wrapAdd(moveTimer, 0, 100000, -frameMillis);
            if (atLimit || moveTimer == 0)
            {
                int type = frameTable[frameIndex] & 0xC0000000;
                // Sliding entries stay current while the sprite moves; all others step to the next
                // entry.
                if (type != 0x40000000 && type != 0x80000000)
                {
                    frameIndex++;
                }
                if (type == 0xC0000000)
                {
                    frameIndex = frameTable[frameIndex] & 0x3FFFFFFF;
                }
                // A downward slide moves 10 pixels per expiry and leaves the entry once spriteY
                // passes 86: from 16 it goes 26, 36 up to 96, and the ninth expiry moves on.
                if (type == 0x40000000)
                {
                    if (spriteY > 86)
                    {
                        frameIndex++;
                    }
                    else
                    {
                        spriteY += 10;
                    }
                }
                else if (type == 0x80000000 && spriteY - 10 >= 16)
                {
                    // An upward slide rises 10 pixels while it stays at or above 16, then holds
                    // that height and remains on the same entry.
                    spriteY -= 10;
                }
                // Follows a jump reached by stepping, which loops or chains the animation.
                if ((frameTable[frameIndex] & 0xC0000000) == 0xC0000000)
                {
                    frameIndex = frameTable[frameIndex] & 0x3FFFFFFF;
                }
                // Loads the duration of the entry now current.
                moveTimer = (frameTable[frameIndex] & 0x3FFFC000) >> 14;
                atLimit = true;
            }
        }
        if (atLimit || force)
        {
            int type = frameTable[frameIndex] & 0xC0000000;
            if (images[6] != null)
            {
                bufferGraphics.drawImage(images[6], 20, 16, Graphics.TOP | Graphics.LEFT);
            }
            // An entry without an image shows only the background; icons are not redrawn and no
            // repaint is requested.
            if ((frameTable[frameIndex] & 0x1FFF) == 0x1FFF)
            {
                return;
            }
            if (type != 0x80000000 && type != 0x40000000)
            {
                bufferGraphics.drawImage(images[(frameTable[frameIndex] & 0x1FFF) - baseFrame], 20, 16, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Clips sliding images to the 88x70 scene window at (20, 16), then resets the clip
                // to the whole buffer.
                bufferGraphics.setClip(20, 16, 88, 70);
                bufferGraphics.drawImage(images[(frameTable[frameIndex] & 0x1FFF) - baseFrame], 20, spriteY, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.setClip(0, 0, 128, 128);
            }
            drawIcons();
            repaint();
        }
    }

    // adds delta and wraps around the range, setting atLimit when it wrapped
    public final int wrapAdd(int value, int min, int max, int delta)
    {
        // Wrapping jumps to the opposite end rather than carrying the remainder: wrapAdd(5, 0,
        // 100000, -10) gives 100000. A delta of 0 wraps only when value is already below min.
        int result = value + delta;
        if (delta > 0)
        {
            if (result > max)
            {
                result = min;
                atLimit = true;
            }
            else
            {
                atLimit = false;
            }
        }
        else if (result < min)
        {
            result = max;
            atLimit = true;
        }
        else
        {
            atLimit = false;
        }
        return result;
    }

    /**
     * leftIcon goes in the box at x = 89 and rightIcon in the box at x = 70, each an 18-pixel
     * frame around a 16-pixel cell.
     */
    public void drawIcons()
    {
        if (leftIcon != -1)
        {
            bufferGraphics.setColor(0x004A4A4A);
            bufferGraphics.drawRect(89, 17, 17, 17);
            drawIcon(leftIcon, 90, 18);
        }
        if (rightIcon != -1)
        {
            bufferGraphics.setColor(0x004A4A4A);
            bufferGraphics.drawRect(70, 17, 17, 17);
            drawIcon(rightIcon, 71, 18);
        }
    }

    // icons are 16x16 cells in two rows of five in images[5]
    public void drawIcon(int icon, int x, int y)
    {
        // The clip exposes one cell and the sheet is shifted so that cell lands on (x, y): icon 7
        // is column 2 of the second row, so the sheet is drawn at x - 32, y - 16.
        bufferGraphics.setClip(x, y, 16, 16);
        if (icon < 5)
        {
            bufferGraphics.drawImage(images[5], x - (icon << 4), y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            bufferGraphics.drawImage(images[5], x - (icon - 5 << 4), y - 16, Graphics.TOP | Graphics.LEFT);
        }
        bufferGraphics.setClip(0, 0, 128, 128);
    }

    /**
     * Runs one GameModel action and applies what consumeChanges reports: element 0 an animation
     * number or -1, element 1 non-zero when a message is waiting, elements 2 and 3 new icons with
     * 10 meaning unchanged. A refused action opens a warning whose OK quits (phase 25).
     */
    public void applyAction(int action)
    {
        // Cancels any line still being shown.
        lineTimer = 0;
        if (!state.performAction(action))
        {
            showMessage("Varování", state.errorMessage, 25, -1);
        }
        int[] result = state.consumeChanges();
        int animation = result[0];
        if (animation != -1)
        {
            loadAnimation(animation);
            overlay = 0;
            switch (animation)
            {
                // Animation 0 ends the game: the tick stops, the final bars and clock are drawn,
                // and endMillis is set only once so the clock keeps the first death time.
                case 0:
                    dead = true;
                    drawClock();
                    repaint();
                    if (endMillis < 0L)
                    {
                        endMillis = System.currentTimeMillis();
                    }
                    break;
                case 18:
                    // Animation 18 whitens the whole screen through paint.
                    overlay = 1;
                    repaint();
                    break;
                default:
                    break;
            }
        }
        if (result[1] != 0)
        {
            String speech = state.message;
            if (speech.length() > 0)
            {
                messageText = speech;
                showNextLine();
            }
            else
            {
                // An empty message only clears stopped.
                stopped = false;
            }
        }
        if (result[2] != 10)
        {
            leftIcon = result[2];
        }
        if (result[3] != 10)
        {
            rightIcon = result[3];
        }
        // Redraws when either icon changed.
        if (result[2] != 10 || result[3] != 10)
        {
            animate(false, true);
        }
    }

    /**
     * After the action, play resumes in phase 8 unless a warning form took over (phase 1), and
     * playTimer 2999 holds off the next idle step for about three seconds.
     */
    public void doAction(int action)
    {
        applyAction(action);
        if (phase != 1)
        {
            phase = 8;
        }
        skipWait = false;
        repaint();
        playTimer = 2999;
    }

    // picks the background for the time of day
    public void updateBackground()
    {
        // Hours 5 to 8 pick background 1, 9 to 17 pick 2, 18 to 20 pick 3 and the rest 0; resource
        // 20 + background is loaded only when the choice changes, so hour 19 loads resource 23
        // once.
        int hour = state.getHour();
        int background;
        if (hour >= 5 && hour < 9)
        {
            background = 1;
        }
        else if (hour >= 9 && hour < 18)
        {
            background = 2;
        }
        else if (hour >= 18 && hour < 21)
        {
            background = 3;
        }
        else
        {
            background = 0;
        }
        if (background != backgroundIndex)
        {
            images[6] = null;
            byte[] data = loadResource(20 + background);
            images[6] = Image.createImage(data, 0, data.length);
            backgroundIndex = background;
        }
    }

    // Record 1: header, gender, score, play time, game count, start and end time and the
    // game state; record 2: the nickname.
    public void saveGame()
    {
        // Nothing is saved before any game exists; with a started game but no model, the saved
        // game is loaded into a new model instead of being overwritten.
        if (!gameStarted && state == null)
        {
            return;
        }
        if (state == null)
        {
            state = new GameModel();
            loadGame();
            return;
        }
        try
        {
            // The store is deleted and rebuilt so the game and name become records 1 and 2; a
            // missing store throws and is ignored.
            RecordStore.deleteRecordStore("prefs");
        }
        catch (Exception e)
        {
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("prefs", true);
            // Below 576 free bytes nothing is written, the model is dropped and the warning's OK
            // quits.
            if (store.getSizeAvailable() < 576)
            {
                store.closeRecordStore();
                state = null;
                showMessage("Varování",
                        "Hru bohužel není možné uložit. Smažte nějaké aplikace a zkuste prosím znovu.",
                        25, -1);
                return;
            }
            // Little-endian layout: 0-3 header, 4 gender, 5-8 score, 9-12 playSeconds, 13-16
            // gameCount, 17-24 startMillis, 25-32 endMillis, 33 rabbitCount, 34 feedCount, 35
            // mode, 36-39 stats, 40-43 savedStats, 44-51 state.startTime, 52 lastHour, 53-56
            // sleepTimer, 57-60 busyTimer. These 61 bytes are what loadGame reads and a download
            // supplies; the rest of the array stays zero.
            byte[] record = new byte[76];
            int pos = 0;
            // Fixed header bytes; loadGame starts reading at offset 4.
            record[pos++] = -45;
            record[pos++] = 0;
            record[pos++] = 0;
            record[pos++] = 0;
            record[pos++] = (byte) genderChoice;
            for (int shift = 0; shift < 32; shift += 8)
            {
                record[pos++] = (byte) (score >> shift & 0xff);
            }
            for (int shift = 0; shift < 32; shift += 8)
            {
                record[pos++] = (byte) (playSeconds >> shift & 0xff);
            }
            for (int shift = 0; shift < 32; shift += 8)
            {
                record[pos++] = (byte) (gameCount >> shift & 0xff);
            }
            for (int shift = 0; shift < 64; shift += 8)
            {
                record[pos++] = (byte) (startMillis >>> shift);
            }
            for (int shift = 0; shift < 64; shift += 8)
            {
                record[pos++] = (byte) (endMillis >>> shift);
            }
            record[pos++] = (byte) state.rabbitCount;
            record[pos++] = (byte) state.feedCount;
            record[pos++] = (byte) (state.mode & 0xff);
            for (int k = 0; k < 4; k++)
            {
                record[pos++] = (byte) (state.stats[k] & 0xff);
            }
            for (int k = 0; k < 4; k++)
            {
                record[pos++] = (byte) (state.savedStats[k] & 0xff);
            }
            for (int shift = 0; shift < 64; shift += 8)
            {
                record[pos++] = (byte) (state.startTime >>> shift);
            }
            record[pos++] = (byte) (state.lastHour & 0xff);
            for (int shift = 0; shift < 32; shift += 8)
            {
                record[pos++] = (byte) (state.sleepTimer >> shift & 0xff);
            }
            for (int shift = 0; shift < 32; shift += 8)
            {
                record[pos++] = (byte) (state.busyTimer >> shift & 0xff);
            }
            store.addRecord(record, 0, record.length);
            if (playerName != null)
            {
                // For an ASCII name length() equals the byte count written.
                store.addRecord(playerName.getBytes(), 0, playerName.length());
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            showError(e, "save(): " + phase);
        }
    }

    /**
     * Fills the existing model from record 1 and the name from record 2, in saveGame's layout,
     * then lets the model catch up through simulate(true). A missing store ends in the error form;
     * with no records the model is only simulated.
     */
    public void loadGame()
    {
        if (state == null)
        {
            return;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("prefs", false);
            int numRecords = store.getNumRecords();
            if (numRecords >= 1)
            {
                byte[] record = store.getRecord(1);
                int pos = 4;
                byte savedGender = record[pos++];
                // A saved choice wins unless it is -1 and a choice is already set; current 0 with
                // saved -1 keeps 0.
                if (genderChoice < 0 || savedGender >= 0)
                {
                    genderChoice = savedGender;
                }
                state.isMale = genderChoice != 1;
                // Each multi-byte field is rebuilt by OR-ing bytes shifted by 0, 8, 16 and so on,
                // so it must start from zero.
                score = 0;
                for (int shift = 0; shift < 32; shift += 8)
                {
                    score |= (record[pos++] & 0xff) << shift;
                }
                playSeconds = 0;
                for (int shift = 0; shift < 32; shift += 8)
                {
                    playSeconds |= (record[pos++] & 0xff) << shift;
                }
                gameCount = 0;
                for (int shift = 0; shift < 32; shift += 8)
                {
                    gameCount |= (record[pos++] & 0xff) << shift;
                }
                startMillis = 0L;
                for (int shift = 0; shift < 64; shift += 8)
                {
                    startMillis |= (record[pos++] & 0xffL) << shift;
                }
                endMillis = 0L;
                for (int shift = 0; shift < 64; shift += 8)
                {
                    endMillis |= (record[pos++] & 0xffL) << shift;
                }
                state.rabbitCount = record[pos++] & 0xff;
                state.feedCount = record[pos++] & 0xff;
                state.mode = record[pos++] & 0xff;
                for (int k = 0; k < 4; k++)
                {
                    state.stats[k] = record[pos++] & 0xff;
                }
                for (int k = 0; k < 4; k++)
                {
                    // savedStats bytes are read signed (-128 to 127) while stats are read as 0 to
                    // 255.
                    state.savedStats[k] = record[pos++];
                }
                long lastActionTime = 0L;
                for (int shift = 0; shift < 64; shift += 8)
                {
                    lastActionTime |= (record[pos++] & 0xffL) << shift;
                }
                state.startTime = lastActionTime;
                state.lastHour = record[pos++] & 0xff;
                int sleepTimer = 0;
                for (int shift = 0; shift < 32; shift += 8)
                {
                    sleepTimer |= (record[pos++] & 0xff) << shift;
                }
                state.sleepTimer = sleepTimer;
                int busyTimer = 0;
                for (int shift = 0; shift < 32; shift += 8)
                {
                    busyTimer |= (record[pos++] & 0xff) << shift;
                }
                state.busyTimer = busyTimer;
                if (numRecords > 1)
                {
                    playerName = new String(store.getRecord(2));
                }
                else
                {
                    playerName = null;
                }
                store.closeRecordStore();
            }
            state.simulate(true);
        }
        catch (Exception e)
        {
            showError(e, "load(): " + phase);
        }
    }

    /**
     * Accepts 3 to 10 characters after trimming, each an ASCII letter in either case, a digit,
     * space, '-', '.' or '_'; the text field allows 12, so longer entries are rejected here.
     */
    public boolean isValidNick(String s)
    {
        String s2 = s.trim().toUpperCase();
        int l = s2.length();
        if (l < 3 || l > 10) return false;

        for (int i = 0; i < s2.length(); i++)
        {
            char c = s2.charAt(i);
            if ((c < 'A' || c > 'Z') &&
                    (c < '0' || c > '9') &&
                    c != ' ' &&
                    c != '-' &&
                    c != '.' &&
                    c != '_')
                return false;
        }

        return true;
    }

    // keeps at most 20 characters; letters and digits pass, anything else becomes two letters a-p
    public String urlEncode(String s)
    {
        // null becomes empty. Letters are uppercased first, so lowercase a-p in the output mark
        // encoded characters; each encoded char uses only its low byte, high four bits first, so
        // '-' (0x2D) becomes "cn" and "ab-1" gives "ABcn1".
        if (s == null) return "";

        if (s.length() > 20) s = s.substring(0, 20);
        String s2 = s.toUpperCase();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s2.length(); i++)
        {
            char c = s2.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
            {
                sb.append(c);
                continue;
            }
            sb.append((char) ('a' + ((c >> 4) & 0xf)));
            sb.append((char) ('a' + ((c) & 0xf)));
        }
        return sb.toString();
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    protected void hideNotify()
    {
        visible = false;
    }

    /**
     * Called by the platform when the canvas is shown again.
     */
    protected void showNotify()
    {
        visible = true;
    }

    // shows the next '|'-separated line of messageText
    public void showNextLine()
    {
        // Each line stays for 20 passes of the phase 8 countdown; with "a|b|c" it draws "a" and
        // leaves "b|c", and the last line sets messageText to null so the next countdown clears
        // lineTimer.
        if (messageText == null)
        {
            lineTimer = 0;
            return;
        }
        // The line countdown runs inside the clock branch of phase 8, which is skipped while
        // stopped, so clearing it lets the lines advance.
        stopped = false;
        lineTimer = 20;
        int separator = messageText.indexOf("|");
        if (separator < 0)
        {
            drawMessage(bufferGraphics, messageText, null);
            messageText = null;
        }
        else
        {
            drawMessage(bufferGraphics, messageText.substring(0, separator), null);
            messageText = messageText.substring(separator + 1);
        }
    }
}
