/*
 * crearPDF gets one content stream per page from nuevaPagina and writes every text piece through
 * escribir, while y counts down from the top margin. When y drops below the bottom margin the
 * stream is closed and a new page begins. Fill colour is stream state, so it is reset to black
 * before each score.
 */
package com.priravex.ponderatusnotas;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the grading scale of Escala as an A4 PDF: a title, the header, then one line per row
 * with its score in black and its grade in red ("r" tag) or blue ("b" tag), on as many pages as
 * the rows need.
 */
public class TemplatePDF {

    private static final float MARGEN = 50;
    /**
     * Vertical step between lines in PDF points; the title is followed by two steps before the
     * header.
     */
    private static final float ALTO_LINEA = 18;
    /**
     * Offset of the grade column from the left margin, so grades start at x = 250.
     */
    private static final float COLUMNA_NOTA = 200;
    private Context context;

    public TemplatePDF(Context context) {
        this.context = context;
    }

    public void crearPDF(File archivo, String titulo, String[] header, ArrayList<String[]> rows) throws IOException {
        // pdfbox-android reads its font metrics from the app's assets.
        PDFBoxResourceLoader.init(context.getApplicationContext());
        PDDocument documento = new PDDocument();
        try {
            PDPageContentStream contenido = nuevaPagina(documento);
            // PDF y grows upward, so the first line sits at about 841.89 - 50 ≈ 792 on an A4 page.
            float y = PDRectangle.A4.getHeight() - MARGEN;
            escribir(contenido, PDType1Font.HELVETICA_BOLD, 18, MARGEN, y, titulo);
            y -= 2 * ALTO_LINEA;
            escribir(contenido, PDType1Font.HELVETICA_BOLD, 12, MARGEN, y, header[0]);
            escribir(contenido, PDType1Font.HELVETICA_BOLD, 12, MARGEN + COLUMNA_NOTA, y, header[1]);
            for (String[] fila : rows) {
                y -= ALTO_LINEA;
                // On the first page the header sits near 756, so rows from 738 down to 54 fit, 39
                // in all; the 40th would land near 36 and moves to the top of a new page.
                if (y < MARGEN) {
                    contenido.close();
                    contenido = nuevaPagina(documento);
                    y = PDRectangle.A4.getHeight() - MARGEN;
                }
                contenido.setNonStrokingColor(0f, 0f, 0f);
                escribir(contenido, PDType1Font.HELVETICA, 12, MARGEN, y, fila[0]);
                // Any tag other than "r" falls through to blue; each row needs at least three
                // entries.
                if (fila[2].equals("r")) {
                    contenido.setNonStrokingColor(1f, 0f, 0f);
                } else {
                    contenido.setNonStrokingColor(0f, 0f, 1f);
                }
                escribir(contenido, PDType1Font.HELVETICA, 12, MARGEN + COLUMNA_NOTA, y, fila[1]);
            }
            contenido.close();
            documento.save(archivo);
        } finally {
            // Closing in finally frees the document's resources even when writing or saving
            // throws.
            documento.close();
        }
    }

    private PDPageContentStream nuevaPagina(PDDocument documento) throws IOException {
        PDPage pagina = new PDPage(PDRectangle.A4);
        documento.addPage(pagina);
        return new PDPageContentStream(documento, pagina);
    }

    private void escribir(PDPageContentStream contenido, PDFont fuente, float tamano, float x, float y, String texto) throws IOException {
        contenido.beginText();
        contenido.setFont(fuente, tamano);
        contenido.newLineAtOffset(x, y);
        contenido.showText(texto);
        contenido.endText();
    }
}
