package app.moregame;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MoreGamesScreen implements Metrics{

	/** The list of game titles. */
	private static String[] titles;
	
	/** A second text for each game, read from the data file. */
	private static String[] urls;
	
	/** The description of each game. */
	private static String[][] bodyLines;
	
	/** Whether the data file contains an icon for each game. */
	private static boolean hasImages;
	
	/** List of every game's icon. */
	private static Image[] images;
	
	/** Where the icon is drawn. */
	private static int iconX, iconY;
	
	/** The size of the icons. */
	private static int iconWidth;
	private static int iconHeight;
	
	/** Where to draw the body text. */
	private static int bodyX, bodyY;
	
	/** The counter text. Example: 1/6 for first page of 6. */
	private static String counter;
	
	/** Where to draw the counter. */
	private static int counterY;
	
	/** Where to draw the title. */
	private static int titleY;
	
	/** The page currently showing. */
	private static int currentPage;
	
	/** Calculate all text layout. */
	public static final void initLayout() {
		// The text width is the 240 pixel screen less four character widths, so bodyX leaves two
		// characters of margin on each side.
		int width = 240 - (Metrics.CHAR_WIDTH << 2);
		int height = 320;
		
		loadData();
		
		updateCounter();
		
		//Wrap the description text.
		for (int i = 0; i < bodyLines.length; i++) {
			// Each page starts as one unwrapped string in slot 0 and is replaced by its wrapped
			// lines. This must run after loadData and before maxLine is measured.
			bodyLines[i] = GfxUtil.wrapText(bodyLines[i][0], width, false);
		}
		
		titleY = Metrics.CHAR_HEIGHT;
		
		if (hasImages) {
			// Every icon is assumed to be the size of the first one. Without images iconWidth
			// stays at its last value, and it only affects the unused iconX.
			iconWidth = images[0].getWidth();
			iconHeight = images[0].getHeight();
		}
		iconX = (240 - iconWidth) / 2;
		iconY = Metrics.CHAR_HEIGHT + (titleY << 1);
		
		bodyX = (240 - width) / 2;
		bodyY = Metrics.CHAR_HEIGHT + (titleY << 1);
		
		//Determine the maximum text lines the page has.
		int bodyTop = 0;
		int maxLine = 0;
		for (int i = 0; i < bodyLines.length; i++) {
			if (maxLine < bodyLines[i].length) {
				maxLine = bodyLines[i].length;
			}
		}
		
		//Shrink the top margin until the body text fits below the title and icon.
		do {
			if (bodyTop > 0) {
				titleY--;
			}
			iconY = Metrics.CHAR_HEIGHT + (titleY << 1);
			bodyTop = hasImages ? iconY + iconHeight + titleY : Metrics.CHAR_HEIGHT + (titleY << 1);
			// bodyY centers the tallest page's lines in the space between bodyTop + titleY and the
			// counter row. Each line takes CHAR_HEIGHT + 1 pixels, and one more such row is kept
			// for the counter. When that space is too small the result falls above bodyTop +
			// titleY, so the loop shrinks titleY and retries.
			bodyY = bodyTop + titleY + (height - (bodyTop + titleY) - (Metrics.CHAR_HEIGHT + 1) - maxLine * (Metrics.CHAR_HEIGHT + 1)) / 2;
		} while (bodyY < bodyTop + titleY && titleY > 0);
		
		counterY = height - (Metrics.CHAR_HEIGHT + 1);
	}
	
	/** Load the game list from the bundled data file. */
	private static final void loadData() {
		// The file holds a page count byte, then a title, text and description per page as UTF
		// strings, then a flag and, when set, an int length and image bytes per page. The order of
		// reads must match this exactly.
		GfxUtil.resourceStream = GfxUtil.openResource("/moregame/moregame.dat");
		try {
			int pages = GfxUtil.resourceStream.readByte();
			titles = new String[pages];
			urls = new String[pages];
			bodyLines = new String[pages][1];
			for (int i = 0; i < pages; i++) {
				titles[i] = GfxUtil.resourceStream.readUTF();
				urls[i] = GfxUtil.resourceStream.readUTF();
				bodyLines[i][0] = GfxUtil.resourceStream.readUTF();
			}
			hasImages = GfxUtil.resourceStream.readBoolean();
			if (hasImages) {
				images = new Image[pages];
				int imageLength = 0;
				for (int i = 0; i < pages; i++) {
					imageLength = GfxUtil.resourceStream.readInt();
					images[i] = GfxUtil.readImage(GfxUtil.resourceStream, imageLength);
				}
			}
			GfxUtil.resourceStream.close();
			GfxUtil.resourceStream = null;
		} catch (IOException e) {
			// On a read error the arrays may be partly filled and the stream is left open. Later
			// layout and painting then work on whatever was read.
			e.printStackTrace();
		}
	}
	
	/** Rebuild the page counter text. */
	private static final void updateCounter() {
		counter = (currentPage + 1) + "/" + titles.length;
	}
	
	/** Release all used resources. */
	public static final void reset() {
		// After reset, initLayout must run again before paint or turnPage, since titles is null.
		currentPage = 0;
		images = null;
		titles = null;
		urls = null;
		bodyLines = null;
	}
	
	/** Open the URL of the current page. */
	public static final void openGameUrl(MIDlet midlet) {
		try {
			// The link comes from the application property named by the 1-based page number, not
			// from the urls read from the data file.
			midlet.platformRequest(midlet.getAppProperty("Tj" + (currentPage + 1) + "Url"));
		} catch (ConnectionNotFoundException e) {
			GfxUtil.onError();
		}
	}
	
	/** Turn the page to <code>delta</code> pages. */
	public static final void turnPage(int delta) {
		// Paging wraps around: past the last page goes to the first, before the first goes to the
		// last. This assumes the delta is within one page count.
		currentPage += delta;
		if (currentPage < 0) {
			currentPage = titles.length - 1;
		} else if (currentPage >= titles.length) {
			currentPage = 0;
		}
		updateCounter();
	}
	
	public static final void setTitleY(int y) {
		titleY = y;
	}
	
	public static final void setIconY(int y) {
		iconY = y;
	}
	
	public static final void setBodyY(int y) {
		bodyY = y;
	}
	
	public static final void setCounterY(int y) {
		counterY = y;
	}

	/** Paint the page. */
	public static final void paint(int color) {
		GfxUtil.resetClip();
		GfxUtil.drawText(titles[currentPage], (240 - GfxUtil.measureText(titles[currentPage])) / 2, titleY, 4061181);
		
		GfxUtil.drawText(counter, (240 - GfxUtil.measureText(counter)) / 2, counterY, 4061181);
		
		if (hasImages) {
			GfxUtil.drawImageRegion(images[currentPage], 0, 0, iconWidth, iconHeight, 0,
					iconX, iconY);
			
			for(int i = 0; i < bodyLines[currentPage].length; i++) {
				GfxUtil.drawText(bodyLines[currentPage][i], bodyX, bodyY + i * (Metrics.CHAR_HEIGHT + 1), 4061181);
			}
			
		} else {
			for(int i = 0; i < bodyLines[currentPage].length; i++) {
				GfxUtil.drawText(bodyLines[currentPage][i], bodyX, bodyY + i * (Metrics.CHAR_HEIGHT + 1), 4061181);
			}
		}
	}
}
