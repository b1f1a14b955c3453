/*
 * Connects the print framework to a single bitmap. onLayout only stores the chosen attributes and
 * reports one photo page. onWrite builds the whole PDF in memory from those attributes and copies
 * it to the printer's descriptor, so onLayout must run before onWrite. pdf() works out the page
 * and printable area in points, compresses the picture to JPEG and writes five numbered objects.
 * Their byte offsets make up the cross-reference table.
 */
package smile.voiceselfiecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Prints one picture: a one-page PDF of the page size chosen in the print dialog, with the
 * picture as a JPEG image fitted and centred within the margins. The PDF is written here, since
 * it needs no more than that one image.
 */
class PicturePrintAdapter extends PrintDocumentAdapter {
	private final Context context;
	private final Bitmap picture;
	/**
	 * Set by onLayout and read by pdf(). It stays null until the first layout.
	 */
	private PrintAttributes attributes;

	PicturePrintAdapter(Context context, Bitmap picture) {
		this.context = context;
		this.picture = picture;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
						 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
		attributes = newAttributes;
		// The true argument reports the layout as changed on every call, so the framework writes
		// again after each settings change.
		callback.onLayoutFinished(new PrintDocumentInfo.Builder(context.getString(R.string.app_name))
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build(), true);
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
						CancellationSignal cancellationSignal, WriteResultCallback callback) {
		try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
			out.write(pdf());
			// Reports all pages whatever range was requested, because the document has exactly one
			// page.
			callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
		} catch (IOException e) {
			// A failed write is reported through onWriteFailed with the exception's message.
			callback.onWriteFailed(e.getMessage());
		}
	}

	// Sizes in points, 72 to the inch; attributes give them in mils
	private byte[] pdf() throws IOException {
		PrintAttributes.MediaSize media = attributes.getMediaSize();
		// Without minimum margins, the whole page is usable.
		PrintAttributes.Margins margins = attributes.getMinMargins() != null
				? attributes.getMinMargins() : PrintAttributes.Margins.NO_MARGINS;
		// Example: a page of 8500 by 11000 mils gives 612 by 792 points, and margins of 250 mils
		// on every side give 18 points each.
		float pageWidth = media.getWidthMils() * 0.072F;
		float pageHeight = media.getHeightMils() * 0.072F;
		float left = margins.getLeftMils() * 0.072F;
		float bottom = margins.getBottomMils() * 0.072F;
		float areaWidth = pageWidth - left - margins.getRightMils() * 0.072F;
		float areaHeight = pageHeight - bottom - margins.getTopMils() * 0.072F;
		// Fit scale: a 1600x1200 picture in the resulting 576x756 area gets min(0.36, 0.63) =
		// 0.36, so it is drawn at 576x432.
		float scale = Math.min(areaWidth / picture.getWidth(), areaHeight / picture.getHeight());
		float width = picture.getWidth() * scale;
		float height = picture.getHeight() * scale;

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 95. These JPEG bytes are embedded unchanged, because the image object declares
		// DCTDecode.
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		// The cm operator maps the image's unit square onto a width by height box. PDF measures
		// from the bottom-left, which is why the left and bottom margins place it. In the example,
		// the origin is 18 + 0 and 18 + (756-432)/2 = 180. Locale.US keeps the decimal separator a
		// dot on any device.
		String drawing = String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Picture Do Q", width,
				height, left + (areaWidth - width) / 2, bottom + (areaHeight - height) / 2);

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		// Objects are numbered in the order they are written, 1 to 5, and the fixed references 2 0
		// R, 3 0 R, 4 0 R, 5 0 R and Root 1 0 R rely on that. Adding or reordering an object means
		// renumbering them.
		write(pdf, "%PDF-1.4\n");
		object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
		object(pdf, offsets, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", null);
		object(pdf, offsets, String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f] "
				+ "/Resources << /XObject << /Picture 4 0 R >> >> /Contents 5 0 R >>", pageWidth, pageHeight), null);
		object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + picture.getWidth() + " /Height "
				+ picture.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
				+ jpeg.size() + " >>", jpeg.toByteArray());
		// The drawing is plain ASCII, so its character count equals its byte count and can serve
		// as Length.
		object(pdf, offsets, "<< /Length " + drawing.length() + " >>", drawing.getBytes(StandardCharsets.US_ASCII));

		// startxref must give the byte offset of the xref keyword, which is the size of the output
		// before the table is written.
		int xref = pdf.size();
		// Entry 0 heads the free list. Every entry line is exactly 20 bytes: a ten-digit offset, a
		// space, a five-digit generation, a space, the type, a space and the newline.
		StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");

		for (int offset : offsets) {
			table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
		}

		table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		write(pdf, table.toString());
		return pdf.toByteArray();
	}

	private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary,
							   byte[] stream) throws IOException {
		// The offset is taken before the header is written, so it points at the object's number.
		offsets.add(pdf.size());
		// After the add, offsets.size() is this object's number: 1 for the first object.
		write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");

		if (stream != null) {
			write(pdf, "stream\n");
			// The raw bytes go between stream and endstream. Length counts only these bytes, not
			// the newlines around them.
			pdf.write(stream);
			write(pdf, "\nendstream\n");
		}

		write(pdf, "endobj\n");
	}

	private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
		pdf.write(text.getBytes(StandardCharsets.US_ASCII));
	}
}
