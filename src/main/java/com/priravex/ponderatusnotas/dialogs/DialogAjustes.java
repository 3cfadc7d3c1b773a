/*
 * Builds and shows settings dialogs for grade scales, all inflated from one shared layout whose
 * unneeded sections each method hides. One variant edits an AjustesModel in memory and hands it
 * back to the VistaAsignatura given at construction. The other three read their starting values
 * from a private SharedPreferences file and write accepted values back under fixed keys such as
 * notaMaxima, decimales and saltoEscala. Once a dialog is shown, its buttons get new handlers, so
 * the save button checks the fields in a fixed order and shows a Toast for the first rule broken.
 * The dialog closes only when every check passes, and the close button discards any edits.
 */
package com.priravex.ponderatusnotas.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.priravex.ponderatusnotas.R;
import com.priravex.ponderatusnotas.VistaAsignatura;
import com.priravex.ponderatusnotas.models.AjustesModel;

public class DialogAjustes {
    /**
     * Used to inflate the layout, read resource strings, show Toasts and open the preferences
     * file, so every dialog method depends on it.
     */
    private Context context;

    /**
     * Receiver of the edited model in dialogAjustesAsignatura. It is set only by the two-argument
     * constructor, so the subject dialog needs that form.
     */
    private VistaAsignatura instance;

    public DialogAjustes(Context context, VistaAsignatura instance) {
        this.context = context;
        this.instance = instance;
    }

    /**
     * Suits the preference-backed dialogs, which never touch instance.
     */
    public DialogAjustes(Context context) {
        this.context = context;
    }

    /**
     * Edits the bounds, pass mark, exam pass mark, decimal count and rounding switch of a single
     * model object. The fields are filled from the model's getters. On a valid save the same
     * object is changed through its setters and passed to instance.setAjustesModel, so the
     * caller's reference sees the new values too. Nothing is written to SharedPreferences here.
     */
    public void dialogAjustesAsignatura(AjustesModel ajustesModel) {
        // The final alias lets the anonymous listeners below reach the model; by Java reference
        // semantics it points at the same object as the parameter.
        final AjustesModel objetoAjustes = ajustesModel;

        // Inflated without a parent because setView attaches it to the dialog. The layout holds
        // the controls for every variant, and each method hides the groups it does not use.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ajustes, null);

        final EditText txtDA_Maxima = dialogView.findViewById(R.id.txtDA_Maxima);
        final EditText txtDA_Minima = dialogView.findViewById(R.id.txtDA_Minima);
        final EditText txtDA_Aprobacion = dialogView.findViewById(R.id.txtDA_Aprobacion);

        final Switch swtDA_Aproximacion = dialogView.findViewById(R.id.swtDA_Aproximacion);

        final Spinner spnDA_Decimales = dialogView.findViewById(R.id.spnDA_Decimales);
        final EditText txtDA_AprobacionExamen = dialogView.findViewById(R.id.txtDA_AprobacionExamen);
        final LinearLayout layDA_HayExamen = dialogView.findViewById(R.id.layDA_HayExamen);
        final LinearLayout layDA_PorcentajeExamen = dialogView.findViewById(R.id.layDA_PorcentajeExamen);
        final LinearLayout layDA_Incremento = dialogView.findViewById(R.id.layDA_Incremento);

        // The subject dialog offers no exam switch, exam percentage or scale step. GONE removes
        // those groups from the layout so they also take no space.
        layDA_HayExamen.setVisibility(View.GONE);
        layDA_PorcentajeExamen.setVisibility(View.GONE);
        layDA_Incremento.setVisibility(View.GONE);

        // Each spinner position equals the decimal count it shows: position 2 displays "2". Both
        // setSelection with getDecimales and getSelectedItemPosition on save rely on this, so
        // reordering or inserting entries would change what a stored number means.
        String[] decimalesValores = {"0", "1", "2", "3"};
        ArrayAdapter<String> adaptadorDecimales = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, decimalesValores)
        {
            // Only the collapsed spinner face is enlarged to 20 sp and centred. The open list
            // comes from getDropDownView, which is not overridden and keeps the item layout's own
            // styling. The cast holds because that item layout's root is a text view.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                tv.setTextSize(20);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return view;
            }
        };
        spnDA_Decimales.setAdapter(adaptadorDecimales);
        // The adapter must be attached before setSelection, otherwise there are no items to
        // select.
        spnDA_Decimales.setSelection(ajustesModel.getDecimales());
        // Doubles go through String.valueOf, so a whole value like 7 appears as "7.0"; the save
        // path parses that back to the same number.
        txtDA_Maxima.setText(String.valueOf(ajustesModel.getMaxima()));
        txtDA_Minima.setText(String.valueOf(ajustesModel.getMinima()));
        txtDA_Aprobacion.setText(String.valueOf(ajustesModel.getAprobacion()));
        txtDA_AprobacionExamen.setText(String.valueOf(ajustesModel.getAprobacionExamen()));
        swtDA_Aproximacion.setChecked(ajustesModel.isAproximar());

        // Both buttons get null listeners here. The real handlers are attached in onShow, so a
        // click skips the builder's automatic dismiss and a failed check can leave the dialog
        // open.
        final AlertDialog.Builder dialogAjuste = new AlertDialog.Builder(context);
        dialogAjuste.setView(dialogView).setTitle(context.getResources().getString(R.string.action_settings))
                .setPositiveButton(context.getResources().getString(R.string.guardar), null)
                .setNegativeButton(context.getResources().getString(R.string.ava_cerrar), null);

        // create builds the dialog without showing it, so the show listener can be registered
        // before it is displayed.
        final AlertDialog alertDialog = dialogAjuste.create();
        // getButton returns null until the dialog's buttons exist, which is why the listeners are
        // wired when the dialog is shown rather than right after create.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button btnAceptar = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancelar = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Rejects any field that is empty or holds only a decimal point, since
                        // Double.parseDouble throws NumberFormatException on both. The check runs
                        // before any parsing, and one Toast covers all four fields.
                        if (txtDA_Maxima.getText().toString().isEmpty() || txtDA_Minima.getText().toString().isEmpty()
                                || txtDA_Aprobacion.getText().toString().isEmpty()
                                || txtDA_AprobacionExamen.getText().toString().isEmpty()
                                || txtDA_Maxima.getText().toString().contentEquals(".")
                                || txtDA_Minima.getText().toString().contentEquals(".")
                                || txtDA_Aprobacion.getText().toString().contentEquals(".")
                                || txtDA_AprobacionExamen.getText().toString().contentEquals(".")
                        ) {
                            Toast.makeText(context, context.getResources().getString(R.string.error_punto), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The empty and dot-only cases cannot reach this parse, because the
                            // guard above refused them.
                            double maxima = Double.parseDouble(txtDA_Maxima.getText().toString());
                            double minima = Double.parseDouble(txtDA_Minima.getText().toString());
                            double aprobacion = Double.parseDouble(txtDA_Aprobacion.getText().toString());
                            double aprobacionExamen = Double.parseDouble(txtDA_AprobacionExamen.getText().toString());
                            // The position is used directly as the decimal count, following the
                            // adapter mapping above.
                            int decimales = spnDA_Decimales.getSelectedItemPosition();

                            // The checks run in sequence and stop at the first failure. Equal
                            // bounds pass, for example maxima 5 and minima 5.
                            if (maxima < minima) {
                                Toast.makeText(context, context.getResources().getString(R.string.error_menor_mayor), Toast.LENGTH_LONG).show();
                            }
                            else {
                                // The pass mark must lie in the inclusive range. With a maximum of
                                // 7 and a minimum of 1, pass marks of 1 and 7 are accepted, while
                                // 0.5 and 7.5 are refused.
                                if (maxima < aprobacion || minima > aprobacion) {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_bordes), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // The exam pass mark has the same inclusive bounds. Here it is
                                    // always checked, because this dialog has no exam switch.
                                    if (maxima < aprobacionExamen || minima > aprobacionExamen) {
                                        Toast.makeText(context, context.getResources().getString(R.string.error_bordes_examen), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        // Reached only after every check passes, so a rejected
                                        // save never leaves the model half-updated.
                                        objetoAjustes.setMaxima(maxima);
                                        objetoAjustes.setMinima(minima);
                                        objetoAjustes.setAprobacion(aprobacion);
                                        objetoAjustes.setAprobacionExamen(aprobacionExamen);
                                        objetoAjustes.setDecimales(decimales);
                                        objetoAjustes.setAproximar(swtDA_Aproximacion.isChecked());

                                        // Hands the updated model back to the subject view;
                                        // instance is the only receiver of this dialog's result.
                                        instance.setAjustesModel(objetoAjustes);
                                        // An explicit dismiss is the only way a save closes the
                                        // dialog, because the stock button handler was replaced.
                                        dialogInterface.dismiss();
                                    }
                                }
                            }
                        }
                    }
                });

                // Closes without touching the model, so whatever was typed into the fields is
                // discarded.
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Edits the global averaging settings kept in SharedPreferences, including whether there is an
     * exam, its pass mark and its weight in percent. The scale-step group is hidden. When a key is
     * missing, the defaults are 7, 1 and 4 for the bounds and pass mark, 4 and 60 for the exam,
     * one decimal, and both switches on. Accepted values are stored back as the text that was
     * typed.
     */
    public void dialogAjustesPromedio() {
        // The file name comes from a string resource, so every preference dialog here shares one
        // file. MODE_PRIVATE keeps that file to this app.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // One editor is created up front and reused by the save handler. Its puts stay pending
        // until apply, which is called only on the success path.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ajustes, null);

        final EditText txtDA_Maxima = dialogView.findViewById(R.id.txtDA_Maxima);
        final EditText txtDA_Minima = dialogView.findViewById(R.id.txtDA_Minima);
        final EditText txtDA_Aprobacion = dialogView.findViewById(R.id.txtDA_Aprobacion);

        final Switch swtDA_Aproximacion = dialogView.findViewById(R.id.swtDA_Aproximacion);

        final Spinner spnDA_Decimales = dialogView.findViewById(R.id.spnDA_Decimales);
        final EditText txtDA_AprobacionExamen = dialogView.findViewById(R.id.txtDA_AprobacionExamen);
        final Switch swtDA_HayExamen = dialogView.findViewById(R.id.swtDA_HayExamen);
        final EditText txtDA_PorcentajeExamen = dialogView.findViewById(R.id.txtDA_PorcentajeExamen);
        final LinearLayout layDA_Incremento = dialogView.findViewById(R.id.layDA_Incremento);

        // The averaging dialog keeps the exam controls but has no scale step.
        layDA_Incremento.setVisibility(View.GONE);

        String[] decimalesValores = {"0", "1", "2", "3"};
        ArrayAdapter<String> adaptadorDecimales = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, decimalesValores)
        {
            // Same collapsed-view styling as in the subject dialog: 20 sp, centred, with the
            // drop-down list unchanged.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                tv.setTextSize(20);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return view;
            }
        };
        spnDA_Decimales.setAdapter(adaptadorDecimales);
        // Default position 1 means one decimal place.
        spnDA_Decimales.setSelection(sharedPreferences.getInt("decimales", 1));
        // Numbers are kept as strings, so the fields show exactly what was last saved, for example
        // "6.5" rather than "6.5" turned into a double and back.
        txtDA_Maxima.setText(sharedPreferences.getString("notaMaxima", "7"));
        txtDA_Minima.setText(sharedPreferences.getString("notaMinima", "1"));
        txtDA_Aprobacion.setText(sharedPreferences.getString("notaAprobacion", "4"));

        txtDA_AprobacionExamen.setText(sharedPreferences.getString("aprobacionExamen", "4"));
        txtDA_PorcentajeExamen.setText(sharedPreferences.getString("porcentajeExamen", "60"));

        swtDA_Aproximacion.setChecked(sharedPreferences.getBoolean("aproximacion", true));
        // The stored examen flag decides whether the exam fields are checked and saved the next
        // time the user saves.
        swtDA_HayExamen.setChecked(sharedPreferences.getBoolean("examen", true));

        final AlertDialog.Builder dialogAjuste = new AlertDialog.Builder(context);
        dialogAjuste.setView(dialogView).setTitle(context.getResources().getString(R.string.action_settings))
                .setPositiveButton(context.getResources().getString(R.string.guardar), null)
                .setNegativeButton(context.getResources().getString(R.string.ava_cerrar), null);

        final AlertDialog alertDialog = dialogAjuste.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button btnAceptar = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancelar = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the three core fields are required at this point. The exam fields
                        // are checked separately below, and only when the exam switch is on.
                        if (txtDA_Maxima.getText().toString().isEmpty() || txtDA_Minima.getText().toString().isEmpty()
                                || txtDA_Aprobacion.getText().toString().isEmpty()
                                || txtDA_Maxima.getText().toString().contentEquals(".")
                                || txtDA_Minima.getText().toString().contentEquals(".")
                                || txtDA_Aprobacion.getText().toString().contentEquals(".")
                        ) {
                            Toast.makeText(context, context.getResources().getString(R.string.error_punto), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Without an exam, the stored exam values are used
                            double aprobacionExamen = Double.parseDouble(sharedPreferences.getString("aprobacionExamen", "4"));
                            // With the switch off, these values are never range-checked, because
                            // both exam checks below also require the switch to be on.
                            double porcentajeExamen = Double.parseDouble(sharedPreferences.getString("porcentajeExamen", "60"));

                            // With the switch on, the typed exam values replace the stored ones.
                            // An empty or dot-only exam field returns early with the same Toast
                            // and leaves the dialog open.
                            if (swtDA_HayExamen.isChecked()) {
                                if (txtDA_AprobacionExamen.getText().toString().isEmpty() || txtDA_AprobacionExamen.getText().toString().contentEquals(".")
                                        || txtDA_PorcentajeExamen.getText().toString().isEmpty() || txtDA_PorcentajeExamen.getText().toString().contentEquals(".")) {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_punto), Toast.LENGTH_LONG).show();
                                    return;
                                }

                                aprobacionExamen = Double.parseDouble(txtDA_AprobacionExamen.getText().toString());
                                porcentajeExamen = Double.parseDouble(txtDA_PorcentajeExamen.getText().toString());
                            }

                            double maxima = Double.parseDouble(txtDA_Maxima.getText().toString());
                            double minima = Double.parseDouble(txtDA_Minima.getText().toString());
                            double aprobacion = Double.parseDouble(txtDA_Aprobacion.getText().toString());
                            int decimales = spnDA_Decimales.getSelectedItemPosition();

                            // The core checks mirror the subject dialog: bound order first, then
                            // the pass-mark range.
                            if (maxima < minima) {
                                Toast.makeText(context, context.getResources().getString(R.string.error_menor_mayor), Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (maxima < aprobacion || minima > aprobacion) {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_bordes), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // Tied to the switch so that stale stored exam values do not
                                    // block saving while the exam is off. For example, a maximum
                                    // of 10 and a minimum of 5 with a stored exam mark of 4 saves
                                    // with the switch off but is refused with it on.
                                    if ((maxima < aprobacionExamen || minima > aprobacionExamen) && swtDA_HayExamen.isChecked()) {
                                        Toast.makeText(context, context.getResources().getString(R.string.error_bordes_examen), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        // Only an upper limit of 100 is enforced: 100 passes and
                                        // 100.5 is refused. This test is also skipped when the
                                        // exam switch is off.
                                        if (porcentajeExamen > 100 && swtDA_HayExamen.isChecked()) {
                                            Toast.makeText(context, context.getResources().getString(R.string.error_porcentaje), Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            // Stores the field text as typed rather than the
                                            // parsed doubles, so input such as "4." or "04" is
                                            // saved exactly as entered.
                                            editor.putString("notaMaxima", txtDA_Maxima.getText().toString());
                                            editor.putString("notaMinima", txtDA_Minima.getText().toString());
                                            editor.putString("notaAprobacion", txtDA_Aprobacion.getText().toString());

                                            // With the switch off the exam keys are left as they
                                            // were, so the earlier exam values show up again when
                                            // the switch is turned back on.
                                            if (swtDA_HayExamen.isChecked()) {
                                                editor.putString("porcentajeExamen", txtDA_PorcentajeExamen.getText().toString());
                                                editor.putString("aprobacionExamen", txtDA_AprobacionExamen.getText().toString());
                                            }

                                            editor.putBoolean("aproximacion", swtDA_Aproximacion.isChecked());
                                            // The switch state is saved either way, and it decides
                                            // whether the exam option starts checked next time.
                                            editor.putBoolean("examen", swtDA_HayExamen.isChecked());

                                            editor.putInt("decimales", decimales);
                                            // apply updates the in-memory preferences at once and
                                            // writes to disk in the background, so code in this
                                            // process reading the file right afterwards sees the
                                            // new values.
                                            editor.apply();

                                            // Confirms the save with a Toast, unlike the subject
                                            // dialog, which closes without one.
                                            Toast.makeText(context, context.getResources().getString(R.string.ava_ajustes_guardados), Toast.LENGTH_LONG).show();
                                            dialogInterface.dismiss();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Edits the grade-scale settings: bounds, pass mark, decimals, rounding and the scale step.
     * All exam groups are hidden, and no exam key is read or written.
     */
    public void dialogAjustesEscala() {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ajustes, null);

        final EditText txtDA_Maxima = dialogView.findViewById(R.id.txtDA_Maxima);
        final EditText txtDA_Minima = dialogView.findViewById(R.id.txtDA_Minima);
        final EditText txtDA_Aprobacion = dialogView.findViewById(R.id.txtDA_Aprobacion);

        final Switch swtDA_Aproximacion = dialogView.findViewById(R.id.swtDA_Aproximacion);

        final Spinner spnDA_Decimales = dialogView.findViewById(R.id.spnDA_Decimales);
        final LinearLayout layDA_AprobacionExamen = dialogView.findViewById(R.id.layDA_AprobacionExamen);
        final LinearLayout layDA_HayExamen = dialogView.findViewById(R.id.layDA_HayExamen);
        final LinearLayout layDA_PorcentajeExamen = dialogView.findViewById(R.id.layDA_PorcentajeExamen);
        final Spinner spnDA_Incremento = dialogView.findViewById(R.id.spnDA_Incremento);

        String[] decimalesValores = {"0", "1", "2", "3"};
        // Step values by position: 0 means 1, 1 means 0.5 and 2 means 0.25. Only the position is
        // saved under saltoEscala, so any reader must map it back through this same order.
        String[] incrementoValores = {"1", "0.5", "0.25"};
        ArrayAdapter<String> adaptadorDecimales = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, decimalesValores)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                tv.setTextSize(20);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return view;
            }
        };
        ArrayAdapter<String> adaptadorIncremento = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, incrementoValores)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextSize(20);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return view;
            }
        };

        spnDA_Decimales.setAdapter(adaptadorDecimales);
        // decimales is the same key the averaging dialog uses, so a change made here shows up
        // there too.
        spnDA_Decimales.setSelection(sharedPreferences.getInt("decimales", 1));
        spnDA_Incremento.setAdapter(adaptadorIncremento);
        // Default position 0 selects a step of 1.
        spnDA_Incremento.setSelection(sharedPreferences.getInt("saltoEscala", 0));
        txtDA_Maxima.setText(sharedPreferences.getString("notaMaxima", "7"));
        txtDA_Minima.setText(sharedPreferences.getString("notaMinima", "1"));
        txtDA_Aprobacion.setText(sharedPreferences.getString("notaAprobacion", "4"));

        // The scale has no exam settings, so all three exam groups are removed from the layout.
        layDA_AprobacionExamen.setVisibility(View.GONE);
        layDA_HayExamen.setVisibility(View.GONE);
        layDA_PorcentajeExamen.setVisibility(View.GONE);

        boolean aproximacion = sharedPreferences.getBoolean("aproximacion", true);
        swtDA_Aproximacion.setChecked(aproximacion);

        final AlertDialog.Builder dialogAjuste = new AlertDialog.Builder(context);
        dialogAjuste.setView(dialogView).setTitle(context.getResources().getString(R.string.action_settings))
                .setPositiveButton(context.getResources().getString(R.string.guardar), null)
                .setNegativeButton(context.getResources().getString(R.string.ava_cerrar), null);

        final AlertDialog alertDialog = dialogAjuste.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button btnAceptar = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancelar = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Same empty-or-dot guard as the other dialogs, limited to the three core
                        // fields.
                        if (txtDA_Maxima.getText().toString().isEmpty() || txtDA_Minima.getText().toString().isEmpty()
                                || txtDA_Aprobacion.getText().toString().isEmpty()
                                || txtDA_Maxima.getText().toString().contentEquals(".")
                                || txtDA_Minima.getText().toString().contentEquals(".")
                                || txtDA_Aprobacion.getText().toString().contentEquals(".")
                        ) {
                            Toast.makeText(context, context.getResources().getString(R.string.error_punto), Toast.LENGTH_LONG).show();
                        }
                        else {
                            double maxima = Double.parseDouble(txtDA_Maxima.getText().toString());
                            double minima = Double.parseDouble(txtDA_Minima.getText().toString());
                            double aprobacion = Double.parseDouble(txtDA_Aprobacion.getText().toString());
                            int decimales = spnDA_Decimales.getSelectedItemPosition();
                            // The step's index, not its numeric value, goes into preferences.
                            int incremento = spnDA_Incremento.getSelectedItemPosition();

                            if (maxima < minima) {
                                Toast.makeText(context, context.getResources().getString(R.string.error_menor_mayor), Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (maxima < aprobacion || minima > aprobacion) {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_bordes), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // There are only two checks here. Once the bounds and pass
                                    // mark pass, all six values are stored together in one apply.
                                    editor.putString("notaMaxima", txtDA_Maxima.getText().toString());
                                    editor.putString("notaMinima", txtDA_Minima.getText().toString());
                                    editor.putString("notaAprobacion", txtDA_Aprobacion.getText().toString());
                                    editor.putBoolean("aproximacion", swtDA_Aproximacion.isChecked());
                                    editor.putInt("decimales", decimales);
                                    editor.putInt("saltoEscala", incremento);
                                    editor.apply();

                                    Toast.makeText(context, context.getResources().getString(R.string.ava_ajustes_guardados), Toast.LENGTH_LONG).show();
                                    dialogInterface.dismiss();
                                }
                            }
                        }
                    }
                });

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Combines the averaging and scale dialogs: every group stays visible, so the bounds, pass
     * mark, rounding, decimals, scale step and all exam settings are edited at once. Checking
     * follows the averaging rules, and a save writes the union of both sets of keys.
     */
    public void dialogAjustesGeneral() {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ajustes, null);

        final EditText txtDA_Maxima = dialogView.findViewById(R.id.txtDA_Maxima);
        final EditText txtDA_Minima = dialogView.findViewById(R.id.txtDA_Minima);
        final EditText txtDA_Aprobacion = dialogView.findViewById(R.id.txtDA_Aprobacion);

        final Switch swtDA_Aproximacion = dialogView.findViewById(R.id.swtDA_Aproximacion);

        final Spinner spnDA_Decimales = dialogView.findViewById(R.id.spnDA_Decimales);
        final EditText txtDA_AprobacionExamen = dialogView.findViewById(R.id.txtDA_AprobacionExamen);
        final Switch swtDA_HayExamen = dialogView.findViewById(R.id.swtDA_HayExamen);
        final EditText txtDA_PorcentajeExamen = dialogView.findViewById(R.id.txtDA_PorcentajeExamen);
        final Spinner spnDA_Incremento = dialogView.findViewById(R.id.spnDA_Incremento);

        String[] decimalesValores = {"0", "1", "2", "3"};
        String[] incrementoValores = {"1", "0.5", "0.25"};
        ArrayAdapter<String> adaptadorDecimales = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, decimalesValores)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                tv.setTextSize(20);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return view;
            }
        };
        ArrayAdapter<String> adaptadorIncremento = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, incrementoValores)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextSize(20);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return view;
            }
        };

        spnDA_Decimales.setAdapter(adaptadorDecimales);
        // The defaults match the other preference dialogs: one decimal and a step of 1.
        spnDA_Decimales.setSelection(sharedPreferences.getInt("decimales", 1));
        spnDA_Incremento.setAdapter(adaptadorIncremento);
        spnDA_Incremento.setSelection(sharedPreferences.getInt("saltoEscala", 0));
        txtDA_Maxima.setText(sharedPreferences.getString("notaMaxima", "7"));
        txtDA_Minima.setText(sharedPreferences.getString("notaMinima", "1"));
        txtDA_Aprobacion.setText(sharedPreferences.getString("notaAprobacion", "4"));

        // The exam fields are filled even when the switch is off, so turning it on shows the
        // stored values.
        txtDA_AprobacionExamen.setText(sharedPreferences.getString("aprobacionExamen", "4"));
        txtDA_PorcentajeExamen.setText(sharedPreferences.getString("porcentajeExamen", "60"));

        boolean aproximacion = sharedPreferences.getBoolean("aproximacion", true);
        swtDA_Aproximacion.setChecked(aproximacion);
        boolean examen = sharedPreferences.getBoolean("examen", true);
        swtDA_HayExamen.setChecked(examen);

        final AlertDialog.Builder dialogAjuste = new AlertDialog.Builder(context);
        dialogAjuste.setView(dialogView).setTitle(context.getResources().getString(R.string.action_settings))
                .setPositiveButton(context.getResources().getString(R.string.guardar), null)
                .setNegativeButton(context.getResources().getString(R.string.ava_cerrar), null);

        final AlertDialog alertDialog = dialogAjuste.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button btnAceptar = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancelar = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (txtDA_Maxima.getText().toString().isEmpty() || txtDA_Minima.getText().toString().isEmpty()
                                || txtDA_Aprobacion.getText().toString().isEmpty()
                                || txtDA_Maxima.getText().toString().contentEquals(".")
                                || txtDA_Minima.getText().toString().contentEquals(".")
                                || txtDA_Aprobacion.getText().toString().contentEquals(".")
                        ) {
                            Toast.makeText(context, context.getResources().getString(R.string.error_punto), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Without an exam, the stored exam values are used
                            double aprobacionExamen = Double.parseDouble(sharedPreferences.getString("aprobacionExamen", "4"));
                            double porcentajeExamen = Double.parseDouble(sharedPreferences.getString("porcentajeExamen", "60"));

                            // Same rule as the averaging dialog: the typed exam values replace the
                            // stored ones only with the switch on, and blank or dot-only exam
                            // input stops the save.
                            if (swtDA_HayExamen.isChecked()) {
                                if (txtDA_AprobacionExamen.getText().toString().isEmpty() || txtDA_AprobacionExamen.getText().toString().contentEquals(".")
                                || txtDA_PorcentajeExamen.getText().toString().isEmpty() || txtDA_PorcentajeExamen.getText().toString().contentEquals(".")) {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_punto), Toast.LENGTH_LONG).show();
                                    return;
                                }

                                aprobacionExamen = Double.parseDouble(txtDA_AprobacionExamen.getText().toString());
                                porcentajeExamen = Double.parseDouble(txtDA_PorcentajeExamen.getText().toString());
                            }

                            double maxima = Double.parseDouble(txtDA_Maxima.getText().toString());
                            double minima = Double.parseDouble(txtDA_Minima.getText().toString());
                            double aprobacion = Double.parseDouble(txtDA_Aprobacion.getText().toString());
                            int decimales = spnDA_Decimales.getSelectedItemPosition();
                            int incremento = spnDA_Incremento.getSelectedItemPosition();

                            if (maxima < minima) {
                                Toast.makeText(context, context.getResources().getString(R.string.error_menor_mayor), Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (maxima < aprobacion || minima > aprobacion) {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_bordes), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // The exam bounds and the 100 percent cap apply only with the
                                    // exam on. For example, a typed percentage of 150 is ignored
                                    // when the switch is off, because it is neither checked nor
                                    // saved.
                                    if ((maxima < aprobacionExamen || minima > aprobacionExamen) && swtDA_HayExamen.isChecked()) {
                                        Toast.makeText(context, context.getResources().getString(R.string.error_bordes_examen), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        if (porcentajeExamen > 100 && swtDA_HayExamen.isChecked()) {
                                            Toast.makeText(context, context.getResources().getString(R.string.error_porcentaje), Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            editor.putString("notaMaxima", txtDA_Maxima.getText().toString());
                                            editor.putString("notaMinima", txtDA_Minima.getText().toString());
                                            editor.putString("notaAprobacion", txtDA_Aprobacion.getText().toString());

                                            // Exam text is saved only when the switch is on;
                                            // otherwise the older stored values remain.
                                            if (swtDA_HayExamen.isChecked()) {
                                                editor.putString("porcentajeExamen", txtDA_PorcentajeExamen.getText().toString());
                                                editor.putString("aprobacionExamen", txtDA_AprobacionExamen.getText().toString());
                                            }

                                            editor.putBoolean("aproximacion", swtDA_Aproximacion.isChecked());
                                            editor.putBoolean("examen", swtDA_HayExamen.isChecked());

                                            editor.putInt("decimales", decimales);
                                            // Stored next to decimales under the same key the
                                            // scale dialog reads, so both dialogs share one step
                                            // index.
                                            editor.putInt("saltoEscala", incremento);
                                            editor.apply();

                                            Toast.makeText(context, context.getResources().getString(R.string.ava_ajustes_guardados), Toast.LENGTH_LONG).show();
                                            dialogInterface.dismiss();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        // Showing the dialog fires the OnShowListener above, which is where the button handlers
        // are attached.
        alertDialog.show();
    }
}
