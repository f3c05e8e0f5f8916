/*
 * Holds the game's shared static state and helpers. It keeps the music on/off flag in one record
 * store and a fixed-width progress string in another. It starts and stops a looping MIDI player
 * chosen by musicTrack, draws text with a one-pixel outline, and tests box overlaps between the
 * player and an enemy slot. The music methods share musicEnabled, musicPlaying and musicPlayer, so
 * loadMusicSetting should run before playMusic. Only stopMusic clears musicPlaying, which a later
 * playMusic needs before it will start a new player.
 */
package app.tilemap;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class Game extends GameBase {

    public Game() {
    }

    /**
     * Reads the flag from record 1. On first run the store is empty, so it writes "Y" there and
     * turns music on. Any exception returns early and leaves musicEnabled as it was.
     */
    public static void loadMusicSetting() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("MusicType", true);
            if (recordstore.getNumRecords() == 0) {
                byte bytes[] = "Y".getBytes();
                recordstore.addRecord(bytes, 0, bytes.length);
                musicEnabled = true;
            } else {
                byte record[] = recordstore.getRecord(1);
                String s = new String(record);
                if (s.equals("Y")) {
                    musicEnabled = true;
                } else {
                    musicEnabled = false;
                }
            }
            recordstore.closeRecordStore();
            // Dropping the reference before gc lets the closed store be collected.
            recordstore = null;
            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * setRecord replaces record 1, so that record must already exist; loadMusicSetting creates it
     * when the store is empty. Any failure is only printed.
     */
    public static final void saveMusicSetting() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("MusicType", true);
            String s = "";
            if (musicEnabled) {
                s = "Y";
            } else {
                s = "N";
            }
            byte bytes[] = s.getBytes();
            recordstore.setRecord(1, bytes, 0, bytes.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("update music error: ").append(exception.toString()).toString());
        }
    }

    /**
     * Starts a new player only when music is on and none is marked playing, so calls made while
     * music plays do nothing. Tracks 4 and 5 share one file.
     */
    public static void playMusic() {
        InputStream inputstream = null;
        // The throwaway object only supplies a Class for getResourceAsStream; the leading slash
        // makes each path absolute from the root of the application's resources.
        Object obj = new Object();
        try {
            if (musicEnabled && !musicPlaying) {
                if (musicTrack == 1) {
                    inputstream = obj.getClass().getResourceAsStream("/1.mid");
                } else if (musicTrack == 2) {
                    inputstream = obj.getClass().getResourceAsStream("/2.mid");
                } else if (musicTrack == 3) {
                    inputstream = obj.getClass().getResourceAsStream("/3.mid");
                } else if (musicTrack == 4 || musicTrack == 5) {
                    inputstream = obj.getClass().getResourceAsStream("/4.mid");
                }
                musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
                // A loop count of -1 repeats the MIDI without end until the player is closed.
                musicPlayer.setLoopCount(-1);
                // Prefetching first lets the VolumeControl be fetched and set before start; 100 is
                // the top of its 0 to 100 scale.
                musicPlayer.prefetch();
                VolumeControl volumecontrol = (VolumeControl) musicPlayer.getControl("VolumeControl");
                volumecontrol.setLevel(100);
                musicPlayer.start();
                // Set only after start returns, so a failure anywhere above leaves musicPlaying
                // false.
                musicPlaying = true;
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("Open mid Err ").append(exception).toString());
            // A player that failed to prefetch or start is closed, so it holds no audio resources.
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            // The whole exception text must match, so only this exact message triggers the
            // stop-and-retry. The retry runs inside this same catch path, once.
            if (exception.toString().equals("javax.microedition.media.MediaException: -18") && !musicRetrying) {
                // The flag stops the nested playMusic from retrying again if it fails the same
                // way, and it is reset afterwards so a later failure can retry once more.
                musicRetrying = true;
                stopMusic();
                playMusic();
                musicRetrying = false;
            }
        }
    }

    /**
     * Closes the current player only when musicPlaying is set. If realize or close throws, the
     * error is printed and musicPlaying stays true, so playMusic will not start another player.
     */
    public static void stopMusic() {
        try {
            if (musicPlaying) {
                musicPlayer.realize();
                musicPlayer.close();
                musicPlaying = false;
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("Close Mid Err ").append(exception).toString());
        }
    }

    /**
     * Draws the text four times in the outline colour, shifted one pixel right, left, up and down,
     * then once in the text colour on top. Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is
     * the top-left corner. A style outside 0 to 4 leaves both colours black and keeps whatever
     * font the Graphics already had.
     */
    public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int style) {
        int textColor = 0;
        int outlineColor = 0;
        switch (style) {
            case 0:
                graphics.setFont(smallFont);
                textColor = 0xffffff;
                outlineColor = 0;
                break;
            case 1:
                graphics.setFont(smallFont);
                textColor = 0xb61a30;
                outlineColor = 0xd5ce2d;
                break;
            case 2:
                graphics.setFont(smallFont);
                textColor = 0xffff00;
                outlineColor = 0;
                break;
            case 3:
                graphics.setFont(largeFont);
                textColor = 0;
                outlineColor = 0xffff00;
                break;
            case 4:
                graphics.setFont(largeFont);
                textColor = 0xff0000;
                outlineColor = 0xffff00;
                break;
        }
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 20);
    }

    public static void applyAttribute(EnemyAi enemyai, int i, boolean flag) {
    }

    /**
     * Compares the player's attack box (position plus hit offset and hit size) with enemy slot i's
     * body box (position plus bound offset and bound size). Edges are inclusive, so boxes that
     * only touch count: a player box spanning x 10 to 30 and an enemy box spanning 30 to 50 pass
     * the x test, since 30 >= 30 and 10 <= 50.
     */
    public static boolean isPlayerHitting(EnemyAi enemyai, int i) {
        if (GameCanvas.player.getX(0) + GameCanvas.player.getHitOffsetX(0) + GameCanvas.player.getHitWidth(0) >= enemyai.getX(i) + enemyai.getBoundX(i) && GameCanvas.player.getX(0) + GameCanvas.player.getHitOffsetX(0) <= enemyai.getX(i) + enemyai.getBoundX(i) + enemyai.getBoundWidth(i) && GameCanvas.player.getY(0) + GameCanvas.player.getHitOffsetY(0) + GameCanvas.player.getHitHeight(0) >= enemyai.getY(i) + enemyai.getBoundY(i) && GameCanvas.player.getY(0) + GameCanvas.player.getHitOffsetY(0) <= enemyai.getY(i) + enemyai.getBoundY(i) + enemyai.getBoundHeight(i)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The reverse test: enemy slot i's attack box against the player's body box, with the same
     * inclusive edges.
     */
    public static boolean isHittingPlayer(EnemyAi enemyai, int i) {
        if (enemyai.getX(i) + enemyai.getHitOffsetX(i) + enemyai.getHitWidth(i) >= GameCanvas.player.getX(0) + GameCanvas.player.getBoundX(0) && enemyai.getX(i) + enemyai.getHitOffsetX(i) <= GameCanvas.player.getX(0) + GameCanvas.player.getBoundX(0) + GameCanvas.player.getBoundWidth(0) && enemyai.getY(i) + enemyai.getHitOffsetY(i) + enemyai.getHitHeight(i) >= GameCanvas.player.getY(0) + GameCanvas.player.getBoundY(0) && enemyai.getY(i) + enemyai.getHitOffsetY(i) <= GameCanvas.player.getY(0) + GameCanvas.player.getBoundY(0) + GameCanvas.player.getBoundHeight(0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Body box against body box, so it reports contact rather than an attack; the player always
     * uses index 0.
     */
    public static boolean isOverlapping(EnemyAi enemyai, int i) {
        if (GameCanvas.player.getX(0) + GameCanvas.player.getBoundX(0) + GameCanvas.player.getBoundWidth(0) >= enemyai.getX(i) + enemyai.getBoundX(i) && GameCanvas.player.getX(0) + GameCanvas.player.getBoundX(0) <= enemyai.getX(i) + enemyai.getBoundX(i) + enemyai.getBoundWidth(i) && GameCanvas.player.getY(0) + GameCanvas.player.getBoundY(0) + GameCanvas.player.getBoundHeight(0) >= enemyai.getY(i) + enemyai.getBoundY(i) && GameCanvas.player.getY(0) + GameCanvas.player.getBoundY(0) <= enemyai.getY(i) + enemyai.getBoundY(i) + enemyai.getBoundHeight(i)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns record 1 of the save store as a string, or an empty string if opening or reading
     * throws. On first run the store is empty, so a default string is written as record 1 and
     * returned, and later calls read it back.
     */
    public static String loadGameData() {
        String s = "";
        try {
            RecordStore recordstore = RecordStore.openRecordStore("save", true);
            if (recordstore.getNumRecords() == 0) {
                System.out.println("null");
                s = "13100330000000";
                byte bytes[] = s.getBytes();
                recordstore.addRecord(bytes, 0, bytes.length);
            } else {
                System.out.println("nonull");
                byte record[] = recordstore.getRecord(1);
                s = new String(record);
            }
            recordstore.closeRecordStore();
            recordstore = null;
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println(exception.toString());
        }
        return s;
    }

    // Record layout: track, lives, 3-digit stamina, max power, 2-digit power, 6-digit score
    public static void saveGame() {
        String s = "";
        try {
            RecordStore recordstore = RecordStore.openRecordStore("save", true);
            s = String.valueOf(musicTrack);
            s = (new StringBuffer()).append(s).append(String.valueOf(GameCanvas.player.lives)).toString();
            String s1 = String.valueOf(GameCanvas.player.stamina);
            // Stamina is padded to three digits; a value with three or more digits is appended as
            // it is.
            if (s1.length() == 2) {
                s1 = (new StringBuffer()).append("0").append(s1).toString();
            } else if (s1.length() == 1) {
                s1 = (new StringBuffer()).append("00").append(s1).toString();
            }
            s = (new StringBuffer()).append(s).append(s1).toString();
            s = (new StringBuffer()).append(s).append(String.valueOf(GameCanvas.player.maxPower)).toString();
            String s2 = String.valueOf(GameCanvas.player.power);
            // Left-pads power with zeros to two digits and, below, score to six; longer values are
            // kept whole and lengthen the string.
            for (int k = s2.length(); k < 2; k++) {
                s2 = (new StringBuffer()).append("0").append(s2).toString();
            }

            s = (new StringBuffer()).append(s).append(s2).toString();
            String s3 = String.valueOf(score);
            for (int l = s3.length(); l < 6; l++) {
                s3 = (new StringBuffer()).append("0").append(s3).toString();
            }

            s = (new StringBuffer()).append(s).append(s3).toString();
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(s.getBytes(), 0, s.length());
            } else {
                recordstore.setRecord(1, s.getBytes(), 0, s.length());
            }
            recordstore.closeRecordStore();
            recordstore = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static boolean qualifiesForRanking;
    public static int score;
    /**
     * Key codes: the negative values are the directional, fire and soft-key codes many handsets
     * report, and 49 to 57 are the character codes of '1' to '9', which MIDP uses for the number
     * keys.
     */
    public static final byte noneKey = 0;
    public static final byte upKey = -1;
    public static final byte downKey = -2;
    public static final byte leftKey = -3;
    public static final byte rightKey = -4;
    public static final byte fireKey = -5;
    public static final byte softKeyLeft = -6;
    public static final byte softKeyRight = -7;
    public static final byte key1 = 49;
    public static final byte key2 = 50;
    public static final byte key3 = 51;
    public static final byte key4 = 52;
    public static final byte key5 = 53;
    public static final byte key6 = 54;
    public static final byte key7 = 55;
    public static final byte key8 = 56;
    public static final byte key9 = 57;
    /**
     * Menu command ids start at 1 and skip 13 and 14; they are a separate numbering from the idx
     * constants below.
     */
    public static final byte menuStart = 1;
    public static final byte menuHelp = 2;
    public static final byte menuRanking = 3;
    public static final byte menuAbout = 4;
    public static final byte menuExit = 5;
    public static final byte menuBack = 6;
    public static final byte menuOk = 7;
    public static final byte menuResume = 8;
    public static final byte menuPause = 9;
    public static final byte menuMusic = 10;
    public static final byte menuOn = 11;
    public static final byte menuOff = 12;
    public static final byte menuCancel = 15;
    public static final byte menuSave = 16;
    public static final byte menuLoad = 17;
    public static int respawnQueue[][] = new int[5][6];
    /**
     * Indices into menuLabels; its twelve entries cover exactly 0 to 11.
     */
    public static final byte idxStart = 0;
    public static final byte idxHelp = 1;
    public static final byte idxRanking = 2;
    public static final byte idxAbout = 3;
    public static final byte idxExit = 4;
    public static final byte idxBack = 5;
    public static final byte idxOk = 6;
    public static final byte idxResume = 7;
    public static final byte idxPause = 8;
    public static final byte idxMusic = 9;
    public static final byte idxOn = 10;
    public static final byte idxOff = 11;
    public static final String menuLabels[] = {
        "\u5F00\u59CB\u6E38\u620F", "\u5E2E    \u52A9", "\u6E38\u620F\u6392\u884C", "\u5173    \u4E8E", "\u7ED3    \u675F", "\u8FD4\u56DE", "\u786E\u5b9a", "\u6E38 \u620F \u6682 \u505C", "\u97F3\u4E50\uFF1A", "\u5F00", 
        "\u5173", "\u53D6\u6D88"
    };
    /**
     * In MIDP, 32 is the monospace face. smallFont is plain and small (style 0, size 8);
     * largeFont, set in the static block, is bold and large (style 1, size 16).
     */
    public static final Font smallFont = Font.getFont(32, 0, 8);
    public static final Font largeFont;
    public static boolean musicPlaying;
    /**
     * Guards the single stop-and-retry inside playMusic.
     */
    private static boolean musicRetrying;

    public static Player musicPlayer;
    public static boolean musicEnabled;
    public static byte musicTrack;
    public static byte stage;
    public static short spriteBuffer[];
    public static byte saveState;
    static {
        largeFont = Font.getFont(32, 1, 16);
        musicPlaying = false;
        musicTrack = 1;
        stage = 1;
        saveState = 0;
    }
}
