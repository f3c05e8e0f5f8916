/*
 * Runs the title, menu, help, about, story, end and ranking screens of a mobile game. The static
 * scene code picks what paint draws and how handleKey reacts, and the two share per-screen state
 * such as scrollPos, rankOffset and the opening-animation counters. The main menu (scene 3) leads
 * to help (9), ranking (7), about (10) or the story (16), or sets GameCanvas.gameState to 4 to
 * start play. A ten-entry score table lives in the "feichai" record store. checkCompetition seeds
 * that table and sets Game.qualifiesForRanking, the end screen (6) lets the player pick a
 * three-letter name, and commitName hands it to saveScore, which rewrites the store with the new
 * entry in rank order.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMenu {

	/**
	 * animX and animY grow by 4 on each paintMenu call and are capped at 88 and 110, half of the
	 * 176x220 screen, so the menu opens outward from the centre; handleKey ignores menu keys until
	 * both reach their caps.
	 */
	private byte animX = 0;
	private byte animY = 0;

	/**
	 * Starts at 12, the press-any-key screen. The codes handled here are 3, 6, 7, 9, 10, 12 and
	 * 16; any other value draws nothing and ignores keys.
	 */
	public static byte scene = 12;
	/**
	 * Menu row 0..5, clamped in handleKey; paintMenu also uses it to place the two marker bars.
	 */
	public byte selectedIndex = 0;

	public byte rowIndex = 0;

	private int aboutY = 40;
	private int rankY = 60;

	/**
	 * Advanced once per paintPressAnyKey call; the prompt is hidden on every third frame, so it
	 * blinks.
	 */
	public int frameCounter = 0;

	private String[] scores = new String[10];
	/**
	 * Starting y of the ranking list. paintMenu resets rankOffset to this value so that each visit
	 * to the ranking slides the list in again.
	 */
	private int scrollStart = 200;
	private int rankOffset = scrollStart;
	private byte flag = 1;

	/**
	 * Exactly 32 glyphs, in the same order as the 7-pixel cells of letter.png; nameChars values
	 * 0..31 index this array.
	 */
	public String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "!", "\"", ",", "?", ".", ":" };

	/**
	 * Index n matches the n-th 7-pixel cell of number.png.
	 */
	public String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/**
	 * Three indexes into letters chosen on the end screen; nameCursor (0..2) picks which one the
	 * keys edit.
	 */
	private byte[] nameChars = new byte[3];
	private byte nameCursor;
	/**
	 * Scroll counter shared by drawScrollText, the image switching in paintEnd and paintStory, and
	 * reset to 0 by paintMenu.
	 */
	private int scrollPos = -20;

	private String helpText = "方向键上或数字键2为跳或下蹲状态起身，方向键下或数字键8为蹲下，方向键左或数字键4为向左移动，方向键右或数字键6为向右移动，数字键5为站立放屁,按住数字键5为攒屁，数字键7为上滑板或下滑板。左软键为确认或游戏中调出菜单，右软键为返回或取消.";

	private String storyText = "超人高校，一个凡人子女无法企及的特种学校，一如其高高在上的名称“超人高校”，只培养具有超凡能力的精英少年。在学校的教诲下，这些超人少年将顺利的度过懵懂的青春期，各种特异能力经过正确输导和完善，在惊人毅力和勇气的支配下，担负起维护和平和保卫世界的重任，而我们的废柴超人正在这里做一名校车司机。一天，世界上最具传奇色彩的两大超级英雄的儿子来到了这个学校。不过，问题在于，作为名声在外的超人之子，不知是基因突变还是什么，并不具备一丝天生超能力，这让他的父母十分头痛，怕自已的仇家会对自已的孩子下手，所以把孩子送到这里是非常明智的，这里有足够的力量可以保护他们的孩子，这样就可以心无杂念的去维护世界和平了。可万万没想到，超人夫妻的头号大敌，世界的头号大坏蛋恐怖女王，正潜伏在学校内并化装成生活指导员—蒂安娜老师，她酝酿着一个重大的阴谋。";
	private String endingText = "主角成功拯救了校园，并消灭了恐怖女王这个大魔头，他获得了大家的尊敬，没有人再嘲笑他，他是真正的英雄，所有的人都知道这一点。经过这次后，学校方面决定把全校的最高荣誉奖颁发给他，要知道他是第一个以普通人的身份获得此项殊荣的，他有颗英雄般的心这就足够了。";

	private Image menuImage;
	private Image load1Image;
	private Image load2Image;
	private Image load3Image;
	private Image barImage;
	private Image end1Image;
	private Image end2Image;
	private Image frameImage;
	private Image topImage;
	private Image letterImage;
	private Image numberImage;

	/**
	 * checkCompetition runs first so Game.qualifiesForRanking matches the current Game.score.
	 * Loading adds 12 to GameCanvas.progress in four steps. A failure is only recorded in
	 * GameCanvas.loadingStatus, and the later images stay null.
	 */
	public GameMenu() {
		try {
			checkCompetition();
			
			Assets.openPack("menu.MID");

			menuImage = Assets.loadImage("menu.png");
			GameCanvas.progress += 3;
			load1Image = Assets.loadImage("load1.png");
			load2Image = Assets.loadImage("load2.png");
			GameCanvas.progress += 3;
			load3Image = Assets.loadImage("load3.png");
			barImage = Assets.loadImage("tiao.png");
			GameCanvas.progress += 3;
			end1Image = Assets.loadImage("end1.png");
			end2Image = Assets.loadImage("end2.png");
			GameCanvas.progress += 3;
			
			frameImage = Assets.loadImage("this.png");
			topImage = Assets.loadImage("top.png");
			letterImage = Assets.loadImage("letter.png");
			numberImage = Assets.loadImage("number.png");

			Assets.closePack();
			System.out.println("gc");
		} catch (Exception e) {
			GameCanvas.loadingStatus=e.toString();
			System.out.println("Menu:" + e.toString());
		}
	}

	/**
	 * Every paint path reads these fields, so the instance must not be painted or sent keys after
	 * this call.
	 */
	public void releaseImages() {
		menuImage = null;
		load1Image = load2Image = load3Image = null;
		end1Image = end2Image = null;
		barImage=null;
		frameImage=topImage=null;
		letterImage = numberImage=null;
		scores = null;
		nameChars = null;
		letters = digits = null;
		System.gc();
	}

	public void handleKey(int key) {
		switch (scene) {

		case 3:
			// Keys are ignored while the opening animation is still running.
			if (animX < 88 || animY < 110)
				break;
			if (key == 5 || key == 12) {

				// Row 0 goes to the story with hasSave cleared, row 1 starts loading with hasSave
				// set, and row 3 reloads the table before the ranking is shown.
				switch (selectedIndex) {
				case 0:
					GameCanvas.hasSave = false;
					scene = 16;
					break;
				case 1:
					GameCanvas.hasSave = true;
					GameCanvas.loading = true;
					GameCanvas.gameState = 4;
					break;
				case 2:
					scene = 9;
					break;
				case 3:
					scores = loadScores();
					scene = 7;
					break;

				case 4:
					scene = 10;
					break;
				case 5:
					GameCanvas.running = false;
					MIDAct.quit();

				}
			} else if (key == 1) {
				// Key 1 moves the selection up and key 2 moves it down, stopping at rows 0 and 5.
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 0;

			} else if (key == 2) {
				selectedIndex++;
				if (selectedIndex > 5)
					selectedIndex = 5;

			}
			break;
		case 7:
			if (key == 11)
				scene = 3;
			break;
		case 9:
			if (key == 11)
				scene = 3;
			break;
		case 10:
			if (key == 11)
				scene = 3;
			break;
		case 6:
			if (key == 11) {

				// Game.qualifiesForRanking is set by checkCompetition. The name must be committed
				// before Game.score is cleared, because saveScore reads it.
				if (Game.qualifiesForRanking) {
					commitName();
					scores = loadScores();
					scene = 7;
				} else
					scene = 3;
				Game.qualifiesForRanking = false;
				Game.score = 0;
			}
			// Key 11 above clears the flag, so this block is skipped on that key. Letters wrap
			// around: key 1 on index 0 ("A") gives 31 (":"), and the cursor wraps between 0 and 2.
			if (Game.qualifiesForRanking) {
				if (key == 1) {
					if (nameChars[nameCursor] > 0)
						nameChars[nameCursor]--;
					else
						nameChars[nameCursor] = 31;
				} else if (key == 2) {
					if (nameChars[nameCursor] < 31)
						nameChars[nameCursor]++;
					else
						nameChars[nameCursor] = 0;
				} else if (key == 3) {
					if (nameCursor > 0)
						nameCursor--;
					else
						nameCursor = 2;
				} else if (key == 4) {
					if (nameCursor < 2)
						nameCursor++;
					else
						nameCursor = 0;
				}
			}
			break;
		case 12:
			// Any non-zero key code leaves the press-any-key screen.
			if (key != 0)
				scene = 3;
			break;
		case 16:
			// The story screen is reached from "new game", so hasSave is already false when
			// loading starts.
			if (key == 5 || key == 12 || key == 10) {
				GameCanvas.gameState = 4;
				GameCanvas.loading = true;
			} else if (key == 11) {
				scene = 3;
			}
			break;
		default:

			break;

		}
	}

	public void paint(Graphics g) {
		switch (scene) {
		case 3:
			paintMenu(g);
			break;

		case 7:
			paintRanking(g);
			break;
		case 9:
			paintHelp(g);
			break;
		case 10:
			paintAbout(g);
			break;
		case 12:
			paintPressAnyKey(g);
			break;
		case 6:
			paintEnd(g);
			break;

		case 16:
			paintStory(g);
			break;
		default:
			break;

		}
	}

	/**
	 * Resetting rankOffset and scrollPos here makes the ranking and story start from their initial
	 * positions each time.
	 */
	public void paintMenu(Graphics g) {
		try {

			rankOffset = scrollStart;
			scrollPos = 0;
			animX += 4;
			animY += 4;
			g.drawImage(menuImage, 0, 0, 0);

			// The clip grows from the centre; for example, the first frame gives animX = 4, so the
			// clip is (84,106,8,8). The clip is not reset, so the line grid, buttons and labels
			// all appear only inside it.
			g.setClip(88 - animX, 110 - animY, animX * 2, animY * 2);

			g.setColor(0, 0, 0);
			for (int i = 0; i < 180; i += 2)
				g.drawLine(i, 0, i, 220);
			for (int i = 0; i < 222; i += 2)
				g.drawLine(0, i, 180, i);
			if (animX > 88) {
				animX = 88;
			}
			if (animY > 110) {
				animY = 110;
			}
			g.setColor(0xfd8e42);
			g.fillRect(36, 51, 103, 18);
			g.fillRect(36, 74, 103, 18);
			g.fillRect(36, 97, 103, 18);
			g.fillRect(36, 120, 103, 18);
			g.fillRect(36, 143, 103, 18);
			g.fillRect(36, 166, 103, 18);
			g.setColor(0xffffff);
			
			g.drawString(" 新的游戏", 52, 50, 0);
			g.drawString(" 继续游戏", 52, 73, 0);
			g.drawString(" 游戏帮助", 52, 96, 0);
			g.drawString(" 游戏排行", 52, 119, 0);
			g.drawString(" 关于游戏", 52, 142, 0);
			g.drawString(" 游戏结束", 52, 165, 0);
			// Rows are 23 pixels apart (51, 74, 97...), so the marker y is 58 + 23 *
			// selectedIndex; for example, row 2 gives 104, inside the button spanning 97..115.
			g.fillRect(38, 58 + (18 * selectedIndex) + 5 * selectedIndex, 5, 2);
			g.fillRect(132, 58 + (18 * selectedIndex) + 5 * selectedIndex, 5,
					2);

		} catch (Exception e) {
			System.out.println("paintMenu:" + e.toString());
		}
	}

	public void paintPressAnyKey(Graphics g) {
		g.drawImage(menuImage, 0, 0, 0);
		g.setColor(0xffffff);
		frameCounter++;
		if (frameCounter % 3 != 0) {
			g.drawString("按任意键继续.....", 88, 150, 17);
		}
	}

	public void paintHelp(Graphics g) {
		drawBackground(g);
		Game.drawOutlinedText(g, "帮    助", 66, 15, 0);
		// Nine characters per line, x 17, first line at y 200, and scrolling restarts once
		// scrollPos passes 450.
		drawScrollText(g, helpText, (byte) 9, 17, 200, 450);
		drawSoftKeys(g, (byte) 1);
	}

	/**
	 * When saveState is 1, the screen shows the end images, switching from end1 to end2 once
	 * scrollPos reaches 210, and the scrolling ending text. When it is 0, a fixed two-line message
	 * is shown instead.
	 */
	public void paintEnd(Graphics g) {
		if (Game.saveState == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 12);

			if (scrollPos < 210) {
				g.drawImage(end1Image, 0, 12, 0);
			} else {
				g.drawImage(end2Image, 0, 12, 0);
			}
			g.drawImage(topImage, 0, 10, 0);
		} else {
			drawBackground(g);
		}
		Game.drawOutlinedText(g, "结    束", 66, 15, 0);

		if (Game.saveState == 0) {
			Game.drawOutlinedText(g, "学校还在女王的掌握中！", 20, 100, 0);
			Game.drawOutlinedText(g, "不要放弃努力阿！", 20, 120, 0);
		} else if (Game.saveState == 1) {
			drawScrollText(g, endingText, (byte) 9, 13, 200, 420);
		}

		if (Game.qualifiesForRanking) {
			g.setColor(0xffffff);
			g.fillRect(63 - 1, 165 - 2, 49, 21);
			g.setColor(0xffc7a0);
			g.fillRect(63, 165 - 1, 47, 19);
			g.setColor(0xec650a);
			g.fillRect(66, 167, 41, 13);
			g.setColor(0xbd360d);
			g.drawRect(65, 165, 43, 15);
			for (int i = 0; i < 3; i++) {
				g.setClip(70 + i * 13, 170, 7, 7);
				// Each letter is drawn through a 7x7 clip while letter.png is shifted left by
				// index * 7; for example, index 2 places the image at 70 - 14 = 56, so the third
				// cell shows in the first slot.
				g.drawImage(letterImage, 70 + i * 13 - nameChars[i] * 7, 170, 0);
			}
			// The per-letter clip would otherwise still limit the underline and later drawing.
			g.setClip(0, 0, 176, 220);
			g.setColor(0xffff00);
			// A one-pixel yellow underline marks the letter that the keys currently edit.
			g.fillRect(70 + nameCursor * 13, 178, 7, 1);
		}
		drawSoftKeys(g, (byte) 1);
	}

	public void paintAbout(Graphics g) {
		drawBackground(g);
		Game.drawOutlinedText(g, "关    于", 66, 15, 0);
		g.setColor(0xffffff);
		// Lines are placed relative to the height of topImage so that they start below the header
		// graphic.
		g.drawString("游戏开发商：示例", 10, 30 + topImage.getHeight(), 20);
		g.drawString("游戏工作室", 20, 50 + topImage.getHeight(), 20);
		g.drawString("客服电话：", 10, 70 + topImage.getHeight(), 20);
		g.drawString("000-00000000", 40, 90 + topImage.getHeight(), 20);

		g.drawString("客服邮箱：", 10, 110 + topImage.getHeight(), 20);
		g.drawString("support@studio.example", 40, 130 + topImage.getHeight(), 20);
		drawSoftKeys(g, (byte) 1);
	}

	/**
	 * The top picture shows load2 until scrollPos reaches 350. For the next 30 frames it cycles
	 * through load3, a white fill and load2 according to scrollPos mod 3, which makes a flicker,
	 * and then it stays on load3.
	 */
	public void paintStory(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);
		drawScrollText(g, storyText, (byte) 9, 17, 200, 860);
		if (scrollPos < 350)
			g.drawImage(load2Image, 0, 10, 0);
		else if (scrollPos < 380) {
			switch (Math.abs(scrollPos % 3)) {
			case 0:
				g.drawImage(load3Image, 0, 10, 0);
				break;
			case 1:
				g.setColor(0xffffff);
				g.fillRect(0, 10, 176, 148);
				break; 
			case 2:
				g.drawImage(load2Image, 0, 10, 0);
				break;
			}
		} else
			g.drawImage(load3Image, 0, 10, 0);
		g.drawImage(load1Image, 0, load2Image.getHeight() - 20, 0);
		drawSoftKeys(g, (byte) 0);
	}

	/**
	 * Fills 26-pixel horizontal bands whose red and blue parts rise with each band (row 0:
	 * 25,158,75; row 1: 26,158,86). It then draws lighter squares every 52 pixels, shifted 26
	 * pixels left on odd rows to form a checkerboard. Starting at -15 leaves a partial first row.
	 */
	public void drawBackground(Graphics g) {
		g.setColor( 0, 0, 0);
		g.fillRect( 0,0, 176, 220);
		int i = 0;
		for (int y = -15; y < 220; y += 26) {
			g.setColor(25 + i, 158, 75 + i * 11);
			g.fillRect(0, y, 176, 26);
			i++;
		}
		i = 0;
		for (int y = -15; y < 220; y += 26) {
			for (int x = -15; x < 220; x += 52) {
				g.setColor( (89 + i * 3), 212, (86 + i * 12));
				if (i % 2 == 0) {
				g.fillRect( x,y, 26,  26);
				}
				else {
					g.fillRect( x - 26,y, 26,  26);
				}
				
			}
			i++;
		}
		g.drawImage(topImage, 0, 10, 0);
	}

	private void paintRanking(Graphics g) {

		// The list climbs 3 pixels per frame from 200 and stops at 65, which takes 45 frames.
		rankOffset -= 3;
		if (rankOffset <= 65) {
			rankOffset = 65;
		}
		drawBackground(g);
		Game.drawOutlinedText(g, "排  行  榜", 59, 15, 0);
		// Only the first nine of the ten loaded entries are drawn, each as nine 7x7 glyph cells 13
		// pixels apart. A character that matches no glyph falls back to cell 0.
		for (int i = 0; i < 9; i++){
			for (int j = 0; j < 9; j++) {
				// Column 0 is looked up in digits, columns 1-2 in letters, and columns 3-8, the
				// six score digits, in digits, drawn 20 pixels further right.
				if (j < 1) {
					int k = 0;
					for (int n = 0; n < digits.length; n++)
						if (scores[i].substring(j, j + 1).equals(digits[n])) {
							k = n;
							break;
						}
					g.setClip(20 + j * 13, i * 13 + rankOffset, 7, 7);
					g.drawImage(numberImage, 20 + j * 13 - k * 7, i * 13
							+ rankOffset, 0);
				} else if (j < 3) {
					int k = 0;
					for (int n = 0; n < letters.length; n++) {
						if (scores[i].substring(j, j + 1).equals(letters[n])) {
							k = n;
							break;
						}
					}
					g.setClip(20 + j * 13, i * 13 + rankOffset, 7, 7);
					g.drawImage(letterImage, 20 + j * 13 - k * 7, i * 13
							+ rankOffset, 0);
				} else {
					int k = 0;
					for (int n = 0; n < digits.length; n++) {
						if (scores[i].substring(j, j + 1).equals(digits[n])){
							k = n;
							break;
						}
					}
					g.setClip(40 + j * 13, i * 13 + rankOffset, 7, 7);
					g.drawImage(numberImage, 40 + j * 13 - k * 7, i * 13
							+ rankOffset, 0);
				}
			}
		}
		drawSoftKeys(g, (byte) 1);
	}

	/**
	 * Seeds ten default entries into an empty store, then sets Game.qualifiesForRanking when
	 * Game.score beats one of the stored entries that the loop checks. Records are "NNN" plus a
	 * six-digit score, for example "1ST100000" or "9TH010000".
	 */
	public static void checkCompetition() {
		try {
			RecordStore rs = RecordStore.openRecordStore("feichai", true);
			int index=1;
			int i;
			String name = "";
			String s;
			boolean cfromStr;
			// Only an empty store is seeded, with ten descending default entries.
			if (rs.getNumRecords() == 0) {
				for (i = 0; i < 10; i++) {

					switch (i) {
					case 0:
						name = "1ST";
						break;
					case 1:
						name = "2ND";
						break;
					case 2:
						name = "3RD";
						break;
					case 3:
						name = "4TH";
						break;
					case 4:
						name = "5TH";
						break;
					case 5:
						name = "6TH";
						break;
					case 6:
						name = "7TH";
						break;
					case 7:
						name = "8TH";
						break;
					case 8:
						name = "9TH";
						break;
					case 9:
						name = "9TH";
						break;
					}

					// default entries: 100000 down to 10000, zero-padded to six digits
					s = String.valueOf(100000 - i * 10000);
					int k = s.length();
					for (int j = 0; j < 6 - k; j++) {
						s = "0" + s;
					}
					s = name + s;
					byte[] data = s.getBytes();
					rs.addRecord(data, 0, data.length);
				}
			}
			i = 0;
			Game.qualifiesForRanking = false;
			// Record ids start at 1; this loop checks ids 1 to n.
			for (index = 1; index <= rs.getNumRecords(); index++) {
				byte[] buffer = rs.getRecord(index);
				String m = (new String(buffer)).trim();

				// Characters 3 onward hold the score; for example, "3RD080000" parses to 80000.
				// Because the table is descending, with a score of 85000 the first lower entry is
				// id 3.
				cfromStr = Integer.parseInt(m.substring(3, m.length())) < Game.score;

				if (cfromStr) {
					i = index;
					Game.qualifiesForRanking = true;
					break;
				}
			}
			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println("isCompetition:" + e.toString());
		}

	}

	/**
	 * Inserts the 3-char name and the current score in rank order. This expects at least one
	 * stored score below Game.score, which is what checkCompetition reports through
	 * Game.qualifiesForRanking.
	 */
	public void saveScore(String string) {
		try {
			RecordStore rs = RecordStore.openRecordStore("feichai", true);
			int i = 0;
			// Finds the record id of the first entry below Game.score; the decrement below turns
			// it into a zero-based slot. For example, 85000 against the default table gives id 3,
			// so slot 2.
			for (int j = 1; j <= rs.getNumRecords(); j++) {
				byte[] buffer = rs.getRecord(j);
				String m = (new String(buffer)).trim();

				boolean cfromStr = Integer.parseInt(m
						.substring(3, m.length())) < Game.score;
				if (cfromStr) {
					i = j;
					break;
				}
			}
			i--;
			String[] scores = new String[10];
			// All entries are copied into memory before the store is deleted.
			for (int j = 1; j <= rs.getNumRecords(); j++) {
				scores[j - 1] = (new String(rs.getRecord(j))).trim();
			}
			String score = string;
			String s = String.valueOf(Game.score);
			int x = s.length();
			// The score is padded to six digits: 85000 with name "ABC" becomes "ABC085000".
			for (int j = 0; j < 6 - x; j++) {
				s = "0" + s;
			}
			s = score + s;

			rs.closeRecordStore();
			// Deleting and recreating the store makes new record ids run from 1 in the order the
			// records are added.
			RecordStore.deleteRecordStore("feichai");
			rs = RecordStore.openRecordStore("feichai", true);

			// rewrite the table with the new entry inserted at position i
			for (int j = 0; j < 10; j++) {
				// Slots before i keep their entry, slot i gets the new entry, and later slots take
				// the entry one above, so the old tenth entry is dropped. With i = 2, the result
				// is 1ST, 2ND, ABC, 3RD ... 8TH.
				if (j == i) {
					rs.addRecord(s.getBytes(), 0, s.length());

				} else {
					if (j < i) {
						rs.addRecord(scores[j].getBytes(), 0, scores[j]
								.length());
					} else if (j > i) {
						rs.addRecord(scores[j - 1].getBytes(), 0,
								scores[j - 1].length());
					}
				}
			}

			rs.closeRecordStore();
			Game.score = 0;
			System.gc();

		} catch (RecordStoreException re) {
			System.out.println("setRecord:" + re.toString());
		}
	}

	/**
	 * Returns ten slots filled from record ids 1..n into 0..n-1, seeding the same defaults as
	 * checkCompetition if the store is empty. On an exception, the slots not yet read stay null.
	 */
	private String[] loadScores() {
		String[] scores = new String[10];
		try {
			RecordStore rs = RecordStore.openRecordStore("feichai", true);
			String name="";
			String s;
			if (rs.getNumRecords() == 0) {
				for (int i = 0; i < 10; i++) {

					switch (i) {
					case 0:
						name = "1ST";
						break;
					case 1:
						name = "2ND";
						break;
					case 2:
						name = "3RD";
						break;
					case 3:
						name = "4TH";
						break;
					case 4:
						name = "5TH";
						break;
					case 5:
						name = "6TH";
						break;
					case 6:
						name = "7TH";
						break;
					case 7:
						name = "8TH";
						break;
					case 8:
						name = "9TH";
						break;
					case 9:
						name = "9TH";
						break;
					}

					s = String.valueOf(100000 - i * 10000);
					int k = s.length();
					for (int j = 0; j < 6 - k; j++) {
						s = "0" + s;
					}
					s = name + s;
					byte[] data = s.getBytes();
					rs.addRecord(data, 0, data.length);
				}
			}
			for (int i = 1; i <= rs.getNumRecords(); i++) {
				scores[i - 1] = (new String(rs.getRecord(i)));
			}
			rs.closeRecordStore();
			rs = null;

		} catch (Exception e) {
			System.out.println("getcom:" + e.toString());
		}
		return scores;
	}

	/**
	 * Maps the three letter indexes to text, for example {0,1,2} to "ABC", stores it, and puts the
	 * cursor back on the first letter.
	 */
	private void commitName() {
		// commitName
		String name = "";
		name = letters[nameChars[0]];
		name += letters[nameChars[1]];
		name += letters[nameChars[2]];
		saveScore(name);
		nameCursor = 0;
	}

	/**
	 * Cuts the text into lines of n characters. Line i is drawn at y - scrollPos + i * 20, and
	 * scrollPos advances by one per call, restarting at -30 after n2.
	 */
	private void drawScrollText(Graphics g, String text, byte n, int x, int y,
			int n2) {
		g.setClip(0, 10 + topImage.getHeight(), 176, 220 - topImage.getHeight()
				- 10);
		g.setColor(0xffffff);
		scrollPos++;
		if (scrollPos > n2)
			scrollPos = -30;
		for (int i = 0; i < text.length() / n + 1; i++) {
			if (y - scrollPos + i * 20 < 20)
				continue;
			if (y - scrollPos + i * 20 > 220)
				break;
			g.setFont(Game.smallFont);
			// The last line takes the remainder of the text, which is empty when the length is a
			// multiple of n.
			if (i == text.length() / n) {
				if (scene == 6)
					Game.drawOutlinedText(g, text.substring(i * n, text
							.length()), x, y - scrollPos + i * 20, 0);
				else
					g.drawString(text.substring(i * n, text.length()), x, y
							- scrollPos + i * 20, 0);
			} else {
				if (scene == 6)
					Game.drawOutlinedText(g, text.substring(i * n, n
							* (i + 1)), x, y - scrollPos + i * 20, 0);
				else
					g.drawString(text.substring(i * n, n * (i + 1)), x, y
							- scrollPos + i * 20, 0);

			}
		}
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Mode 0 draws the confirm label on the left and the back label on the right, mode 1 draws
	 * only back, and mode 2 draws only confirm. The clip is reset first so that earlier clips
	 * cannot cut off the labels.
	 */
	private void drawSoftKeys(Graphics g, byte n) {
		g.setClip(0, 0, 176, 220);
		switch (n) {
		case 0:
			Game.drawOutlinedText(g, Game.menuLabels[Game.idxOk], 5, 195, 0);
			Game.drawOutlinedText(g, Game.menuLabels[Game.idxBack], 146, 195, 0);
			break;
		case 1:
			Game.drawOutlinedText(g, Game.menuLabels[Game.idxBack], 146, 195, 0);
			break;
		case 2:
			Game.drawOutlinedText(g, Game.menuLabels[Game.idxOk], 5, 195, 0);
			break;
		}
	}
}
