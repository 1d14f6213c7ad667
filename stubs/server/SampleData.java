/*
 * Edition server stand-in (part of server.EditionServer): the sample editions it serves, built
 * at each start in its temp folder. The article texts are kept here as Java text rather than in a
 * data file, because files in stubs/ that are not Java are not on the classpath, and a path
 * relative to the working folder breaks when the server is started from elsewhere.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.sqlite.JDBC;

class SampleData {

	/** the editions, oldest first */
	static final String[] IDS = {"ODT_2026_12_14", "ODT_2026_12_15", "ODT_2026_12_16"};
	static final String[] DISPLAY_DATES = {"Monday, 14 December 2026", "Tuesday, 15 December 2026",
		"Wednesday, 16 December 2026"};
	static final int PAGES = 4;
	/** page size in PDF points, also PAGE_WIDTH and PAGE_HEIGHT of the page boxes */
	static final int W = 1380, H = 1843;
	static final String[] SECTIONS = {"News", "World", "Business", "Sport"};
	static final String LINK_TARGET = "https://www.newspaper.example/subscribe";

	/** article id (day-n) | printed page | headline1 | headline2 | byline | content | continued in */
	static final String ARTICLES =
		"14-1|1|Harbour bridge closes for repairs|Ferries double their timetable|By Ada Brennan|The harbour bridge closed on Monday for six weeks of repairs to its steel deck. The council asked commuters to take the ferry, which now sails every ten minutes.|14-1c\n"
		+ "14-2|1|Winter market opens in the old square|Forty stalls of food and crafts|By Tom Okafor|The winter market opened with forty stalls of chestnuts, candles and woollen scarves. It stays open every evening until New Year.|\n"
		+ "14-1c|2|Harbour bridge|Continued from page 1|By Ada Brennan|Engineers found rust under the eastern span in November. The mayor said the repairs would cost twelve million and finish before the festival.|\n"
		+ "14-3|2|Snowstorm grounds flights across the north|Airports expect delays until Wednesday|By Lena Vogt|Heavy snow closed three northern airports. Rail operators added extra trains for stranded travellers.|\n"
		+ "14-4|3|Bakery chain opens its tenth shop|Sourdough sales rise by a third|By Priya Nair|The bakery chain opened its tenth shop on the high street. Its founder credits sourdough and rye for a year of growth.|\n"
		+ "14-5|4|Rowing club wins the river cup|A late sprint settles the final|By Marco Silva|The rowing club won the river cup by half a length after a late sprint past the old mill.|\n"
		+ "15-1|1|Council approves new tram line|Work on the coastal route starts in spring|By Ada Brennan|The council approved a tram line linking the station to the beaches. Construction starts in spring and the first trams run in two years.|15-1c\n"
		+ "15-2|1|Library extends its opening hours|Reading rooms open until ten|By Tom Okafor|The central library will stay open until ten at night from January, after students asked for more quiet study space.|\n"
		+ "15-1c|2|Tram line|Continued from page 1|By Ada Brennan|Ten stops are planned, each with bicycle racks. Shop owners along the route welcomed the decision.|\n"
		+ "15-3|2|Volcano eruption lights up the sky|Villages nearby stay on alert|By Lena Vogt|A volcano erupted overnight, sending ash two kilometres high. Scientists say the lava flow is slowing.|\n"
		+ "15-4|3|Port handles record cargo|Container traffic up twelve percent|By Priya Nair|The port handled a record number of containers this year, helped by new cranes on the north quay.|\n"
		+ "15-5|4|Chess prodigy takes the city title|Twelve-year-old beats the champion|By Marco Silva|A twelve-year-old won the city chess championship, beating the defending champion in forty moves.|\n"
		+ "16-1|1|Lighthouse restored to full power|The beacon shines again after a century|By Ada Brennan|The old lighthouse on the headland shines again after volunteers restored its lamp and clockwork. Ships can see the beacon twenty miles out.|16-1c\n"
		+ "16-2|1|Choir sings for the hospital|Carols raise money for the children's ward|By Tom Okafor|The city choir sang carols in the hospital garden and raised money for a new playroom in the children's ward.|\n"
		+ "16-1c|2|Lighthouse|Continued from page 1|By Ada Brennan|The restoration took three years and cost less than planned. Guided tours of the tower begin in January.|\n"
		+ "16-3|2|Climate summit ends with a forest pledge|Forty nations sign the agreement|By Lena Vogt|Forty nations signed a pledge to protect old forests, closing a two-week climate summit.|\n"
		+ "16-4|3|Solar farm powers ten thousand homes|The valley project starts producing|By Priya Nair|The solar farm in the valley began feeding the grid and can now power ten thousand homes.|\n"
		+ "16-5|4|Marathon route changes for the new year|Runners will cross the harbour|By Marco Silva|The city marathon will follow a new route along the harbour and finish at the lighthouse.|\n";

	/**
	 * Builds edition idx under dir: its zip (dir/editions/ID.zip) and cover (dir/covers/ID.png).
	 */
	static void build(File dir, int idx) throws IOException, SQLException {
		String id = IDS[idx];
		String day = id.substring(id.length() - 2);
		File work = new File(dir, "work/" + id);
		new File(work, "pagepng").mkdirs();
		new File(work, "ImageGallery").mkdirs();
		new File(dir, "editions").mkdirs();
		new File(dir, "covers").mkdirs();

		List<String[]> articles = new ArrayList<String[]>();
		for (String line : ARTICLES.split("\n")) {
			if (line.startsWith(day + "-"))
				articles.add(line.split("\\|", -1));
		}
		writePdf(new File(work, id + ".pdf"), articles);
		writeArticleDb(new File(work, id + ".sqlite"), articles);
		try (Connection c = open(new File(work, "photos.sqlite"))) {
			run(c, "CREATE TABLE photos (x INTEGER, y INTEGER, width INTEGER, height INTEGER, video_url TEXT,"
				+ " title TEXT, is_in_paper INTEGER, singleImageName TEXT, page_number INTEGER)");
			run(c, "INSERT INTO photos VALUES (?,?,?,?,?,?,?,?,?)", 80, 1000, 560, 400, "gallery1",
				"Harbour at dawn", 1, "harbour.png", 0);
			c.commit();
		}
		try (Connection c = open(new File(work, "videos.sqlite"))) {
			run(c, "CREATE TABLE videos (x INTEGER, y INTEGER, width INTEGER, height INTEGER, video_url TEXT, page_number INTEGER)");
			run(c, "INSERT INTO videos VALUES (?,?,?,?,?,?)", 740, 1000, 560, 400,
				"https://video.newspaper.example/harbour.mp4", 0);
			c.commit();
		}
		int[] pageColors = {0xF5F0E1, 0xE1ECF5, 0xE6F5E1, 0xF5E1E1};
		for (int p = 1; p <= PAGES; p++) {
			png(new File(work, String.format("pagepng/s_Pg%03d.png", p)), 138, 184, pageColors[p - 1]);
			png(new File(work, String.format("pagepng/t_Pg%03d.png", p)), 69, 92, pageColors[p - 1]);
		}
		png(new File(work, "ImageGallery/harbour.png"), 560, 400, 0xC8A050);
		png(new File(dir, "covers/" + id + ".png"), 300, 400, new int[] {0x1F4E79, 0x7A1F1F, 0x1F6B3A}[idx]);

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "editions/" + id + ".zip")))) {
			for (String name : new String[] {id + ".pdf", id + ".sqlite", "photos.sqlite", "videos.sqlite", "pagepng/", "ImageGallery/"}) {
				zip.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					zip.write(Files.readAllBytes(new File(work, name).toPath()));
				else for (String f : sorted(new File(work, name).list())) {
					zip.putNextEntry(new ZipEntry(name + f));
					zip.write(Files.readAllBytes(new File(work, name + f).toPath()));
				}
			}
		}
	}

	private static String[] sorted(String[] names) {
		java.util.Arrays.sort(names);
		return names;
	}

	/** top of the headline box of the article in the given slot of its page */
	private static int top(int slot) {
		return 100 + slot * 620;
	}

	private static void writeArticleDb(File file, List<String[]> articles) throws SQLException {
		try (Connection c = open(file)) {
			run(c, "CREATE TABLE ARTICLE_ARTICLE (ID INTEGER, HEADLINE1 TEXT, HEADLINE2 TEXT, BYLINE TEXT,"
				+ " CONTENT TEXT, ARTICLE_ID TEXT, PAGE_NO INTEGER, CONTINUATION_TO TEXT)");
			run(c, "CREATE TABLE PAGE_ARTICLE (PAGE_NO INTEGER, PAGE_WIDTH INTEGER, PAGE_HEIGHT INTEGER,"
				+ " HEADLINE_BOX TEXT, ARTICLE_ID TEXT, CONTINUATION_BOX TEXT, CONTINUATION_TO TEXT)");
			run(c, "CREATE TABLE PAGE_URL (LINK_ID INTEGER, TARGET TEXT, LINK_BOX TEXT, PAGE_NO INTEGER)");
			run(c, "CREATE TABLE TOC (SECTION_NAME TEXT, SECTION_START_PAGE_NO INTEGER)");
			int[] slots = new int[PAGES + 1];
			for (int i = 0; i < articles.size(); i++) {
				String[] a = articles.get(i);
				int page = Integer.parseInt(a[1]);
				int top = top(slots[page]++);
				String cont = a[6].isEmpty() ? null : a[6];
				run(c, "INSERT INTO ARTICLE_ARTICLE VALUES (?,?,?,?,?,?,?,?)", i + 1, a[2], a[3], a[4], a[5], a[0], page, cont);
				run(c, "INSERT INTO PAGE_ARTICLE VALUES (?,?,?,?,?,?,?)", page, W, H,
					"80 " + top + " 1300 " + (top + 120), a[0],
					cont == null ? null : "900 " + (top + 520) + " 1300 " + (top + 580), cont);
			}
			run(c, "INSERT INTO PAGE_URL VALUES (?,?,?,?)", 1, LINK_TARGET, "80 1500 1300 1600", PAGES);
			for (int p = 1; p <= PAGES; p++)
				run(c, "INSERT INTO TOC VALUES (?,?)", SECTIONS[p - 1], p);
			c.commit();
		}
	}

	private static void writePdf(File file, List<String[]> articles) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			for (int p = 1; p <= PAGES; p++) {
				PDPage page = new PDPage(new PDRectangle(W, H));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					text(cs, 24, 80, 60, SECTIONS[p - 1] + " - page " + p);
					int slot = 0;
					for (String[] a : articles) {
						if (Integer.parseInt(a[1]) != p)
							continue;
						int top = top(slot++);
						text(cs, 48, 80, top + 70, a[2]);
						text(cs, 28, 80, top + 150, a[3]);
						text(cs, 20, 80, top + 200, a[4]);
						int y = top + 250;
						StringBuilder line = new StringBuilder();
						for (String word : a[5].split(" ")) {
							if (line.length() + word.length() > 90) {
								text(cs, 22, 80, y, line.toString().trim());
								y += 30;
								line.setLength(0);
							}
							line.append(word).append(' ');
						}
						text(cs, 22, 80, y, line.toString().trim());
						if (!a[6].isEmpty())
							text(cs, 22, 900, top + 560, "Continued on page " + (p + 1));
					}
					if (p == 1) {
						text(cs, 22, 80, 1440, "Photo: Harbour at dawn");
						text(cs, 22, 740, 1440, "Video: The harbour by night");
					}
					if (p == PAGES)
						text(cs, 28, 80, 1560, "Subscribe at www.newspaper.example/subscribe");
				}
			}
			doc.save(file);
		}
	}

	/** writes s with its baseline y points below the top of the page */
	private static void text(PDPageContentStream cs, int size, int x, int y, String s) throws IOException {
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, size);
		cs.newLineAtOffset(x, H - y);
		cs.showText(s);
		cs.endText();
	}

	/** a plain solid PNG */
	private static void png(File file, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ImageIO.write(img, "png", file);
	}

	private static Connection open(File file) throws SQLException {
		Connection c = JDBC.createConnection("jdbc:sqlite:" + file.getPath(), new Properties());
		c.setAutoCommit(false);
		return c;
	}

	/** runs one statement with its values as parameters (the caller commits) */
	private static void run(Connection c, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}
}
