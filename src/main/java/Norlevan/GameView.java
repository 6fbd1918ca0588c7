/*
 * Runs a 176-by-176 play area through four screen states: an intro (0), a menu dialog (1), play
 * with an opening animation and a loading screen (2), and a score tally (3). A state is first
 * queued in screenState. tick() calls updateState() to load what that state needs, and only then
 * copies it into currentState, which paint() and tick() switch on. reset() drops the current
 * screens and queues the next state. Nearly all state is static and shared with NorlevanPets,
 * GameData, DialogScreen and IntroScreen, and NorlevanPets.mode and NorlevanPets.speed are added
 * to most x and y coordinates as the area's offset.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    public static Image groundImage;
    public static Image flashFrameA;
    public static Image flashFrameB;
    public static Image bounceFrameA;
    public static Image bounceFrameB;
    public static Image slideFrameA;
    public static Image slideFrameB;
    public static Image dropFrameA;
    public static Image dropFrameB;
    public static Image loadingFrame;
    public static Image dropFrameC;
    public static Image digitA;
    public static Image digitB;
    public static Image digitC;
    public static Image digitD;
    public static Image koalaImage;
    public static Image turtleImageA;
    public static Image turtleImageB;
    public static Image turtleImageC;
    public static Image turtleImageD;
    public static Image chickImage;
    public static Image pigImageA;
    public static Image pigImageB;
    public static Image mandyImage;
    public static Image mandyMirrored;
    public static Image bannerImage;
    public static Image roadImage;
    public static Image titleImage;
    public static Image progressBackground;
    public static Image sheetImage;
    public static Graphics cachedGraphics;
    public static Image pulseImage;
    /**
     * Set when state 2 is loaded. While it is set, paint shows the title and progress bar, and
     * tick feeds GameData.loadImages until it reports 100; tick then clears the flag and starts
     * the opening animation.
     */
    private static boolean loadingDone = false;
    /**
     * Last result of GameData.loadImages, read as a percentage: the batch loop in tick stops at
     * 100 or more, and the bar in paint draws it.
     */
    private int loadProgress = 0;
    /**
     * Batch index passed to GameData.loadImages and raised by one per loading tick; it is set back
     * to 1, not 0, when loading finishes.
     */
    public static int attemptIndex = 0;
    /**
     * Chooses the loading-screen backdrop: backgroundImage when true, plain black when false. tick
     * sets it true for ordinary levels and false for the levels that get the opening animation.
     */
    private boolean useBackground = true;
    private Image backgroundImage;
    /**
     * Direction flags for the four bobbing offsets below: true means the offset is falling toward
     * its low limit, false means it is rising toward its high limit.
     */
    private boolean bobUpA = true;
    private boolean bobUpB = false;
    private boolean bobUpC = false;
    private boolean bobUpD = true;
    public static boolean showLabels = true;
    /**
     * Vertical lift in pixels of the four sprites in the opening animation, subtracted from the
     * baseline y. The differing start values keep the sprites out of step with each other.
     */
    private int bobOffsetA = 2;
    private int bobOffsetB = 20;
    private int bobOffsetC = 8;
    private int bobOffsetD = 0;
    /**
     * Counts 1 to 8 to pick the turtle frame. It starts at 0, so the first parade frame draws no
     * turtle.
     */
    private int turtlePhase = 0;
    /**
     * Loading step for the level-start screen. A value of 0 or -1 loads the shared sheet and then
     * picks an asset set from 1 to 4; 5 means the set is in place, so the images load once per
     * loading run.
     */
    private int loadStage;
    /**
     * Opening animation clock: -1 before the animation starts, raised by one per paint, and
     * finished at 320. The loading screen parks it at 321 so that the animation branch stays off.
     */
    public static int animFrame = -1;
    /**
     * Set to 0, 1 or 2 from petIndex 0, 21 or 42 when the animated start runs.
     */
    public static int difficultyLevel = 0;
    /**
     * State that paint and tick act on. A value of -1 means none, so both do nothing until a
     * queued state finishes loading.
     */
    public static int currentState = -1;
    /**
     * Queued state still to be loaded by updateState; any value above -1 makes the next tick try
     * it. It starts at 0, so the first tick loads the intro.
     */
    private static int screenState = 0;
    private boolean flickerToggle = false;
    /**
     * True while the opening animation, or its progress bar, owns the painting of state 2.
     */
    public static boolean sceneActive = false;
    public static DialogScreen menuScreen;
    private static GameSession currentGame;
    private static IntroScreen introScreen;
    /**
     * Game loading progress: 100 times GameSession.frameCount over 26, capped at 100.
     */
    private static int progressPercent;
    /**
     * Size of one of the seven equal cells across sheetImage.
     */
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Window through which one Mandy cell is shown during the animation.
     */
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Level index set by the code entry on the score screen. tick starts that level on its next
     * state-2 pass and sets this back to -1.
     */
    public static int pendingLevel = -1;
    private static int tickCounter = 0;
    /**
     * Backdrop for the score tally, with scoreSpriteA drawn onto it.
     */
    private static Image scoreCanvas;
    private static SpriteLayer scoreSpriteA;
    private static SpriteLayer scoreSpriteB;
    /**
     * Grand total from the latest score paint. endScore either saves it or records it as a high
     * score.
     */
    public static long scoreValue;
    /**
     * Set by a confirm key on the score screen. The next paint tears the screen down and calls
     * endScore, and meanwhile each tick adds scoreSpeed to the score.
     */
    private static boolean scoreEnded = false;
    /**
     * Base score plus bonus, taken when the score screen is queued, so the sum survives when
     * updateScore zeroes the two.
     */
    public static long scoreSpeed;
    /**
     * Row currently counting up on the score screen. It rises by one every 8 ticks, and the tally
     * stops drawing once it passes 3.
     */
    public static int scoreStage = 0;
    /**
     * tickCounter modulo 8: the numerator of how many eighths of the current row are shown.
     */
    private static int tickFraction = 0;

    public GameView() {
        // A view built while state 2 is already queued starts level 0 at once through
        // NorlevanPets.
        if(screenState == 2) {
            NorlevanPets.instance.startGame(0);
            return;
        }
    }

    /**
     * Loads what screenState needs and reports whether it is ready. Only the intro can report
     * false, which leaves screenState set so that tick retries on the next tick; the other states
     * finish in one call.
     */
    private static boolean updateState() {
        switch(screenState) {
            case 0: {
                if(introScreen == null) {
                    introScreen = new IntroScreen();
                }

                // IntroScreen.load may need several calls, and its result decides whether tick
                // commits state 0.
                return IntroScreen.load();
            }

            case 1: {
                // The dialog object is made only when reset has cleared it, but its images are
                // loaded on every entry to state 1.
                if(menuScreen == null) {
                    menuScreen = new DialogScreen();
                }

                menuScreen.loadImages();
                return true;
            }

            case 2: {
                // Title image for the progress screen. Setting loadingDone hands the following
                // ticks to the batch loader in tick.
                titleImage = GameData.loadImage(56);
                loadingDone = true;
                showLabels = true;
                return true;
            }

            case 3:
                // The timer reset has to come first, so the new tally starts at stage 0 with a
                // fresh scoreSpeed snapshot.
                resetScoreTimer();
                return initScoreScreen();
            case -1:
            default:
                // Reached for values above 3. Both states become -1, so tick and paint stay idle
                // until reset queues another state.
                currentState = -1;
                screenState = -1;
                return true;
        }
    }

    /**
     * Draws the current state. State 2 chooses between the opening animation, the loading screen
     * and the running game.
     */
    public final void paint(Graphics g) {
        switch(currentState) {
            case 0: {
                introScreen.paint(g);
                return;
            }

            case 1: {
                if(menuScreen != null) {
                    menuScreen.paint(g);
                }

                return;
            }

            case 2: {
                // The animation runs while sceneActive is set and animFrame has not passed 320.
                // The loading screen's value of 321 routes painting to the else branch.
                if(sceneActive && (animFrame <= 320)) {
                    if(loadingDone) {
                        // Display loading info screen
                        g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
                        g.setColor(0);
                        g.fillRect(0, 0, 176 + NorlevanPets.mode, 176 + NorlevanPets.speed);
                        // The bar's fill follows loadProgress, which tick raises one batch at a
                        // time. The title is centred with its top 22 pixels above the bottom;
                        // anchor 17 is HCENTER with TOP.
                        IntroScreen.drawBar(g, 22, LayoutConstants.barMargin, 132, 7, loadProgress, 16373098, 0, 14981663);
                        g.drawImage(titleImage, 88 + NorlevanPets.mode, NorlevanPets.speed + 176 - 22, 17);
                        return;
                    }

                    System.out.println("what happened");
                    g.setColor(0);
                    // The clip stops above the ground strip, so the black fill and the rising
                    // pulse image leave the ground row alone.
                    g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176 - groundImage.getHeight());
                    g.fillRect(NorlevanPets.mode, NorlevanPets.speed, 176, 176);

                    // Intro animation timer
                    ++animFrame;
                    // animFrame has just advanced, once per paint, so the animation's pace follows
                    // the repaint rate. The pulse image rises 1.5 pixels per frame, since y is 176
                    // - (f + f / 2) + 10; at frame 20 it sits at 156.
                    if(showLabels) {
                        g.setColor(0);
                        g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176 - groundImage.getHeight());
                        g.drawImage(pulseImage, 88, 176 - (animFrame + (animFrame / 2)) + 10, 17);
                    }
                    // Frames below 80 bob four sprites as they walk in. Each offset moves 5 pixels
                    // per frame up to 17 and 2 pixels above that, between limits of 2 and 22.
                    // Offset A starts at 2 while falling, so it is clamped to 2 and turns. It then
                    // reads 7, 12, 17 and 22, turns again, and reads 20, 18, 16, 11, 6, then 1,
                    // which is clamped to 2.
                    if(animFrame < 80) {
                        if(!bobUpA) {
                            if(bobOffsetA > 17) {
                                bobOffsetA += 2;
                            }
                            else {
                                bobOffsetA += 5;
                            }

                            if(bobOffsetA >= 22) {
                                bobUpA = true;
                                bobOffsetA = 22;
                            }
                        }
                        else {
                            if(bobOffsetA > 17) {
                                bobOffsetA -= 2;
                            }
                            else {
                                bobOffsetA -= 5;
                            }

                            if(bobOffsetA <= 2) {
                                bobUpA = false;
                                bobOffsetA = 2;
                            }
                        }

                        if(!bobUpB) {
                            if(bobOffsetB > 17) {
                                bobOffsetB += 2;
                            }
                            else {
                                bobOffsetB += 5;
                            }

                            if(bobOffsetB >= 22) {
                                bobUpB = true;
                                bobOffsetB = 22;
                            }
                        }
                        else {
                            if(bobOffsetB > 17) {
                                bobOffsetB -= 2;
                            }
                            else {
                                bobOffsetB -= 5;
                            }

                            if(bobOffsetB <= 2) {
                                bobUpB = false;
                                bobOffsetB = 2;
                            }
                        }

                        if(!bobUpC) {
                            if(bobOffsetC > 17) {
                                bobOffsetC += 2;
                            }
                            else {
                                bobOffsetC += 5;
                            }

                            if(bobOffsetC >= 22) {
                                bobUpC = true;
                                bobOffsetC = 22;
                            }
                        }
                        else {
                            if(bobOffsetC > 17) {
                                bobOffsetC -= 2;
                            }
                            else {
                                bobOffsetC -= 5;
                            }

                            if(bobOffsetC <= 2) {
                                bobUpC = false;
                                bobOffsetC = 2;
                            }
                        }

                        if(!bobUpD) {
                            if(bobOffsetD > 17) {
                                bobOffsetD += 2;
                            }
                            else {
                                bobOffsetD += 5;
                            }

                            if(bobOffsetD >= 22) {
                                bobUpD = true;
                                bobOffsetD = 22;
                            }
                        }
                        else {
                            if(bobOffsetD > 17) {
                                bobOffsetD -= 2;
                            }
                            else {
                                bobOffsetD -= 5;
                            }

                            if(bobOffsetD <= 2) {
                                bobUpD = false;
                                bobOffsetD = 2;
                            }
                        }

                        g.drawImage(digitD, ((animFrame - 10) * 4) + NorlevanPets.mode, (176 - bobOffsetA) + NorlevanPets.speed - 11, 33);
                        g.drawImage(digitC, ((animFrame - 15) * 4) + NorlevanPets.mode, (176 - bobOffsetB) + NorlevanPets.speed - 11, 33);
                        g.drawImage(digitB, ((animFrame - 20) * 4) + NorlevanPets.mode, (176 - bobOffsetC) + NorlevanPets.speed - 11, 33);
                        g.drawImage(digitA, ((animFrame - 25) * 4) + NorlevanPets.mode, (176 - bobOffsetD) + NorlevanPets.speed - 11, 33);
                    }
                    else if(animFrame >= 160 && animFrame < 220) {
                        int screenWidth = 176;
                        if(animFrame % 2 == 0) {
                            g.drawImage(bounceFrameA, screenWidth - ((animFrame - 170) * 20) / 10 + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }
                        else {
                            g.drawImage(bounceFrameB, screenWidth - ((animFrame - 170) * 20) / 10 + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }

                        // Blacks out a strip NorlevanPets.mode wide just right of the 176-pixel
                        // area, so a sprite entering from the right shows only inside the area.
                        g.fillRect(176 + NorlevanPets.mode, 79 + NorlevanPets.speed, NorlevanPets.mode, 97);
                    }

                    // Frames 220 to 229 alternate the two drop frames at x 76; frames 230 to 239
                    // hold the third drop frame.
                    if(animFrame >= 220 && animFrame < 230) {
                        if(animFrame % 2 == 0) {
                            g.drawImage(dropFrameA, 76 + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }
                        else {
                            g.drawImage(dropFrameB, 76 + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }

                        g.fillRect(176 + NorlevanPets.mode, 79 + NorlevanPets.speed, NorlevanPets.mode, 97);
                    }
                    else if(animFrame >= 230 && animFrame < 240) {
                        g.drawImage(dropFrameC, 76 + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                    }
                    else if(animFrame >= 240 && animFrame < 280) {
                        // Frames 240 to 279 slide right 4 pixels per frame, starting at x 76
                        // because 176 + (240 - 265) * 4 is 76. The sprite leaves the area on frame
                        // 265.
                        if(animFrame % 2 == 0) {
                            g.drawImage(slideFrameA, 176 + ((animFrame - 265) * 4) + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }
                        else {
                            g.drawImage(slideFrameB, 176 + ((animFrame - 265) * 4) + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }

                        // Blacks out the left margin strip, NorlevanPets.mode wide.
                        g.fillRect(0, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                    }

                    if(animFrame >= 210 && animFrame < 265) {
                        // The clip is one Mandy frame wide. It moves 4 px per frame, and the even
                        // and odd frames shift the image by one cell to animate it.
                        g.setClip(((animFrame - 246) * 4) + NorlevanPets.mode, (176 - clipHeight) + NorlevanPets.speed - groundImage.getHeight() + 0, clipWidth, clipHeight);
                        // On frame 246 the clip sits at x 0. The even frame puts the image 3 cell
                        // widths left of the clip and the odd frame 2 widths left, so one of two
                        // neighbouring cells falls inside the clip.
                        if(animFrame % 2 == 0) {
                            g.drawImage(mandyMirrored, (((animFrame - 246) * 4) - (clipWidth * 3)) + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }
                        else {
                            g.drawImage(mandyMirrored, (((animFrame - 246) * 4) - (clipWidth * 2)) + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }

                        // Both side margins are clipped again and blacked out, covering the parts
                        // of the wide image that fall outside the 176-pixel area.
                        g.setClip(0, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                        g.fillRect(0, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                        g.setClip(176 + NorlevanPets.mode, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                        g.fillRect(176 + NorlevanPets.mode, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                    }
                    else if(animFrame >= 265 && animFrame < 275) {
                        // Frames 265 to 274 hold Mandy still at x 76, with the image flush against
                        // the clip so its first cell shows.
                        g.setClip(76 + NorlevanPets.mode, (176 - clipHeight) + NorlevanPets.speed - groundImage.getHeight() + 0, clipWidth, clipHeight);
                        g.drawImage(mandyMirrored, 76 + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                    }
                    else if(animFrame >= 275 && animFrame < 320) {
                        // Frames 275 to 319 resume walking from x 76, since (275 - 256) * 4 is 76,
                        // and Mandy leaves the right edge on frame 300.
                        g.setClip(((animFrame - 256) * 4) + NorlevanPets.mode, (176 - clipHeight) + NorlevanPets.speed - groundImage.getHeight() + 0, clipWidth, clipHeight);
                        if(animFrame % 2 == 0) {
                            g.drawImage(mandyMirrored, (((animFrame - 256) * 4) - (clipWidth * 3)) + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }
                        else {
                            g.drawImage(mandyMirrored, (((animFrame - 256) * 4) - (clipWidth * 2)) + NorlevanPets.mode, 176 + NorlevanPets.speed - 11 + 0, 36);
                        }

                        g.setClip(176 + NorlevanPets.mode, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                        g.fillRect(176 + NorlevanPets.mode, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                    }
                    else if(animFrame >= 70 && animFrame < 200) {
                        if(!bobUpA) {
                            if(bobOffsetA > 30) {
                                bobOffsetA += 2;
                            }
                            else {
                                bobOffsetA += 5;
                            }

                            if(bobOffsetA >= 40) {
                                bobUpA = true;
                                bobOffsetA = 40;
                            }
                        }
                        else {
                            if(bobOffsetA > 30) {
                                bobOffsetA -= 2;
                            }
                            else {
                                bobOffsetA -= 5;
                            }

                            // Offset A turns only when it drops to -5 or below and then restarts
                            // at 5, while the other offsets restart at their limits.
                            if(bobOffsetA <= -5) {
                                bobUpA = false;
                                bobOffsetA = 5;
                            }
                        }

                        if(!bobUpB) {
                            if(bobOffsetB > 30) {
                                bobOffsetB += 2;
                            }
                            else {
                                bobOffsetB += 7;
                            }

                            if(bobOffsetB >= 40) {
                                bobUpB = true;
                                bobOffsetB = 40;
                            }
                        }
                        else {
                            if(bobOffsetB > 30) {
                                bobOffsetB -= 2;
                            }
                            else {
                                bobOffsetB -= 7;
                            }

                            if(bobOffsetB <= 0) {
                                bobUpB = false;
                                bobOffsetB = 0;
                            }
                        }

                        if(!bobUpC) {
                            if(bobOffsetC > 30) {
                                bobOffsetC += 2;
                            }
                            else {
                                bobOffsetC += 5;
                            }

                            if(bobOffsetC >= 40) {
                                bobUpC = true;
                                bobOffsetC = 40;
                            }
                        }
                        else {
                            if(bobOffsetC > 30) {
                                bobOffsetC -= 2;
                            }
                            else {
                                bobOffsetC -= 5;
                            }

                            if(bobOffsetC <= 0) {
                                bobUpC = false;
                                bobOffsetC = 0;
                            }
                        }

                        if(!bobUpD) {
                            if(bobOffsetD > 20) {
                                bobOffsetD += 2;
                            }
                            else {
                                bobOffsetD += 5;
                            }

                            if(bobOffsetD >= 30) {
                                bobUpD = true;
                                bobOffsetD = 30;
                            }
                        }
                        else {
                            if(bobOffsetD > 20) {
                                bobOffsetD -= 2;
                            }
                            else {
                                bobOffsetD -= 5;
                            }

                            if(bobOffsetD <= 0) {
                                bobUpD = false;
                                bobOffsetD = 0;
                            }
                        }

                        // Each animal enters at the right edge on its own frame and walks left at
                        // its own speed: the pig from frame 90 at 2 pixels per frame, the chick
                        // from 110 at 4, the turtle from 130 at 3, and the koala from 150 at 6. On
                        // frame 150 the chick is at x 16.
                        g.setColor(0);
                        int screenWidth = 176;
                        // The pig uses its first image while lifted more than 5 pixels, and its
                        // second image near the ground.
                        if(bobOffsetA > 5) {
                            g.drawImage(pigImageA, screenWidth - ((animFrame - 90) * 20) / 10 + NorlevanPets.mode, (176 - bobOffsetA) + NorlevanPets.speed - GameData.getTextY(), 36);
                        }
                        else {
                            g.drawImage(pigImageB, screenWidth - ((animFrame - 90) * 20) / 10 + NorlevanPets.mode, (176 - bobOffsetA) + NorlevanPets.speed - GameData.getTextY(), 36);
                        }

                        g.drawImage(chickImage, screenWidth - ((animFrame - 110) * 4) + NorlevanPets.mode, (176 - bobOffsetB) + NorlevanPets.speed - GameData.getTextY(), 36);
                        if(turtlePhase == 1 || turtlePhase == 2) {
                            g.drawImage(turtleImageA, screenWidth - (((animFrame - 130) * 30) / 10) + NorlevanPets.mode, (176 - bobOffsetC) + NorlevanPets.speed - GameData.getTextY(), 36);
                        }

                        if(turtlePhase == 3 || turtlePhase == 4) {
                            g.drawImage(turtleImageB, screenWidth - (((animFrame - 130) * 30) / 10) + NorlevanPets.mode, (176 - bobOffsetC) + NorlevanPets.speed - GameData.getTextY(), 36);
                        }

                        if(turtlePhase == 5 || turtlePhase == 6) {
                            g.drawImage(turtleImageC, screenWidth - (((animFrame - 130) * 30) / 10) + NorlevanPets.mode, (176 - bobOffsetC) + NorlevanPets.speed - GameData.getTextY(), 36);
                        }

                        if(turtlePhase == 7 || turtlePhase == 8) {
                            g.drawImage(turtleImageD, screenWidth - (((animFrame - 130) * 30) / 10) + NorlevanPets.mode, (176 - bobOffsetC) + NorlevanPets.speed - GameData.getTextY(), 36);
                        }

                        g.drawImage(koalaImage, screenWidth - ((animFrame - 150) * 6) + NorlevanPets.mode, (176 - bobOffsetD) + NorlevanPets.speed - GameData.getTextY(), 36);
                        // The side margins are blacked out again after the parade sprites are
                        // drawn.
                        g.fillRect(0, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                        g.fillRect(176 + NorlevanPets.mode, 75 + NorlevanPets.speed, NorlevanPets.mode, 101);
                        // turtlePhase cycles from 1 to 8. Each turtle image is shown for two frames.
                        ++turtlePhase;
                        if(turtlePhase >= 9) {
                            turtlePhase = 1;
                        }
                    }

                    // The whole 176-pixel area is clipped again for the road and ground, which are
                    // drawn on every animation frame over whatever branch ran.
                    g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
                    g.fillRect(NorlevanPets.mode, NorlevanPets.speed, 176, roadImage.getHeight());

                    int middleX = 88;
                    // With a negative vertical offset, the road is pinned at y 0 instead of
                    // following the offset off the top.
                    if(NorlevanPets.speed < 0) {
                        g.drawImage(roadImage, middleX + NorlevanPets.mode, 0, 17);
                    }
                    else {
                        g.drawImage(roadImage, middleX + NorlevanPets.mode, NorlevanPets.speed, 17);
                    }

                    // Anchor 0 places the ground's top-left corner, so its bottom edge meets the
                    // bottom of the area.
                    g.drawImage(groundImage, NorlevanPets.mode, (176 + NorlevanPets.speed) - groundImage.getHeight(), 0);
                    // Text 29 is drawn along the bottom. Once NorlevanPets.ready is set, the text
                    // gets the "{:" prefix and sits 3 pixels lower.
                    if(!NorlevanPets.ready) {
                        GameData.drawText(g, false, IntroScreen.texts[29], 0, (176 - GameData.getTextY()) - 2, false);
                    }
                    else {
                        GameData.drawText(g, false, "{:" + IntroScreen.texts[29], 0, (176 - GameData.getTextY()) + 1, false);
                    }

                    // At frame 320 the animation frees its images and ends the scene. On level 42
                    // the run ends instead: the game gets a time limit of 5000, nextLifeScore is
                    // raised, lives are set to -1 and the total goes to recordScore. Other levels
                    // fall out of the switch, and the next paint takes the else branch.
                    if(animFrame >= 320) {
                        NorlevanPets.stopMusic();
                        sceneActive = false;
                        loadStage = -1;
                        titleImage = null;
                        roadImage = null;
                        groundImage = null;
                        digitA = null;
                        digitB = null;
                        digitC = null;
                        digitD = null;
                        koalaImage = null;
                        turtleImageA = null;
                        chickImage = null;
                        pigImageA = null;
                        sheetImage = null;
                        bounceFrameA = null;
                        bounceFrameB = null;
                        slideFrameA = null;
                        slideFrameB = null;
                        dropFrameA = null;
                        dropFrameB = null;
                        dropFrameC = null;
                        mandyImage = null;
                        mandyMirrored = null;
                        pulseImage = null;
                        cachedGraphics = null;
                        System.gc();
                        NorlevanPets.paused = false;
                        if(NorlevanPets.currentLevel == 42) {
                            NorlevanPets.stopMusic();
                            currentGame.timeLimit = 5000;
                            NorlevanPets.nextLifeScore = 99999999;
                            NorlevanPets.setLives(-1);
                            currentGame = null;
                            recordScore(NorlevanPets.totalScore);
                            return;
                        }
                        if(NorlevanPets.currentLevel == 4) {
                            return;
                        }
                    }
                }
                else {
                    // Once the game reports loaded and no animation is running (animFrame is -1,
                    // or 320 and up, which includes the loading screen's 321), the game paints
                    // itself.
                    if(currentGame != null && currentGame.isLoaded()) {
                        if(currentGame != null && currentGame.isLoaded() && (animFrame == -1 || animFrame >= 320)) {
                            // flashFrameA still being set marks the first game frame after a
                            // loading screen. Its images are released, and the painting thread
                            // sleeps one second before the game draws.
                            if(flashFrameA != null) {
                                loadStage = -1;
                                animFrame = -1;
                                digitD = null;
                                digitC = null;
                                digitB = null;
                                digitA = null;
                                flashFrameA = null;
                                flashFrameB = null;
                                loadingFrame = null;
                                bannerImage = null;
                                progressBackground = null;
                                sheetImage = null;
                                System.gc();

                                try {
                                    Thread.sleep(1000L);
                                }
                                catch(Exception ignored) {
                                }
                            }

                            currentGame.render(g);
                            return;
                        }

                        // The game is loaded but the animation is mid-way, so nothing is painted.
                        return;
                    }

                    try {
                        // On the first loading paint, the seven-cell sheet is cut into frames 5, 6
                        // and 2, the banner is loaded and an asset set is chosen from
                        // NorlevanPets.randomInt(4) + 1, then the screen is cleared behind it.
                        if(loadStage == 0 || loadStage == -1) {
                            progressBackground = GameData.loadImage(34);
                            sheetImage = GameData.loadImage(25);
                            frameWidth = sheetImage.getWidth() / 7;
                            frameHeight = sheetImage.getHeight();
                            flashFrameA = Image.createImage(sheetImage, frameWidth * 5, 0, frameWidth, frameHeight, 0);
                            flashFrameB = Image.createImage(sheetImage, frameWidth * 6, 0, frameWidth, frameHeight, 0);
                            loadingFrame = Image.createImage(sheetImage, frameWidth * 2, 0, frameWidth, frameHeight, 0);
                            bannerImage = GameData.loadImage(23);
                            loadStage = NorlevanPets.randomInt(4) + 1;
                            if(!useBackground) {
                                g.setColor(0);
                                g.fillRect(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
                            }
                            else {
                                g.drawImage(backgroundImage, NorlevanPets.mode, NorlevanPets.speed, 0);
                            }
                        }

                        // Each case loads three strip images and a fourth whole image. It keeps
                        // only the first cell of each strip (a half, a quarter or all of its
                        // width) as digitB to digitD. Setting loadStage to 5 stops the load from
                        // repeating on later paints.
                        switch(loadStage) {
                            case 1: {
                                Image imageA = GameData.loadImage(14);
                                Image imageB = GameData.loadImage(15);
                                Image imageC = GameData.loadImage(16);
                                digitA = GameData.loadImage(17);
                                digitB = Image.createImage(imageC, 0, 0, imageC.getWidth() / 2, imageC.getHeight(), 0);
                                digitC = Image.createImage(imageB, 0, 0, imageB.getWidth() / 2, imageB.getHeight(), 0);
                                digitD = Image.createImage(imageA, 0, 0, imageA.getWidth() / 2, imageA.getHeight(), 0);
                                loadStage = 5;
                                break;
                            }

                            case 2: {
                                Image imageA = GameData.loadImage(40);
                                Image imageB = GameData.loadImage(42);
                                Image imageC = GameData.loadImage(44);
                                digitA = GameData.loadImage(45);
                                digitB = Image.createImage(imageC, 0, 0, imageC.getWidth(), imageC.getHeight(), 0);
                                digitC = Image.createImage(imageB, 0, 0, imageB.getWidth(), imageB.getHeight(), 0);
                                digitD = Image.createImage(imageA, 0, 0, imageA.getWidth(), imageA.getHeight(), 0);
                                loadStage = 5;
                                break;
                            }

                            case 3: {
                                Image imageA = GameData.loadImage(57);
                                Image imageB = GameData.loadImage(58);
                                Image imageC = GameData.loadImage(59);
                                digitA = GameData.loadImage(60);
                                digitB = Image.createImage(imageC, 0, 0, imageC.getWidth() / 4, imageC.getHeight(), 0);
                                digitC = Image.createImage(imageB, 0, 0, imageB.getWidth() / 4, imageB.getHeight(), 0);
                                digitD = Image.createImage(imageA, 0, 0, imageA.getWidth() / 4, imageA.getHeight(), 0);
                                loadStage = 5;
                                break;
                            }

                            case 4: {
                                Image imageA = GameData.loadImage(30);
                                Image imageB = GameData.loadImage(31);
                                Image imageC = GameData.loadImage(32);
                                digitA = GameData.loadImage(33);
                                digitB = Image.createImage(imageC, 0, 0, imageC.getWidth() / 2, imageC.getHeight(), 0);
                                digitC = Image.createImage(imageB, 0, 0, imageB.getWidth() / 4, imageB.getHeight(), 0);
                                digitD = Image.createImage(imageA, 0, 0, imageA.getWidth() / 4, imageA.getHeight(), 0);
                                loadStage = 5;
                                break;
                            }
                        }
                    }
                    catch(Exception ignored) {
                    }

                    // Loading progress in percent
                    progressPercent = 0;
                    // A frameCount of 13 gives 50, and 26 or more caps at 100. flickerToggle flips
                    // on each paint, so the two flash frames alternate.
                    if(currentGame != null) {
                        progressPercent = (100 * currentGame.frameCount) / 26;
                        if(progressPercent > 100) {
                            progressPercent = 100;
                        }

                        flickerToggle = !flickerToggle;
                    }

                    // Below 100 percent the backdrop is redrawn. Once a game exists, the progress
                    // art centred at (88, 88) shows one image per 20-percent band: digitA below
                    // 20, then digitB, then digitC, then digitD, and from 80 the loading frame and
                    // banner.
                    if(progressPercent < 100) {
                        if(!useBackground) {
                            g.setColor(0);
                            g.fillRect(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
                        }
                        else {
                            g.drawImage(backgroundImage, NorlevanPets.mode, NorlevanPets.speed, 0);
                        }

                        if(currentGame != null) {
                            int centerX = 88 + NorlevanPets.mode;
                            int centerY = 88 + NorlevanPets.speed;
                            g.drawImage(progressBackground, centerX, centerY, 17);
                            // The flashing frames show only below 80 percent; from 80,
                            // loadingFrame takes their place.
                            if(progressPercent < 80) {
                                if(flickerToggle) {
                                    g.drawImage(flashFrameB, centerX - 20, centerY, 33);
                                }
                                else {
                                    g.drawImage(flashFrameA, centerX - 20, centerY, 33);
                                }
                            }

                            if(progressPercent < 20) {
                                g.drawImage(digitA, centerX + 20, centerY, 33);
                            }
                            else if(progressPercent >= 20 && progressPercent < 40) {
                                g.drawImage(digitB, centerX + 20, centerY, 33);
                            }
                            else if(progressPercent >= 40 && progressPercent < 60) {
                                g.drawImage(digitC, centerX + 20, centerY, 33);
                            }
                            else if(progressPercent >= 60 && progressPercent < 80) {
                                g.drawImage(digitD, centerX + 20, centerY, 33);
                            }
                            else if(progressPercent >= 80 && loadingFrame != null && bannerImage != null) {
                                g.drawImage(loadingFrame, centerX - 20, centerY, 33);
                                g.drawImage(bannerImage, centerX + 20, (centerY - (bannerImage.getHeight() / 2)), 33);
                            }

                            // 321 is past the animation's end, so the animation branch stays off.
                            // Once the game loads, the animFrame >= 320 test lets the game render.
                            animFrame = 321;
                            return;
                        }
                    }

                    return;
                }

                return;
            }

            case 3: {
                paintScore(g);
                return;
            }
        }

    }

    /**
     * Commits a queued state only after updateState reports it ready, then runs one update step
     * for the current state.
     */
    public final void tick(int action) {
        if(screenState > -1) {
            if(!updateState()) {
                return;
            }

            currentState = screenState;
            screenState = -1;
        }

        switch(currentState) {
            case 0: {
                introScreen.update();
                return;
            }

            case 1: {
                menuScreen.tick();
                return;
            }

            case 2: {
                // A level chosen by the code entry starts here, with the animation clock reset.
                if(pendingLevel >= 0) {
                    animFrame = -1;
                    NorlevanPets.instance.petIndex = pendingLevel;
                    NorlevanPets.instance.startGame(pendingLevel);
                    pendingLevel = -1;
                }

                // While the progress screen is up, each tick loads one batch, with debug logging
                // off and sound muted. On the tick after the loader reports 100 or more, the
                // counters reset, loadingDone clears and animFrame 1 starts the opening animation,
                // with its music if sound is on.
                if(loadingDone && sceneActive) {
                    DebugLog.enabled = false;
                    NorlevanPets.muted = true;
                    if(loadProgress < 100) {
                        loadProgress = GameData.loadImages(attemptIndex);
                        ++attemptIndex;
                    }
                    else {
                        DebugLog.enabled = true;
                        System.out.println("isLoadingEnable become f"+ loadingDone);
                        animFrame = 1;
                        attemptIndex = 1;
                        loadProgress = 0;
                        loadingDone = false;
                        NorlevanPets.muted = false;
                        if(NorlevanPets.soundEnabled) {
                            DialogScreen.active = false;
                            NorlevanPets.stopMusic();
                            NorlevanPets.playTrackLoop((byte) 2, false);
                        }
                    }
                }

                // Any petIndex of 1 or more, except 21 and 42, loads straight away behind the
                // dialog background with no animation. petIndex then becomes -1 so the level is
                // not loaded twice.
                if(currentGame == null && NorlevanPets.instance.petIndex >= 1 && NorlevanPets.instance.petIndex != 21 && NorlevanPets.instance.petIndex != 42) {
                    sceneActive = false;
                    useBackground = true;
                    backgroundImage = DialogScreen.createBackground(true);
                    NorlevanPets.instance.loadLevel(NorlevanPets.instance.petIndex);
                    currentGame = NorlevanPets.instance.level;
                    NorlevanPets.instance.petIndex = -1;
                    return;
                }

                // Levels 0, 21 and 42 start with the opening animation. After a one-second pause
                // the scene is activated, difficultyLevel is set to 0, 1 or 2, the loading
                // backdrop is made black and the level is loaded.
                if(currentGame == null && animFrame < 0 && (NorlevanPets.instance.petIndex == 0 || NorlevanPets.instance.petIndex == 21 || NorlevanPets.instance.petIndex == 42)) {
                    try {
                        Thread.sleep(1000L);
                    }
                    catch(Exception ignored) {
                    }

                    sceneActive = true;

                    animFrame = -1;
                    if(NorlevanPets.instance.petIndex == 0) {
                        difficultyLevel = 0;
                    }
                    else if(NorlevanPets.instance.petIndex == 21) {
                        difficultyLevel = 1;
                    }
                    else {
                        difficultyLevel = 2;
                    }

                    useBackground = false;
                    NorlevanPets.instance.loadLevel(NorlevanPets.instance.petIndex);
                    currentGame = NorlevanPets.instance.level;
                    return;
                }

                // Each tick passes the action to the game. On completion, the next level index is
                // written to petIndex (currentLevel, plus one unless NorlevanPets.busy is set),
                // the game is unloaded and cleared, and world.reset(3) is called. A later state-2
                // tick with no game loads that index through the branches above.
                if(currentGame != null) {
                    currentGame.update(action);
                    if(currentGame.isLevelComplete()) {
                        NorlevanPets.instance.petIndex = NorlevanPets.currentLevel;
                        if(!NorlevanPets.busy) {
                            ++NorlevanPets.instance.petIndex;
                        }

                        currentGame.unloadLevel();
                        currentGame = null;
                        NorlevanPets.instance.level = null;
                        NorlevanPets.instance.world.reset(3);
                        // Clears the score screen's end flag ahead of the next tally.
                        scoreEnded = false;
                        return;
                    }
                }

                return;
            }

            case 3: {
                updateScore();
                return;
            }
        }

    }

    /**
     * Releases the intro, drops the menu and unloads any game, then queues targetState. Setting
     * currentState to -1 keeps tick and paint idle until updateState accepts the new state.
     */
    public final void reset(int targetState) {
        if(introScreen != null) {
            IntroScreen.release();
            introScreen = null;
        }

        if(menuScreen != null) {
            menuScreen = null;
        }

        if(currentGame != null) {
            currentGame.unloadLevel();
            currentGame = null;
        }

        screenState = targetState;
        currentState = -1;
    }

    /**
     * Routes a key to each screen that may want it: the intro when its state is not 0, the score
     * handler in state 3, and the menu whenever one exists. Exceptions from any handler are
     * swallowed.
     */
    public final void keyPressed(int keyCode) {
        try {
            DebugLog.log += "3";
            if(introScreen != null && IntroScreen.state != 0) {
                introScreen.onKey(keyCode);
            }

            if(currentState == 3) {
                handleKey(keyCode);
            }

            if(menuScreen != null) {
                menuScreen.handleKey(keyCode);
            }

            // Keys -5, -6 and 53 ('5') skip the opening animation after frame 1. animFrame 320
            // makes the next paint run the end-of-animation cleanup, and the pulse image is
            // hidden.
            if((keyCode == -5 || keyCode == -6 || keyCode == 53) && sceneActive && animFrame > 1) {
                animFrame = 320;
                showLabels = false;
            }
        }
        catch(Exception ignored) {
        }
    }

    /**
     * When the score beats the last of the six entries in NorlevanPets.scoreValues, which are kept
     * highest first, it is inserted into the table. Either way, the saved game is then reset to
     * score 0 and 2 lives at the current level, and three GameData images are reloaded. Sound is
     * muted for the duration.
     */
    private static void recordScore(long score) {
        NorlevanPets.muted = true;
        if(score > Integer.parseInt(NorlevanPets.scoreValues[5])) {
            int entryIndex = -1;

            // The scan stops at the first entry the score beats. Because the score already beats
            // entry 5, a slot is always found by index 5 and index 6 is never read. With 900, 800,
            // 700, 600, 500, 400 and a score of 650, the slot is 3, entries 3 and 4 move down, and
            // 400 is dropped.
            while(entryIndex <= 5) {
                ++entryIndex;
                if(score > Integer.parseInt(NorlevanPets.scoreValues[entryIndex])) {
                    if(entryIndex < 5) {
                        for(int shiftIndex = 5; shiftIndex > entryIndex; --shiftIndex) {
                            NorlevanPets.scoreValues[shiftIndex] = NorlevanPets.scoreValues[shiftIndex - 1];
                            NorlevanPets.names[shiftIndex] = NorlevanPets.names[shiftIndex - 1];
                        }
                    }

                    NorlevanPets.scoreValues[entryIndex] = String.valueOf(score);
                    // The new entry gets a blank three-space name, and nameEntry with timerRunning
                    // marks it for name input. Setting entryIndex to 20 ends the loop.
                    NorlevanPets.names[entryIndex] = "   ";
                    NorlevanPets.timerRunning = true;
                    NorlevanPets.nameEntry = entryIndex;
                    entryIndex = 20;
                }
            }

            // DialogScreen state 6 is set only when the score made the table.
            DialogScreen.screenState = 6;
        }

        // The saved game is reset whether or not the score made the table.
        NorlevanPets.savedScore = 0L;
        NorlevanPets.savedPetIndex = NorlevanPets.currentLevel;
        NorlevanPets.savedLives = 2;
        NorlevanPets.saveProgress();
        NorlevanPets.instance.world.reset(1);
        try {
            GameData.backgroundImage = GameData.loadImage(56);
            GameData.panelImage = GameData.loadImage(39);
            GameData.frameImage = GameData.loadImage(37);
        }
        catch(Exception ignored) {
        }

        NorlevanPets.muted = false;
    }

    /**
     * Snapshots base score plus bonus into scoreSpeed and rewinds the tally counters to stage 0.
     */
    private static void resetScoreTimer() {
        scoreSpeed = NorlevanPets.instance.baseScore + NorlevanPets.instance.bonus;
        scoreEnded = false;
        scoreStage = 0;
        tickFraction = 0;
        tickCounter = 0;
    }

    /**
     * Builds the two boards sized to the dialog background and draws the first onto it at (24, 0);
     * it reports ready on every call.
     */
    private static boolean initScoreScreen() {
        scoreSpriteA = GameData.buildBoard(3);
        scoreSpriteB = GameData.buildBoard(8);
        scoreCanvas = DialogScreen.createBackground(true);
        scoreSpriteA.setRect(0, 0, scoreCanvas.getWidth(), scoreCanvas.getHeight());
        scoreSpriteB.setRect(0, 0, scoreCanvas.getWidth(), scoreCanvas.getHeight());
        scoreSpriteA.draw(scoreCanvas.getGraphics(), 24, 0);
        return true;
    }

    /**
     * Draws one label with its value right-aligned at x 143, and returns the value shown. An
     * animated row is hidden before its stage, counts up in eighths during it, and shows in full
     * after it: 400 at tickFraction 3 shows 150. Row y is (rowIndex + 6) * (NorlevanPets.phase +
     * 2) + 5.
     */
    private int drawScoreRow(Graphics g, String label, int currentValue, int rowIndex, boolean animated) {
        if(scoreStage < rowIndex && animated) {
            return 0;
        }
        else {
            int displayValue = currentValue;
            if(scoreStage == rowIndex && animated) {
                displayValue = (currentValue * tickFraction) / 8;
            }

            int top = (rowIndex + 6) * (NorlevanPets.phase + 2);
            String valueText = "" + displayValue;
            GameData.drawText(g, false, label, 33, (top + 5) - 0 + 0, false);
            GameData.drawText(g, false, valueText, 143 - GameData.textWidth(valueText) - 0 + 0, (top + 5) - 0 + 0, false);
            return displayValue;
        }
    }

    /**
     * Paints the tally while it runs. Once scoreEnded is set, it redraws the background, frees the
     * tally images and calls endScore. Past stage 3 without scoreEnded, it paints nothing.
     */
    private void paintScore(Graphics g) {
        System.out.println("Cscore_paint");
        if(scoreEnded || scoreStage > 3) {
            if(scoreEnded) {
                // End score screen
                scoreCanvas = DialogScreen.createBackground(true);
                // A fresh background is drawn once so that the tally art does not stay on screen
                // after the canvas is released.
                g.drawImage(scoreCanvas, NorlevanPets.mode, NorlevanPets.speed, 0);
                scoreCanvas = null;
                scoreSpriteA = null;
                scoreSpriteB = null;
                animFrame = -1;
                System.gc();
                endScore();
            }

            return;
        }
        else {
            // Display level score/bonus animations
            g.drawImage(scoreCanvas, 0 + NorlevanPets.mode, 0 + NorlevanPets.speed - 1, 0);
            GameData.drawText(g, false, IntroScreen.texts[6], 32 + ((7 * (IntroScreen.texts[6].length() + 3)) / GameData.cellSize) / 2, 59, false);
            int base = 0;
            int firstRow;
            // The running total adds up each row's shown value, so it counts up along with the
            // rows.
            int totalScore = firstRow = base + this.drawScoreRow(g, IntroScreen.texts[7], NorlevanPets.instance.baseScore, 0, true);
            totalScore += this.drawScoreRow(g, IntroScreen.texts[8], NorlevanPets.instance.bonus, 1, true);

            // Through stage 2 the first board is redrawn onto the canvas. From stage 3, sound is
            // unmuted and the soft-key label is drawn.
            if(scoreStage <= 2) {
                scoreSpriteA.draw(scoreCanvas.getGraphics(), 24, 0);
            }
            else if(scoreStage > 2 && !scoreEnded) {
                NorlevanPets.muted = false;
                DialogScreen.drawSoftKeys(IntroScreen.texts[30], null, g);
            }
            else if(scoreStage > 2 && !scoreEnded) {
                NorlevanPets.muted = false;
                DialogScreen.drawSoftKeys(IntroScreen.texts[30], null, g);
            }

            // scoreValue is the total from the previous paint. Each time it crosses nextLifeScore,
            // a life is earned and the threshold grows by half of itself plus 1000 per life. For
            // example, 2000 with no lives becomes 4000. Lives stop at 9.
            if(scoreValue >= NorlevanPets.nextLifeScore) {
                NorlevanPets.nextLifeScore += NorlevanPets.nextLifeScore / 2 + 1000 * (NorlevanPets.lives + 1);
                if(NorlevanPets.lives < 9) {
                    NorlevanPets.lives++;
                }
            }

            // Life icons are centred on x 88: three icons 10 pixels wide start at 73, 83 and 93.
            for(int iconIndex = 0; iconIndex < NorlevanPets.lives; ++iconIndex) {
                g.drawImage(GameData.lifeIcon, 88 + iconIndex * GameData.lifeIcon.getWidth() + NorlevanPets.mode - (NorlevanPets.lives * GameData.lifeIcon.getWidth()) / 2, 98 + NorlevanPets.speed, 0);
            }

            // The grand-total row is not animated and shows the score plus the rows so far.
            // scoreValue keeps that total for the next paint's life check and for endScore.
            this.drawScoreRow(g, IntroScreen.texts[9], NorlevanPets.instance.score + totalScore, 4, false);
            scoreValue = NorlevanPets.instance.score + totalScore;
            return;
        }
    }

    /**
     * Advances the tally one tick. tickFraction runs 1 to 7 and then 0, and each wrap to 0 moves
     * to the next row, so tick 8 starts stage 1 and tick 32 reaches stage 4, which stops the
     * drawing. Once scoreEnded is set, each tick zeroes base and bonus, adds the scoreSpeed
     * snapshot to the score and lets NorlevanPets update it.
     */
    private static void updateScore() {
        if(!scoreEnded) {
            ++tickCounter;
            tickFraction = tickCounter % 8;
            if(tickFraction == 0) {
                ++scoreStage;
            }
        }

        if(scoreEnded) {
            NorlevanPets.instance.baseScore = 0;
            NorlevanPets.instance.bonus = 0;
            NorlevanPets instance = NorlevanPets.instance;
            instance.score = (int) (instance.score + scoreSpeed);
            NorlevanPets.instance.updateScore();
        }

    }

    // Key code entry: '3', '1', two level digits, then '#' to jump to that level
    private static void handleKey(int keyCode) {
        // Key 35 is '#'. It is let through here so that it reaches the switch below and completes
        // the entry. Digits are collected only while codeEntry is set.
        if(NorlevanPets.codeEntry && keyCode != 35) {
            // Each position accepts only its expected key, and a wrong first or second key clears
            // the entry.
            if(NorlevanPets.codeDigits[0] == -1) {
                if(keyCode == 51) {
                    NorlevanPets.codeDigits[0] = 3;
                }
                else {
                    NorlevanPets.clearCode();
                }
            }
            else if(NorlevanPets.codeDigits[1] == -1) {
                if(keyCode == 49) {
                    NorlevanPets.codeDigits[1] = 1;
                }
                else {
                    NorlevanPets.clearCode();
                }
            }
            else if(NorlevanPets.codeDigits[2] == -1) {
                // Level digits are taken as keyCode - 48, so the keys '0' to '9' give 0 to 9.
                NorlevanPets.codeDigits[2] = keyCode - 48;
            }
            else if(NorlevanPets.codeDigits[3] == -1) {
                NorlevanPets.codeDigits[3] = keyCode - 48;
            }
            else {
                // A fifth key before '#' clears the entry.
                NorlevanPets.clearCode();
            }
        }

        switch(keyCode) {
            // These keys end the tally, and the next paint finishes it.
            case -6:
            case -5:
            case 53:
                scoreEnded = true;
                return;
            case 35:
                // The first '#' starts the entry, as in the main menu.
                if(!NorlevanPets.codeEntry) {
                    NorlevanPets.codeEntry = true;
                    return;
                }

                NorlevanPets.codeEntry = false;
                // An entry that is missing a digit or does not start with 3 and 1 is cleared.
                if(NorlevanPets.codeDigits[0] != 3 || NorlevanPets.codeDigits[1] != 1 || NorlevanPets.codeDigits[2] == -1 || NorlevanPets.codeDigits[3] == -1) {
                    NorlevanPets.clearCode();
                    return;
                }

                // The two digits form a one-based level number, so 0 and 5 give level index 4.
                // Indices 0 to 42 are accepted: the level is queued in pendingLevel, lives are set
                // to 2 and the tally ends at once.
                NorlevanPets.codeLevel = NorlevanPets.codeDigits[2] * 10 + NorlevanPets.codeDigits[3] - 1;
                if(NorlevanPets.codeLevel >= 0 && NorlevanPets.codeLevel < 43) {
                    pendingLevel = NorlevanPets.codeLevel;
                    NorlevanPets.setLives(2);
                    NorlevanPets.codeEntry = false;
                    endScore();
                    return;
                }

                // An out-of-range level clears the entry and falls into the empty default.
                NorlevanPets.clearCode();
            default:
        }
    }

    /**
     * With lives at 0 or more, progress is saved with the tally's total and the next level index.
     * Negative lives send the total to recordScore instead.
     */
    private static void endScore() {
        System.out.println("CScore_end");
        if(NorlevanPets.lives >= 0) {
            NorlevanPets.instance.world.reset(2);
            NorlevanPets.savedScore = scoreValue;
            NorlevanPets.savedPetIndex = NorlevanPets.currentLevel + 1;
            NorlevanPets.savedLives = NorlevanPets.lives;
            NorlevanPets.saveProgress();
        }
        else {
            recordScore(scoreValue);
        }
    }
}
