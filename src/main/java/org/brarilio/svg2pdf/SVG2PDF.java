/*
 * Converts an SVG file to PDF, parsing it with Batik and rendering it with FOP's PDFTranscoder.
 * main reads the options into an instance, and convert then transcodes. Before transcoding,
 * convert tries to build an edited DOM through fixSvg, which walks every node. Shape and text
 * elements that have only an overall opacity get it copied into fill and stroke opacity. Embedded
 * base64 JPEGs with an EXIF orientation from 2 to 8 are redrawn upright and re-encoded at an
 * estimated quality. If building that DOM throws, the unmodified file is transcoded instead.
 */
package org.brarilio.svg2pdf;

import com.twelvemonkeys.imageio.metadata.jpeg.JPEG;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGQuality;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegment;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegmentUtil;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMImageElement;
import org.apache.batik.anim.dom.SVGStylableElement;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.fontbox.util.autodetect.UnixFontDirFinder;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.configuration.FopConf;
import org.apache.fop.fonts.autodetect.WindowsFontDirFinder;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.svg.SVGCircleElement;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGEllipseElement;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPolygonElement;
import org.w3c.dom.svg.SVGPolylineElement;
import org.w3c.dom.svg.SVGRectElement;
import org.w3c.dom.svg.SVGTextElement;

public class SVG2PDF {

	private File svgFile;

	private File pdfFile;

	/**
	 * Each entry becomes a directory entry in the FOP font configuration, but only when
	 * autoDetectFonts is false. Entries that are not directories when the configuration is built
	 * are skipped.
	 */
	private ArrayList<File> fontDirs = new ArrayList<File>();

	private boolean autoDetectFonts = false;

	/**
	 * Read only by main after convert returns; when true the PDF is opened with the desktop's
	 * default handler.
	 */
	private boolean openOutput = false;

	public SVG2PDF(File svgFile, File pdfFile) {
		this.svgFile = svgFile;
		this.pdfFile = pdfFile;
	}

	/**
	 * Options come first and the input and output paths are always the last two arguments, so only
	 * the first args.length - 2 entries are scanned for options. Unknown options are ignored
	 * without a message.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("[OPTIONS] INPUT OUTPUT");
			System.exit(-1);
		}
		setEmptyAccessibilityProvider();
		// Re-encoding runs before the File objects are built, because the paths themselves come
		// from args.
		fixCmdLineArgsEnc(args);
		File input = new File(args[args.length - 2]);
		File output = new File(args[args.length - 1]);
		SVG2PDF svg2pdf = new SVG2PDF(input, output);
		for (int i = 0; i < args.length - 2; i++) {
			String arg = args[i];
			if (arg.equals("-fontDir")) {
				// -fontDir consumes the next argument; a path that is not an existing directory is
				// dropped silently.
				File dir = new File(args[++i]);
				if (dir.isDirectory()) {
					svg2pdf.fontDirs.add(dir);
				}
			} else if (arg.equals("-autoDetectFonts")) {
				svg2pdf.autoDetectFonts = true;
			} else if (arg.equals("-sysFontDirs")) {
				String osName = System.getProperty("os.name");
				if (osName.startsWith("Windows")) {
					svg2pdf.fontDirs.addAll(new WindowsFontDirFinder().find());
				} else {
					// On non-Windows systems the Unix finder is used only when /usr/share/fonts
					// exists; otherwise the option adds nothing.
					if (new File("/usr/share/fonts").exists()) {
						svg2pdf.fontDirs.addAll(new UnixFontDirFinder().find());
					}
				}
			} else if (arg.equals("-openOutput")) {
				svg2pdf.openOutput = true;
			}
		}
		svg2pdf.convert();
		if (svg2pdf.openOutput) {
			Desktop.getDesktop().open(svg2pdf.pdfFile);
		}
		System.exit(0);
	}

	public void convert() throws Exception {
		// This raw stream is the fallback input. It is replaced by the edited DOM unless fixSvg
		// throws, in which case the trace is printed and conversion still proceeds.
		InputStream fin = new BufferedInputStream(new FileInputStream(svgFile));
		OutputStream fout = new BufferedOutputStream(new FileOutputStream(pdfFile));
		TranscoderInput input = new TranscoderInput(fin);
		try {
			input = new TranscoderInput(fixSvg(svgFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		TranscoderOutput output = new TranscoderOutput(fout);
		PDFTranscoder transcoder = new PDFTranscoder() {

			@Override
			protected Configuration getEffectiveConfiguration() {
				FopConf cfg = new FopConf("cfg");
				FopConf complexScripts = new FopConf("complex-scripts");
				complexScripts.setAttribute("disabled", "false");
				cfg.addChild(complexScripts);
				FopConf fonts = new FopConf("fonts");
				if (autoDetectFonts) {
					FopConf autodetect = new FopConf("auto-detect");
					fonts.addChild(autodetect);
				} else if (fontDirs.size() > 0) {
					for (File file : fontDirs) {
						if (!file.isDirectory())
							continue;
						FopConf dir = new FopConf("directory");
						dir.setValue(file.getPath());
						fonts.addChild(dir);
					}
				}
				cfg.addChild(fonts);
				return cfg;
			}

		};
		transcoder.transcode(input, output);
	}

	/**
	 * Registers an empty accessibility provider so that no assistive technology
	 * is loaded.
	 */
	public static void setEmptyAccessibilityProvider() {
		System.setProperty("javax.accessibility.assistive_technologies", EmptyAccessibilityProvider.class.getName());
	}

	/**
	 * Re-decodes arguments only when windows.acp equals 65001 and sun.jnu.encoding is not UTF-8;
	 * if either property is missing, nothing changes. Each argument is turned back into bytes with
	 * the jnu charset and those bytes are read as UTF-8. The array is changed in place, and an
	 * argument that fails keeps its old value.
	 */
	public static void fixCmdLineArgsEnc(String[] args) {
		if (args == null || args.length == 0)
			return; // nothing to do
		String jnu = System.getProperty("sun.jnu.encoding");
		String acp = System.getProperty("windows.acp");
		if (jnu == null || acp == null)
			return;
		if (!acp.equals("65001") || jnu.equalsIgnoreCase("UTF-8") || jnu.equalsIgnoreCase("UTF8"))
			return; // nothing to do
		System.err.println("Reencode args, jnu=" + jnu + ", acp=" + acp);
		for (int i = 0; i < args.length; i++) {
			try {
				byte[] bstr = args[i].getBytes(jnu);
				String ustr = new String(bstr, "UTF-8");
				args[i] = ustr;
			} catch (UnsupportedEncodingException e) {
				System.err.println("Failed reencoding arg; " + args[i]);
			}
		}
	}

	/**
	 * The document is created from the file URI, so relative references resolve against the file's
	 * location. The GVT tree built below is discarded; the build is done only for its effect on
	 * the document, which is then edited and returned for transcoding.
	 */
	private SVGDocument fixSvg(File svgFile) throws IOException {
		// Get a document.
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
		SVGDocument document = (SVGDocument) factory.createDocument(svgFile.toURI().toString());
		// Create a bridge context.
		UserAgentAdapter userAgent = new UserAgentAdapter();
		DocumentLoader loader = new DocumentLoader(userAgent);
		BridgeContext ctx = new BridgeContext(userAgent, loader);
		// Enable CSS and SVG dynamic capabilities.
		ctx.setDynamicState(BridgeContext.DYNAMIC);
		// Build the GVT tree.
		new GVTBuilder().build(ctx, document);
		fixNode(document.getRootElement());
		return document;
	}

	/**
	 * Depth-first, pre-order walk in which each element is edited before its children. The style
	 * and image checks are independent, so one node can go through both.
	 */
	private void fixNode(Node node) {
		if (node instanceof SVGStylableElement) {
			fixElementStyle((SVGStylableElement) node);
		}
		if (node instanceof SVGOMImageElement) {
			fixImageOrientation((SVGOMImageElement) node);
		}
		Node child = node.getFirstChild();
		while (child != null) {
			fixNode(child);
			child = child.getNextSibling();
		}
	}

	private static boolean isBlank(String str) {
		return str == null || str.isBlank();
	}

	/**
	 * Acts only on text, path, rect, circle, ellipse, polygon and polyline elements. It also
	 * requires that fill-opacity and stroke-opacity are both absent, as attribute and in the
	 * style, while opacity is present in one of them.
	 */
	private void fixElementStyle(SVGStylableElement elem) {
		if (!(elem instanceof SVGTextElement || elem instanceof SVGPathElement || elem instanceof SVGRectElement
				|| elem instanceof SVGCircleElement || elem instanceof SVGEllipseElement
				|| elem instanceof SVGPolygonElement || elem instanceof SVGPolylineElement))
			return;
		CSSStyleDeclaration css = elem.getStyle();
		if (css == null)
			return;
		String fillOpacity1 = elem.getAttribute("fill-opacity");
		String fillOpacity2 = css.getPropertyValue("fill-opacity");
		if (!(isBlank(fillOpacity1) && isBlank(fillOpacity2))) {
			return;
		}
		String strokeOpacity1 = elem.getAttribute("stroke-opacity");
		String strokeOpacity2 = css.getPropertyValue("stroke-opacity");
		if (!(isBlank(strokeOpacity1) && isBlank(strokeOpacity2))) {
			return;
		}
		String opacity1 = elem.getAttribute("opacity");
		String opacity2 = css.getPropertyValue("opacity");
		if (isBlank(opacity1) && isBlank(opacity2)) {
			return;
		}
		// The style value wins over the attribute. Example: style="opacity:0.4" becomes opacity 1,
		// fill-opacity 0.4 and stroke-opacity 0.4. When only the attribute is set, the same three
		// values are written as attributes instead.
		if (!isBlank(opacity2)) {
			// set CSS opacity
			css.setProperty("opacity", "1", "");
			css.setProperty("fill-opacity", opacity2, "");
			css.setProperty("stroke-opacity", opacity2, "");
		} else if (!isBlank(opacity1)) {
			elem.setAttribute("opacity", "1");
			elem.setAttribute("fill-opacity", opacity1);
			elem.setAttribute("stroke-opacity", opacity1);
		}
	}

	private void fixImageOrientation(SVGOMImageElement elem) {
		// xlink:href is preferred and the plain href is the fallback. Only data URIs with exactly
		// this JPEG base64 prefix are handled; all other images are left unchanged.
		String href = elem.getAttributeNS("http://www.w3.org/1999/xlink", "href");
		if (href == null || href.isEmpty()) {
			href = elem.getAttribute("href");
		}
		if (href == null || href.isEmpty() || !href.startsWith("data:image/jpeg;base64,")) {
			return;
		}
		// Decodes everything after the first comma. A malformed payload throws out of this method,
		// and convert then falls back to the untouched file.
		byte[] imgData = Base64.getDecoder().decode(href.substring(href.indexOf(',') + 1));
		// Stays 0 when metadata is missing, is not JPEG metadata, lacks the orientation tag, or
		// cannot be read. The range check below then returns.
		int orientation = 0;
		try {
			// determine orientation from image metadata
			ImageMetadata metadata = Imaging.getMetadata(imgData);
			if (metadata instanceof JpegImageMetadata) {
				JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
				TiffField field = jpegMetadata.findExifValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
				if (field != null) {
					orientation = field.getIntValue();
				}
			}
		} catch (Exception e) {
			System.err.println("Failed to determine JPEG orientation");
			e.printStackTrace();
		}
		if (orientation < 2 || orientation > 8) {
			// no orientation or orientation value is invalid or 1, which is no rotation
			return;
		}
		// determine quality from existing image data
		float jpgQuality = 0.95f;
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(imgData))) {
			// Only DQT segments are read, since the quality estimate is derived from the
			// quantization tables alone.
			List<JPEGSegment> segments = JPEGSegmentUtil.readSegments(input, JPEG.DQT, null);
			jpgQuality = JPEGQuality.getJPEGQuality(segments);
		} catch (Exception e) {
			System.err.println("Failed to determine JPEG quality");
			e.printStackTrace();
		}
		// rotate the image
		try {
			ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(imgData));
			BufferedImage bim = ImageIO.read(input);

			AffineTransform transform = transformForOrientation(orientation, bim.getWidth(), bim.getHeight());

			BufferedImage newImg = transformImage(bim, transform);

			String newHref = toJpegDataUri(newImg, jpgQuality);

			// The plain href is removed so the rotated xlink:href is the only reference left,
			// whichever attribute held the original.
			elem.removeAttribute("href");
			elem.setAttributeNS("http://www.w3.org/1999/xlink", "href", newHref);
		} catch (Exception e) {
			System.err.println("Failed to transform JPEG image");
			e.printStackTrace();
		}
	}

	/**
	 * Orientations 2 to 8 get a mapping; any other value yields the identity. Worked example for
	 * case 6: the composed steps map (x, y) to (h - y, x). A 400x300 image thus sends (0,0) to
	 * (300,0) and (400,300) to (0,400), which is a quarter turn clockwise into a 300x400 area.
	 */
	public static AffineTransform transformForOrientation(int orientation, float w, float h) {
		AffineTransform t = new AffineTransform();
		switch (orientation) {
		case 2: // Flip X
			t.translate(w, 0d);
			t.scale(-1d, 1d);
			break;
		case 3: // PI rotation
			// Maps (x, y) to (w - x, h - y), turning the image half way round inside the same w by
			// h box.
			t.translate(w, h);
			t.scale(-1, -1);
			break;
		case 4: // Flip Y
			t.translate(0d, h);
			t.scale(1d, -1d);
			break;
		case 5: // 90°CW and Flip X
			t.rotate(Math.toRadians(90));
			t.translate(0d, -h);
			t.scale(1d, -1d);
			t.translate(0d, -h);
			break;
		case 6: // -90° rotation
			t.rotate(Math.toRadians(-90));
			t.scale(-1d, -1d);
			t.translate(0d, -h);
			break;
		case 7: // -90°CCW and Flip X
			t.rotate(Math.toRadians(-90));
			t.scale(1d, -1d);
			t.translate(-w, -h);
			break;
		case 8: // 90° rotation
			t.rotate(Math.toRadians(90));
			t.translate(0d, -h);
			t.scale(-1d, -1d);
			t.translate(-w, -h);
			break;
		default:
			break;
		}
		return t;
	}

	/**
	 * The target is sized to the bounding box of the transformed source rectangle; the orientation
	 * 6 example above gives a 300x400 image. A source of custom type 0 makes the BufferedImage
	 * constructor throw, which fixImageOrientation catches, leaving the element unchanged.
	 */
	public BufferedImage transformImage(BufferedImage bim, AffineTransform transform) {
		Rectangle bimRect = new Rectangle(0, 0, bim.getWidth(), bim.getHeight());
		Shape newShape = transform.createTransformedShape(bimRect);
		Rectangle newBounds = newShape.getBounds();

		BufferedImage newImage = new BufferedImage(newBounds.width, newBounds.height, bim.getType());
		AffineTransform opTransform = new AffineTransform(transform);
		// We need to translate the new transform to be in the bounds of the new
		// BufferedImage
		opTransform.translate(-newBounds.x, -newBounds.y);

		// Bilinear interpolation only matters for non-integer mappings. The flips and quarter
		// turns here send each pixel centre onto a pixel centre.
		RenderingHints rhints = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		AffineTransformOp op = new AffineTransformOp(opTransform, rhints);
		op.filter(bim, newImage);

		return newImage;
	}

	/**
	 * Uses the first registered JPEG writer with explicit compression at the given quality, on the
	 * 0 to 1 scale ImageWriteParam expects. The writer is disposed even when writing fails.
	 */
	public String toJpegDataUri(BufferedImage bim, float quality) throws IOException {
		final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext()) {
			throw new IllegalStateException("No JPEG ImageWriters found.");
		}
		final ImageWriter writer = writers.next();
		final ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(bout)) {
			writer.setOutput(ios);
			// Passing null metadata means no EXIF orientation from the source is written, so the
			// upright pixels are not rotated a second time by readers.
			writer.write(null, new IIOImage(bim, null, null), param);
		} finally {
			writer.dispose();
		}
		String base64Encoded = Base64.getEncoder().encodeToString(bout.toByteArray());
		// Returns the same prefix that fixImageOrientation tests for, so the result is still
		// recognised as an embedded JPEG.
		return "data:image/jpeg;base64," + base64Encoded;
	}

}
