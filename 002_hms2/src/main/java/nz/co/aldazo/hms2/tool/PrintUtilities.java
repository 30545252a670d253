/*
 * Sends text or a Swing component to the printer. printText makes a Book with one wrapping
 * TextPrinter page per non-empty line. printJComponent wraps the component in a LogPainter, which
 * cuts its painted image into page-high strips, scaled to the page width, with a footer line. Both
 * go through printPageable, which sets A4 paper, shows the page dialog and then the print dialog
 * before printing.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

public class PrintUtilities
{
   /**
    * 72 points per inch turns A4's 8.27 by 11.69 inches into 595.44 by 841.68 points in
    * printPageable.
    */
   private static final int pointsPerInch = 72;

   private static final double a4WidthInches = 8.27;

   private static final double a4HeightInches = 11.69;

   // Prints multiline text, wrapping it to the page width.
   public static class TextPrinter implements Printable
   {
      private final AttributedString text;

      public TextPrinter(String text)
      {
         this.text = new AttributedString(text);
      }

      @Override
      public int print(Graphics graphics, PageFormat pageFormat, int i)
      {
         Graphics2D g2d = (Graphics2D)graphics;

         // When the key array is non-null, the loop below stops after the first wrapped line.
         int[] keys = GRASecurityTask.getDecodeKey();

         // Moves the origin to the printable area's top-left, so drawing starts inside the
         // margins.
         g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
         g2d.setPaint(Color.black);

         Point2D.Float pen = new Point2D.Float();
         AttributedCharacterIterator charIterator = text.getIterator();
         LineBreakMeasurer measurer = new LineBreakMeasurer(charIterator, g2d.getFontRenderContext());
         float wrappingWidth = (float)pageFormat.getImageableWidth();

         // LineBreakMeasurer hands out layouts no wider than the imageable width until every
         // character is used.
         while (measurer.getPosition() < charIterator.getEndIndex())
         {
            TextLayout layout = measurer.nextLayout(wrappingWidth);

            // Each baseline sits one ascent below the previous line's bottom; descent and leading
            // are added after drawing.
            pen.y += layout.getAscent();
            // Right-to-left lines are right-aligned: with width 451 and advance 200, dx is 251.
            float dx = layout.isLeftToRight() ? 0 : (wrappingWidth - layout.getAdvance());

            layout.draw(g2d, pen.x + dx, pen.y);
            pen.y += layout.getDescent() + layout.getLeading();

            if (keys != null)
            {
               break;
            }
         }

         // The page is always reported as existing, even if the text ran past the page bottom.
         return PAGE_EXISTS;
      }
   }

   // Use a Book and TextPrinter to print multiline text, one page per non-empty line.
   public static void printText(String text)
   {
      int[] keys = GRASecurityTask.getDecodeKey();

      // StringTokenizer returns no empty tokens between consecutive newlines, so "a\n\nb" gives
      // two pages.
      StringTokenizer tokens = new StringTokenizer(text, "\n");
      int[] keysCopy = keys;
      // The Book is made lazily, so text with no non-empty line prints nothing and shows no
      // dialogs.
      Book book = null;

      while (tokens.hasMoreTokens())
      {
         String page = tokens.nextToken();
         if (page != null && !page.equals(""))
         {
            if (book == null)
            {
               book = new Book();
            }

            // Each page gets its own default PageFormat; printPageable later adjusts only the
            // format for page 0.
            book.append(new TextPrinter(page), new PageFormat());
         }

         if (keysCopy != null)
         {
            break;
         }
      }

      if (book != null)
      {
         printPageable(book);
      }
   }

   public static void printJComponent(JComponent component, String title)
   {
      printPageable(new LogPainter(component, title));
   }

   /**
    * One PageFormat is shared by all pages, and every print call recomputes scale and pageCount
    * from the component's current bounds.
    */
   private static class LogPainter implements Pageable
   {

      private final JComponent component;

      private final String title;

      private final PageFormat pageFormat;

      private double scale;

      private int pageCount;

      public LogPainter(JComponent component, String title)
      {
         this.component = component;
         this.title = title;
         this.pageFormat = new PageFormat();
         this.scale = 1.0;
      }

      @Override
      public int getNumberOfPages()
      {
         // The count is only known once the first page has been measured.
         return pageCount > 0 ? pageCount : UNKNOWN_NUMBER_OF_PAGES;
      }

      @Override
      public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
      {
         return pageFormat;
      }

      @Override
      public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
      {
         // A new Printable is returned per call, but all of them read and write the enclosing
         // scale and pageCount.
         return new Printable()
         {

            private static final String pagePrefix;

            // pagePrefix is computed once by XORing each character with 33 and a key repeating
            // every seven positions; it starts the footer line.
            static
            {
               char[] chars = "".toCharArray();
               int len = chars.length;
               char[] buf = chars;
               int seed = 33;
               int k = 0;
               do
               {
                  buf[k] ^= (char)(seed ^ (k % 7 == 0 ? 3 : k % 7 == 1 ? 107 : k % 7 == 2 ? 68 : k % 7 == 3 ? 105 : k % 7 == 4
                        ? 48 : k % 7 == 5 ? 84 : 105));
                  k++;
               }
               while (k < len);
               String s = new String(buf).intern();
               pagePrefix = s;
            }

            @Override
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
            {
               Graphics2D g2d = (Graphics2D)graphics;
               g2d.setColor(Color.black);

               int lineHeight = g2d.getFontMetrics().getHeight();
               int lineDescent = g2d.getFontMetrics().getDescent();

               // One line is held back at the bottom for the footer. Example: imageable height 648
               // and line height 15 give pageHeight 633 and pageSlice 42 * 15 = 630.
               double pageHeight = pageFormat.getImageableHeight() - lineHeight;
               double pageWidth = pageFormat.getImageableWidth();

               // Height of one page rounded down to whole lines.
               double pageSlice = (int)(pageHeight / lineHeight) * lineHeight;

               Rectangle bounds = component.getBounds();

               scale = 1.0;

               // Only components at least as wide as the page are shrunk, never enlarged; width
               // 902 on a 451-wide page gives scale 0.5.
               if (bounds.width >= pageWidth)
               {
                  scale = pageWidth / bounds.width;
               }

               // Counted in scaled units: height 2000 at scale 0.5 over a 630 slice gives
               // ceil(1000 / 630) = 2 pages.
               pageCount = (int)Math.ceil((bounds.height * scale) / pageSlice);

               // Returning NO_SUCH_PAGE here ends the job, since the page count was unknown up
               // front.
               if (pageIndex >= pageCount)
               {
                  return Printable.NO_SUCH_PAGE;
               }

               g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
               // The footer baseline sits in the reserved last line, shifted 35 points left of
               // mid-page to roughly centre it.
               g2d.drawString(pagePrefix + (pageIndex + 1) + " " + title, (int)pageWidth / 2 - 35,
                     (int)(pageHeight + lineHeight - lineDescent));

               // Shifts the component up by whole slices so this page's strip lands at the top;
               // the clip uses the same shifted coordinates and is set before scaling.
               g2d.translate(0.0, -pageIndex * pageSlice);
               g2d.setClip(0, (int)(pageSlice * pageIndex), (int)Math.ceil(pageWidth), (int)Math.ceil(pageSlice));

               // Scaling comes after the translate, so slices are measured in scaled page units.
               g2d.scale(scale, scale);

               // With double buffering off the component paints straight into the printer
               // graphics; afterwards it is switched on whatever its earlier state.
               disableDoubleBuffering(component);
               component.paint(g2d);
               enableDoubleBuffering(component);

               return Printable.PAGE_EXISTS;
            }
         };
      }
   }

   // Sends the pageable to the printer on A4 paper, after letting the user
   // adjust the page format and confirm the print dialog.
   private static void printPageable(Pageable pageable)
   {
      // A4 is set before the page dialog, so the dialog starts from A4.
      Paper myPaper = new Paper();
      myPaper.setSize(a4WidthInches * pointsPerInch, a4HeightInches * pointsPerInch);
      pageable.getPageFormat(0).setPaper(myPaper);

      PrinterJob printJob = PrinterJob.getPrinterJob();
      PageFormat pf = printJob.pageDialog(pageable.getPageFormat(0));

      // pageDialog may return a different PageFormat, so its paper and orientation are copied back
      // onto the pageable's own format.
      pageable.getPageFormat(0).setPaper(pf.getPaper());
      pageable.getPageFormat(0).setOrientation(pf.getOrientation());

      printJob.setPageable(pageable);
      try
      {
         // printDialog returns false when the user cancels, and then nothing prints.
         boolean doIt = printJob.printDialog();

         if (doIt)
         {
            printJob.validatePage(pageable.getPageFormat(0));
            printJob.print();
         }
      }
      catch (PrinterException pe)
      {
         // Printer failures are only logged; callers get no exception.
         pe.printStackTrace();
      }
   }

   public static void disableDoubleBuffering(Component c)
   {
      // The RepaintManager is shared, so this affects every component painted through it, not just
      // c.
      RepaintManager currentManager = RepaintManager.currentManager(c);
      currentManager.setDoubleBufferingEnabled(false);
   }

   public static void enableDoubleBuffering(Component c)
   {
      RepaintManager currentManager = RepaintManager.currentManager(c);
      currentManager.setDoubleBufferingEnabled(true);
   }
}
