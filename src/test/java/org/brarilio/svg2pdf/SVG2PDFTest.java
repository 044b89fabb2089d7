/*
 * Tests SVG2PDF both in-process through convert and as a separate JVM through run, writing each
 * SVG into the JUnit temp directory and reading the resulting PDF back with PDFBox. The helpers
 * reuse fixed file names (in.svg, out.pdf, fonts.pdf, stdout.txt), so a second call within one
 * test overwrites the first call's files. Each test gets a fresh directory.
 */
package org.brarilio.svg2pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SVG2PDFTest {

	/**
	 * The root is 200 by 120 user units, and the first test expects the page at three quarters of
	 * that in each direction: 200 becomes 150 and 120 becomes 90.
	 */
	private static final String SVG_START = "<svg xmlns=\"http://www.w3.org/2000/svg\""
			+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"200\" height=\"120\">";

	/**
	 * Names DejaVu Serif so the font tests can tell whether that family was found and embedded,
	 * rather than falling back to a base font.
	 */
	private static final String DEJAVU_TEXT = "<text x=\"10\" y=\"100\" font-family=\"DejaVu Serif\">Hello</text>";

	@TempDir
	Path tmp;

	/**
	 * Wraps the body in the fixed root element and closes it, so callers pass only child elements.
	 */
	private File svg(String body) throws Exception {
		return Files.writeString(tmp.resolve("in.svg"), SVG_START + body + "</svg>").toFile();
	}

	private PDDocument convert(String body) throws Exception {
		File pdf = tmp.resolve("out.pdf").toFile();
		new SVG2PDF(svg(body), pdf).convert();
		return Loader.loadPDF(pdf);
	}

	/**
	 * Starts a child JVM from the current java.home and classpath with SVG2PDF as the main class,
	 * so the command-line entry point runs against the same build as the test.
	 */
	private Process run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), SVG2PDF.class.getName()));
		cmd.addAll(List.of(args));
		// Merging stderr into stdout.txt lets the usage test read whatever the program printed on
		// either stream.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("stdout.txt").toFile()).start();
		// Waiting first makes exitValue valid for the callers.
		process.waitFor();
		return process;
	}

	/**
	 * Runs the converter with the given options and lists the first page's fonts as "name
	 * embedded;" or "name;", for example "Times-Roman;" when nothing is embedded. It also asserts
	 * a zero exit status.
	 */
	private String embeddedFonts(String... options) throws Exception {
		List<String> args = new ArrayList<>(List.of(options));
		args.add(svg(DEJAVU_TEXT).getPath());
		args.add(tmp.resolve("fonts.pdf").toString());
		assertEquals(0, run(args.toArray(new String[0])).exitValue());
		PDResources resources = Loader.loadPDF(tmp.resolve("fonts.pdf").toFile()).getPage(0).getResources();
		StringBuilder names = new StringBuilder();
		for (COSName name : resources.getFontNames()) {
			PDFont font = resources.getFont(name);
			names.append(font.getName()).append(font.isEmbedded() ? " embedded;" : ";");
		}
		return names.toString();
	}

	@Test
	public void convertsShapesAndTextToPageOfSvgSize() throws Exception {
		PDDocument doc = convert("<rect x=\"10\" y=\"10\" width=\"50\" height=\"40\" fill=\"red\"/>"
				+ "<text x=\"10\" y=\"100\">Hello PDF</text>");
		assertEquals(1, doc.getNumberOfPages());
		assertEquals(150, doc.getPage(0).getMediaBox().getWidth(), 0.01);
		assertEquals(90, doc.getPage(0).getMediaBox().getHeight(), 0.01);
		assertEquals("Hello PDF", new PDFTextStripper().getText(doc).trim());
	}

	@Test
	public void printsUsageWithoutInputAndOutput() throws Exception {
		// Passes only one positional argument, so the program must reject the call and print its
		// usage line.
		Process process = run(tmp.resolve("in.svg").toString());
		assertEquals(255, process.exitValue());
		assertEquals("[OPTIONS] INPUT OUTPUT", Files.readString(tmp.resolve("stdout.txt")).trim());
	}

	@Test
	public void turnsOpacityIntoFillAlphaUnlessFillOpacityIsSet() throws Exception {
		PDResources resources = convert("<rect width=\"10\" height=\"10\" opacity=\"0.5\"/>"
				+ "<circle cx=\"50\" cy=\"50\" r=\"9\" style=\"opacity:0.25\"/>").getPage(0).getResources();
		List<Float> alphas = new ArrayList<>();
		for (COSName name : resources.getExtGStateNames()) {
			// Rounding to hundredths absorbs float error in the stored alpha, so that 0.2500001
			// becomes 0.25f before the contains check.
			alphas.add(Math.round(resources.getExtGState(name).getNonStrokingAlphaConstant() * 100) / 100f);
		}
		assertTrue(alphas.contains(0.5f) && alphas.contains(0.25f), alphas.toString());
		// With fill-opacity present, the opacity attribute must yield no graphics state at all.
		resources = convert("<rect width=\"10\" height=\"10\" opacity=\"0.5\" fill-opacity=\"0.8\"/>").getPage(0)
				.getResources();
		assertFalse(resources.getExtGStateNames().iterator().hasNext());
	}

	@Test
	public void turnsJpegUprightByExifOrientation() throws Exception {
		// The source is 60 by 20, with the left half red and the right half blue.
		BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 30, 20);
		g.setColor(Color.BLUE);
		g.fillRect(30, 0, 30, 20);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", plain);
		TiffOutputSet exif = new TiffOutputSet();
		// EXIF orientation 6 means the picture is shown rotated 90 degrees clockwise, which moves
		// the red half to the top of a 20 by 60 upright image.
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 6);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), jpeg, exif);
		PDResources resources = convert("<image width=\"20\" height=\"60\" xlink:href=\"data:image/jpeg;base64,"
				+ Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "\"/>").getPage(0).getResources();
		// Takes the first XObject, since the page holds only this one image.
		BufferedImage upright = ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next()))
				.getImage();
		assertEquals(20, upright.getWidth());
		assertEquals(60, upright.getHeight());
		assertTrue(new Color(upright.getRGB(10, 5)).getRed() > 200);
		assertTrue(new Color(upright.getRGB(10, 55)).getBlue() > 200);
	}

	@Test
	public void reencodesArgsOnlyUnderUtf8CodePage() {
		String jnu = System.getProperty("sun.jnu.encoding");
		// The UTF-8 bytes of é read as ISO-8859-1 give the garbled form a misconfigured console
		// would pass.
		String misread = new String("é".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		try {
			System.setProperty("sun.jnu.encoding", "ISO-8859-1");
			String[] args = { misread };
			SVG2PDF.fixCmdLineArgsEnc(args);
			assertEquals(misread, args[0]);
			// Once windows.acp is 65001, the same call must re-decode the argument back to é.
			System.setProperty("windows.acp", "65001");
			SVG2PDF.fixCmdLineArgsEnc(args);
			assertEquals("é", args[0]);
		} finally {
			// Restores both properties so later tests in this JVM see the original encoding.
			System.setProperty("sun.jnu.encoding", jnu);
			System.clearProperty("windows.acp");
		}
	}

	@Test
	public void embedsFontsFromFontDirAndSkipsNonDirectory() throws Exception {
		// A path that does not exist yields no embedded font, while the system DejaVu directory
		// must yield an embedded DejaVuSerif.
		assertEquals("Times-Roman;", embeddedFonts("-fontDir", tmp.resolve("none").toString()));
		assertTrue(embeddedFonts("-fontDir", "/usr/share/fonts/truetype/dejavu").contains("DejaVuSerif embedded"));
	}

	@Test
	public void embedsAutoDetectedFonts() throws Exception {
		// Automatic detection must find DejaVu Serif without any directory given.
		assertTrue(embeddedFonts("-autoDetectFonts").contains("DejaVuSerif embedded"));
	}

	@Test
	public void embedsFontsFromSystemFontDirs() throws Exception {
		assertTrue(embeddedFonts("-sysFontDirs").contains("DejaVuSerif embedded"));
	}

}
