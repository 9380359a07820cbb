/*
 * Test stand-in for Android's PDF renderer, which Robolectric does not run: a Robolectric shadow of
 * PdfDocument whose pages keep the text drawn on them with its position and size, and whose writeTo
 * lays that text out with PDFBox, one PDF page of the same size for each page.
 */
package com.dratabex.twopython;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  record Text(String text, float x, float y, float size) {}

  /** A page's canvas, which keeps each text drawn on it. */
  static class TextCanvas extends Canvas {
    final List<Text> texts = new ArrayList<>();
    TextCanvas(PdfDocument.PageInfo info) { super(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)); }
    @Override public void drawText(String text, float x, float y, Paint paint) { super.drawText(text, x, y, paint); texts.add(new Text(text, x, y, paint.getTextSize())); }
  }

  private final List<PdfDocument.Page> pages = new ArrayList<>();

  @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, new TextCanvas(info)), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation protected void finishPage(PdfDocument.Page page) { pages.add(page); }

  @Implementation protected void writeTo(OutputStream out) throws IOException {
    try (PDDocument doc = new PDDocument()) {
      PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      for (PdfDocument.Page page : pages) {
        int height = page.getInfo().getPageHeight();
        PDPage pdf = new PDPage(new PDRectangle(page.getInfo().getPageWidth(), height));
        doc.addPage(pdf);
        try (PDPageContentStream s = new PDPageContentStream(doc, pdf)) {
          for (Text t : ((TextCanvas) page.getCanvas()).texts) {
            s.beginText(); s.setFont(font, t.size()); s.newLineAtOffset(t.x(), height - t.y()); s.showText(t.text()); s.endText();
          }
        }
      }
      doc.save(out);
    }
  }

  @Implementation protected void close() { pages.clear(); }
}
