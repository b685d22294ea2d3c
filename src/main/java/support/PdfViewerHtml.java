package support;

import android.text.TextUtils;

/**
 * A page that shows the PDF at a URL across the whole window through the engine's own PDF viewer.
 */
public class PdfViewerHtml {
  public static String toHtml(String pdfUrl) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>html, body, embed { margin: 0; width: 100%; height: 100%; border: 0; }</style></head>"
      + "<body><embed src=\"" + TextUtils.htmlEncode(pdfUrl) + "\" type=\"application/pdf\"></body></html>";
  }
}
