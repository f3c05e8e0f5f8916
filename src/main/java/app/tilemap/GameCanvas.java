/*
 * Runs a fixed-resolution (176x220) full-screen game on one canvas: a splash logo, a loading
 * screen, the main menu, a scrolling tile level and an animated pause menu with confirm, help and
 * mission pages. A background thread repaints at a paced frame rate, and paint picks what to draw
 * from gameState, while keyPressed and keyReleased turn raw key codes into small command numbers
 * routed by the same state. Loading also runs on that thread: while loading is set, run calls
 * loadGame when gameState is 4 and loadMenu otherwise. Each load releases the previous scene's
 * static lists, map, player or menu, then builds the new ones while advancing progress. Most state
 * is static, so the lists, map, player, cursors and respawn queue are shared with the other game
 * classes, and the pause sub-screens ignore keys until animY has slid to targetY.
 */
package app.tilemap;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so startThread can run this canvas's own run method as the game loop on
 * gameThread.
 */
public class GameCanvas extends Canvas implements Runnable {
	private static long frameStartTime;

	private static long frameTime;

	/**
	 * Minimum length of one frame in milliseconds, so the loop runs at most about 18 frames per
	 * second (1000 / 55).
	 */
	private static long frameDelay = 55L;

	public static boolean running = true;

	private static Thread gameThread;

	/**
	 * frameCount counts frames in the current second; when the second ends it is copied into fps
	 * and restarted.
	 */
	private static int frameCount;

	private static int fps;

	/**
	 * Selects the screen: 2 main menu, 4 playing the level, 5 pause options, 8 yes/no confirm, 11
	 * help pages, 17 mission pages.
	 */
	public static byte gameState = 2;

	private static byte loadStep = 5;

	public static boolean loading = true;

	/**
	 * Loading units done so far; drawLoading draws the bar 13 + progress * 5 pixels wide, so 24
	 * units give 133 pixels.
	 */
	public static byte progress = 0;

	public static byte maxProgress = 10;

	public static EnemyAi npcs;

	public static EnemyAi objects;

	public static EnemyAi bullets;

	public static EnemyAi effects;

	public static Sprite backTiles;

	public static Sprite frontTiles;

	public static EnemyAi levelObjects;

	public static EnemyAi particles;

	public static TileMap map;

	public static PlayScreen player;

	public static GameMenu menu;

	/**
	 * pageIndex is the page shown on the help or mission screen and pageCount is its page total;
	 * menuCursor picks one of the five pause rows (0-4) and subCursor picks yes (0) or no (1) on
	 * the confirm screen.
	 */
	public static byte pageIndex;

	public static byte menuCursor;

	public static byte pageCount;

	public static byte subCursor;

	public static byte confirmCursor;

	/**
	 * Shown by drawHelpScreen as pages of five 6-character lines, 30 characters per page.
	 */
	public static String helpText = "方向键上或数字键2为跳或下蹲状态起身，方向键下或数字键8为蹲下，方向键左或数字键4为向左移动，方向键右或数字键6为向右移动，数字键5为站立放屁,按住数字键5为攒屁，数字键7为上滑板或下滑板。左软键为确认或游戏中调出菜单，右软键为返回或取消.";

	public static int screenWidth;

	public static int screenHeight;

	public static int halfWidth;

	public static int halfHeight;

	public Image logoImage;

	public Image bboxImage;

	public Image loadingBgImage;

	public Image loadingImage;

	public Image logoScaledImage;

	public String mission1Text = "找寻电工手套→修好发电箱→找寻电子钥匙→开启电子门→驱动蒸汽发电机→开启电子门。";

	public String mission2Text = "取得电容→开启升降机→消灭机械坦克。";

	public String mission3Text = "找寻电子钥匙→开启电子门→通过容器启动第二组能源→升降梯启动→破坏发电箱→拔出电子钥匙→开启最后一道电子门。";

	public String mission4Text = "找寻电子钥匙→开启电子门→启动传送带→开启电子门→逃离房间.";

	public String mission5Text = "找寻电子钥匙→开启电子门→→消灭最终女王.";

	public int logoFrame;

	/**
	 * True until drawLogo reaches frame 80; while it is true, paint draws only the logo and run
	 * starts no load.
	 */
	boolean showingLogo = true;

	/**
	 * When set, loadGame reads the stored player values from Game.loadGameData before building the
	 * level, and clears the flag when it is done.
	 */
	public static boolean hasSave = false;

	/**
	 * targetY is where the selected pause row should slide to and animY is where it is now;
	 * animateMenu moves animY 3 pixels a frame toward targetY, and the pause screens ignore keys
	 * until the two are equal.
	 */
	public byte targetY = 0;

	public byte animY = 0;

	/**
	 * Offset of 0 to 3 pixels that drawScrollArrows cycles each frame to make the page arrows bob.
	 */
	public byte arrowFrame = 0;

	public static byte updateCount = 0;

	/**
	 * Index range of objects that drawVisibleObjects draws; lastVisible of 0 makes the next call
	 * rescan from firstVisible.
	 */
	public static int firstVisible = 0;

	public static int lastVisible = 0;

	/**
	 * Map x offset at the end of the last drawVisibleObjects call; comparing it with the current
	 * offset tells which way the view scrolled.
	 */
	public static int lastMemory = 0;

	public static byte spareFlagA = 0;

	public static byte spareFlagB = 0;

	public static long spareTimer = 0L;

	public static long spareStamp = 0L;

	/**
	 * Name of the last loadGame step reached; drawStatusText prints it.
	 */
	public static String loadingStatus = "";

	public static int levelTimer;

	public static int levelProgress;

	public static int levelEvents;

	/**
	 * Fixes the screen size to 176x220 regardless of the device and loads the splash images; if an
	 * image is missing, the stack trace is printed and drawLogo tries to load the images again.
	 */
	public GameCanvas() {
		screenWidth = 176;
		screenHeight = 220;
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		setFullScreenMode(true);
		try {
			logoImage = Image.createImage("/logo.png");
			bboxImage = Image.createImage("/bbox.png");
			logoScaledImage = Image.createImage("/Logo_176.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions from any screen are caught and printed together with the load flag and state, so
	 * a failing frame does not stop the game thread.
	 */
	protected void paint(Graphics g) {
		try {
			if (showingLogo) {
				drawLogo(g);
				return;
			}
			if (loading) {
				drawLoading(g);
				return;
			}
			switch (gameState) {
				case 2:
					menu.paint(g);
					break;
				case 4:
					drawMap(g);
					// Leaves green color and a full-view clip for whatever the platform draws
					// after this paint.
					g.setColor(0, 255, 0);
					g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
					break;
				case 5:
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
					drawOptionsMenu(g);
					break;
				case 8:
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
					drawConfirmMenu(g);
					break;
				case 11:
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
					drawHelpScreen(g);
					break;
				case 17:
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
					drawMissionScreen(g);
					break;
			}
		} catch (Exception e) {
			System.out.println("paint:" + e.toString() + ",load:" + loading + ",state:" + gameState);
		}
	}

	/**
	 * Prints loadingStatus in green at (30, 50) over the whole screen.
	 */
	public void drawStatusText(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0, 255, 0);
		g.drawString(loadingStatus, 30, 50, 0);
	}

	/**
	 * Starts the loop only once; gameThread is never reset here, so later calls do nothing.
	 */
	public void startThread() {
		try {
			if (gameThread == null) {
				gameThread = new Thread(this);
				running = true;
				gameThread.start();
			}
		} catch (Exception e) {
			System.out.println("start:" + e.toString());
		}
	}

	/**
	 * Each pass optionally runs a pending load, repaints synchronously, waits out the rest of
	 * frameDelay and counts frames.
	 */
	public void run() {
		frameStartTime = System.currentTimeMillis();
		while (running) {
			frameTime = System.currentTimeMillis();
			if (!showingLogo)
				if (loading) {
					// running is cleared before the load, and only loadGame or loadMenu set it
					// again when they finish, so the loop ends if a load throws before its end.
					running = false;
					if (gameState == 4) {
						loadGame();
					} else {
						loadMenu();
					}
				}
			repaint();
			// serviceRepaints blocks until paint has run, so frame pacing counts the drawing time
			// too.
			serviceRepaints();
			// Yields in a loop instead of sleeping; for example, if a frame took 20 ms, the loop
			// yields for about another 35 ms.
			while (System.currentTimeMillis() - frameTime < frameDelay){
				Thread.yield();
			}
			// When a second has passed, fps gets the count so far; the frame that rolls the second
			// over is not itself counted.
			if (System.currentTimeMillis() - frameStartTime >= 1000L) {
				fps = frameCount;
				frameCount = 0;
				frameStartTime = System.currentTimeMillis();
				continue;
			}
			frameCount++;
		}
	}

	/**
	 * Draws the loading background and a bar whose length grows with progress, with loadingImage
	 * riding on the bar's right end.
	 */
	public void drawLoading(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 220);
		try {
			if (loadingBgImage == null)
				loadingImage = Image.createImage("/loading2.png");
			// Fills 26-pixel horizontal bands starting at y -15, each slightly lighter than the
			// last, then a checkerboard of squares shifted by one square on odd rows;
			// drawBackground uses the same pattern.
			int step = 0;
			for (int i = -15; i < 220; i += 26) {
				g.setColor(25 + step, 158, 75 + step * 11);
				g.fillRect(0, i, 176, 26);
				step++;
			}
			step = 0;
			for (int j = -15; j < 220; j += 26) {
				for (int i = -15; i < 220; i += 52) {
					g.setColor(89 + step * 3, 212, 86 + step * 12);
					if (step % 2 == 0) {
						g.fillRect(i, j, 26, 26);
					} else {
						g.fillRect(i - 26, j, 26, 26);
					}
				}
				step++;
			}
			// Stacks thin strips of four colors between y 165 and 180 into one bar; for example,
			// progress 10 gives a width of 63 pixels and puts loadingImage at x 50.
			g.setColor(173, 87, 10);
			g.fillRect(0, 165, 13 + progress * 5, 1);
			g.fillRect(0, 180, 13 + progress * 5, 1);
			g.setColor(228, 175, 15);
			g.fillRect(0, 166, 13 + progress * 5, 2);
			g.fillRect(0, 178, 13 + progress * 5, 2);
			g.setColor(241, 230, 51);
			g.fillRect(0, 168, 13 + progress * 5, 3);
			g.fillRect(0, 176, 13 + progress * 5, 2);
			g.setColor(254, 248, 142);
			g.fillRect(0, 171, 13 + progress * 5, 5);
			g.drawImage(loadingImage, 0 + progress * 5, 156, 0);
			g.setColor(255, 255, 255);
			g.drawString("载 入 中....", 54, 93, 0);
			// Asks for the next paint itself, because while a load runs the game thread is inside
			// loadGame and its loop calls no repaint.
			repaint();
		} catch (Exception e) {
			System.out.println("loading...:" + e.toString());
		}
	}

	/**
	 * Maps a key to a command number, then acts on it according to gameState; all keys are ignored
	 * while loading.
	 */
	public void keyPressed(int keyCode) {

		if (loading)
			return;

		// Unmatched keys stay 0, which none of the pause-screen branches react to.
		int key = 0;
		if (keyCode == Game.upKey || keyCode == Game.key2) {
			key = 1;
		} else if (keyCode == Game.downKey || keyCode == Game.key8) {
			key = 2;
		} else if (keyCode == Game.leftKey || keyCode == Game.key4) {
			key = 3;
		} else if (keyCode == Game.rightKey || keyCode == Game.key6) {
			key = 4;
		}
		else if (keyCode == Game.key7) {
			key = 6;
		} else if (keyCode == Game.key9) {
			key = 7;
		} else if (keyCode == Game.key5) {
			key = 5;
		} else if (keyCode == Game.softKeyLeft) {
			key = 10;
		} else if (keyCode == Game.fireKey) {
			key = 12;
		} else if (keyCode == Game.softKeyRight) {
			key = 11;
		} else if (keyCode == Game.key1) {
			key = 15;
		}
		switch (gameState) {
			case 2:
				menu.handleKey(key);
				break;
			case 4:
				player.setCommand(key);
				break;
			case 5:
				// Key presses are dropped while a row is still sliding, so a state change cannot
				// start mid-animation.
				if (animY != targetY)
					return;
				// The cursor wraps around, so down from row 4 goes to 0 and up from row 0 goes to
				// 4.
				if (key == 2) {
					menuCursor = (byte) (menuCursor + 1);
					if (menuCursor > 4)
						menuCursor = 0;
				} else if (key == 1) {
					menuCursor = (byte) (menuCursor - 1);
					if (menuCursor < 0)
						menuCursor = 4;
				} else if (key == 5 || key == 10 || key == 12) {
					// Each sub-screen slides its row up to y 44: row r's bar sits at 64 + r * 20
					// and targetY is (r + 1) * 20, so row 3 gives 124 - 80.
					switch (menuCursor) {
						case 0:
							targetY = 20;
							gameState = 17;
							break;
						case 1:
							targetY = 40;
							gameState = 8;
							break;
						case 2:
							// Row 2 only toggles the music flag and stays on this screen; the
							// setting is applied and saved when the player leaves with key 11.
							if (Game.musicEnabled) {
								Game.musicEnabled = false;
								break;
							}
							Game.musicEnabled = true;
							break;
						case 3:
							targetY = 80;
							gameState = 11;
							break;
						case 4:
							targetY = 100;
							gameState = 8;
							break;
					}
				} else if (key == 11) {
					Game.playMusic();
					Game.saveMusicSetting();
					gameState = 4;
					menuCursor = 0;
				}
				break;
			case 8:
				if (animY != targetY)
					return;
				// The two rows wrap, so up from 0 goes to 1.
				if (key == 1) {
					subCursor = (byte) (subCursor - 1);
					if (subCursor < 0)
						subCursor = 1;
				} else if (key == 2) {
					subCursor = (byte) (subCursor + 1);
					if (subCursor > 1)
						subCursor = 0;
				} else if (key == 5 || key == 10 || key == 12) {
					// Yes on row 4 sets loading and state 2, so the next run pass calls loadMenu
					// and releases the level.
					if (menuCursor == 4) {
						if (subCursor == 0) {
							gameState = 2;
							GameMenu.scene = 3;
							Game.score = 0;
							loading = true;
							targetY = 0;
							subCursor = 0;
							animY = 0;
							menuCursor = 0;
						} else {
							targetY = 0;
							subCursor = 0;
						}
					} else if (menuCursor == 1) {
						// Yes on row 1 restores three lives, clears the score, flags the player as
						// revived and returns straight to play without reloading the level.
						if (subCursor == 0) {
							player.lives = 3;
							Game.score = 0;
							player.revived = true;
							targetY = 0;
							subCursor = 0;
							animY = 0;
							menuCursor = 0;
							Game.playMusic();
							gameState = 4;
						} else {
							targetY = 0;
							subCursor = 0;
						}
					}
				} else if (key == 11) {
					// Setting targetY to 0 slides the row back down; when it arrives, animateMenu
					// switches gameState back to 5.
					targetY = 0;
					subCursor = 0;
				}
				break;
			case 11:
				if (animY != targetY)
					return;
				// Paging clamps at both ends instead of wrapping, so left on page 0 stays on page
				// 0.
				if (key == 3) {
					pageIndex = (byte) (pageIndex - 1);
					if (pageIndex < 0)
						pageIndex = 0;
				}
				if (key == 4) {
					pageIndex = (byte) (pageIndex + 1);
					if (pageIndex > pageCount - 1)
						pageIndex = (byte) (pageCount - 1);
				}
				// Back only starts the slide down; the state changes to 5 once animateMenu reaches
				// 0.
				if (key == 11)
					targetY = 0;
				break;
			case 17:
				if (animY != targetY)
					return;
				if (key == 3) {
					pageIndex = (byte) (pageIndex - 1);
					if (pageIndex < 0)
						pageIndex = 0;
				}
				if (key == 4) {
					pageIndex = (byte) (pageIndex + 1);
					if (pageIndex > pageCount - 1)
						pageIndex = (byte) (pageCount - 1);
				}
				if (key == 11)
					targetY = 0;
				break;
		}
	}

	/**
	 * Release events matter only while playing; they send stop commands 8 (left), 9 (right), 13
	 * (up), 14 (down) and 16 (key 5 or fire) to the player.
	 */
	protected void keyReleased(int keyCode) {
		if (loading)
			return;
		if (gameState == 4)
			if (keyCode == Game.leftKey || keyCode == Game.key4) {
				player.setCommand(8);
			} else if (keyCode == Game.rightKey || keyCode == Game.key6) {
				player.setCommand(9);
			} else if (keyCode == Game.upKey || keyCode == Game.key2) {
				player.setCommand(13);
			} else if (keyCode == Game.downKey || keyCode == Game.key8) {
				player.setCommand(14);
			} else if (keyCode == Game.key5 || keyCode == Game.fireKey) {
				player.setCommand(16);
			}
	}

	/**
	 * Clamps the scroll, then draws in layer order: tiles, effects, objects in view, the player's
	 * entries, particles, npcs, bullets and finally the player; queued respawns run after the
	 * drawing.
	 */
	public void drawMap(Graphics g) {
		TileMap.clampScroll();
		TileMap.paint(g);
		drawObjectList(effects, g);
		drawVisibleObjects(g);
		// With the flag true, drawObjects walks the player's entries and does not read the list
		// passed in.
		drawObjects(g, bullets, true);
		drawObjectList(particles, g);
		drawObjects(g, npcs, false);
		drawObjectList(bullets, g);
		player.paint(g);
		spawnPending();
		g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
	}

	/**
	 * Adds to progress and requests a repaint so the loading bar can grow while loadGame is still
	 * running.
	 */
	public void addProgress(int amount) {
		progress += amount;
		repaint();
	}

	/**
	 * Builds a level for Game.musicTrack; the order is release old data, read any save, load sound
	 * banks, load map and sprite data, create or reset the player, then fill the runtime lists.
	 */
	private void loadGame() {
		try {
			progress = 0;
			repaint();
			// Coming from the main menu: its images are dropped and a fresh game starts at level 1
			// with a zero score.
			if (menu != null) {
				menu.releaseImages();
				menu = null;
				Game.musicTrack = 1;
				Game.saveState = 0;
				Game.score = 0;
				System.gc();
			}
			int score = 0;
			int level = 0;
			byte lives = 0;
			byte health = 0;
			short ammo = 0;
			byte maxPower = 0;
			String str = "";
			// Coming from a level: every list and the map are cleared and dropped before the next
			// level is built, and Game.saveGame runs after the release.
			if (player != null) {
				Game.stopMusic();
				SoundPlayer.keepPlayerBank(true);
				npcs.clear();
				backTiles.clear();
				frontTiles.clear();
				levelObjects.clear();
				objects.clear();
				bullets.clear();
				effects.clear();
				particles.clear();
				TileMap.release();
				npcs = null;
				backTiles = null;
				frontTiles = null;
				levelObjects = null;
				objects = null;
				bullets = null;
				effects = null;
				particles = null;
				map = null;
				Game.saveGame();
				System.gc();
			} else if (hasSave) {
				// The save string is fixed width: one digit level, one digit lives, three digits
				// health, one digit max power, two digits power, then the score; for example,
				// "13050215" + "1200" gives level 1, 3 lives, 50 health, 2 max power, 15 power and
				// a score of 1200. A shorter or non-digit string throws and aborts the load.
				str = Game.loadGameData();
				System.out.println(str);
				System.out.println("level:" + str.substring(0, 1));
				Game.musicTrack = (byte) Integer.parseInt(str.substring(0, 1));
				System.out.println("life:" + str.substring(1, 2));
				lives = (byte) Integer.parseInt(str.substring(1, 2));
				System.out.println("php:" + str.substring(2, 5));
				health = (byte) Integer.parseInt(str.substring(2, 5));
				System.out.println("pmpMax:" + str.substring(5, 6));
				maxPower = (byte) Integer.parseInt(str.substring(5, 6));
				System.out.println("pmp:" + str.substring(6, 8));
				ammo = (short) Integer.parseInt(str.substring(6, 8));
				System.out.println("numeric:" + str.substring(8, str.length()));
				Game.score = Integer.parseInt(str.substring(8, str.length()));
			}
			addProgress(2);
			// The bank count matches the banks loaded below, bank 0 included: 9 for level 1 (banks
			// 0-8), 11 for levels 2 and 5, and 10 for levels 3 and 4.
			switch (Game.musicTrack) {
				case 1:
					SoundPlayer.setBankCount(9);
					break;
				case 2:
					SoundPlayer.setBankCount(11);
					break;
				case 3:
					SoundPlayer.setBankCount(10);
					break;
				case 4:
					SoundPlayer.setBankCount(10);
					break;
				case 5:
					SoundPlayer.setBankCount(11);
					break;
			}
			addProgress(2);
			// Each bank is loaded between openPack and closePack of the file with the same name;
			// bank 0 is loaded only when no player exists yet.
			Assets.openPack("superman.MID");
			if (player == null) {
				Assets.loadScript("superman.exp");
				SoundPlayer.loadBank("superman", 0);
			}
			Assets.closePack();
			addProgress(1);
			loadingStatus = "begin";
			switch (Game.musicTrack) {
				case 1:
					Assets.openPack("magiceye.MID");
					SoundPlayer.loadBank("magiceye", 1);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("101.MID");
					SoundPlayer.loadBank("101", 2);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("602.MID");
					SoundPlayer.loadBank("602", 3);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("601.MID");
					SoundPlayer.loadBank("601", 4);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("soldier.MID");
					SoundPlayer.loadBank("soldier", 5);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("603.MID");
					SoundPlayer.loadBank("603", 6);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("zhishi.MID");
					SoundPlayer.loadBank("zhishi", 7);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("YEAH.MID");
					SoundPlayer.loadBank("YEAH", 8);
					Assets.closePack();
					addProgress(1);
					break;
				case 2:
					Assets.openPack("magiceye.MID");
					SoundPlayer.loadBank("magiceye", 1);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("201.MID");
					SoundPlayer.loadBank("201", 2);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("602.MID");
					SoundPlayer.loadBank("602", 3);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("601.MID");
					SoundPlayer.loadBank("601", 4);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("soldier.MID");
					SoundPlayer.loadBank("soldier", 5);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("603.MID");
					SoundPlayer.loadBank("603", 6);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("tankdown.MID");
					SoundPlayer.loadBank("tankdown", 7);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("tankup.MID");
					SoundPlayer.loadBank("tankup", 8);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("zhishi.MID");
					SoundPlayer.loadBank("zhishi", 9);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("YEAH.MID");
					SoundPlayer.loadBank("YEAH", 10);
					Assets.closePack();
					addProgress(1);
					break;
				case 3:
					Assets.openPack("magiceye.MID");
					SoundPlayer.loadBank("magiceye", 1);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("301.MID");
					SoundPlayer.loadBank("301", 2);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("602.MID");
					SoundPlayer.loadBank("602", 3);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("601.MID");
					SoundPlayer.loadBank("601", 4);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("soldier.MID");
					SoundPlayer.loadBank("soldier", 5);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("603.MID");
					SoundPlayer.loadBank("603", 6);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("major.MID");
					SoundPlayer.loadBank("major", 7);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("zhishi.MID");
					SoundPlayer.loadBank("zhishi", 8);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("YEAH.MID");
					SoundPlayer.loadBank("YEAH", 9);
					Assets.closePack();
					addProgress(1);
					break;
				case 4:
					Assets.openPack("magiceye.MID");
					SoundPlayer.loadBank("magiceye", 1);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("401.MID");
					SoundPlayer.loadBank("401", 2);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("602.MID");
					SoundPlayer.loadBank("602", 3);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("601.MID");
					SoundPlayer.loadBank("601", 4);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("soldier.MID");
					SoundPlayer.loadBank("soldier", 5);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("603.MID");
					SoundPlayer.loadBank("603", 6);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("major.MID");
					SoundPlayer.loadBank("major", 7);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("zhishi.MID");
					SoundPlayer.loadBank("zhishi", 8);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("YEAH.MID");
					SoundPlayer.loadBank("YEAH", 9);
					Assets.closePack();
					addProgress(1);
					break;
				case 5:
					Assets.openPack("magiceye.MID");
					SoundPlayer.loadBank("magiceye", 1);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("401.MID");
					SoundPlayer.loadBank("401", 2);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("602.MID");
					SoundPlayer.loadBank("602", 3);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("601.MID");
					SoundPlayer.loadBank("601", 4);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("soldier.MID");
					SoundPlayer.loadBank("soldier", 5);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("603.MID");
					SoundPlayer.loadBank("603", 6);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("major.MID");
					SoundPlayer.loadBank("major", 7);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("zhishi.MID");
					SoundPlayer.loadBank("zhishi", 8);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("YEAH.MID");
					SoundPlayer.loadBank("YEAH", 9);
					Assets.closePack();
					addProgress(1);
					Assets.openPack("boss.MID");
					SoundPlayer.loadBank("boss", 10);
					Assets.closePack();
					addProgress(1);
					break;
			}
			loadingStatus = "npcend";
			addProgress(4);
			// Any map still held is released before a new TileMap is made, so two maps are never
			// kept at once.
			if (map != null) {
				TileMap.release();
				map = null;
				System.gc();
			}
			addProgress(1);
			// These lists must exist before loadSprites, which fills them from npc.obl inside the
			// level pack opened next.
			backTiles = new Sprite(false);
			levelObjects = new EnemyAi(true);
			frontTiles = new Sprite(false);
			map = new TileMap(176, 220, 16);
			addProgress(1);
			loadingStatus = "mapbegin";
			Assets.openPack("level" + Game.musicTrack + ".MID");
			loadingStatus = "openmap";
			TileMap.loadLevel("level" + Game.musicTrack + ".map");
			loadingStatus = "loadmap";
			TileMap.loadSprites("npc.obl", backTiles, levelObjects, frontTiles);
			loadingStatus = "oblend";
			Assets.closePack();
			addProgress(4);
			// A new player is made on the first level; otherwise the existing one is reset with
			// false and kept.
			if (player == null) {
				player = new PlayScreen(true);
			} else {
				player.reset(false);
			}
			// Saved values are applied after the player exists, overriding what the constructor or
			// reset set.
			if (hasSave) {
				player.lives = lives;
				player.stamina = health;
				player.maxPower = maxPower;
				player.power = ammo;
			}
			// initObjects builds the runtime lists from levelObjects, so it must follow
			// loadSprites.
			initObjects();
			addProgress(1);
			Game.loadMusicSetting();
			Game.playMusic();
			Game.saveMusicSetting();
			// A state of 5 is kept, so if the canvas was hidden during the load the game starts
			// paused.
			if (gameState != 4 && gameState != 5)
				gameState = 4;
			// Clearing hasSave keeps the next level from parsing the save string again.
			hasSave = false;
			loading = false;
			running = true;
			System.gc();
		} catch (Exception e) {
			System.out.println("loadGame:" + e.toString());
		}
	}

	private static void releaseList(EnemyAi e) {
		if (e != null) {
			e.clear();
			e = null;
		}
	}

	/**
	 * Rebuilds the npc, object, bullet, effect and particle lists with fixed capacities (35, 70,
	 * 20, 5 and 10) and sorts each levelObjects entry into one of them.
	 */
	public static void initObjects() {
		if (npcs != null) {
			npcs.clear();
			objects.clear();
			bullets.clear();
			effects.clear();
			particles.clear();
			npcs = null;
			objects = null;
			bullets = null;
			effects = null;
			particles = null;
		}
		npcs = new EnemyAi(true);
		npcs.setCapacity(35);
		objects = new EnemyAi(true);
		objects.setCapacity(70);
		bullets = new EnemyAi(true);
		bullets.setCapacity(20);
		effects = new EnemyAi(true);
		effects.setCapacity(5);
		particles = new EnemyAi(true);
		particles.setCapacity(10);
		// drawVisibleObjects keeps its range between frames; a new list starts it from the start.
		firstVisible = lastVisible = lastMemory = 0;
		// Clears the first five respawn rows so entries left from the previous level do not spawn.
		for (int i = 0; i < 5; i++)
			Game.respawnQueue[i][0] = 0;
		byte npcCount = 0, objectCount = 0, trapCount = 0;
		// types below 100 (and 601 with sub type 10) are npcs; the rest are traps or objects
		for (int j = 0; j < levelObjects.size(); j++) {
			// For example, type 50 or type 601 with sub type 10 goes to npcs, type 601 with sub
			// type 9 or 91 and type 604 go to effects, and type 601 with sub type 3 goes to
			// objects.
			if (levelObjects.getId(j) >= 100 && (levelObjects.getId(j) != 601 || levelObjects.getZid(j) != 10)) {
				if (levelObjects.getId(j) == 601 && (levelObjects.getZid(j) == 9 || levelObjects.getZid(j) == 91) || levelObjects.getId(j) == 604) {
					trapCount++;
					effects.spawn(levelObjects.getX(j), levelObjects.getY(j), levelObjects.getId(j), levelObjects.getZid(j), (byte)0, false, (byte)0, (byte)0, levelObjects.getVariant(j), levelObjects.getKind(j));
				} else {
					objectCount++;
					// Type 603 is spawned with fixed sub type and params of 1 rather than the
					// values stored for it.
					if (levelObjects.getId(j) == 603) {
						objects.spawn(levelObjects.getX(j), levelObjects.getY(j), (short)603, (byte)1, (byte)0, false, (byte)1, (byte)1, (byte)1, (byte)1);
					} else {
						objects.spawn(levelObjects.getX(j), levelObjects.getY(j), levelObjects.getId(j), levelObjects.getZid(j), (byte)0, false, (byte)0, (byte)0, levelObjects.getVariant(j), levelObjects.getKind(j));
					}
				}
			} else {
				npcCount++;
				npcs.spawn(levelObjects.getX(j), levelObjects.getY(j), levelObjects.getId(j), levelObjects.getZid(j), (byte)0, false, (byte)0, (byte)0, levelObjects.getVariant(j), levelObjects.getKind(j));
			}
		}
		System.out.println("back:" + backTiles.size());
		System.out.println("front:" + frontTiles.size());
		System.out.println("npc:" + npcCount);
		System.out.println("jiguan:" + trapCount);
		System.out.println("objcet:" + objectCount);
	}

	/**
	 * Drops every level list, the map and the player, keeps no player bank, and builds a fresh
	 * GameMenu in state 2.
	 */
	private void loadMenu() {
		try {
			progress = 0;
			repaint();
			Game.stopMusic();
			if (player != null) {
				SoundPlayer.keepPlayerBank(false);
				npcs.clear();
				objects.clear();
				bullets.clear();
				effects.clear();
				particles.clear();
				levelObjects.clear();
				player.releaseImages();
				player.clear();
				TileMap.release();
				player = null;
				npcs = null;
				objects = null;
				bullets = null;
				effects = null;
				particles = null;
				levelObjects = null;
				map = null;
				System.gc();
			}
			addProgress(5);
			menu = new GameMenu();
			loading = false;
			running = true;
			gameState = 2;
			System.gc();
		} catch (Exception e) {
			System.out.println("loadMenu:" + e.toString());
		}
	}

	// spawns queued entries once they are outside the view range; empty slots are passed over
	public void spawnPending() {
		// Rows of respawnQueue hold x, y, type, sub type, and two params. An x of 0 marks an empty
		// row.
		for (int i = 0; i < Game.respawnQueue.length; i++) {
			if (Game.respawnQueue[i][0] == 0)
				continue;
			// Only rows whose x range of 20 pixels either way lies more than one screen width
			// beyond the 176-pixel view are spawned: left of -176 or right of 352 in view
			// coordinates.
			if (TileMap.relativeX(Game.respawnQueue[i][0] + 20) >= -176 &&
					TileMap.relativeX(Game.respawnQueue[i][0] - 20) <= 352)
				continue;
			npcs.spawn(Game.respawnQueue[i][0], Game.respawnQueue[i][1], (short)Game.respawnQueue[i][2], (byte)Game.respawnQueue[i][3], (byte)0, false, (byte)0, (byte)0, (byte)Game.respawnQueue[i][4], (byte)Game.respawnQueue[i][5]);
			// The row is zeroed after spawning, so EnemyAi can queue the next death there.
			Game.respawnQueue[i][0] = 0;
		}
	}

	protected void showNotify() {}

	/**
	 * Hiding the canvas during play stops the music and moves to the pause screen, so play resumes
	 * only when the player presses back.
	 */
	protected void hideNotify() {
		if (gameState == 4) {
			Game.stopMusic();
			gameState = 5;
		}
	}

	/**
	 * Draws the five pause rows as orange bars 20 pixels apart, the sound row's on or off word and
	 * two small markers on the selected row.
	 */
	private void drawOptionsMenu(Graphics g) {
		// Resetting the page here makes the help and mission screens always open on their first
		// page.
		pageIndex = 0;
		g.setColor(216, 216, 216);
		drawBackground(g);
		g.setFont(Game.smallFont);
		g.drawImage(player.pauseImage, 26, 30, 0);
		g.setColor(253, 142, 66);
		g.fillRect(37, 64, 103, 18);
		g.fillRect(37, 84, 103, 18);
		g.fillRect(37, 104, 103, 18);
		g.fillRect(37, 124, 103, 18);
		g.fillRect(37, 144, 103, 18);
		g.setColor(255, 255, 255);
		g.setFont(Game.smallFont);
		g.drawString(" 任务提示", 54, 63, 0);
		g.drawString(" 初始本关", 54, 83, 0);
		g.drawString(" 声音：", 54, 103, 0);
		if (Game.musicEnabled) {
			g.drawString("开", 99, 106, 0);
		} else {
			g.drawString("关", 99, 106, 0);
		}
		g.drawString(" 游戏帮助", 54, 123, 0);
		g.drawString(" 退出游戏", 54, 143, 0);
		g.drawImage(player.pauseSelectedImage, 36, 42, 0);
		// Markers sit 8 pixels into the 18-pixel bar; for example, menuCursor 2 puts them at y
		// 112, inside the bar at 104.
		g.fillRect(38, 72 + menuCursor * 20, 5, 2);
		g.fillRect(132, 72 + menuCursor * 20, 5, 2);
		drawFooterText(g, (byte)0);
	}

	/**
	 * Slides the help row up, and draws the page text, footer and arrows only once it has arrived
	 * at a nonzero target.
	 */
	private void drawHelpScreen(Graphics g) {
		drawBackground(g);
		g.drawImage(player.pauseImage, 26, 30, 0);
		g.setFont(Game.smallFont);
		g.setColor(253, 142, 66);
		g.fillRect(37, 124 - animY, 103, 18);
		g.setColor(255, 255, 255);
		g.drawString(" 游戏帮助", 54, 123 - animY, 0);
		g.drawImage(player.pauseSelectedImage, 36, 42, 0);
		animateMenu();
		if (targetY != animY || targetY == 0)
			return;
		// Rounds up to whole 30-character pages; for example, 100 characters give 100 / 30 = 3
		// pages, and since 90 < 100 the count becomes 4.
		pageCount = (byte)(helpText.length() / 6 / 5);
		if (pageCount * 6 * 5 < helpText.length())
			pageCount++;
		g.setColor(255, 255, 255);
		drawWrappedText(g, helpText, (byte)6, 43, 67, 0 + pageIndex * 5, 4 + pageIndex * 5);
		drawFooterText(g, (byte)1);
		drawScrollArrows(g);
	}

	/**
	 * Slides up whichever row was chosen, restart for menuCursor 1 and quit otherwise, then shows
	 * yes and no bars once it has settled.
	 */
	private void drawConfirmMenu(Graphics g) {
		drawBackground(g);
		g.drawImage(player.pauseImage, 26, 30, 0);
		g.setFont(Game.smallFont);
		if (menuCursor == 1) {
			g.setColor(253, 142, 66);
			g.fillRect(37, 84 - animY, 103, 18);
			g.setColor(255, 255, 255);
			g.drawString(" 初始本关", 54, 83 - animY, 0);
		} else {
			g.setColor(253, 142, 66);
			g.fillRect(37, 144 - animY, 103, 18);
			g.setColor(255, 255, 255);
			g.drawString(" 退出游戏", 54, 143 - animY, 0);
		}
		g.drawImage(player.pauseSelectedImage, 36, 42, 0);
		animateMenu();
		if (targetY != animY || targetY == 0)
			return;
		g.setColor(253, 142, 66);
		g.fillRect(37, 64, 103, 18);
		g.fillRect(37, 84, 103, 18);
		g.setColor(255, 255, 255);
		g.drawString("是", 80, 63, 0);
		g.drawString("否", 80, 83, 0);
		g.fillRect(38, 72 + subCursor * 20, 5, 2);
		g.fillRect(132, 72 + subCursor * 20, 5, 2);
	}

	/**
	 * Shows the mission text for the current level in 30-character pages, as drawHelpScreen does.
	 */
	private void drawMissionScreen(Graphics g) {
		drawBackground(g);
		g.setFont(Game.smallFont);
		g.drawImage(player.pauseImage, 26, 30, 0);
		g.setColor(253, 142, 66);
		g.fillRect(37, 64 - animY, 103, 18);
		g.setColor(255, 255, 255);
		g.drawString(" 任务提示", 54, 63 - animY, 0);
		g.drawImage(player.pauseSelectedImage, 36, 42, 0);
		animateMenu();
		if (targetY != animY || targetY == 0)
			return;
		// A level outside 1-5 leaves the length at 0, which gives zero pages and no text.
		int textLength = 0;
		switch (Game.musicTrack) {
			case 1:
				textLength = mission1Text.length();
				break;
			case 2:
				textLength = mission2Text.length();
				break;
			case 3:
				textLength = mission3Text.length();
				break;
			case 4:
				textLength = mission4Text.length();
				break;
			case 5:
				textLength = mission5Text.length();
				break;
		}
		pageCount = (byte)(textLength / 6 / 5);
		if (pageCount * 6 * 5 < textLength)
			pageCount++;
		switch (Game.musicTrack) {
			case 1:
				drawWrappedText(g, mission1Text, (byte)6, 43, 67, 0 + pageIndex * 5, 4 + pageIndex * 5);
				break;
			case 2:
				drawWrappedText(g, mission2Text, (byte)6, 43, 67, 0 + pageIndex * 5, 4 + pageIndex * 5);
				break;
			case 3:
				drawWrappedText(g, mission3Text, (byte)6, 43, 67, 0 + pageIndex * 5, 4 + pageIndex * 5);
				break;
			case 4:
				drawWrappedText(g, mission4Text, (byte)6, 43, 67, 0 + pageIndex * 5, 4 + pageIndex * 5);
				break;
			case 5:
				drawWrappedText(g, mission5Text, (byte)6, 43, 67, 0 + pageIndex * 5, 4 + pageIndex * 5);
				break;
		}
		drawFooterText(g, (byte)1);
		drawScrollArrows(g);
	}

	/**
	 * Type 0 draws both the ok and back labels, type 1 only back on the right and type 2 only ok
	 * on the left, 25 pixels above the bottom.
	 */
	private void drawFooterText(Graphics g, byte type) {
		g.setColor(255, 255, 255);
		g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
		switch (type) {
			case 0:
				g.drawString(Game.menuLabels[Game.idxOk], 5, TileMap.getViewHeight() - 25, 0);
				g.drawString(Game.menuLabels[Game.idxBack], TileMap.getViewWidth() - 30, TileMap.getViewHeight() - 25, 0);
				break;
			case 1:
				g.drawString(Game.menuLabels[Game.idxBack], TileMap.getViewWidth() - 30, TileMap.getViewHeight() - 25, 0);
				break;
			case 2:
				g.drawString(Game.menuLabels[Game.idxOk], 5, TileMap.getViewHeight() - 25, 0);
				break;
		}
	}

	/**
	 * Cuts text into lines of lineWidth characters and draws lines start through end inclusive, 20
	 * pixels apart from y.
	 */
	private void drawWrappedText(Graphics g, String text, byte lineWidth, int x, int y, int start, int end) {
		g.setColor(255, 255, 255);
		g.setFont(Game.smallFont);
		g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight() - 5);
		for (int i = start; i < text.length() / lineWidth + 1; i++) {
			if (i == text.length() / lineWidth) {
				// the last line is empty when the length is a multiple of the line width
				if (i * lineWidth < text.length())
					g.drawString(text.substring(i * lineWidth, text.length()), x, y + (i - start) * 20, 0);
			} else {
				g.drawString(text.substring(i * lineWidth, lineWidth * (1 + i)), x, y + (i - start) * 20, 0);
			}
			// The check comes after drawing, so line end is still drawn.
			if (i >= end)
				break;
		}
	}

	/**
	 * Fills the screen white and leaves the clip on the top-left quarter; the drawing that follows
	 * in drawLogo sets its own clip first.
	 */
	private void clearScreen(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, halfWidth, halfHeight);
	}

	/**
	 * Plays the splash by frame number: frames 1-39 show the first logo, 40-49 reveal the second
	 * in bands, 50-79 show it whole, and at frame 80 the images are dropped and the splash ends.
	 */
	public void drawLogo(Graphics g) {
		try {
			if (logoImage == null) {
				logoImage = Image.createImage("/logo.png");
				bboxImage = Image.createImage("/bbox.png");
			}
			clearScreen(g);
			logoFrame++;
			if (logoFrame < 40) {
				drawClipped(g, logoImage, halfWidth - 58, halfHeight - 65, 0, 0, 116, 60);
				// The 17-pixel strip under the logo grows 4 pixels a frame; for example, frame 20
				// shows 80 of its 116 pixels.
				drawClipped(g, logoImage, halfWidth - 58, halfHeight + 5, 0, 60, logoFrame * 4, 17);
			} else {
				clearScreen(g);
				if (logoFrame < 50) {
					for (int k = 1; k < 11; k++) {
						// Ten bands, 10 pixels apart, each grow upward by one pixel a frame, so
						// frame 45 shows 5 rows above each band line; the image is centered on a
						// 208-pixel height.
						g.setClip((176 - logoScaledImage.getWidth()) / 2, (208 - logoScaledImage.getHeight()) / 2 + k * 10 - (logoFrame - 40), 176, logoFrame - 40);
						g.drawImage(logoScaledImage, (176 - logoScaledImage.getWidth()) / 2, (208 - logoScaledImage.getHeight()) / 2, 0);
					}
				} else {
					g.setClip(0, 0, 176, 220);
					g.drawImage(logoScaledImage, (176 - logoScaledImage.getWidth()) / 2, (208 - logoScaledImage.getHeight()) / 2, 0);
				}
				g.setClip(0, 0, 176, 220);
				// Anchor 3 is HCENTER | VCENTER, so the box image is centered on (44, 55).
				g.drawImage(bboxImage, halfWidth >> 1, halfHeight >> 1, 3);
			}
			if (logoFrame >= 80) {
				logoImage = null;
				bboxImage = null;
				logoScaledImage = null;
				showingLogo = false;
				System.gc();
			}
		} catch (Exception e) {
			System.out.println("showLogo error");
		}
	}

	/**
	 * Draws only the w x h region at (srcX, srcY) of img at (destX, destY) by clipping to the
	 * destination and shifting the image, then restores the full-screen clip.
	 */
	public static void drawClipped(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int w, int h) {
		g.setClip(destX, destY, w, h);
		g.drawImage(img, destX - srcX, destY - srcY, 0);
		resetClip(g);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Steps animY by 3 pixels toward targetY and snaps it once within 3 pixels; for example, 0
	 * toward 20 goes 3, 6, ..., 18, 21, then snaps to 20.
	 */
	public void animateMenu() {
		if (targetY > animY) {
			animY += 3;
		} else if (targetY < animY && animY - targetY > 3) {
			animY -= 3;
		} else if (Math.abs(targetY - animY) <= 3) {
			animY = targetY;
			if (animY == 0)
				gameState = 5;
		}
	}

	/**
	 * Draws the same banded and checkered backdrop as drawLoading, clipped to the whole screen,
	 * and leaves the color white.
	 */
	public void drawBackground(Graphics g) {
		g.setClip(0, 0, 176, 220);
		int step = 0;
		for (int j = -15; j < 220; j += 26) {
			g.setColor(25 + step, 158, 75 + step * 11);
			g.fillRect(0, j, 176, 26);
			step++;
		}
		step = 0;
		for (int k = -15; k < 220; k += 26) {
			for (int j = -15; j < 220; j += 52) {
				g.setColor(89 + step * 3, 212, 86 + step * 12);
				if (step % 2 == 0) {
					g.fillRect(j, k, 26, 26);
				} else {
					g.fillRect(j - 26, k, 26, 26);
				}
			}
			step++;
		}
		g.setColor(255, 255, 255);
	}

	/**
	 * arrowFrame runs 0, 1, 2, 3 and back to 0, moving each arrow up to 3 pixels outward.
	 */
	public void drawScrollArrows(Graphics g) {
		if (arrowFrame <= 2) {
			arrowFrame++;
		} else if (arrowFrame > 2) {
			arrowFrame = 0;
		}
		if (pageIndex != 0) {
			g.setClip(10 - arrowFrame, 95, 13, 14);
			g.drawImage(player.arrowImage, 10 - arrowFrame, 95, 0);
		}
		// The right arrow's clip starts 13 pixels into the drawn image, so it shows the slice of
		// arrowImage from x 13 to 26, while the left arrow shows its first 13 pixels.
		if (pageIndex < pageCount - 1) {
			g.setClip(155 + arrowFrame, 95, 13, 14);
			g.drawImage(player.arrowImage, 142 + arrowFrame, 95, 0);
		}
	}

	/**
	 * With pl set, steps the player's entries until the first dead one; otherwise walks the given
	 * list until the first slot at (0, 0).
	 */
	public void drawObjects(Graphics g, EnemyAi objects, boolean pl) {
		if (pl) {
			for (int i = 0; i < player.size() && !player.isDead(i); i++) {
				player.animate(i);
				player.update(i);
				if (player.isVisible(i))
					player.draw(g, i);
			}
		} else {
			for (int i = 0; i < objects.size() && (
					objects.getX(i) != 0 || objects.getY(i) != 0); i++) {
				if (!objects.isDead(i)) {
					// An entry is processed when its bounds fall within one screen beyond the view
					// horizontally (-176 to 352) and 50 pixels vertically (-50 to 270); types 601,
					// 44 and 4 are processed wherever they are.
					if (TileMap.relativeX(objects.getX(i) + objects.getBoundX(i) + objects.getBoundWidth(i)) >= -176 &&
							TileMap.relativeX(objects.getX(i) + objects.getBoundX(i)) <= 352 &&
							TileMap.relativeY(objects.getY(i) + objects.getBoundY(i) + objects.getBoundHeight(i)) >= -50 &&
							TileMap.relativeY(objects.getY(i) + objects.getBoundY(i)) <= 270 ||
							objects.getId(i) == 601 || objects.getId(i) == 44 || objects.getId(i) == 4 ) {
						// While player.ending is set, animation stops except for kinds above 50
						// and types 4, 44 and 5, but every processed entry is still updated and
						// drawn.
						if (!player.ending || objects.getKind(i) > 50 || (
							objects.getId(i) == 4 || objects.getId(i) == 44 || objects.getId(i) == 5))
							objects.animate(i);
						objects.update(i);
						if (objects.isVisible(i))
							objects.draw(g, i);
					}
				}
			}
		}
	}

	// draws only the objects between firstVisible and lastVisible, moving that range as the map scrolls
	public void drawVisibleObjects(Graphics g) {
		try {
			int i = 0;
			int j = 0;
			// A lastVisible of 0 scans forward from firstVisible and stops at the first object
			// whose left edge is past x 176, so the scan relies on objects being stored in
			// increasing x order.
			if (lastVisible == 0) {
				for (j = firstVisible; j <= objects.size() - 1; j++) {
					if (firstVisible == 0 &&
							TileMap.relativeX(objects.getX(0) + objects.getBoundX(0) + objects.getBoundWidth(0)) < 0 &&
							TileMap.relativeX(objects.getX(0) + objects.getBoundX(0) + objects.getBoundWidth(0)) > 0)
						firstVisible = j;
					if (TileMap.relativeX(objects.getX(j) + objects.getBoundX(j)) > 176) {
						lastVisible = j - 1;
						break;
					}
					if (!objects.isDead(j)) {
						objects.update(j);
						if (objects.isVisible(j)) {
							if (!player.ending)
								objects.animate(j);
							objects.draw(g, j);
						}
					}
				}
			} else {
				// Otherwise the range moves with the scroll direction, by at most four entries per
				// frame, before the entries between the two ends are drawn.
				i = lastVisible - 1;
				j = firstVisible;
				// Scrolling left: firstVisible moves back to earlier entries whose right edge is
				// on screen, and lastVisible moves back to earlier entries whose left edge is past
				// 176.
				if (TileMap.getOffsetX() < lastMemory) {
					for (int k = firstVisible; k >= j - 3; k--) {
						if (k >= 0 &&
								TileMap.relativeX(objects.getX(k) + objects.getBoundX(k) + objects.getBoundWidth(k)) > 0)
							firstVisible = k;
						if (i >= 0 &&
								TileMap.relativeX(objects.getX(i) + objects.getBoundX(i)) > 176)
							lastVisible = i;
						i--;
					}
				} else if (TileMap.getOffsetX() > lastMemory) {
					// Scrolling right: firstVisible moves on past entries whose right edge has
					// left the view, and lastVisible moves on to entries whose left edge is inside
					// it; slots at x 0 and the last slot are skipped.
					for (int k = lastVisible + 1, b = firstVisible; b <= j + 3; b++) {
						if (b < objects.size() - 1 && objects.getX(b) != 0 &&
								TileMap.relativeX(objects.getX(b) + objects.getBoundX(b) + objects.getBoundWidth(b)) < 0)
							firstVisible = b;
						if (k < objects.size() - 1 && objects.getX(k) != 0 &&
								TileMap.relativeX(objects.getX(k) + objects.getBoundX(k)) < 176)
							lastVisible = k;
						k++;
					}
				}
				// Only live entries are updated; of those, visible ones are drawn, and they are
				// animated only while the player is not ending.
				for (int k = firstVisible; k <= lastVisible; k++) {
					if (!objects.isDead(k)) {
						objects.update(k);
						if (objects.isVisible(k)) {
							if (!player.ending)
								objects.animate(k);
							objects.draw(g, k);
						}
					}
				}
			}
			// Stored only when the whole method succeeds; after an exception the next frame
			// compares the offset with the older value.
			lastMemory = TileMap.getOffsetX();
		} catch (Exception e) {
			// Prints the range indices when an index is out of bounds or an entry fails, and skips
			// the rest of this frame's objects.
			System.out.println("beginIndex:" + firstVisible);
			System.out.println("endIndex:" + lastVisible);
		}
	}

	/**
	 * Runs the full step for every live entry until the first (0, 0) slot, with no view culling
	 * and no visibility check: animate, advance, update, then draw.
	 */
	public void drawObjectList(EnemyAi objects, Graphics g) {
		for (int i = 0; i < objects.size() && (
				objects.getX(i) != 0 || objects.getY(i) != 0); i++) {
			if (!objects.isDead(i)) {
				objects.animate(i);
				objects.advance(i);
				objects.update(i);
				objects.draw(g, i);
			}
		}
	}
}
