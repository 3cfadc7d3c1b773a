/*
 * Builds a grading scale that maps raw scores to grades and shows it in two tables: red for scores
 * below the passing point and blue from there up. onCreate reads the maximum, minimum and pass
 * grades, the decimals, the step and the rounding mode from shared preferences. It reads the total
 * score, the required percentage and the base score from the starting intent. It then computes the
 * pivot score where the pass grade begins, fills both tables and appends every row to rows. A menu
 * item checks storage permission before opening a file-name dialog; typing there previews the
 * path, and its button hands header and rows to TemplatePDF.
 */
package com.priravex.ponderatusnotas;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

@SuppressWarnings("ALL")
public class Escala extends AppCompatActivity
        implements TextWatcher, View.OnClickListener {

    /**
     * respuesta holds the current row's grade in both loops. pivote is the score, counted above
     * base, at which the pass grade is reached.
     */
    private double respuesta, base, maximo, minimo, aprobacion, puntuacion, porcentaje, pivote, salto;
    private TableLayout TablaRojos;
    private TableLayout TablaAzules;
    private int pivoteEntero;
    private String[] header;
    private EditText nombrePDF;
    private Button generarPDF;
    private TextView rutaPDF;
    private ArrayList<String[]> rows;
    private Dialog dialogPDF;
    private String rutaGral;
    private SharedPreferences sp;
    private TextView NotaR;
    private TextView PuntajeR;
    private TextView NotaA;
    private TextView PuntajeA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escala);
        //Para crear las tablas con las escalas
        sp = getApplicationContext().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The preferences hold these grades as strings; text that does not parse as a number
        // throws NumberFormatException here.
        maximo = Double.parseDouble(sp.getString("notaMaxima", "7")); //Obtengo la nota máxima exigida en sharedPreference
        minimo = Double.parseDouble(sp.getString("notaMinima", "1")); //Obtengo la nota mínima exigida en sharedPreference
        aprobacion = Double.parseDouble(sp.getString("notaAprobacion", "4"));
        respuesta = 0;
        // The starting intent must carry extras; a key that is missing reads as 0.0.
        puntuacion = getIntent().getExtras().getDouble("Punt_total");
        porcentaje = getIntent().getExtras().getDouble("Por_exig");
        base = getIntent().getExtras().getDouble("punt_base");
        // Example: total 55, base 0, 50 percent gives 27.5, which redondearDecimales with 0
        // decimals rounds to 28. Because the value is whole, the int cast below is exact.
        pivote = redondearDecimales((puntuacion - base) * (porcentaje/100), 0);
        NumberFormat f;
        int decimales = sp.getInt("decimales",1);
        // The pattern follows the decimals preference, and unknown values fall back to one place.
        // With "#" allowing no leading digit, "#.0" prints 0.5 as ".5".
        switch (decimales){
            case 1:
                f = new DecimalFormat("#.0");
                break;
            case 2:
                f = new DecimalFormat("#.00");
                break;
            case 3:
                f = new DecimalFormat("#.000");
                break;
            case 0:
                f = new DecimalFormat("#");
                break;
            default:
                f = new DecimalFormat("#.0");
        }
        int escala = sp.getInt("saltoEscala",0);
        // Preference index 0, 1 or 2 selects a score step of 1, 0.5 or 0.25 between table rows.
        switch (escala){
            case 0:
                salto = 1;
                break;
            case 1:
                salto = 0.5;
                break;
            case 2:
                salto = 0.25;
                break;
            default:
                break;
        }
        // Relative to external storage; onTextChanged uses it for the preview and onClick for the
        // real file.
        rutaGral = "/PonderaTusNotas/escalas/";
        rows = new ArrayList<String[]>();
        dialogPDF = new Dialog(this, R.style.AppTheme_Dialog);
        dialogPDF.setContentView(R.layout.dialog_pdf);
        nombrePDF = dialogPDF.findViewById(R.id.nombrePDF);
        generarPDF = dialogPDF.findViewById(R.id.buttonNombrePDF);
        rutaPDF = dialogPDF.findViewById(R.id.rutaPDF);
        pivoteEntero = (int) pivote;
        TableRow filaRojo;
        TableRow filaAzul;
        TablaRojos = findViewById(R.id.datosrojos);
        TablaAzules = findViewById(R.id.datosazules);
        filaRojo = new TableRow(this);
        filaAzul = new TableRow(this);
        TablaRojos.addView(filaRojo);
        TablaAzules.addView(filaAzul);
        PuntajeR = new TextView(this);
        PuntajeR.setText(getString(R.string.escala_puntaje));
        PuntajeR.setTextSize(25);
        PuntajeR.setTypeface(null, Typeface.BOLD);
        PuntajeR.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        PuntajeR.setPadding(10, 0, 10, 0);
        PuntajeA = new TextView(this);
        PuntajeA.setText(getString(R.string.escala_puntaje));
        PuntajeA.setTextSize(25);
        PuntajeA.setTypeface(null, Typeface.BOLD);
        PuntajeA.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        PuntajeA.setPadding(10, 0, 10, 0);
        NotaR = new TextView(this);
        NotaR.setText(getString(R.string.escala_nota));
        NotaR.setTextSize(25);
        NotaR.setTypeface(null, Typeface.BOLD);
        NotaR.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        NotaR.setPadding(10, 0, 10, 0);
        NotaA = new TextView(this);
        NotaA.setText(getString(R.string.escala_nota));
        NotaA.setTextSize(25);
        NotaA.setTypeface(null, Typeface.BOLD);
        NotaA.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        NotaA.setPadding(10, 0, 10, 0);
        // Column titles for the PDF, the same two strings as the on-screen headers.
        header = new String[]{getResources().getString(R.string.escala_puntaje), getResources().getString(R.string.escala_nota)};
        filaRojo.addView(PuntajeR);
        filaRojo.addView(NotaR);
        filaAzul.addView(PuntajeA);
        filaAzul.addView(NotaA);
        TextView rojo1;
        TextView rojo2;
        // Red rows run from base up to just below the pivot. Grades rise linearly from minimo at 0
        // to aprobacion at the pivot: with minimum 1, pass 4 and pivot 36, i = 18 gives 3 * 18 /
        // 36 + 1 = 2.5.
        for (double i = 0; i < pivoteEntero; i+=salto) {
            //Para insertar nueva fila en el objeto TableLayout.TableRow
            filaRojo = new TableRow(this);
            TablaRojos.addView(filaRojo);
            respuesta = (aprobacion - minimo) * i / pivote + minimo;
            rojo1 = new TextView(this);
            rojo2 = new TextView(this);
            rojo1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            rojo2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // The flag picks the mode: true rounds half up, false cuts to the chosen decimals.
            // With one decimal, 2.46 becomes 2.5 or 2.4.
            if(sp.getBoolean("aproximacion",true)){
                respuesta = redondearDecimales(respuesta,sp.getInt("decimales",1));
            }
            else{
                respuesta = redondearDecimalesAbajo(respuesta,sp.getInt("decimales",1));
            }
            // Rounding can lift a grade below the pivot to the pass mark. With zero decimals,
            // score 35 with pivot 36 gives 3.92, which rounds to 4, so the row turns blue. The
            // third element records blue or red to match the screen.
            if(respuesta >= aprobacion){
                rojo2.setTextColor(Color.BLUE);
                rows.add(new String[]{String.valueOf(base+i), f.format(respuesta), "b"});
            }
            else {
                rows.add(new String[]{String.valueOf(base+i), f.format(respuesta), "r"});
                rojo2.setTextColor(Color.RED);
            }
            rojo1.setText(" " + (base+i) + " ");
            rojo1.setTextSize(20);
            filaRojo.addView(rojo1);
            rojo2.setText(" " + f.format(respuesta) + " ");
            rojo2.setTextSize(20);
            filaRojo.addView(rojo2);

        }
        TextView azul1;
        TextView azul2;
        // Blue rows run from the pivot to the full range, end included. With total 60, base 0,
        // pivot 36 and maximum 7: i = 48 gives 3 * 12 / 24 + 4 = 5.5, and i = 60 gives 7. Steps of
        // 0.5 and 0.25 are exact in binary, so i lands exactly on the end value.
        for (double i = pivoteEntero; i <= puntuacion - base; i+=salto) {
            //Para insertar nueva fila en el objeto TableLayout.TableRow
            filaAzul = new TableRow(this);
            TablaAzules.addView(filaAzul);
            //Para hacer los cálculos del Puntaje Azul
            // At the pivot the grade is the pass mark, also when the pivot is the full score.
            respuesta = i == pivote ? aprobacion : (maximo - aprobacion) * (i - pivote) / (puntuacion - base - pivote) + aprobacion;
            azul1 = new TextView(this);
            azul2 = new TextView(this);
            azul2.setTextColor(Color.BLUE);
            azul1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            azul2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            if(sp.getBoolean("aproximacion",true)){
                respuesta = redondearDecimales(respuesta,sp.getInt("decimales",1));
            }
            else{
                respuesta = redondearDecimalesAbajo(respuesta,sp.getInt("decimales",1));
            }
            azul1.setText(" " + (base+i) + " ");
            azul1.setTextSize(20);
            filaAzul.addView(azul1);
            azul2.setText(" " + f.format(respuesta) + " ");
            azul2.setTextSize(20);
            filaAzul.addView(azul2);
            // Every row from the pivot up is marked blue.
            rows.add(new String[] {String.valueOf(base+i), f.format(respuesta),"b"});
        }
        // Listeners are attached only after every row has been built, so a PDF can only be made
        // from a complete rows list.
        nombrePDF.addTextChangedListener(this);
        generarPDF.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_escala, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The PDF export needs storage; without the permission it is requested, and the grant
        // opens the dialog in onRequestPermissionsResult.
        if (item.getItemId() == R.id.action_pdf) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dialogPDF.show();
            } else {
                // Request code 1 is the one onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                // grantResults is empty when the request is interrupted; the dialog then stays
                // closed.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    dialogPDF.show();
                }
                break;
        }
    }

    /**
     * Rounds half up in two steps: first to six places more than the requested decimals, then to
     * the requested count. Example with n=1 and 2.45: the fraction 0.45 becomes 4500000, then
     * 4.5, then 5, giving 2.5.
     */
    public double redondearDecimales (double valorInicial, int numeroDecimales) {
        double parteEntera;
        double resultado;
        parteEntera = Math.floor(valorInicial);
        resultado=(valorInicial-parteEntera)*Math.pow(10, numeroDecimales)*1e6;
        resultado=Math.round(resultado);
        // The fraction is never negative and halves round up, so negative inputs round toward
        // positive infinity: -2.45 has floor -3 and fraction 0.55, giving -2.4.
        resultado=Math.round(resultado/1e6);
        resultado=(resultado/Math.pow(10, numeroDecimales))+parteEntera;
        return resultado;
    }

    /**
     * Rounds the scaled fraction to six decimals, then floors it. With n=1, 3.67 gives 6.7,
     * floored to 6, so 3.6. For 3.696, 6.96 floors to 6 as well, so the result is 3.6.
     */
    public double redondearDecimalesAbajo (double valorInicial, int numeroDecimales) {
        double parteEntera;
        double resultado;
        parteEntera = Math.floor(valorInicial);
        resultado=(valorInicial-parteEntera)*Math.pow(10, numeroDecimales);
        // Without this step, a scaled fraction stored just below a whole number, such as
        // 6.9999999999, would floor one unit too low.
        resultado=redondearDecimales(resultado,6);
        resultado=Math.floor(resultado);
        resultado=(resultado/Math.pow(10, numeroDecimales))+parteEntera;
        return resultado;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        rutaPDF.setVisibility(View.VISIBLE);
        // Whitespace becomes underscores, so "mi escala" previews as
        // /PonderaTusNotas/escalas/mi_escala.pdf. onClick applies the same replacement, so the
        // preview matches the file.
        rutaPDF.setText(getResources().getString(R.string.ruta_pdf) + '\n' + rutaGral + s.toString().replaceAll("\\s", "_") + ".pdf");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Writes the scale to the path the preview shows, under external storage.
     */
    @Override
    public void onClick(View v) {
        File archivo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + rutaGral + nombrePDF.getText().toString().replaceAll("\\s", "_") + ".pdf");
        try {
            // Creates the escalas folder if it is missing. The dialog closes only when crearPDF
            // returns without throwing; otherwise it stays open and an error toast appears.
            archivo.getParentFile().mkdirs();
            new TemplatePDF(this).crearPDF(archivo, getString(R.string.escala_titulo), header, rows);
            Toast.makeText(this, getResources().getString(R.string.pdf_exito), Toast.LENGTH_LONG).show();
            dialogPDF.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.pdf_error), Toast.LENGTH_LONG).show();
        }
    }

}
