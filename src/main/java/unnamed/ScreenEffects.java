/*
 * Draws full-screen effects for a 400×240 view and animates up to six framed windows, all through
 * static state that moves forward once per draw call. Starter methods such as startWipe, startFade
 * and setTransition set their own counters and write a nonzero value into an effectValues slot.
 * drawEffects reads effectLevels slots 2, 5, 6, 8, 10 and 14 and layers, in that order, a column
 * burst, red flares, snow, letterbox bars, a black fade and a progress bar. Snow and flares share
 * one set of particle arrays. Windows live in windowTable: addWindow claims a free slot,
 * drawWindows opens it step by step to the open type 1, and advanceWindowState switches it to a
 * closing type that frees the slot when done.
 */
package unnamed;

import game.CGame;
import game.Debug;
import game.ImageLoader;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenEffects {
    /**
     * Gust direction for the flares: when their gustCountdown runs out it is redrawn to -1 or 1,
     * and on that frame it is copied into the x step of most flares.
     */
    private static int windSpeed;

    /**
     * Step of the letterbox transition, kept within 0..15 by drawEffects; for every type that
     * draws bars, a higher step gives taller bars.
     */
    public static int wipeStep;

    /**
     * When set, drawFlashes alternates the whole screen between black and white on each call.
     */
    public static boolean flashMono;

    /**
     * Read by drawEffects: a positive value at index 2, 5, 6, 8, 10 or 14 turns on the burst,
     * flares, snow, bars, fade or progress bar respectively.
     */
    public static int[] effectLevels;

    /**
     * Nineteen effect slots written through setEffectValue, which drops indices outside 0..18;
     * startWipe, startFade and setTransition write slots 2, 10 and 8.
     */
    private static int[] effectValues = new int[19];

    /**
     * World-space x of snow flakes and flares; both effects use the same arrays, sized by
     * snowCount, so flares occupy the first flareCount entries of the same storage.
     */
    private static int[] particleX;

    private static int[] particleY;

    /**
     * 1 fades toward opaque black with fadeAlpha rising; any other value fades from black back to
     * clear.
     */
    private static byte fadeDirection;

    private static int[] particleSpeed;

    /**
     * Current letterbox state read each frame by drawEffects: 4 grows to the letterbox and hands
     * over to 0, which holds it; 5 shrinks it and 1 opens from full black, both ending in 3; 2
     * closes to full black and ends in 6, which keeps drawing the cover image.
     */
    public static int transitionType;

    /**
     * Fill width of the progress bar in screen pixels, after division by barScale; barMaxWidth is
     * the full width it is measured against.
     */
    private static int barWidth;

    private static int barMaxWidth;

    private static int barHeight;

    /**
     * Shape selector per particle: 0 draws a tiny diagonal for snow or a 2×2 outline for flares,
     * anything else a longer streak or a single pixel. Values come from nextInt() % 6 or % 2 and
     * may be negative, which counts as nonzero.
     */
    private static byte[] particleKind;

    /**
     * Frames until the next flare gust; after a gust it is set to gustBase plus a remainder in
     * -7..7, so 13 to 27 frames with the default 20.
     */
    private static int gustCountdown;

    private static boolean snowInitialized = false;

    /**
     * Counts draws of windows in the open type 1; any opening, closing or pulsing window drawn
     * resets it, and windowComplete turns true on the fourth count.
     */
    private static int windowFrames;

    /**
     * Bar heights at step 0 for transition types 0, 1 and 2: top 48 and bottom 24 after types 0 or
     * 5, and 0 after types 3 or 4.
     */
    private static int topBarStart;

    private static int bottomBarStart;

    /**
     * Divisor from setBarWidth that fits the requested width into the bar; it is 0 until
     * setBarWidth runs, which makes setBarProgress ignore calls.
     */
    private static int barScale;

    /**
     * Number of flares; it must stay within the 30 entries of the shared particle arrays.
     */
    private static int flareCount = 20;

    /**
     * Base of the gust countdown for both snow and flares.
     */
    private static int gustBase = 20;

    private static int fireflyFrame = 0;

    /**
     * Starts at -1, a value that clearWindow ignores, as do listWindow and textWindow.
     */
    public static int mainWindow = -1;

    private static int fadeStep;

    /**
     * Corners of the 400×240 screen for the fade polygon, paired by index with fadeYs.
     */
    private static final int[] fadeXs = {0, 400, 400, 0};

    private static final int[] fadeYs = {0, 0, 240, 240};

    private static int flashFrame = 0;

    private static int snowBaseSpeed = 10;

    public static int windowColor = -2060901335;

    private static int snowCount = 30;

    private static int snowDriftBase = 3;

    /**
     * Current fade opacity, clamped to 0..255 and shifted into the top byte of a black ARGB color.
     */
    private static int fadeAlpha;

    private static Image fireflyImage = null;

    /**
     * -1 so that the first drawEffects call after startWipe increments it to frame 0.
     */
    private static int burstFrame = -1;

    // columns: type, x, y, w, h, color, insetX, insetY, phase, type before opening finished
    private static int[][] windowTable;

    /**
     * When false, snow and flares are drawn where they are, without moving and without new gusts.
     */
    private static boolean particlesMoving = true;

    /**
     * Animation steps taken per drawWindows call for each moving window, drawing only on the last
     * step; it is 1 until a type 4 window is drawn, which sets it to 3 for all windows from then
     * on.
     */
    private static int windowRepeat = 1;

    private static int[][] fireflyVelocities;

    /**
     * Firefly positions in 24.8 fixed point; drawFireflies shifts right by 8 to get pixels.
     */
    private static int[][] fireflyPositions;

    /**
     * 0 makes the burst columns narrow from 22 to 2 pixels over 11 frames; any other value widens
     * them from 0 to 20, so the last frame's 20 columns of 20 pixels cover the 400-pixel width.
     */
    private static byte wipeDirection;

    public static boolean windowComplete = false;

    private static boolean effectActive;

    public static int listWindow = -1;

    private static boolean busyFlag = false;

    /**
     * Camera offset added or subtracted on each shaken frame.
     */
    private static int shakeAmplitude;

    public static boolean flashRedWhite;

    private static int[][] fireflyExtras;

    /**
     * Frames of shake left, counted down by updateShake.
     */
    private static int shakeFrames;

    public static int textWindow = -1;

    public static boolean enabled;

    public static boolean flashRedBlack;

    static {
        // snowCount is declared above, so it already holds 30 when these arrays are sized.
        // particleDrift is declared further down without an initializer, so the array assigned
        // here stays; an initializer there would run after this block and replace it.
        particleX = new int[snowCount];
        particleY = new int[snowCount];
        particleSpeed = new int[snowCount];
        particleDrift = new int[snowCount];
        particleKind = new byte[snowCount];
        windowTable = new int[6][10];
        fireflyPositions = new int[10][2];
        fireflyVelocities = new int[10][2];
        fireflyExtras = new int[10][2];
    }

    /**
     * Claims the first slot whose type column is 0 and returns its index, or -1 when all six are
     * in use; a typeID of 0 leaves the slot looking free. Insets in columns 6 and 7 start at their
     * largest value so opening begins small: type 2 with w = 120 and h = 60 gets 60 / 6 - 1 = 9
     * and 30 / 6 - 1 = 4, six pixels per unit, so the first frame is 120 - 108 = 12 by 60 - 48 =
     * 12. Type 4 insets are in pixels: w / 4 - 1.
     */
    public static int addWindow(int x, int y, int w, int h, int typeID, int color, int ID) {
        int index = -1;
        for (int slot = 0; slot < 6; slot++) {
            if (windowTable[slot][0] == 0) {
                windowTable[slot][0] = typeID;
                windowTable[slot][1] = x;
                windowTable[slot][2] = y;
                windowTable[slot][3] = w;
                windowTable[slot][4] = h;
                windowTable[slot][5] = color;
                if (windowTable[slot][0] == 4) {
                    windowTable[slot][6] = w / 4 - 1;
                    windowTable[slot][7] = h / 4 - 1;
                } else if (windowTable[slot][0] == 2) {
                    windowTable[slot][6] = (w / 2) / 6 - 1;
                    windowTable[slot][7] = (h / 2) / 6 - 1;
                } else if (windowTable[slot][0] == 6) {
                    windowTable[slot][6] = 0;
                    windowTable[slot][7] = (h / 2) / 6 - 1;
                } else if (windowTable[slot][0] == 5) {
                    windowTable[slot][6] = (w / 2) / 6 - 1;
                    windowTable[slot][7] = 0;
                }
                // Phase 3 is nonzero, so a type 4 window first takes the branch in drawWindows
                // that grows it outward from its inset state.
                windowTable[slot][8] = 3;
                index = slot;
                // Setting slot to 6 ends the scan after the first free slot.
                slot = 6;
            }
        }
        return index;
    }

    /**
     * Moves the camera diagonally by +shakeAmplitude on even counts and -shakeAmplitude on odd
     * ones, so an even shakeFrames returns it to where it started: 4 frames give +a, -a, +a, -a.
     */
    public static void updateShake() {
        if (shakeFrames > 0) {
            if ((shakeFrames & 1) == 0) {
                Camera.x += shakeAmplitude;
                Camera.y += shakeAmplitude;
            } else {
                Camera.x -= shakeAmplitude;
                Camera.y -= shakeAmplitude;
            }
            shakeFrames--;
        }
    }

    /**
     * Restarts the column burst: burstFrame -1 makes the next drawEffects call frame 0, and effect
     * slot 2 is set to 1.
     */
    public static void startWipe(byte direction) {
        wipeDirection = direction;
        burstFrame = -1;
        setEffectValue(1, 2);
    }

    /**
     * fadeStep is 12750 / speed, where 12750 = 255 × 50; speed 500 gives 25 per draw, so a fade in
     * reaches 250 after 10 draws and is clamped to 255 on the 11th. A speed of 0 throws
     * ArithmeticException.
     */
    public static void startFade(byte direction, int hold, int speed) {
        if (direction == 1)
            fadeAlpha = 0;
        else
            fadeAlpha = 255;
        fadeDirection = direction;
        fadeStep = 12750 / speed;
        setEffectValue(1, 10);
    }

    /**
     * Prepares one letterbox transition and sets effect slot 8 to 1 for every type except 3, which
     * clears it, and 6, which leaves it as it is and draws the cover image once.
     */
    public static void setTransition(int type) {
        if (type == 1) {
            // Types 1 and 2 keep topBarStart and bottomBarStart from the previous
            // transition, so their open end depends on what ran before.
            transitionType = 1;
            wipeStep = 15;
            setEffectValue(1, 8);
        } else if (type == 2) {
            transitionType = 2;
            wipeStep = 0;
            setEffectValue(1, 8);
        } else if (type == 4) {
            topBarStart = 0;
            bottomBarStart = 0;
            transitionType = 4;
            wipeStep = 0;
            setEffectValue(1, 8);
        } else if (type == 5) {
            topBarStart = 48;
            bottomBarStart = 24;
            transitionType = 5;
            wipeStep = 15;
            setEffectValue(1, 8);
        } else if (type == 0) {
            wipeStep = 0;
            topBarStart = 48;
            bottomBarStart = 24;
            transitionType = 0;
            setEffectValue(1, 8);
        } else if (type == 3) {
            transitionType = 3;
            topBarStart = 0;
            bottomBarStart = 0;
            wipeStep = 0;
            setEffectValue(0, 8);
        } else if (type == 6) {
            ImageLoader.drawCover(CGame.screenGraphics, 0, 0, 240);
            transitionType = 6;
        }
    }

    /**
     * A zero for either argument keeps the previous value; duration is divided into 50-unit
     * frames, so 500 gives 10 frames and anything under 50 gives none.
     */
    public static void startShake(int amplitude, int duration) {
        if (amplitude != 0)
            shakeAmplitude = amplitude;
        if (duration != 0)
            shakeFrames = duration / 50;
    }

    /**
     * flashFrame runs from 1 to 102 and flips parity on every call, including the wrap from 102 to
     * 1. Several flags may be set at once; each paints over the one before, in the order mono, red
     * and white, red and black.
     */
    public static void drawFlashes(Graphics g) {
        if (flashFrame > 101)
            flashFrame = 0;
        flashFrame++;
        if (flashMono)
            if (flashFrame % 2 == 0) {
                CGame.clearScreen(g, 0);
            } else {
                CGame.clearScreen(g, 16777215);
            }
        if (flashRedWhite)
            if (flashFrame % 2 == 0) {
                CGame.clearScreen(g, 16777215);
            } else {
                CGame.clearScreen(g, 16711680);
            }
        if (flashRedBlack)
            if (flashFrame % 2 == 0) {
                CGame.clearScreen(g, 0);
            } else {
                CGame.clearScreen(g, 16711680);
            }
    }

    /**
     * The first call only seeds the flakes and draws nothing; later calls move, wrap and draw them
     * relative to the view. Flakes start 8 pixels apart, so the 30 of them span world x 0 to 232.
     */
    private static void drawSnow(Graphics g, int vx, int vy, int vw, int vh) {
        Random rnd = new Random();
        if (!snowInitialized) {
            for (int i = 0; i < snowCount; i++) {
                particleX[i] = i << 3;
                // nextInt() % 100 lies in -99..99, so flakes start up to 237 pixels above or below
                // vy; the wrap on the first move brings them into view.
                particleY[i] = rnd.nextInt() % 100 * 240 / 100 + vy;
                particleSpeed[i] = snowBaseSpeed + rnd.nextInt() % 6;
                particleDrift[i] = Math.abs(snowDriftBase + rnd.nextInt() % 5);
                particleKind[i] = (byte)(rnd.nextInt() % 6);
            }
            snowInitialized = true;
        } else {
            g.setColor(167, 167, 167);
            if (particlesMoving)
                if (gustCountdown <= 1) {
                    gustCountdown = gustBase + rnd.nextInt() % 80;
                    windSpeed = Math.abs(rnd.nextInt() % 5);
                }
            for (int i = 0; i < snowCount; i++) {
                if (particlesMoving) {
                    // Kind 0 flakes fall 5 down and 3 left per frame, the others 7 down and 5
                    // left.
                    if (particleKind[i] == 0) {
                        particleY[i] += 5;
                        particleX[i] -= 3;
                    } else {
                        particleY[i] += 7;
                        particleX[i] -= 5;
                    }
                    // Wraps into [vy, vy + 240) and [vx, vx + 400); adding the screen size first
                    // keeps the left side of % non-negative while the particle is less than a
                    // screen behind the view, since Java's % keeps the sign of the dividend.
                    // Example: x - vx = -2 becomes 398.
                    particleY[i] = (particleY[i] - vy + 240) % 240 + vy;
                    particleX[i] = (particleX[i] - vx + 400) % 400 + vx;
                    // A remainder of 9 raises the drift and any remainder from -9 to 1 lowers it;
                    // it is then clamped, with values below 0 becoming 0 and values above 5
                    // becoming 4.
                    int dice = rnd.nextInt() % 10;
                    if (dice > 8)
                        particleDrift[i]++;
                    if (dice < 2)
                        particleDrift[i]--;
                    if (particleDrift[i] < 0)
                        particleDrift[i] = 0;
                    if (particleDrift[i] > 5)
                        particleDrift[i] = 4;
                }
                // Kind 0 draws a one-pixel diagonal; other kinds draw a streak 7 pixels left and
                // 13 down.
                if (particleKind[i] == 0) {
                    g.drawLine(particleX[i] - vx, particleY[i] - vy, particleX[i] - vx - 1, particleY[i] - vy + 1);
                } else {
                    g.drawLine(particleX[i] - vx, particleY[i] - vy, particleX[i] - vx - 7, particleY[i] - vy + 13);
                }
            }
        }
    }

    public static void setEnabled(boolean makeEnabled) {
        if (enabled == makeEnabled)
            return;
        enabled = makeEnabled;
    }

    /**
     * Returns the live array itself, so writes by callers change the slots directly.
     */
    public static final int[] getEffectValues() {
        return effectValues;
    }

    /**
     * Sideways step per flare, -1, 0 or 1, added every frame; snow keeps a separate random walk in
     * the same entries.
     */
    private static int[] particleDrift;

    private static boolean flareInitialized = false;

    /**
     * Turns off the flashes and the enabled flag; effect slots, windows, shake and particle state
     * keep their values.
     */
    public static void reset() {
        effectActive = false;
        flashMono = false;
        flashRedWhite = false;
        flashRedBlack = false;
        setEnabled(false);
    }

    /**
     * Frees a slot by zeroing its type column. Negative indices, such as the -1 starting value of
     * mainWindow, listWindow and textWindow, are ignored, and indices above 5 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void clearWindow(int windowIndex) {
        if (windowTable == null)
            return;
        if (windowIndex < 0)
            return;
        windowTable[windowIndex][0] = 0;
    }

    /**
     * Takes the value first and the slot second; out-of-range slots are dropped without error.
     */
    public static void setEffectValue(int value, int effectIndex) {
        if (effectIndex >= 0 && effectIndex < 19)
            effectValues[effectIndex] = value;
    }

    /**
     * Each effect advances one frame per call, so its speed follows the draw rate. Layers are
     * drawn in a fixed order, and later ones cover earlier ones: burst, flares, snow, bars, fade,
     * progress bar.
     */
    public static void drawEffects(Graphics g) {
        if (effectLevels[2] > 0) {
            burstFrame++;
            // The burst draws frames 0 through 10; on frame 11 it clears effect slot 2 and sets
            // wipeDirection to -1.
            if (burstFrame < 0 || burstFrame >= 11) {
                setEffectValue(0, 2);
                wipeDirection = -1;
            } else {
                // Twenty columns spaced 20 pixels apart across the 400-pixel width, each x2 × 2
                // pixels wide.
                int x2 = wipeDirection == 0 ? (11 - burstFrame) : burstFrame;
                g.setClip(0, 0, 400, 240);
                g.setColor(0);
                for (int i = 0; i < 20; i++)
                    g.fillRect(i * 20, 0, x2 << 1, 240);
            }
        }
        if (effectLevels[5] > 0) {
            int vx = Camera.x;
            int vy = Camera.y;
            Random rnd = new Random();
            // As with snow, the first frame only scatters the flares over the view and draws
            // nothing.
            if (!flareInitialized) {
                for (int i = 0; i < flareCount; i++) {
                    particleX[i] = rnd.nextInt() % 100 * 400 / 100 + vx;
                    particleY[i] = rnd.nextInt() % 100 * 240 / 100 + vy;
                    // particleDrift and particleKind start from nextInt() % 2, which is -1, 0 or
                    // 1.
                    particleDrift[i] = rnd.nextInt() % 2;
                    particleKind[i] = (byte)(rnd.nextInt() % 2);
                }
                flareInitialized = true;
            } else {
                g.setColor(255, 0, 0);
                if (particlesMoving) {
                    // On a gust frame the countdown restarts at 13..27, and windSpeed is redrawn
                    // until it is nonzero, leaving -1 or 1.
                    if (gustCountdown <= 1) {
                        gustCountdown = gustBase + rnd.nextInt() % 8;
                        windSpeed = rnd.nextInt() % 2;
                        for (; windSpeed == 0; windSpeed = rnd.nextInt() % 2)
                            ;
                    } else {
                        gustCountdown--;
                    }
                }
                for (int i = 0; i < flareCount; i++) {
                    if (particlesMoving) {
                        // Flares fall one pixel per frame and move sideways by their own drift,
                        // then wrap into the view the same way as snow.
                        particleX[i] += particleDrift[i];
                        particleY[i] += 1;
                        particleX[i] = (particleX[i] - vx + 400) % 400 + vx;
                        particleY[i] = (particleY[i] - vy + 240) % 240 + vy;
                        // On a gust frame about 15% of flares, those drawing remainders -9 to -7,
                        // get a fresh nonzero drift of -1 or 1; the rest take windSpeed.
                        if (gustCountdown <= 1)
                            if (rnd.nextInt() % 10 < -6) {
                                particleDrift[i] = rnd.nextInt() % 2;
                                for (; particleDrift[i] == 0; particleDrift[i] = rnd.nextInt() % 2)
                                    ;
                            } else {
                                particleDrift[i] = windSpeed;
                            }
                    }
                    // Nonzero kinds draw one pixel with a zero-length line; kind 0 draws a 2×2
                    // outline, since drawRect covers width + 1 pixels.
                    if (particleKind[i] != 0) {
                        g.drawLine(particleX[i] - vx, particleY[i] - vy, particleX[i] - vx, particleY[i] - vy);
                        continue;
                    }
                    g.drawRect(particleX[i] - vx, particleY[i] - vy, 1, 1);
                }
            }
        }
        if (effectLevels[6] > 0)
            drawSnow(g, Camera.x, Camera.y, 400, 240);
        if (effectLevels[8] > 0) {
            // Types 1 and 5 count down and hand over to 3, which clears slot 8; types 2 and 4
            // count up and hand over to 6 and 0; type 0 pins the step at 0 so the letterbox holds.
            if (transitionType == 1) {
                wipeStep--;
                if (wipeStep < 0) {
                    wipeStep = 0;
                    setTransition(3);
                }
            } else if (transitionType == 2) {
                wipeStep++;
                if (wipeStep > 15) {
                    wipeStep = 15;
                    setTransition(6);
                }
            } else if (transitionType == 4) {
                wipeStep++;
                if (wipeStep > 15) {
                    wipeStep = 15;
                    setTransition(0);
                }
            } else if (transitionType == 5) {
                wipeStep--;
                if (wipeStep < 0) {
                    wipeStep = 0;
                    setTransition(3);
                }
            } else if (transitionType == 0) {
                wipeStep = 0;
            }
            // Type 6 redraws the cover image into CGame.screenGraphics on every frame, not into g.
            if (transitionType == 6)
                ImageLoader.drawCover(CGame.screenGraphics, 0, 0, 240);
            int limitStep = 0;
            int bottomHeight = 0;
            int topHeight = 0;
            // With topBarStart = 48, step 0 gives 48 and step 15 gives 48 + 73 = 121. Bars of 121
            // from top and bottom overlap, blacking out the 240 px screen.
            if (transitionType == 2 || transitionType == 1 || transitionType == 0) {
                limitStep = wipeStep;
                if (limitStep > 15)
                    limitStep = 15;
                topHeight = topBarStart + (120 - topBarStart + 1) * limitStep / 15;
                bottomHeight = bottomBarStart + (120 - bottomBarStart + 1) * limitStep / 15;
            } else if (transitionType == 4 || transitionType == 5) {
                limitStep = wipeStep;
                topHeight = limitStep * 48 / 15;
                bottomHeight = limitStep * 24 / 15;
            }
            g.setClip(0, 0, 400, 240);
            g.setColor(0);
            g.fillRect(0, 0, 400, topHeight);
            g.fillRect(0, 240 - bottomHeight, 400, bottomHeight);
            // Two shaded edge lines run along the inner edge of each bar, except at step 15.
            if (limitStep != 15) {
                g.setColor(4276545);
                g.drawLine(0, topHeight, 400, topHeight);
                g.drawLine(0, 240 - bottomHeight - 1, 400, 240 - bottomHeight - 1);
                g.setColor(6974058);
                g.drawLine(0, topHeight + 1, 400, topHeight + 1);
                g.drawLine(0, 240 - bottomHeight - 2, 400, 240 - bottomHeight - 2);
            }
        }
        if (effectLevels[10] > 0) {
            // Fading in holds at full black with the slot still set; fading out clears slot 10
            // once it is fully clear.
            if (fadeDirection == 1) {
                fadeAlpha += fadeStep;
                if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                }
            } else {
                fadeAlpha -= fadeStep;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    setEffectValue(0, 10);
                }
            }
            // Alpha in the top byte with zero RGB gives black; 255 << 24 is negative as an int,
            // but the bit pattern is the same ARGB value.
            int c = fadeAlpha << 24;
            g.setClip(0, 0, 400, 240);
            CGame.directGraphics.fillPolygon(fadeXs, 0, fadeYs, 0, 4, c);
        }
        // The outline at (120, 184) is barMaxWidth + 1 wide and the red fill starts one pixel
        // inside, so a barWidth equal to barMaxWidth fills it.
        if (effectLevels[14] > 0) {
            g.setColor(16777215);
            g.drawRoundRect(120, 184, barMaxWidth + 1, barHeight, 2, 2);
            g.setColor(16711680);
            g.fillRect(121, 185, barWidth, barHeight - 1);
        }
    }

    public static void clearEffectValues() {
        for (int i = 0; i < effectValues.length; i++)
            effectValues[i] = 0;
    }

    /**
     * Maps the opening type in column 9 to a closing type: 2 to 3, 5 to 7, 6 to 8. Other values
     * leave the window unchanged. windowIndex must be 0..5.
     */
    public static void advanceWindowState(int windowIndex) {
        if (windowTable == null)
            return;
        // Column 9 is written by drawWindows when an opening finishes and is not cleared by
        // addWindow or clearWindow.
        if (windowTable[windowIndex][9] == 2) {
            windowTable[windowIndex][0] = 3;
        } else if (windowTable[windowIndex][9] == 5) {
            windowTable[windowIndex][0] = 7;
        } else if (windowTable[windowIndex][9] == 6) {
            windowTable[windowIndex][0] = 8;
        }
    }

    /**
     * Fills the window body with ImageLoader.fillAlpha, skipped for type 4 so that type stays
     * hollow, then draws a ring in color 11265340 two pixels out, set between black rings one and
     * three pixels out.
     */
    private static void drawWindowFrame(Graphics g, int wx, int wy, int ww, int wh, int color, int windowType) {
        if (windowType != 4)
            ImageLoader.fillAlpha(g, wx - 2, wy - 2, ww + 4, wh + 4, color);
        g.setColor(11265340);
        g.drawRect(wx - 2, wy - 2, ww + 4, wh + 4);
        g.setColor(0);
        g.drawRect(wx - 3, wy - 3, ww + 6, wh + 6);
        g.drawRect(wx - 1, wy - 1, ww + 2, wh + 2);
    }

    /**
     * Animates and draws each slot by its type column: 0 is free, 1 is open, 2, 5 and 6 open, 3, 7
     * and 8 close, and 4 pulses. Each call advances every moving window by windowRepeat steps.
     */
    public static void drawWindows(Graphics g) {
        g.setClip(0, 0, 400, 240);
        if (windowTable == null)
            return;
        for (int slot = 0; slot < 6; slot++) {
            if (slot < 0) {
                Debug.assertTrue(false, "windowID \u4e0d\u6b63\u786e");
                continue;
            }
            switch (windowTable[slot][0]) {
                // windowFrames is shared by all slots, so two open windows add two per call, and
                // any animating window drawn in the same call resets it.
                case 1:
                    drawWindowFrame(g, windowTable[slot][1], windowTable[slot][2], windowTable[slot][3], windowTable[slot][4], windowTable[slot][5], 0);
                    windowFrames++;
                    if (windowFrames > 3)
                        windowComplete = true;
                    break;
                case 2:
                case 5:
                case 6:
                    windowFrames = 0;
                    windowComplete = false;
                    for (int i = 0; i < windowRepeat; i++) {
                        // Insets in columns 6 and 7 count in 6-pixel units from each side.
                        int out_x = windowTable[slot][6] * 6;
                        int out_y = windowTable[slot][7] * 6;
                        if (i == windowRepeat - 1)
                            drawWindowFrame(g, windowTable[slot][1] + out_x, windowTable[slot][2] + out_y, windowTable[slot][3] - out_x * 2, windowTable[slot][4] - out_y * 2, windowTable[slot][5], 0);
                        // Type 2 shrinks both insets, type 5 only the horizontal one and type 6
                        // only the vertical one; each stops at 0.
                        if (windowTable[slot][0] == 2) {
                            if (windowTable[slot][6] > 0)
                                windowTable[slot][6]--;
                            if (windowTable[slot][7] > 0)
                                windowTable[slot][7]--;
                        } else if (windowTable[slot][0] == 5) {
                            if (windowTable[slot][6] > 0)
                                windowTable[slot][6]--;
                        } else if (windowTable[slot][0] == 6 && windowTable[slot][7] > 0) {
                            windowTable[slot][7]--;
                        }
                        // Once both insets are 0, the opening type is saved in column 9 for
                        // advanceWindowState and the slot becomes open. With the 120 × 60 type 2
                        // example from addWindow and one step per call, this happens on the ninth
                        // call.
                        if (windowTable[slot][6] == 0 && windowTable[slot][7] == 0) {
                            windowTable[slot][9] = windowTable[slot][0];
                            windowTable[slot][0] = 1;
                        }
                    }
                    break;
                case 3:
                case 7:
                case 8:
                    windowFrames = 0;
                    windowComplete = false;
                    for (int i = 0; i < windowRepeat; i++) {
                        int out_x = windowTable[slot][6] * 6;
                        int out_y = windowTable[slot][7] * 6;
                        // The closing limit recomputes the starting insets from width and height,
                        // so a window closes back to the same small size it opened from.
                        int out_x_max = windowTable[slot][3] / 2 / 6 - 1;
                        int out_y_max = windowTable[slot][4] / 2 / 6 - 1;
                        if (i == windowRepeat - 1)
                            drawWindowFrame(g, windowTable[slot][1] + out_x, windowTable[slot][2] + out_y, windowTable[slot][3] - out_x * 2, windowTable[slot][4] - out_y * 2, windowTable[slot][5], 0);
                        if (windowTable[slot][0] == 3) {
                            if (windowTable[slot][6] < out_x_max)
                                windowTable[slot][6]++;
                            if (windowTable[slot][7] < out_y_max)
                                windowTable[slot][7]++;
                        } else if (windowTable[slot][0] == 7) {
                            if (windowTable[slot][6] < out_x_max)
                                windowTable[slot][6]++;
                        } else if (windowTable[slot][0] == 8 && windowTable[slot][7] < out_y_max) {
                            windowTable[slot][7]++;
                        }
                        // Reaching the limit frees the slot by setting its type to 0; the continue
                        // statements skip the checks for the other closing types.
                        if (windowTable[slot][0] == 3) {
                            if (windowTable[slot][6] == out_x_max && windowTable[slot][7] == out_y_max)
                                windowTable[slot][0] = 0;
                            continue;
                        }
                        if (windowTable[slot][0] == 7) {
                            if (windowTable[slot][6] == out_x_max)
                                windowTable[slot][0] = 0;
                            continue;
                        }
                        if (windowTable[slot][0] == 8 && windowTable[slot][7] == out_y_max)
                            windowTable[slot][0] = 0;
                    }
                    break;
                // Pulsing window with pixel insets: phase 0 moves the insets up to w / 4 - 1 and h
                // / 4 - 1 and then sets phase 1; any other phase moves them back to 0 and then
                // sets phase 0. With w = 120 the frame swings between 120 and 62 pixels wide,
                // three steps per call.
                case 4:
                    windowFrames = 0;
                    windowRepeat = 3;
                    if (windowTable[slot][8] == 0) {
                        for (int i = 0; i < windowRepeat; i++) {
                            int out_x = windowTable[slot][6];
                            int out_y = windowTable[slot][7];
                            if (i == windowRepeat - 1)
                                drawWindowFrame(g, windowTable[slot][1] + out_x, windowTable[slot][2] + out_y, windowTable[slot][3] - out_x * 2, windowTable[slot][4] - out_y * 2, windowTable[slot][5], windowTable[slot][0]);
                            if (windowTable[slot][6] < windowTable[slot][3] / 4 - 1)
                                windowTable[slot][6]++;
                            if (windowTable[slot][7] < windowTable[slot][4] / 4 - 1)
                                windowTable[slot][7]++;
                            if (windowTable[slot][6] == windowTable[slot][3] / 4 - 1 && windowTable[slot][7] == windowTable[slot][4] / 4 - 1)
                                windowTable[slot][8] = 1;
                        }
                        break;
                    }
                    for (int i = 0; i < windowRepeat; i++) {
                        int out_x = windowTable[slot][6];
                        int out_y = windowTable[slot][7];
                        if (i == windowRepeat - 1)
                            drawWindowFrame(g, windowTable[slot][1] + out_x, windowTable[slot][2] + out_y, windowTable[slot][3] - out_x * 2, windowTable[slot][4] - out_y * 2, windowTable[slot][5], windowTable[slot][0]);
                        if (windowTable[slot][6] > 0)
                            windowTable[slot][6]--;
                        if (windowTable[slot][7] > 0)
                            windowTable[slot][7]--;
                        if (windowTable[slot][6] == 0 && windowTable[slot][7] == 0)
                            windowTable[slot][8] = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Frees every slot and clears windowComplete; windowFrames and windowRepeat keep their values.
     */
    public static void clearWindows() {
        if (windowTable == null)
            return;
        for (int slot = 0; slot < 6; slot++)
            windowTable[slot][0] = 0;
        windowComplete = false;
    }

    /**
     * Widths up to 320 use scale 2; wider ones use width / 220 + 1, so 500 gives scale 3 and a
     * 166-pixel bar. Widths of 0 or less are ignored.
     */
    public static void setBarWidth(int newWidth) {
        if (newWidth > 0) {
            if (newWidth / 2 <= 160) {
                barScale = 2;
            } else {
                barScale = newWidth / 220 + 1;
            }
            barWidth = barMaxWidth = newWidth / barScale;
            barHeight = 10;
        }
    }

    private static boolean fireFlyInited = false;

    /**
     * The first call loads the image if needed and places all ten fireflies. Each call then draws
     * every firefly before moving it and respawns any that pass the top or left edge. The sprite
     * alternates between two 12 × 13 frames side by side in the image.
     */
    public static void drawFireflies(Graphics g) {
        if (!fireFlyInited) {
            fireFlyInited = true;
            if (fireflyImage == null)
                fireflyImage = ImageLoader.loadImage("firefly");
            for (int i = 0; i < 10; i++) {
                fireflyPositions[i][0] = fireflyPositions[i][1] = 0;
                fireflyVelocities[i][0] = fireflyVelocities[i][1] = 0;
                fireflyExtras[i][0] = fireflyExtras[i][1] = 0;
            }
            for (int i = 0; i < 10; i++)
                resetParticle(i);
        }
        for (int i = 0; i < 10; i++) {
            g.drawRegion(fireflyImage, fireflyFrame % 2 * 12, 0, 12, 13, 0, fireflyPositions[i][0] >> 8, fireflyPositions[i][1] >> 8, 0);
            fireflyPositions[i][0] += fireflyVelocities[i][0];
            fireflyPositions[i][1] += fireflyVelocities[i][1];
            if (fireflyPositions[i][0] < 0 || fireflyPositions[i][1] < 0)
                resetParticle(i);
        }
        fireflyFrame++;
    }

    /**
     * Respawns firefly i on the bottom edge at a random x or on the right edge at a random y,
     * chosen by the parity of randomInt(1, 2); 61440 is 240 << 8 and 102400 is 400 << 8 in the
     * same fixed point.
     */
    private static void resetParticle(int i) {
        if (ImageLoader.randomInt(1, 2) % 2 == 0) {
            fireflyPositions[i][0] = ImageLoader.randomInt(0, 400) << 8;
            fireflyPositions[i][1] = 61440;
            // Velocities of 512 to 2048 are 2 to 8 pixels per frame, both negative, so fireflies
            // drift up and to the left.
            fireflyVelocities[i][0] = -ImageLoader.randomInt(512, 2048);
            fireflyVelocities[i][1] = -ImageLoader.randomInt(512, 2048);
        } else {
            fireflyPositions[i][0] = 102400;
            fireflyPositions[i][1] = ImageLoader.randomInt(0, 240) << 8;
            fireflyVelocities[i][0] = -ImageLoader.randomInt(512, 2048);
            fireflyVelocities[i][1] = -ImageLoader.randomInt(512, 2048);
        }
    }

    /**
     * Needs setBarWidth first, because until then barScale is 0 and calls do nothing. Negative
     * progress gives an empty bar. Progress is divided by the same scale as the width, so progress
     * equal to the width passed to setBarWidth fills the bar.
     */
    public static void setBarProgress(int progress) {
        if (barScale > 0) {
            barWidth = progress;
            if (progress < 0)
                barWidth = 0;
            barWidth /= barScale;
        }
    }
}
