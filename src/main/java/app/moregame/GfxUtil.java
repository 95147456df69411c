/*
 * Collects static helpers for a fixed 240 by 320 screen: resource and image loading, a ranged
 * random generator, drawing through a shared Graphics, and line wrapping measured with one small
 * monospace font. The helpers that take no Graphics draw on screenGraphics, which the caller must
 * set, and drawImageRegion clips to the rectangle that reset stores. The rest is a MIDI sound
 * manager. initSounds sizes the player arrays, and playMusic, selectTrack and setPlayMode only
 * record requests. Each updatePlayer call then acts on playMode by loading, starting, stopping or
 * releasing Player objects, and moves playMode to its next value.
 */
package app.moregame;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GfxUtil {

    public static final byte[][] TRANSFORMS = {
            { 0, 1, 2, 3, 4, 5, 6, 7},
            { 1, 0, 3, 2, 5, 4, 7, 6},
            { 2, 3, 0, 1, 6, 7, 4, 5},
            { 3, 2, 1, 0, 7, 6, 5, 4},
            { 4, 6, 5, 7, 0, 2, 1, 3},
            { 5, 7, 4, 6, 1, 3, 0, 2},
            { 6, 4, 7, 5, 2, 0, 3, 1},
            { 7, 5, 6, 4, 3, 1, 2, 0},
    };

    /**
     * Shared font whose metrics drive measureText, wrapText and, through Metrics, the
     * per-character size; setFont selects a font with the same face, style and size for drawing.
     */
    public static final Font font = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final static int SAMPLE_WIDTH = font.stringWidth("\u805a");
    /**
     * Line height of font; wrapText reads it as Metrics.CHAR_HEIGHT to guess how many characters
     * fit on a line before measuring.
     */
    protected final static int FONT_HEIGHT = font.getHeight();
    public static DataInputStream resourceStream;
    private static Random random;
    /**
     * Clip rectangle stored by reset and applied around each drawImageRegion call; resetClip uses
     * only its width and height.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Target of the drawing overloads that take no Graphics; it must be assigned before they or
     * resetClip are called, because they dereference it directly.
     */
    public static Graphics screenGraphics;

    /**
     * Buckets a numeric type by fixed thresholds: below 6409 gives 0, 6409 to 6665 gives 3,
     * exactly 6666 gives 1 and 6667 or more gives 2; for example partKind(6500) returns 3.
     */
    public static short partKind(int type) {
        if (type < 6409) {
            return 0;
        } else if (type <= 6665) {
            return 3;
        } else if (type == 6666) {
            return 1;
        } else if (type >= 6667) {
            return 2;
        }
        return -1;
    }

    /**
     * Restores the clip rectangle to the whole 240 by 320 area from the origin; width and height
     * are the screen size minus the origin, so a non-zero origin would still end at the screen
     * edge.
     */
    public final static void reset() {
        int screenHeight = 320;
        int screenWidth = 240;
        int x = 0;
        int y = 0;
        GfxUtil.clipX = x;
        GfxUtil.clipY = y;
        GfxUtil.clipWidth = screenWidth - x;
        GfxUtil.clipHeight = screenHeight - y;
    }

    /**
     * Loads through the class loader of String, so a path starting with a slash is looked up from
     * the root of the application's resources.
     */
    public final static DataInputStream openResource(String path) {
         return new DataInputStream(("").getClass().getResourceAsStream(
                path));
    }

    /**
     * The name is appended directly to /res/imgs, so it needs its own leading slash:
     * loadResImage("/hero") loads /res/imgs/hero.png.
     */
    public final static Image loadResImage(String name) {
        return loadImage("/res/imgs" + name);
    }

    /**
     * Appends .png to the path and returns null when the image cannot be read, so callers must
     * check for null; both drawImageRegion overloads skip null images.
     */
    public final static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException ioe) {
            // the message is built but never shown
            new StringBuffer().append("loadImage path error\uff1a").append(path).append(".png").toString();
            return null;
        }
    }

    /**
     * Reads exactly size bytes from the stream and decodes them as an image; a short stream or a
     * read error gives null. Only IOException is caught, so a decoding error from createImage
     * propagates to the caller.
     */
    public final static Image readImage(DataInputStream in, int size) {
        byte[] data = new byte[size];
        try {
            in.readFully(data);
            return Image.createImage(data, 0, data.length);
        } catch (IOException ioe) {
            return null;
        }
    }

    public final static void seedRandom(long seed) {
        random = new Random(seed);
    }

    /**
     * Returns a value from lower up to but not including upper, creating an unseeded generator on
     * first use. For randomRange(2, 5), abs(next) % 3 adds 0..2, giving 2..4. A negative upper
     * turns the call into the range from upper to 0: randomRange(7, -4) becomes lower -4 and upper
     * 0, so the result is -4..-1.
     */
    public final static int randomRange(int lower, int upper) {
        if (random == null) {
            random = new Random();
        }
        if (upper < 0) {
            lower = upper;
            upper = 0;
        }
        return lower + (Math.abs(random.nextInt()) % (upper - lower));
    }

    /**
     * Sets the clip from the origin rather than from clipX and clipY, covering clipWidth by
     * clipHeight.
     */
    public final static void resetClip() {
        GfxUtil.screenGraphics.setClip(0, 0, GfxUtil.clipWidth,
                GfxUtil.clipHeight);
    }

    /**
     * Applies a small plain monospace font with the same parameters as font, so drawn text matches
     * the widths that measureText and wrapText compute.
     */
    public final static void setFont(Graphics g, int fontId) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
    }

    public final static int measureText(String s) {
        return font.stringWidth(s);
    }

    /**
     * Draws only when image is non-null and limits drawing to the stored clip rectangle.
     * Afterwards it sets the full 240 by 320 clip again, so later drawing on screenGraphics is not
     * left restricted.
     */
    public final static void drawImageRegion(Image image, int srcX, int srcY, int w,
                                             int h, int transform, int x, int y) {
        if (image == null)
            return;
        GfxUtil.screenGraphics.setClip(GfxUtil.clipX, GfxUtil.clipY,
                GfxUtil.clipWidth, GfxUtil.clipHeight);
        // This overload always draws from the source origin and ignores srcX, srcY and transform.
        GfxUtil.screenGraphics.drawRegion(image, 0, 0, w, h, 0, x, y, 0);
        GfxUtil.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Uses the same clip handling as the other overload but on the given Graphics and honours the
     * source offset and transform; anchor 0 places the region's top-left corner at x, y.
     */
    public final static void drawImageRegion(Graphics g, Image image, int srcX, int srcY,
                                             int w, int h, int transform, int x, int y, int dummy) {
        if (image == null)
            return;
        g.setClip(GfxUtil.clipX, GfxUtil.clipY, GfxUtil.clipWidth,
                GfxUtil.clipHeight);
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Color is a 0xRRGGBB value, and x, y is the top-left corner of the text.
     */
    public final static void drawText(String s, int x, int y,
                                      int color) {
        GfxUtil.screenGraphics.setColor(color);
        GfxUtil.screenGraphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final static void drawText(Graphics g, String s, int x, int y,
                                      int color) {
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * MIDP drawRect outlines a box spanning w + 1 by h + 1 pixels, unlike fillBox, which fills
     * exactly w by h.
     */
    public final static void drawFrame(Graphics g, int x, int y, int w,
                                       int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public final static void fillBox(Graphics g, int x, int y,
                                     int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    // first pass counts the lines, second pass fills them in
    public final static String[] wrapText(String in, int width,
                                          boolean foldPunctuation) {
        // Splits in into lines no wider than width pixels. Both passes run the same scan, so the
        // line count from pass one sizes the array that pass two fills. An empty string produces a
        // single empty line, because the first chunk is recorded before the end test.
        String s = in;
        String[] lines = null;
        int boundary = 0, lineCount = 0;
        int lineIndex = 0;
        for (int i = 0; i < 2; i++) {
            boundary = 0;
            while (true) {
                boolean advance = false;
                // Starts from a guess of width / font height characters, clamped to the end of the
                // text, then measures and corrects it: with a font height of 12 and a width of 60,
                // the guess is 5 characters.
                int j = Math.min(in.length(), boundary + width / Metrics.CHAR_HEIGHT);
                s = in.substring(boundary, j);
                int w = font.stringWidth(s);
                if (w < width) {
                    if (j < in.length()) {
                        // Grows one character at a time until the text reaches width or runs past
                        // the end; the j-- after the loop steps back to the last length narrower
                        // than width, or to the end of the text when the loop ran out.
                        while (font.stringWidth(s) < width) {
                            j++;
                            if (j > in.length()) {
                                break;
                            }
                            s = in.substring(boundary, j);
                        }
                        j--;
                    }
                } else if (w > width) {
                    // Shrinks until the chunk fits; a chunk exactly as wide as width is kept here,
                    // while the growing branch stops short of that width.
                    while (font.stringWidth(s) > width) {
                        j--;
                        s = in.substring(boundary, j);
                    }
                }
                // a punctuation mark at the start of a line is skipped
                if (foldPunctuation && boundary < in.length()) {
                    char c = in.charAt(boundary);
                    // c is read once, so at most one leading mark is dropped per line; the mark is
                    // removed from the output rather than carried to the previous line.
                    for (int k = 0; k < FULLWIDTH_RANGES.length; k++) {
                        if (c >= FULLWIDTH_RANGES[k][0]
                                && c <= FULLWIDTH_RANGES[k][1]) {
                            boundary++;
                            // When dropping the mark empties the chunk, advance stops the chunk
                            // from being counted or stored, which keeps both passes in step.
                            if (boundary == j) {
                                advance = true;
                                break;
                            }
                        }
                    }
                }
                if (!advance) {
                    if (i == 0) {
                        lineCount++;
                    } else if (i == 1) {
                        lines[lineIndex++] = in.substring(boundary, j);
                    }
                }
                // The end test comes after recording, so the final chunk is handled like any other
                // before the scan stops.
                if (j == in.length()) {
                    break;
                }
                boundary = j;
            }
            if (i == 0) {
                lines = new String[lineCount];
            }
        }
        return lines;
    }

    /**
     * Wraps each non-null string and joins the results in order, returning null when every entry
     * is null or the array is empty. The first non-null string always goes through wrapText. A
     * later string that already fits within width is kept whole as one line, so no leading
     * punctuation is dropped from it.
     */
    public final static String[] wrapTextLines(String[] s, int width,
                                               boolean b, int mask, int select, boolean marquee) {
        String[] out = null;

        for (int i = 0; i < s.length; i++) {
            if (s[i] == null)
                continue;

            if (out == null) {
                out = wrapText(s[i], width, true);
            } else {
                String[] wrapped;
                if (font.stringWidth(s[i]) <= width) {
                    wrapped = new String[] { s[i] };
                } else {
                    wrapped = wrapText(s[i], width, true);
                }
                String[] result = new String[out.length + wrapped.length];
                System.arraycopy(out, 0, result, 0, out.length);
                System.arraycopy(wrapped, 0, result, out.length, wrapped.length);
                out = result;
            }
        }
        return out;
    }

    public final static void onError() {
    }

    public final static void onUnload() {
    }

    /**
     * Inclusive character code ranges; wrapText drops the first character of a line when its code
     * falls in any of them.
     */
    private static final int[][] FULLWIDTH_RANGES = { { 33, 34 }, { 36, 41 },
            { 43, 47 }, { 58, 64 }, { 91, 96 }, { 123, 128 }, { 65281, 65282 },
            { 65284, 65289 }, { 65291, 65295 }, { 65306, 65312 },
            { 65339, 65344 }, { 65371, 65376 }, { 12290, 12290 },
            { 8230, 8230 }, { 8220, 8220 }, };

    /**
     * Selects what the next updatePlayer call does; the values 0 to 6 match the cases in
     * updatePlayer, and most cases move it to 0 or 1 afterwards.
     */
    private static int playMode;
    private static int trackIndex;
    private static int volume;
    /**
     * Number of starts of the selected track still allowed; startCurrent lowers it by one per
     * fresh start and never below 0, so a negative value is never used up.
     */
    private static int repeatsLeft;
    private static int trackCount;
    private static int currentTrack;
    private static boolean playing;
    /**
     * Set by stopPlayer when it pauses a started player, so the next startCurrent resumes without
     * spending a repeat, even when repeatsLeft is 0.
     */
    private static boolean justStopped;
    private static boolean musicEnabled;
    private static boolean loopEnabled;
    private static boolean holdOnStop;
    private static boolean soundEnabled;
    private static String[] soundNames;
    private static Player[] players;
    private static VolumeControl[] volumeControls;
    /**
     * loadCost and errorCount are only added to: each load attempt adds 100 to loadCost and each
     * restart in mode 1 adds 1, while errorCount adds 1, 100, 1000 or 10000 depending on which
     * method caught the exception.
     */
    private static int loadCost;
    private static int errorCount;

    /**
     * Must run before any other sound call, because the arrays it allocates are indexed by track
     * number everywhere else; it sets the volume to 70 and playMode to idle without loading any
     * track.
     */
    public static void initSounds(String[] names) {
        trackIndex = 0;
        playMode = 0;
        volume = 70;

        trackCount = names.length;
        soundNames = names;
        players = new Player[trackCount]; //players[i] != null: the sound is loaded
        volumeControls = new VolumeControl[trackCount];

        soundEnabled = true;
        musicEnabled = false;
        loopEnabled = true;

        // When true, stopped players are not deallocated.
        holdOnStop = true;
    }

    /**
     * Only sets flags: the next updatePlayer call starts the selected track, loading it first if
     * needed.
     */
    public static void playMusic() {
        playing = true;
        playMode = 1;
    }

    /**
     * Closes and drops every player, so playing again reloads each track from its resource.
     */
    public static void stopMusic() {
        releaseAll();
        playing = false;
    }

    public static void setPlayMode(int mode) {
        playMode = mode;
    }

    /**
     * selectTrack(2, 1) plays track 2 once: the first start lowers repeatsLeft to 0, and when the
     * player is no longer started, mode 1 calls startCurrent again, which sees 0 and requests mode
     * 5 to stop. A negative count keeps restarting the track, and a count of 0 stops without
     * playing unless justStopped is set.
     */
    public static void selectTrack(int track, int repeats) {
        trackIndex = track;
        repeatsLeft = repeats;
    }

    /**
     * Does nothing unless playMusic was called and initSounds has run. Each call performs one step
     * for the current playMode. Cases 2, 3, 5 and 6 then move the mode on, so a request such as
     * stop takes effect on the next call.
     */
    public static void updatePlayer() {
        if (!playing)
            return;
        if (players == null)
            return;
        if (trackIndex < 0)
            return;

        // Handle playing and stopping here
        switch (playMode) {
        case 0: // IDLE
            return;

        case 1: // PLAYER ACTIVE
            // nothing to do while the selected track is playing
            if (trackIndex == currentTrack && players[trackIndex] != null
                    && players[trackIndex].getState() == Player.STARTED) {
                break;
            }
            // Reached when another track is selected or the current one is no longer playing;
            // startCurrent either restarts it or, with no repeats left, requests mode 5.
            startCurrent();
            loadCost++;
            return;

        case 2: // RELOAD/STOP PLAYER
            startCurrent();
            playMode = 1;
            return;

        case 3: // STOP ALL PLAYERS
            // Uses stopPlayer, which pauses without rewinding, so a later mode 1 resumes each
            // track where it stopped.
            for (int i = 0; i < trackCount; i++) {
                stopPlayer(i);
            }
            playMode = 0;
            return;

        case 4: // CHECK PLAYING
            // Stays in mode 4 while the current track's player exists, whatever its state;
            // switching to mode 1 lets the next call start or reload the track.
            if (trackIndex == currentTrack && players[trackIndex] != null) {
                break;
            }
            playMode = 1;
            return;

        case 5: // STOP PLAYER
            // Unlike mode 3, this rewinds looping tracks and may deallocate them, and it does not
            // set justStopped, so the next start spends a repeat.
            stopAllPlayers();
            playMode = 0;
            return;

        case 6: // RELEASE PLAYER
            releaseAll();
            playMode = 0;
            break;

        default:
            break;
        }
    }

    public static void loadAllPlayers() {
        if (!soundEnabled)
            return;
        for (int i = 0; i < trackCount; i++) {
            loadPlayer(i);
        }
    }

    /**
     * Creates a MIDI player from /sounds/<name>.mid, realizes it and applies the stored volume
     * through its VolumeControl. Any exception is caught and counted, and the entry may stay null;
     * startCurrent's own catch then handles the failed start.
     */
    private static void loadPlayer(int trackIndex) {
        if (players[trackIndex] != null)
            return;
        try {
            loadCost += 100;
            players[trackIndex] = Manager.createPlayer(
                    openResource("/sounds/" + soundNames[trackIndex] +".mid"), "audio/midi");
            players[trackIndex].realize();
            volumeControls[trackIndex] = (VolumeControl) players[trackIndex]
                    .getControl("VolumeControl");
            volumeControls[trackIndex].setLevel(volume);
            return;
        } catch (Exception ex) {
            errorCount += 10000; // bad sound
        }
    }

    /**
     * The value is stored even outside 0 to 100, but it is pushed to loaded players only when
     * inside that range; players loaded later receive the stored value.
     */
    public static void setVolume(int vol) {
        volume = vol;
        for (int i = 0; i < trackCount; i++) {
            if (volumeControls[i] != null && vol >= 0 && vol <= 100)
                volumeControls[i].setLevel(vol);
        }
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * Moves the selected player through prefetch and start as far as its state allows, so a player
     * that is already started is left as it is. With no repeats left and nothing paused, it only
     * requests mode 5. Any exception skips the update of currentTrack, so mode 1 tries again on
     * the next call.
     */
    private static void startCurrent() {
        try {
            // A different track was selected: stop the others
            if (trackIndex != currentTrack) {
                stopAllPlayers();
            }

            if (repeatsLeft == 0 && !justStopped) {
                playMode = 5;
            } else {
                if (players[trackIndex] == null) {
                    loadPlayer(trackIndex);
                }
                // The two state checks run one after the other, so a newly realized player is
                // prefetched and started in the same call.
                if (players[trackIndex].getState() == Player.REALIZED) {
                    players[trackIndex].prefetch();
                }
                if (players[trackIndex].getState() == Player.PREFETCHED) {
                    players[trackIndex].start();
                }
                // resuming a stopped track does not use up a repeat
                if (!justStopped) {
                    repeatsLeft -= (repeatsLeft > 0) ? 1 : 0;
                }
                justStopped = false;
            }

            currentTrack = trackIndex;

        } catch (Exception ex) {
            errorCount += 1;
        }
    }

    private static void stopPlayer(int trackIndex) {
        if (players == null)
            return;
        if (players[trackIndex] == null)
            return;
        try {
            if (players[trackIndex].getState() == Player.STARTED) {
                players[trackIndex].stop();
                justStopped = true;
            }
            return;
        } catch (Exception ex) {
            errorCount += 1000;
            return;
        }

    }

    /**
     * With sound enabled, only started players, plus prefetched ones when holdOnStop is false, are
     * stopped, rewound first if loopEnabled, and deallocated unless holdOnStop is set. With sound
     * disabled, every loaded player is closed and removed, so it must be reloaded. An exception
     * affects only that player's entry.
     */
    private static void stopAllPlayers() {
        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            // Stop music player, if playing
            if (players == null)
                continue;
            if (players[trackIndex] == null)
                continue;

            try {
                int state = players[trackIndex].getState();

                if (soundEnabled) {

                    if ((state == Player.STARTED)
                            || (!holdOnStop && state == Player.PREFETCHED)) {
                        // Rewind when looping
                        if (loopEnabled) {//循环
                            players[trackIndex].setMediaTime(0);
                        }
                        // And stop
                        players[trackIndex].stop();

                        if (!holdOnStop) {
                            players[trackIndex].deallocate();
                        }
                    }
                } else {
                    players[trackIndex].stop();
                    players[trackIndex].deallocate();
                    players[trackIndex].close();
                    players[trackIndex] = null;
                }
            } catch (Exception ex) {
                errorCount += 100;
            }
        }
    }

    /**
     * Stops, deallocates, closes and removes every loaded player; an exception from one player
     * ends the loop and leaves the players after it in place.
     */
    private static void releaseAll() {
        if (players == null)
            return;
        try {
            for (int i = 0; i < trackCount; i++) {
                if (players[i] != null) {
                    players[i].stop();
                    players[i].deallocate();
                    players[i].close();
                    players[i] = null;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }

    }

}
