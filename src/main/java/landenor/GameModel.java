/*
 * Simulates a pet whose four stats, kept within 0 to 99, change with real wall-clock time.
 * performAction measures the time since the last call in 10-second units through checkClock. Gaps
 * under 30 units are replayed step by step through update, which uses collectRules to pick rows of
 * the rules table for the current action, then applies their animation, message, face, mode and
 * stat changes. Longer gaps go to simulate, which settles the absence in bulk and then calls
 * performAction(0); the requested action then runs as one more step. Results wait in
 * pendingEvent, messageChanged and pendingFace until consumeChanges hands them out once; the
 * static random must exist (the constructor creates it) before randomInt runs.
 */
package landenor;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class GameModel {

    /**
     * Set only by checkClock when the clock reads earlier than startTime; performAction then
     * returns false.
     */
    public String errorMessage;
    
    public String message;

    public int rabbitCount = 0;

    public int feedCount = 1;

    public boolean isMale = true;

    /**
     * Current activity, taken from rule column 20 and matched against rule column 19; simulate
     * treats 1, 2 and 3 specially, mode 4 blanks messages, and computeWorkDuration can force 6.
     */
    public int mode = 0;

    /**
     * Index 0 is checked against rule columns 0-1, index 1 against 2-3, index 2 against 4-5 and
     * index 3 against 6-7.
     */
    public int stats[] = { 50, 50, 50, 50 };

    public int pendingAnim;

    public int pendingEvent;

    /**
     * Row and variant in messages; {18, 0} is the empty row used as the resting, blank message.
     */
    public int messageIndex[] = { 18, 0 };

    /**
     * {10, 10} is the resting pair; setFace never applies exactly that pair, only the timer expiry
     * restores it.
     */
    public int face[] = { 10, 10 };

    public int messageChanged;

    /**
     * {-1, -1} means no face change is waiting for consumeChanges.
     */
    public int pendingFace[] = { -1, -1 };

    /**
     * For each action number, the half-open range of rules rows that collectRules scans; for
     * example, action 4 scans rows 3 to 6, which differ only in their stats[0] band.
     */
    static public final int[][] actionRanges = { { 19, 33 }, { 0, 1 }, { 1, 2 },
            { 2, 3 }, { 3, 7 }, { 7, 8 }, { 8, 9 }, { 9, 10 }, { 10, 11 },
            { 11, 12 }, { 12, 13 }, { 13, 14 }, { 14, 16 }, { 16, 17 },
            { 17, 18 }, { 18, 19 } };

    /**
     * Rows are chosen by messageIndex[0] and variants by messageIndex[1]; rows 18 and 25 hold
     * empty text, and the first "$" is replaced by the player's title in performAction.
     */
    static public final String[][] messages = {
            { "ERROR!" }, { "Mňam, rybiška!", "Rybišky|Glumíšek rád!" },
            { "Králíček!|Hurááá!", "Šťavnatý|ušáček, mňam!" },
            { "Fůj! Elfí|hnůj!", "Dejte nám|radši rybišku!", "Bleee, lembas" },
            { "Mrrrrou", "Hodňoušek|$" }, { "Uch, ach", "Bolí, bolí",
                    "Nebijte|Glumíška!" }, { "Proč nás|budíte!?",
                    "Nechte nás|spát!" },
            { "Hned jsme|zpátky!", "Přineseme|králíška!" },
            { "Jsme zpátky!" }, { "Nééé,|lano nééé!",
                    "Lano! Oškliví|elfíci ho|upletli" },
            { "Děkujeme!", "Miloušek|$" }, { "Náš milášek!",
                    "Chceme|miláška!!!" },
            { "Dejte nám|miláška!|Hned!", "Chceme|miláška!" },
            { "Máme hlad!", "Hlad,|glum, glum!" },
            { "Jsme móc|slaboušký!" },
            { "Glum", "Glum, glum...", "Chudášek|Glumíšek" },
            { "Jupííí", "Jehééé" }, { "Fuj $!|Fuj!", "Nemáme rádi!" },
            { "" },
            { "Jestli ne|rybiška,|smažeme|adresáříček!" },
            { "Miloušek|$,|umejeme|displejíšek!" }, { "Nesahejte|na nás!",
                    "Grrrr!" }, { "Rozvažte nás,|prosííím!",
                    "Pusťte nás,|budeme miloušek|Glumíšek!" },
            { "Glumíšek chytil|králíška!" }, { "Glumíšek chytil|rybišku!" },
            { "" }, { "Ufff. Máme|plné bříško!", "Je nám špatně!" } };

    /**
     * Each row holds inclusive min/max pairs for stats 0 to 3 (columns 0-7), animation or -1 (8),
     * savedStats values (9-12, used when 17 is positive), stat deltas (13-16), priority (18),
     * required mode with 5 as any (19), next mode (20), message row (21) and face pair (22-23).
     */
    public static final int[][] rules = {
            { 0, 99, 0, 99, 0, 99, 0, 99, 8, 0, 0, 0, 0, 6, 5, 0, 3, 1, 0, 0,
                    0, 1, 6, 1 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 8, 0, 0, 0, 0, -5, 2, 0, 5, 1, 0, 0,
                    0, 3, 7, 1 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 8, 1, 0, 0, 0, 10, 10, 0, 10, 1, 0,
                    0, 0, 2, 8, 1 },
            { 70, 99, 0, 99, 0, 99, 0, 99, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 4, 3, 10 },
            { 60, 69, 0, 99, 0, 99, 0, 99, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
                    0, 4, 3, 10 },
            { 30, 59, 0, 99, 0, 99, 0, 99, 4, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
                    0, 4, 3, 10 },
            { 0, 29, 0, 99, 0, 99, 0, 99, 13, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
                    0, 21, 3, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 7, 0, 0, 0, 0, -5, -5, 0, 0, 0, 0,
                    0, 0, 5, 2, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 11, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0,
                    3, 0, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 10, 0, 0, 0, 0, -5, 0, 0, 0, 0, 0, 3,
                    0, 6, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 16, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0,
                    2, 7, 5, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 17, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2,
                    0, 0, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 3, 0, 0, 0, 0, -5, -2, 0, 0, 0, 0, 0,
                    1, 9, 4, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 2, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 1,
                    0, 10, 4, 10 },
            { 0, 35, 0, 99, 0, 99, 0, 99, 9, 0, 0, 0, 0, -5, 0, -8, 0, 0, 0, 0,
                    0, 11, 9, 10 },
            { 36, 99, 0, 99, 0, 99, 0, 99, 9, 0, 0, 0, 0, -3, 0, -8, 0, 0, 0,
                    0, 0, 11, 9, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3,
                    0, 0, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 19, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    7, 20, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7,
                    0, 0, 10, 10 },
            { 30, 69, 0, 99, 0, 99, 0, 99, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 15, 10, 10 },
            { 70, 99, 0, 99, 0, 99, 0, 99, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 16, 10, 10 },
            { 0, 29, 0, 99, 0, 99, 0, 99, 14, 0, 0, 8, -4, 0, 0, 0, 0, 1, 0, 0,
                    0, 17, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5,
                    4, 0, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0,
                    0, 13, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 11, 1, 1, 0, -1, 0, 0, 0, 0, 1, 0, 3,
                    3, 0, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 3, 0, -1, -2, 0, 0, 0, 0, 0, 0, 0, 1,
                    1, 22, 10, 10 },
            { 0, 99, 0, 10, 0, 99, 0, 99, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0,
                    0, 14, 10, 10 },
            { 0, 99, 0, 0, 0, 99, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5,
                    4, 0, 10, 10 },
            { 0, 99, 0, 99, 85, 99, 0, 99, 14, 0, 0, 0, 0, 0, -1, 0, 0, 1, 8,
                    0, 0, 12, 10, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 15, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2,
                    2, 0, 5, 10 },
            { 0, 99, 0, 99, 0, 99, 0, 99, 15, 0, 2, 0, 0, 0, 0, 0, 0, 1, 0, 6,
                    6, 0, 5, 10 },
            { 0, 99, 0, 99, 0, 99, 85, 99, 10, 0, -5, 0, 0, 0, 0, 0, 0, 1, 2,
                    0, 0, 26, 10, 10 } };

    /**
     * Countdown in 10-second units; when it reaches 0, pendingAnim reverts to idleAnim.
     */
    public int reactionTimer;

    public int messageTimer;

    public int faceTimer;

    /**
     * Animation that reactions fall back to; replaced whenever an idle (action 0) rule supplies an
     * animation.
     */
    private int idleAnim = 6;

    /**
     * Units of sleep left while mode is 3; set by computeWakeTime on action 6 or when simulate
     * puts the pet to sleep.
     */
    public int sleepTimer;

    /**
     * Units of work left while mode is 2; set by computeWorkDuration on action 8.
     */
    public int busyTimer;

    private static final int minStep = 1;

    /**
     * Millisecond time up to which elapsed time has been consumed; checkClock moves it only by
     * whole units, so any remainder carries into the next check.
     */
    public long startTime = 0;

    public int lastHour = 0;

    /**
     * Whole units since the last check; simulate subtracts the parts it has already accounted for.
     */
    private long elapsedUnits;

    /**
     * Counts update calls; at ticksPerStatChange (1000) the savedStats are added to stats.
     */
    private int tickCount = 0;

    private int slowCount = 0;

    private static final int ticksPerStatChange = 1000;

    /**
     * Milliseconds in one elapsed unit.
     */
    private static final int millisPerUnit = 10000;

    private static final int rateFactor = 2;

    /**
     * 360 units of 10 seconds make one hour.
     */
    private static final int TICKS_PER_HOUR = 360;

    /**
     * Consecutive units with stats[0] of at least 80; an hour's worth (360) can turn the next idle
     * hourly check into action 15.
     */
    private int happyTicks = 0;

    /**
     * Consecutive units with stats[0] of at most 30; 360 of them can turn an idle hourly check
     * into action 14.
     */
    private int sadTicks = 0;

    public Calendar calendar;

    private static final String invalidTimeMessage = "Neplatný údaj o čase. Zkontrolujte správné nastavení datumu a času.";

    private static final String maleTitle = "pánešek";

    private static final String femaleTitle = "paniška";

    public static Random random;

    /**
     * Advances the model to the current time and applies the given action. It returns false only
     * when checkClock finds the clock behind startTime.
     */
    public boolean performAction(int action) {

        if (checkClock() == false) {
            return false;
        }

        if (action == 3) {
            rabbitCount--;
        }

        if (action == 1) {
            feedCount--;
        }

        // Refreshed so getHour reads the current hour rather than the one from the previous call.
        calendar = Calendar.getInstance();

        // Snapshots let the end of the method report only what this call changed.
        int oldAnimation = pendingAnim;

        int[] oldMessage = { messageIndex[0], messageIndex[1] };

        int[] oldFace = { face[0], face[1] };

        // Gaps under 30 units (five minutes) are replayed one update per unit; longer gaps are
        // handed to simulate.
        if (elapsedUnits < 30) {

            // Hourly checks run once per change of hour and only for the idle action in mode 0.
            // The sleep roll comes after the mood rolls, so action 6 overrides 15 or 14.
            if (action == 0 && mode == 0) {
                int currentHour = getHour();
                if (lastHour != currentHour) {
                    if (happyTicks >= TICKS_PER_HOUR) {
                        happyTicks = 0;
                        if (randomInt(3) == 0) {
                            action = 15;
                        }
                    }

                    if (sadTicks >= TICKS_PER_HOUR) {
                        sadTicks = 0;
                        if (randomInt(3) == 0) {
                            action = 14;
                        }
                    }

                    if (rollSleepChance(currentHour)) {
                        action = 6;
                    }

                    // A 1-in-24 chance each new hour grants an extra feed; passing action 1 forces
                    // the face and message over any current one.
                    if (randomInt(24) == 1) {
                        feedCount++;
                        setFace(6, 0, 1);
                        setMessage(24, 1, 1);
                    }

                    lastHour = currentHour;
                }
            }

            // The requested action runs once and the remaining units run as idle steps; for
            // example, 3 units give update(action) followed by two update(0), and 0 units still
            // give one update(action).
            update(action);

            for (long timer = elapsedUnits - 1; timer > 0; timer -= 1) {
                update(0);
            }

            // Timers drop by the whole gap at once, clamped at 0; a timer of 2 after 5 units
            // reaches 0 and reverts. A timer just set to 2 in this call survives only when the gap
            // is 0.
            if (reactionTimer != 0) {
                reactionTimer = clampAdd(reactionTimer, (int) -elapsedUnits,
                        100, 0);
                if (reactionTimer == 0) {
                    pendingAnim = idleAnim;
                }
            }

            if (messageTimer != 0) {
                messageTimer = clampAdd(messageTimer, (int) -elapsedUnits,
                        100, 0);
                if (messageTimer == 0) {
                    messageIndex[0] = 18;
                    messageIndex[1] = 0;
                }
            }

            if (faceTimer != 0) {
                faceTimer = clampAdd(faceTimer, (int) -elapsedUnits,
                        100, 0);
                if (faceTimer == 0) {
                    face[0] = 10;
                    face[1] = 10;
                }
            }

        } else {
            // simulate(false) skips its own clock check because checkClock has already run here.
            if (simulate(false) == false) {
                return false;
            }
            // The requested action then runs as one more step.
            if (action != 0) {
                update(action);
            }
        }

        if (oldAnimation != pendingAnim) {
            pendingEvent = pendingAnim;
        }

        // Only the first "$" is replaced, since indexOf returns the first position.
        if (oldMessage[0] != messageIndex[0]
                || oldMessage[1] != messageIndex[1]) {
            messageChanged = 1;

            // "$" in a message stands for the player's title
            int pos;
            if ((pos = messages[messageIndex[0]][messageIndex[1]]
                    .indexOf("$")) >= 0) {

                String title;
                if (isMale) {
                    title = maleTitle;
                } else {
                    title = femaleTitle;
                }

                message = messages[messageIndex[0]][messageIndex[1]]
                        .substring(0, pos)
                        + title
                        + messages[messageIndex[0]][messageIndex[1]]
                                .substring(pos + 1);
            } else {
                message = messages[messageIndex[0]][messageIndex[1]];
            }

        }

        if (oldFace[0] != face[0] || oldFace[1] != face[1]) {
            pendingFace[0] = face[0];
            pendingFace[1] = face[1];
        }

        return true;
    }

    /**
     * Returns {event, messageChanged, face0, face1} and resets them to -1, 0, -1, -1, so each
     * change is delivered exactly once.
     */
    public int[] consumeChanges() {
        int[] changes = new int[4];

        changes[0] = pendingEvent;
        pendingEvent = -1;

        changes[1] = messageChanged;
        messageChanged = 0;

        changes[2] = pendingFace[0];
        changes[3] = pendingFace[1];
        pendingFace[0] = -1;
        pendingFace[1] = -1;

        return changes;
    }

    // Returns a value in [0, limit)
    public static int randomInt(int limit) {
        // Treats the random int as unsigned, multiplies it by limit and keeps the top 32 bits; for
        // example, 2147483648 times 3 shifted right by 32 gives 1.
        return (int) (((random.nextInt()) & 0xFFFFFFFFL) * limit >> 32);
    }

    /**
     * Moves each savedStats entry one minStep toward its statDrift target without passing it; for
     * example, 0 with target 5 becomes 1, and a value already equal to its target stays put.
     */
    private void drift() {
        for (int i = 0; i < 4; i++) {

            int direction;
            int max;
            int min;
            if (savedStats[i] > statDrift[i]) {
                direction = -1;
                max = 100;
                min = statDrift[i];
            } else {
                direction = 1;
                max = statDrift[i];
                min = -100;
            }

            savedStats[i] = clampAdd(savedStats[i], direction * minStep, max,
                    min);

        }
    }

    private int[] getActionRange(int action) {
        int[] range = new int[2];

        range[0] = actionRanges[action][0];
        range[1] = actionRanges[action][1];

        return range;
    }

    /**
     * Matches rows whose mode column is 5 or equals mode and whose four stat bands contain the
     * current stats. Any match sets outputs[12]. Animation, next mode, message, face and priority
     * come from the highest-priority match, with ties going to the later row because of the <=
     * test. Stat deltas add up over all matches, and savedStats values add up only from rows with
     * a positive column 17.
     */
    private int[] collectRules(int action) {
        int[] outputs = new int[16];

        outputs[12] = 0;
        int[] range = getActionRange(action);
        int priority = 0;
        for (int i = range[0]; i < range[1]; i++) {
            if (((rules[i][19] == 5) || (mode == rules[i][19]))
                    && rules[i][0] <= stats[0] && rules[i][1] >= stats[0]
                    && rules[i][4] <= stats[2] && rules[i][5] >= stats[2]
                    && rules[i][6] <= stats[3] && rules[i][7] >= stats[3]
                    && rules[i][2] <= stats[1] && rules[i][3] >= stats[1]) {
                outputs[12] = 1;
                if (priority <= rules[i][18]) {
                    outputs[0] = rules[i][8];
                    outputs[11] = rules[i][20];
                    outputs[13] = rules[i][21];
                    outputs[14] = rules[i][22];
                    outputs[15] = rules[i][23];
                    outputs[10] = rules[i][18];
                    priority = rules[i][18];
                }

                if (rules[i][17] > 0) {
                    outputs[1] += rules[i][9];
                    outputs[4] += rules[i][12];
                    outputs[3] += rules[i][11];
                    outputs[2] += rules[i][10];
                }
                outputs[9] += rules[i][17];

                outputs[5] += rules[i][13];
                outputs[8] += rules[i][16];
                outputs[7] += rules[i][15];
                outputs[6] += rules[i][14];
            }
        }
        return outputs;
    }

    /**
     * Targets that drift pulls savedStats toward; simulate also uses entries 2 and 3 as
     * per-1000-unit rates.
     */
    public int[] statDrift = { 0, 0, 5 * minStep, -2 * minStep };

    /**
     * Amounts added to stats every 1000 update calls; replaced by matched rule values and pulled
     * toward statDrift.
     */
    public int[] savedStats = new int[4];

    public GameModel() {
        startTime = new Date().getTime();
        calendar = Calendar.getInstance();
        lastHour = getHour();
        for (int i = 0; i < 4; i++) {
            savedStats[i] = statDrift[i];
        }
        random = new Random();
    }

    /**
     * max comes before min in the parameters; clampAdd(95, 10, 99, 0) gives 99.
     */
    private int clampAdd(int value, int number, int max, int min) {
        int result = value + number;

        if (result > max) {
            result = max;
        } else if (result < min) {
            result = min;
        }

        return result;
    }

    /**
     * Below 30 on stats[0], work is refused by forcing mode 6 with no duration. Otherwise it lasts
     * 3 to 8 hours times rateFactor; for example, randomInt giving 2 yields 5 * 2 * 360 = 3600
     * units.
     */
    private int computeWorkDuration() {
        if (stats[0] < 30) {
            mode = 6;
            return 0;
        }
        return (3 + randomInt(6)) * rateFactor * TICKS_PER_HOUR;
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Picks a wake hour from 5 to 8 and moves it to the next day if it is not after the current
     * hour; at hour 22 a wake hour of 6 becomes 30, giving 8 * 360 = 2880 units.
     */
    private int computeWakeTime() {
        int wakeTime = 5 + randomInt(4);
        int currentHour = getHour();
        if (wakeTime <= currentHour) {
            wakeTime += 24;
        }

        return (wakeTime - currentHour) * TICKS_PER_HOUR;
    }

    /**
     * Runs when a work period ends: one time in three it adds a rabbit and forces face 8 and
     * message 23, otherwise it shows message row 8.
     */
    private void triggerRandomEvent() {
        if (randomInt(3) == 0) {
            rabbitCount++;
            setFace(8, 0, 1);
            setMessage(23, 1, 1);
        } else {
            setMessage(8, 1, 1);
        }
    }

    /**
     * One simulation step for the given action, where 0 is idle. Once time has passed, each step
     * stands for one unit. A running sleep or work timer that reaches 0 replaces the action with 13
     * or 9, so the wake or return rules apply in this same step.
     */
    private void update(int action) {
        if (mode == 3 && sleepTimer >= 0) {
            sleepTimer = clampAdd(sleepTimer, elapsedUnits > 0 ? -1 : 0, 100000, 0);
            if (sleepTimer == 0) {
                action = 13;
            }
        }

        if (mode == 2 && busyTimer >= 0) {
            busyTimer = clampAdd(busyTimer, elapsedUnits > 0 ? -1 : 0, 100000, 0);
            if (busyTimer == 0) {
                action = 9;
                triggerRandomEvent();
            }
        }

        // Mood streaks count only when time has actually passed.
        if (elapsedUnits > 0) {
            if (stats[0] < 80) {
                happyTicks = 0;
            } else {
                happyTicks++;
            }

            if (stats[0] > 30) {
                sadTicks = 0;
            } else {
                sadTicks++;
            }
        }

        tickCount++;

        int[] outputs = collectRules(action);

        if (outputs[12] == 1) {

            mode = outputs[11];
            // The action is passed on, so any non-idle action forces its reaction, message and
            // face.
            setReaction(outputs[0], action);

            setMessage(outputs[13], action, outputs[10]);

            setFace(outputs[14], outputs[15], action);

            for (int i = 0; i < 4; i++) {
                stats[i] = clampAdd(stats[i], outputs[5 + i], 99, 0);
            }

            if (outputs[9] > 0) {
                for (int i = 0; i < 4; i++) {
                    savedStats[i] = outputs[1 + i];
                }
            }

        }

        // slowCount reaches 1 here every time, so drift always follows the savedStats application
        // in the same step.
        if (tickCount == ticksPerStatChange) {

            for (int i = 0; i < 4; i++) {
                stats[i] = clampAdd(stats[i], savedStats[i], 99, 0);
            }
            tickCount = 0;
            slowCount++;
        }

        if (slowCount == 1) {
            drift();
            slowCount = 0;
        }

        // Timers start after the rules run, so computeWorkDuration's switch to mode 6 overrides
        // the mode set by the rule.
        if (action == 8) {
            busyTimer = computeWorkDuration();
        } else if (action == 6) {
            sleepTimer = computeWakeTime();
        }
    }

    /**
     * An idle call (action 0) also sets the fallback animation but shows it only once the current
     * reaction has expired; a non-idle call always shows it. -1 means no animation.
     */
    private void setReaction(int animation, int action) {
        if (action == 0 && animation != -1) {
            idleAnim = animation;
        }

        if (animation != -1 && (action != 0 || reactionTimer <= 0)) {
            pendingAnim = animation;
            reactionTimer = 2;
        }
    }

    /**
     * Mode 4, index 0, or an idle call while a message is still showing all set the blank row.
     * Otherwise a non-idle call or a positive priority shows a random variant, while an idle
     * priority-0 message appears only one time in 125.
     */
    private void setMessage(int index, int action, int priority) {
        if (mode == 4 || index == 0 || (action == 0 && messageTimer > 0)) {
            messageIndex[0] = 18;
            messageIndex[1] = 0;
            messageTimer = 2;
        } else if ((action == 0 && priority <= 0) == false
                || randomInt(125) == 0) {
            messageIndex[0] = index;
            messageIndex[1] = randomInt(messages[index].length);
            messageTimer = 2;
        }
    }

    /**
     * An idle call cannot replace a face whose timer is still running.
     */
    private void setFace(int value1, int value2, int action) {
        if ((value1 != 10 || value2 != 10)
                && (action != 0 || faceTimer <= 0)) {
            face[0] = value1;
            face[1] = value2;
            faceTimer = 2;
        }
    }

    /**
     * Settles a long absence in bulk and then replays one idle performAction. With increment false
     * the clock must already have been read by the caller.
     */
    public boolean simulate(boolean increment) {

        if (increment && checkClock() == false) {
            return false;
        }

        long units = this.elapsedUnits;

        // Each 1000 units lower stats[1] by 1 and stats[2] by 2; 2500 units lower them by 2 and 4.
        if (mode == 1) {
            int points = (int) (this.elapsedUnits / ticksPerStatChange);
            stats[1] = clampAdd(stats[1], -points, 99, 0);
            stats[2] = clampAdd(stats[2], -2 * points, 99, 0);
        }

        // Sleep uses at most sleepTimer units; for example, a timer of 1500 with 4000 elapsed
        // leaves 2500 units for the later steps and gives one point of change.
        if (mode == 3) {
            int usable;
            if (sleepTimer > this.elapsedUnits) {
                usable = (int) this.elapsedUnits;
            } else {
                usable = sleepTimer;
            }
            sleepTimer = clampAdd(sleepTimer, (int) -this.elapsedUnits, 100000,
                    0);
            this.elapsedUnits -= usable;
            int points = usable / ticksPerStatChange;
            stats[1] = clampAdd(stats[1], points, 99, 0);
            stats[0] = clampAdd(stats[0], points, 99, 0);
            stats[3] = clampAdd(stats[3], -points, 99, 0);
        }

        // Work time is removed from the remaining gap without changing any stats.
        if (mode == 2) {
            int usable;
            if (busyTimer > this.elapsedUnits) {
                usable = (int) this.elapsedUnits;
            } else {
                usable = busyTimer;
            }
            busyTimer = clampAdd(busyTimer, (int) -this.elapsedUnits, 100000, 0);
            this.elapsedUnits -= usable;
        }

        if (mode == 2 && busyTimer == 0) {
            mode = 0;
            triggerRandomEvent();
        }

        if (mode == 3 && sleepTimer == 0) {
            mode = 0;
        }

        // More than 3600 units (ten hours) still remaining costs 5 points of stats[0] once.
        if (this.elapsedUnits > 60 * 60) {
            stats[0] = clampAdd(stats[0], -5, 99, 0);
        }

        // Below 90 on stats[2], a third of the remaining time counts as rest at the sleep rates;
        // 3000 units use 1000 of them for one point each.
        if (mode != 1) {
            if (stats[2] < 90) {
                int restUnits = (int) (this.elapsedUnits / 3);
                this.elapsedUnits -= restUnits;
                int points = restUnits / ticksPerStatChange;
                stats[1] = clampAdd(stats[1], points, 99, 0);
                stats[0] = clampAdd(stats[0], points, 99, 0);
                stats[3] = clampAdd(stats[3], -points, 99, 0);
            }

            if (rollSleepChance(getHour()) == true) {
                mode = 3;
                sleepTimer = computeWakeTime();
            }

            // The multiplication happens before the divisions, so a target of 5 over 2000 units
            // adds 10.
            int change = statDrift[2] * (int) this.elapsedUnits
                    / ticksPerStatChange / minStep;
            stats[2] = clampAdd(stats[2], change, 99, 0);
        }

        // This step runs in every mode; with statDrift[3] at -2, 2000 units subtract 4.
        int change = statDrift[3] * (int) this.elapsedUnits / ticksPerStatChange
                / minStep;
        stats[3] = clampAdd(stats[3], change, 99, 0);

        // Presentation state is reset to values that differ from any real ones, so the nested
        // performAction(0) reports whatever it sets. If it sets no face, pendingFace stays at the
        // resting pair {10, 10}.
        reactionTimer = 0;
        faceTimer = 0;
        messageTimer = 0;
        pendingEvent = -1;
        messageChanged = 0;
        pendingFace[0] = 10;
        pendingFace[1] = 10;
        pendingAnim = -50;
        messageIndex[0] = 25;
        messageIndex[1] = 0;
        face[0] = -1;
        face[1] = -1;

        // The streaks gain one tick per 10 units of the original gap; 3600 units add 360, enough
        // for the next hourly roll.
        if (stats[0] >= 80) {
            happyTicks += units / 10;
        }

        if (stats[0] <= 30) {
            sadTicks += units / 10;
        }

        // The nested call reads the clock again; because startTime has just been advanced, the gap
        // is normally under 30 units and the step-by-step path runs.
        performAction(0);

        return true;
    }

    // Measures the time passed since the last check in 10-second units
    private boolean checkClock() {
        long currentTime = new Date().getTime();

        // A clock earlier than the last consumed time is reported as an error and nothing
        // advances.
        if (currentTime < startTime) {
            errorMessage = invalidTimeMessage;
            return false;
        }

        elapsedUnits = (currentTime - startTime) / millisPerUnit;

        // For example, 25300 ms gives 2 units and moves startTime by 20000 ms, carrying 5300 ms
        // over.
        if (elapsedUnits >= 1) {
            startTime = startTime + elapsedUnits * millisPerUnit;
        }

        return true;
    }

    /**
     * Sleep is possible only when stats[2] is below 90 and the hour lies outside 7 to 15. The roll
     * succeeds when randomInt(60) <= val; val 0 still gives 1 chance in 60, and hour 23 with
     * stats[1] at 10 gives val 30, so 31 in 60.
     */
    private boolean rollSleepChance(int hour) {

        if (stats[2] < 90) {
            if (hour >= 7 && hour <= 15) {
                return false;
            }

            int val = 0;
            if (stats[1] < 15) {
                val += 10;
            }

            if (hour > 17 || hour < 5) {
                val += 10;

                if (hour > 22 || hour < 5) {
                    val += 10;
                }
            }

            if (randomInt(60) <= val) {
                return true;
            }
        }

        return false;
    }

}
