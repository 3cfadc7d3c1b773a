/*
 * Computes a student's course average from grade rows entered on screen, in one of three modes
 * chosen by two switches: a percentage-weighted average, a plain mean, or a credit-weighted
 * average. Rows are added and removed at runtime. Three parallel vectors plus the counter cant
 * keep each row's container, grade field and weight field at the same index. The calculate button
 * rereads the grade scale and display preferences, validates the rows and shows the rounded
 * result, or for incomplete weights the grade still needed on the rest. The result left in suma
 * feeds the final-exam button, and switch changes are written straight back to SharedPreferences.
 */
package com.priravex.ponderatusnotas;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.priravex.ponderatusnotas.dialogs.DialogAjustes;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Acts as its own click and switch listener, so onClick and onCheckedChanged dispatch on the view
 * id; every button and both switches route through these two methods.
 */
public class PromediosFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button calcular, agregar, quitar, examen;
    private TextView tv, esperanza, textPorcentajes;
    private Switch simples, creditos;
    private LinearLayout resultado, nuevo, layout, espacioCreditos;
    /**
     * maximo, minimo and aprobacion hold the grade ceiling, floor and pass mark, reloaded from
     * preferences at each calculate press. suma is shared: calcular leaves the final rounded grade
     * in it and the examenFinal handler reads it later, and the exam button is only made visible
     * right after such a result.
     */
    private double maximo, minimo, aprobacion, suma;
    /**
     * cant is the number of grade rows; it starts at 0 and onCreateView raises it to 1 for the row
     * built into the layout.
     */
    private int cant = 0;
    /**
     * dinamicos, notas and porcentajes stay in step with cant: index i holds row i's container,
     * grade field and weight field. Entry 0 of dinamicos is the dinamico container that later rows
     * are added to; because quitar stops at one row, that entry is never removed.
     */
    Vector<LinearLayout> dinamicos = new Vector<>();
    Vector<EditText> notas = new Vector<>();
    Vector<EditText> porcentajes = new Vector<>();
    /**
     * sp holds the grading settings and the two switch states; editor writes the switch states
     * back.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * esSimple and esCreditos mirror the two switches and pick the calculation branch; when both
     * are set, the simple mean wins because it is tested before the credit branch.
     */
    private boolean esSimple, esCreditos;
    private EditText eTotalCreditos;
    private ImageButton btnFP_Ajustes;


    /**
     * Builds the screen from saved settings: results start hidden, and the label over the weight
     * column names either credits or percentages.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_promedios, container, false);
        // Needed for onCreateOptionsMenu to be called for this fragment. The host activity must be
        // Home, or the cast on the next line throws.
        setHasOptionsMenu(true);
        ((Home) getActivity()) .getSupportActionBar().setTitle(R.string.titulo);

        // The same preference file is read again at every calculate press, so settings changed in
        // the settings dialog take effect on the next press without recreating the view.
        sp = getContext().getSharedPreferences(getString(R.string.preference_file_key), getContext().MODE_PRIVATE);
        editor = sp.edit();

        calcular = root.findViewById(R.id.calcular);
        agregar = root.findViewById(R.id.agregar);
        quitar = root.findViewById(R.id.quitar);
        btnFP_Ajustes = root.findViewById(R.id.btnFP_Ajustes);
        // The first row's fields come from the inflated layout and take index 0 in notas and
        // porcentajes.
        notas.add(root.findViewById(R.id.nota1));
        porcentajes.add(root.findViewById(R.id.porc1));
        eTotalCreditos = root.findViewById(R.id.totalCreditos);
        tv = root.findViewById(R.id.finalResult);
        esperanza = root.findViewById(R.id.esperanza);
        examen = root.findViewById(R.id.examenFinal);
        layout = root.findViewById(R.id.dinamico);
        resultado = root.findViewById(R.id.resultado);
        simples = root.findViewById( R.id.promSimple );
        textPorcentajes = root.findViewById( R.id.textProm );
        creditos = root.findViewById( R.id.calcCreditos );
        espacioCreditos = root.findViewById( R.id.espacioCreditos ) ;




        // Result views stay hidden until a calculation fills them.
        tv.setVisibility(View.GONE);
        esperanza.setVisibility(View.GONE);
        resultado.setVisibility(View.GONE);
        examen.setVisibility(View.GONE);

        // The credit-total field only matters in credit mode, and simple mode ignores weights
        // entirely, so it appears only with credits on and simple off.
        if(sp.getBoolean("creditos", false)) {
            if(! sp.getBoolean("simple", false))
                espacioCreditos.setVisibility(View.VISIBLE);

            esCreditos = true;
            textPorcentajes.setText( getResources().getString(R.string.promedios_text_creditos));
        } else {
            espacioCreditos.setVisibility(View.GONE);
            esCreditos = false;
            textPorcentajes.setText( getResources().getString(R.string.text_porc));
        }

        if(sp.getBoolean("simple", false)) {
            esSimple = true;
            textPorcentajes.setVisibility(View.GONE);
            for(int i = 0; i < cant; i++)
                porcentajes.elementAt(i).setVisibility(View.GONE);
        } else {
            esSimple = false;
        }

        calcular.setOnClickListener(this);
        agregar.setOnClickListener(this);
        quitar.setOnClickListener(this);
        examen.setOnClickListener(this);
        btnFP_Ajustes.setOnClickListener(this);
        simples.setOnCheckedChangeListener(this);
        creditos.setOnCheckedChangeListener(this);

        // Registering the container and raising cant here, after the listeners are set, makes the
        // first row count before setChecked below can fire onCheckedChanged.
        dinamicos.add(layout);
        cant++;

        // setChecked fires onCheckedChanged only when the saved value differs from the switch's
        // current state; that callback then re-applies visibility to all cant rows and commits the
        // same value back.
        creditos.setChecked(esCreditos);
        simples.setChecked(esSimple);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_main through the activity's inflater rather than the one passed in; only
        // the action_help2 item is handled below.
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item opens a dialog with a title and message only, no buttons; every item,
        // handled or not, is also passed on to the superclass.
        switch (item.getItemId()){
            case R.id.action_help2:
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .create();
                alertDialog.setTitle(getString(R.string.promedio));
                alertDialog.setMessage(getString(R.string.ayuda_promedios));
                alertDialog.show();
                break;

            default:break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // s and p are only used by the incomplete-weights branch of the percentage calculation.
        double s, p;
        switch(view.getId()){
            case R.id.btnFP_Ajustes:
                abrirAjustes();
                break;
            case R.id.agregar:

                // nuevo only ever holds the latest added row; quitar works from dinamicos instead,
                // so rows are removed without this field.
                nuevo = new LinearLayout(getContext());

                nuevo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                nuevo.setOrientation(LinearLayout.HORIZONTAL);

                EditText eNota = new EditText(getContext());
                EditText ePorcentaje = new EditText(getContext());

                // 10dp converted to pixels for this screen density; each field gets it on its
                // inner side, leaving 20dp between grade and weight.
                int pxPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());

                // Equal weight 1.0 on both fields splits the row width evenly between grade and
                // weight.
                LinearLayout.LayoutParams paramsNota = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
                paramsNota.setMargins(0, 0, pxPadding, 0);
                eNota.setLayoutParams(paramsNota);
                LinearLayout.LayoutParams paramsPorc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                paramsPorc.setMargins(pxPadding, 0, 0, 0);
                ePorcentaje.setLayoutParams(paramsPorc);
                // Decimal number input lets a lone "." through, which the calculation treats as an
                // empty field.
                eNota.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                ePorcentaje.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                eNota.setTypeface(null, Typeface.BOLD);
                ePorcentaje.setTypeface(null, Typeface.BOLD);
                eNota.setTextAlignment(EditText.TEXT_ALIGNMENT_CENTER);
                ePorcentaje.setTextAlignment(EditText.TEXT_ALIGNMENT_CENTER);
                eNota.setTextSize(30);
                ePorcentaje.setTextSize(30);
                eNota.setEms(10);
                ePorcentaje.setEms(10);
                // Grades are capped at 8 characters and weights at 7.
                InputFilter nf = new InputFilter.LengthFilter(8);
                InputFilter pf = new InputFilter.LengthFilter(7);
                eNota.setFilters(new InputFilter[]{nf});
                ePorcentaje.setFilters(new InputFilter[]{pf});
                // cant is raised before the new fields join the vectors, and all three vectors
                // grow by one below, keeping their sizes equal to cant.
                cant++;

                notas.add(eNota);
                // A row added in simple mode starts with its weight field hidden, matching the
                // rows already present.
                if(esSimple) {
                    ePorcentaje.setVisibility( View.GONE);
                }

                porcentajes.add(ePorcentaje);
                dinamicos.add(nuevo);

                nuevo.addView(eNota);
                nuevo.addView(ePorcentaje);
                layout.addView(nuevo);
                break;
            case R.id.quitar:
                // The guard keeps at least one row, so entry 0 of dinamicos, the container itself,
                // is never taken out. The last row's fields are detached from it, the row is
                // detached from the container, then all three vectors drop their last entry and
                // cant falls by one.
                if(cant > 1) {
                    dinamicos.lastElement().removeView(notas.lastElement());
                    dinamicos.lastElement().removeView(porcentajes.lastElement());
                    layout.removeView(dinamicos.lastElement());
                    dinamicos.remove(dinamicos.lastElement());
                    notas.remove(notas.lastElement());
                    porcentajes.remove(porcentajes.lastElement());
                    cant--;
                }
                break;
            case R.id.calcular:
                // The final-exam button belongs to the last result, so each press hides it until
                // a failing full result shows it again.
                examen.setVisibility(View.GONE);
                // Only the first grade is checked here; an empty later field is caught in the row
                // loops, which stop at the first bad field with a toast and an error mark on it,
                // leaving the previous result on screen.
                if( !notas.get(0).getText().toString().isEmpty() ) {

                    // Scale settings are stored as strings and parsed each time, defaulting to a 1
                    // to 7 scale with 4 to pass.
                    maximo = Double.parseDouble(sp.getString("notaMaxima", "7"));
                    minimo = Double.parseDouble(sp.getString("notaMinima", "1"));
                    aprobacion = Double.parseDouble(sp.getString("notaAprobacion", "4"));

                    // Percentage mode: each grade is multiplied by its weight over 100, so weights
                    // adding to 100 yield the weighted average directly.
                    if (!esSimple && !esCreditos) {
                        suma = 0;
                        double totalPorcentajes = 0;
                        boolean hayError = false;

                        for (int i = 0; i < cant; i++) {
                            String n = notas.get(i).getText().toString();
                            String w = porcentajes.get(i).getText().toString();
                            // A lone "." counts as empty, since Double.parseDouble would throw on
                            // it.
                            if (n.equals(".") || n.isEmpty()) {
                                Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                                notas.get(i).setError(getResources().getString(R.string.error));
                                return;
                            }
                            if (w.equals(".") || w.isEmpty()) {
                                Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                                porcentajes.get(i).setError(getResources().getString(R.string.error));
                                return;
                            }
                            // Weights are totalled before the range check. The loop ends at the
                            // first out-of-range grade by setting i to cant, so only that grade is
                            // marked, and hayError sends the flow to the settings dialog.
                            totalPorcentajes = totalPorcentajes + Double.parseDouble(w);
                            if (Double.parseDouble(n) > maximo || Double.parseDouble(n) < minimo) {
                                notas.get(i).setError(getResources().getString(R.string.error));
                                i = cant;
                                hayError = true;
                            } else
                                suma = suma + (Double.parseDouble(n) * (Double.parseDouble(w) / 100));
                        }

                        // Weights over 100 are rejected with a toast and nothing else on screen
                        // changes.
                        if (!hayError && totalPorcentajes > 100) {
                            Toast.makeText(getContext(), getString(R.string.error_por_mayor), Toast.LENGTH_LONG).show();
                        } else if (!hayError) {
                            tv.setVisibility(View.GONE);
                            esperanza.setVisibility(View.GONE);
                            resultado.setVisibility(View.GONE);
                            examen.setVisibility(View.GONE);

                            // sumaOriginal keeps the unrounded sum so the needed-grade math below
                            // is not skewed by display rounding; the aproximacion setting, on by
                            // default, picks rounding to nearest or rounding down.
                            double sumaOriginal = suma;
                            if (sp.getBoolean("aproximacion", true))
                                suma = redondearDecimales(suma, sp.getInt("decimales", 1));
                            else
                                suma = redondearDecimalesAbajo(suma, sp.getInt("decimales", 1));

                            DecimalFormat formato;
                            // decimales picks both the pattern and the text size; with 3 decimals
                            // the longer number gets 90 instead of 110. Values other than 0 to 3
                            // fall back to one decimal. With #.0 a value under 1, such as 0.5,
                            // prints as .5.
                            switch (sp.getInt("decimales", 1)) {
                                case 0:
                                    formato = new DecimalFormat("#");
                                    tv.setTextSize(110f);
                                    break;
                                case 1:
                                    formato = new DecimalFormat("#.0");
                                    tv.setTextSize(110f);
                                    break;
                                case 2:
                                    formato = new DecimalFormat("#.00");
                                    tv.setTextSize(110f);
                                    break;
                                case 3:
                                    formato = new DecimalFormat("#.000");
                                    tv.setTextSize(90f);
                                    break;
                                default:
                                    formato = new DecimalFormat("#.0");
                                    tv.setTextSize(110f);
                                    break;
                            }

                            // A full 100 shows the rounded average and moves on to the pass or
                            // fail colouring at the end of the chain; under 100 goes to the
                            // needed-grade branch instead.
                            if (totalPorcentajes == 100)
                                tv.setText(formato.format(suma));
                            if (totalPorcentajes < 100) {
                                double fraccionRestante, notaNecesaria, minimoNecesario;
                                // The grade needed on the missing weight is the gap to the pass
                                // mark divided by the fraction left. Example with defaults: a 5 at
                                // 30% and a 3 at 30% give sumaOriginal 2.4 and total 60, so p is
                                // 40, the gap is 1.6 and 1.6 / 0.4 = 4.0. That lies between minimo
                                // and maximo, so the last branch shows 4.0, and the current
                                // standing is 2.4 + 1 x 0.4 = 2.8.
                                s = aprobacion - sumaOriginal;
                                p = 100 - totalPorcentajes;
                                fraccionRestante = (p) / 100;
                                notaNecesaria = s / fraccionRestante;
                                // The needed grade is always rounded to nearest here, whatever the
                                // aproximacion setting says.
                                minimoNecesario = redondearDecimales(notaNecesaria, sp.getInt("decimales", 1));
                                // Needed grade above the ceiling: passing is out of reach, so the
                                // grade with the floor on every missing weight is shown,
                                // unformatted, in blue or red against the pass mark.
                                if (minimoNecesario > maximo) {
                                    resultado.setVisibility(View.VISIBLE);
                                    tv.setVisibility(View.VISIBLE);
                                    esperanza.setVisibility(View.VISIBLE);
                                    suma = sumaOriginal + (minimo * fraccionRestante);
                                    tv.setText("" + redondearDecimales(suma, sp.getInt("decimales", 1)));
                                    if (suma >= aprobacion)
                                        tv.setTextColor(Color.BLUE);
                                    else
                                        tv.setTextColor(Color.RED);
                                    esperanza.setText(getString(R.string.error_por_menor));
                                } else if (minimoNecesario < minimo) {
                                    resultado.setVisibility(View.VISIBLE);
                                    tv.setVisibility(View.VISIBLE);
                                    esperanza.setVisibility(View.VISIBLE);
                                    tv.setTextColor(Color.BLACK);
                                    suma = sumaOriginal + (minimo * fraccionRestante);
                                    // The text joins the missing weight p and the current standing
                                    // as raw rounded doubles, while the needed grade in tv goes
                                    // through formato.
                                    esperanza.setText(getString(R.string.min_necesaria) + " " + redondearDecimales(p, sp.getInt("decimales", 1)) + getString(R.string.min_necesaria_cont) + getResources().getString(R.string.posees_act) + " " + redondearDecimales(suma, sp.getInt("decimales", 1)));
                                    tv.setText(sp.getString("notaMinima", "1"));
                                } else {
                                    resultado.setVisibility(View.VISIBLE);
                                    tv.setVisibility(View.VISIBLE);
                                    esperanza.setVisibility(View.VISIBLE);
                                    tv.setTextColor(Color.BLACK);
                                    suma = sumaOriginal + (minimo * fraccionRestante);
                                    esperanza.setText(getString(R.string.min_necesaria) + " " + redondearDecimales(p, sp.getInt("decimales", 1)) + getString(R.string.min_necesaria_cont) + getResources().getString(R.string.posees_act) + " " + redondearDecimales(suma, sp.getInt("decimales", 1)));
                                    tv.setText(formato.format(minimoNecesario));
                                }
                            } else if (suma >= aprobacion) {
                                // Only full weights reach here: blue for a pass, red for a fail,
                                // and on a fail the final-exam button appears when the examen
                                // setting, on by default, allows it.
                                tv.setTextColor(Color.BLUE);
                                resultado.setVisibility(View.VISIBLE);
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setTextColor(Color.RED);
                                resultado.setVisibility(View.VISIBLE);
                                tv.setVisibility(View.VISIBLE);
                                if (sp.getBoolean("examen", true))
                                    examen.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Shown only when a grade was out of range; the message quotes the
                            // current floor and ceiling and offers to open the settings dialog.
                            String mensaje = getResources().getString(R.string.error_promedios_bordes) + " " + minimo + " " + getResources().getString(R.string.error_promedios_y) + " " + maximo + ", " + getResources().getString(R.string.error_promedios_o_ajustar);
                            DialogInterface.OnClickListener escucha = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            abrirAjustes();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialogInterface.dismiss();
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());

                            alerta.setMessage(mensaje)
                                    .setTitle(getResources().getString(R.string.error_campos))
                                    .setPositiveButton(getResources().getString(R.string.promedios_ir_ajustes), escucha)
                                    .setNegativeButton(getResources().getString(R.string.promedios_ok), escucha)
                                    .show();

                        }
                    } else if (esSimple) {
                        // Simple mode ignores the weight fields and divides the plain sum by cant,
                        // which is at least 1. Example: grades 5, 3 and 4 give 12 / 3 = 4.0, which
                        // passes with the default pass mark.
                        suma = 0;
                        boolean hayError = false;

                        for (int i = 0; i < cant; i++) {
                            String n = notas.get(i).getText().toString();
                            if (n.equals(".") || n.isEmpty()) {
                                Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                                notas.get(i).setError(getResources().getString(R.string.error));
                                return;
                            }
                            // As in percentage mode, the first out-of-range grade stops the loop
                            // and leads to the settings dialog instead of a result.
                            if (Double.parseDouble(n) > maximo || Double.parseDouble(n) < minimo) {
                                notas.get(i).setError(getResources().getString(R.string.error));
                                i = cant;
                                hayError = true;
                            } else
                                suma = suma + Double.parseDouble(n);
                        }

                        if (!hayError) {
                            tv.setVisibility(View.GONE);
                            esperanza.setVisibility(View.GONE);
                            resultado.setVisibility(View.GONE);
                            examen.setVisibility(View.GONE);

                            suma = suma / cant;
                            if (sp.getBoolean("aproximacion", true))
                                suma = redondearDecimales(suma, sp.getInt("decimales", 1));
                            else
                                suma = redondearDecimalesAbajo(suma, sp.getInt("decimales", 1));

                            DecimalFormat formato;
                            switch (sp.getInt("decimales", 1)) {
                                case 0:
                                    formato = new DecimalFormat("#");
                                    tv.setTextSize(110f);
                                    break;
                                case 1:
                                    formato = new DecimalFormat("#.0");
                                    tv.setTextSize(110f);
                                    break;
                                case 2:
                                    formato = new DecimalFormat("#.00");
                                    tv.setTextSize(110f);
                                    break;
                                case 3:
                                    formato = new DecimalFormat("#.000");
                                    tv.setTextSize(90f);
                                    break;
                                default:
                                    formato = new DecimalFormat("#.0");
                                    tv.setTextSize(110f);
                                    break;
                            }

                            tv.setText(formato.format(suma));

                            if (suma >= aprobacion) {
                                tv.setTextColor(Color.BLUE);
                                resultado.setVisibility(View.VISIBLE);
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setTextColor(Color.RED);
                                resultado.setVisibility(View.VISIBLE);
                                tv.setVisibility(View.VISIBLE);
                                if (sp.getBoolean("examen", true))
                                    examen.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String mensaje = getResources().getString(R.string.error_promedios_bordes) + " " + minimo + " " + getResources().getString(R.string.error_promedios_y) + " " + maximo + ", " + getResources().getString(R.string.error_promedios_o_ajustar);
                            DialogInterface.OnClickListener escucha = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            abrirAjustes();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialogInterface.dismiss();
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());

                            alerta.setMessage(mensaje)
                                    .setTitle(getResources().getString(R.string.error_campos))
                                    .setPositiveButton(getResources().getString(R.string.promedios_ir_ajustes), escucha)
                                    .setNegativeButton(getResources().getString(R.string.promedios_ok), escucha)
                                    .show();

                        }
                    } else {
                        // Credit mode: the weight fields hold credits, and only in-range rows add
                        // grade times credits to suma and their credits to totalPorcentajes.
                        suma = 0;
                        double totalPorcentajes = 0;
                        boolean hayError = false;

                        for (int i = 0; i < cant; i++) {
                            String n = notas.get(i).getText().toString();
                            String w = porcentajes.get(i).getText().toString();
                            if (n.equals(".") || n.isEmpty()) {
                                Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                                notas.get(i).setError(getResources().getString(R.string.error));
                                return;
                            }
                            if (w.equals(".") || w.isEmpty()) {
                                Toast.makeText(getContext(), getString(R.string.error_campos), Toast.LENGTH_LONG).show();
                                porcentajes.get(i).setError(getResources().getString(R.string.error));
                                return;
                            }
                            if (Double.parseDouble(n) > maximo || Double.parseDouble(n) < minimo) {
                                notas.get(i).setError(getResources().getString(R.string.error));
                                i = cant;
                                hayError = true;
                            } else {
                                suma = suma + (Double.parseDouble(n) * Double.parseDouble(w));
                                totalPorcentajes = totalPorcentajes + Double.parseDouble(w);
                            }
                        }

                        String texto = eTotalCreditos.getText().toString();
                        double totalCreditos;
                        // An empty credit total (or a lone "."), or one smaller than the credits
                        // entered, is replaced by the entered sum and written back into the field.
                        // This runs even when a grade was out of range.
                        if (texto.isEmpty() || texto.equals(".")) {
                            eTotalCreditos.setText(String.valueOf(totalPorcentajes));
                            totalCreditos = totalPorcentajes;
                        } else {
                            totalCreditos = Double.parseDouble(texto);
                        }
                        // After this step totalCreditos is never below the credits entered, so the
                        // free credits in the branch below where they differ are positive.
                        if (totalCreditos < totalPorcentajes) {
                            eTotalCreditos.setText(String.valueOf(totalPorcentajes));
                            totalCreditos = totalPorcentajes;
                        }

                        if (!hayError) {
                            tv.setVisibility(View.GONE);
                            esperanza.setVisibility(View.GONE);
                            resultado.setVisibility(View.GONE);
                            examen.setVisibility(View.GONE);

                            DecimalFormat formato;
                            switch (sp.getInt("decimales", 1)) {
                                case 0:
                                    formato = new DecimalFormat("#");
                                    tv.setTextSize(110f);
                                    break;
                                case 1:
                                    formato = new DecimalFormat("#.0");
                                    tv.setTextSize(110f);
                                    break;
                                case 2:
                                    formato = new DecimalFormat("#.00");
                                    tv.setTextSize(110f);
                                    break;
                                case 3:
                                    formato = new DecimalFormat("#.000");
                                    tv.setTextSize(90f);
                                    break;
                                default:
                                    formato = new DecimalFormat("#.0");
                                    tv.setTextSize(110f);
                                    break;
                            }

                            // When every credit is filled, suma divided by the total is the
                            // credit-weighted average.
                            if (totalCreditos == totalPorcentajes) {
                                suma = suma / totalCreditos;
                                if (sp.getBoolean("aproximacion", true))
                                    suma = redondearDecimales(suma, sp.getInt("decimales", 1));
                                else
                                    suma = redondearDecimalesAbajo(suma, sp.getInt("decimales", 1));
                                tv.setText(formato.format(suma));
                                esperanza.setVisibility(View.GONE);
                            } else {
                                esperanza.setVisibility(View.VISIBLE);
                                double notaNecesaria, minimoNecesario;
                                // The needed grade spreads the missing grade points over the free
                                // credits. Example: a 5 on 4 credits and a 3 on 2 credits with a
                                // total of 10 give suma 26, restantes 40 - 26 = 14 over 4 free
                                // credits, so 3.5. The shown average puts the floor on the free
                                // credits: (26 + 1 x 4) / 10 = 3.0, in red.
                                double restantes = aprobacion * totalCreditos - suma;
                                double huecosLibres = totalCreditos - totalPorcentajes;
                                notaNecesaria = restantes / huecosLibres;
                                minimoNecesario = redondearDecimales(notaNecesaria, sp.getInt("decimales", 1));
                                // The needed grade and the free credits are joined into the text
                                // as raw doubles, not through formato, so 4 free credits read as
                                // 4.0.
                                if (minimoNecesario > maximo)
                                    esperanza.setText(getResources().getString(R.string.triste_realidad));
                                else if (minimoNecesario < minimo)
                                    esperanza.setText(getResources().getString(R.string.creditos_aprobado) + " " + huecosLibres + " " + getResources().getString(R.string.creditos));
                                else
                                    esperanza.setText(getResources().getString(R.string.creditos_necesitas) + " " + minimoNecesario + " " + getResources().getString(R.string.creditos_en_los) + " " + huecosLibres + " " + getResources().getString(R.string.creditos_faltantes));

                                suma = suma + (minimo * huecosLibres);
                                suma = suma / totalCreditos;
                                if (sp.getBoolean("aproximacion", true))
                                    suma = redondearDecimales(suma, sp.getInt("decimales", 1));
                                else
                                    suma = redondearDecimalesAbajo(suma, sp.getInt("decimales", 1));
                                tv.setText(formato.format(suma));
                            }

                            // Credit mode colours pass or fail but never shows the final-exam
                            // button.
                            if (suma >= aprobacion) {
                                tv.setTextColor(Color.BLUE);
                                resultado.setVisibility(View.VISIBLE);
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setTextColor(Color.RED);
                                resultado.setVisibility(View.VISIBLE);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else
                    Toast.makeText( getContext(), getString(R.string.error_vacio), Toast.LENGTH_LONG).show();
                break;
            case R.id.examenFinal:
                // Rereads the pass mark, then takes the exam weight from porcentajeExamen, default
                // 60, and gives the rest to the course average left in suma by the last
                // calculation.
                aprobacion = Double.parseDouble(sp.getString("notaAprobacion", "4"));
                DecimalFormat format;
                switch( sp.getInt("decimales", 1) ) {
                    case 0:
                        format = new DecimalFormat("#");
                        break;
                    case 1:
                        format = new DecimalFormat("#.0");
                        break;
                    case 2:
                        format = new DecimalFormat("#.00");
                        break;
                    case 3:
                        format = new DecimalFormat("#.000");
                        break;
                    default:
                        format = new DecimalFormat("#.0");
                        break;
                }
                double totalPorcentaje = 100;
                double porcExamen = Double.parseDouble( sp.getString("porcentajeExamen", "60") ) / 100;
                double porcPrincipal = (totalPorcentaje - Double.parseDouble( sp.getString("porcentajeExamen", "60") )) / 100;
                // The average in suma keeps what remains of 100, and the gap to the pass mark is
                // divided by the stored porcentajeExamen fraction. With defaults (60, pass mark
                // falling back to aprobacion 4) and suma 3.5, (4 - 3.5 * 0.4) / 0.6 = 4.33, shown
                // as 4.3 with rounding on and one decimal.
                double minimaExamen = ( Double.parseDouble( sp.getString("aprobacionExamen", "" + aprobacion ) ) - (suma * porcPrincipal) ) / porcExamen;
                // With aproximacion off the figure is left unrounded and only passed through the
                // pattern below.
                if(sp.getBoolean("aproximacion", true))
                    minimaExamen = redondearDecimales(minimaExamen, sp.getInt("decimales", 1));
                // A required exam grade over the ceiling means the course cannot be passed;
                // otherwise the figure is shown through the chosen pattern.
                if(minimaExamen > maximo)
                    esperanza.setText( getString(R.string.triste_realidad) );
                else
                    esperanza.setText( getString(R.string.necesitas_un) + " " + format.format(minimaExamen) + " " + getString(R.string.necesitas_un_cont));
                esperanza.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the settings dialog from DialogAjustes; calcular rereads all settings on its next
     * press, so nothing here refreshes the screen.
     */
    private void abrirAjustes(){
        DialogAjustes dialog = new DialogAjustes(getContext());
        dialog.dialogAjustesPromedio();
    }

    /**
     * Rounds to nearest by working on the fractional part only, after Math.floor splits off the
     * integer part, so the fraction stays between 0 and 1 even for negatives. A fraction that
     * rounds up to 1 carries into the integer: 2.96 with 1 decimal gives 9.6, then 10, so 1.0 and
     * 3.0.
     */
    public double redondearDecimales(double valorInicial, int numeroDecimales) {
        double parteEntera, resultado;
        parteEntera = Math.floor(valorInicial);
        resultado=valorInicial-parteEntera;
        // Rounds the fractional part in two passes: first to six places more than the requested
        // decimals, then to the requested count. Float noise such as 0.4500000000000002 settles in
        // the first pass. With 1 decimal, 2.45 gives 4.5, then 5, so 2.5, while 3.949 gives 9.49,
        // then 9, so 3.9.
        resultado= Math.round(resultado * Math.pow(10, numeroDecimales) * 1e6);
        resultado= resultado / 1e6;
        resultado= Math.round(resultado);
        resultado= resultado / Math.pow(10, numeroDecimales);
        resultado=parteEntera+resultado;
        return resultado;

    }

    /**
     * Rounds down to the given number of decimals; calcular uses it instead of redondearDecimales
     * when the aproximacion setting is off.
     */
    public double redondearDecimalesAbajo(double valorInicial, int numeroDecimales) {
        double parteEntera, resultado;
        parteEntera = Math.floor(valorInicial);
        resultado=valorInicial-parteEntera;
        // The scaled fraction goes through redondearDecimales at six places before Math.floor, so
        // binary error like 9.9999999999 counts as 10 rather than dropping to 9. With 1 decimal,
        // 3.95 gives fraction 0.95, scaled 9.5, floored 9, result 3.9, and 3.995 also gives 3.9.
        resultado= Math.floor(redondearDecimales(resultado * Math.pow(10, numeroDecimales), 6));
        resultado= resultado / Math.pow(10, numeroDecimales);
        resultado=parteEntera+resultado;
        return resultado;

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch(compoundButton.getId()) {
            case R.id.promSimple:
                // Simple mode hides the weight label, every weight field in the cant rows and the
                // credit-total area.
                if(b) {
                    esSimple = true;
                    textPorcentajes.setVisibility( View.GONE );
                    for(int i = 0; i < cant; i++)
                        porcentajes.elementAt(i).setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                    esperanza.setVisibility(View.GONE);
                    resultado.setVisibility(View.GONE);
                    examen.setVisibility(View.GONE);
                    espacioCreditos.setVisibility(View.GONE);

                    editor.putBoolean("simple", true);
                    editor.commit();
                }
                else {
                    esSimple = false;
                    textPorcentajes.setVisibility( View.VISIBLE );
                    for(int i = 0; i < cant; i++)
                        porcentajes.elementAt(i).setVisibility(View.VISIBLE);
                    // Leaving simple mode shows the credit-total area again only if credits are
                    // on, read from the committed preference rather than esCreditos.
                    if(sp.getBoolean("creditos", false))
                        espacioCreditos.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    esperanza.setVisibility(View.GONE);
                    resultado.setVisibility(View.GONE);
                    examen.setVisibility(View.GONE);

                    editor.putBoolean("simple", false);
                    editor.commit();
                }
                break;
            case R.id.calcCreditos:
                if(b) {
                    esCreditos = true;
                    // Credit mode keeps the weight column but relabels it for credits; the
                    // credit-total field appears only outside simple mode.
                    textPorcentajes.setText( getResources().getString(R.string.promedios_text_creditos));
                    if (! sp.getBoolean("simple", false))
                        espacioCreditos.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    esperanza.setVisibility(View.GONE);
                    resultado.setVisibility(View.GONE);
                    examen.setVisibility(View.GONE);

                    editor.putBoolean("creditos", true);
                    editor.commit();
                }
                else {
                    esCreditos = false;
                    textPorcentajes.setText( getResources().getString(R.string.text_porc));
                    espacioCreditos.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                    esperanza.setVisibility(View.GONE);
                    resultado.setVisibility(View.GONE);
                    examen.setVisibility(View.GONE);

                    editor.putBoolean("creditos", false);
                    editor.commit();
                }
                break;
        }
    }
}
