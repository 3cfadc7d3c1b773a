/*
 * Sells the in-app product "version.pro" to the signed-in Firebase user and records each purchase
 * in Firebase Realtime Database. onCreate starts the BillingProcessor, tries to show the price on
 * the button and points databaseReference at the USERS node. onStart loads the current user and
 * retries the price after a delay. A click starts the purchase flow, whose result reaches the
 * processor through onActivityResult and returns as onProductPurchased or onBillingError.
 */
package com.priravex.ponderatusnotas;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class Subscripcion extends AppCompatActivity implements BillingProcessor.IBillingHandler, View.OnClickListener{

    private Button btnSubscripcionUA;
    private BillingProcessor bp;
    private static final int RC_SIGN_IN = 1911;

    //FIREBASE
    private FirebaseAuth mAuth;
    /**
     * Set in onStart, not onCreate, so it follows the sign-in state each time the screen comes to
     * the front; onClick and onProductPurchased both read it.
     */
    private FirebaseUser currentUser;

    //Base de datos
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscripcion);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        btnSubscripcionUA = findViewById(R.id.btnSubscripcionUA);

        bp = BillingProcessor.newBillingProcessor(this, "YOUR_LICENSE_KEY", this);
        bp.initialize();

        try {
            // If the lookup returns null, reading priceText throws NullPointerException, which is
            // caught so the button keeps its layout text until the retry in onStart.
            String priceText = bp.getPurchaseListingDetails("version.pro").priceText;
            btnSubscripcionUA.setText(getResources().getString(R.string.subscripcion_unano)+"\n"+priceText+"**");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        //FIREBASE
        mAuth = FirebaseAuth.getInstance();

        //BASE DE DATOS
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Purchases are written below this node as USERS/<uid>/PREMIUM_ACCOUNT/<generated key>.
        databaseReference = firebaseDatabase.getReference("USERS");

        //LISTENER
        btnSubscripcionUA.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        currentUser = mAuth.getCurrentUser();

        //La actividad se cierra, si la cuenta no está en línea
        if(currentUser == null){
            this.finish();
        }

        //Retraso de 300 ms para cargar los detalles del producto
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    // Unlike the text set in onCreate, this one puts the currency and a space
                    // before the price, then appends "**".
                    String priceText = bp.getPurchaseListingDetails("version.pro").priceText;
                    String currency = bp.getPurchaseListingDetails("version.pro").currency;
                    String cadena = getResources().getString(R.string.subscripcion_unano)+"\n"+currency+" "+priceText+"**";
                    btnSubscripcionUA.setText(cadena);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }

        }, 300);
    }

    @Override
    public void onDestroy() {
        if (bp != null) {
            // Releases the billing connection opened by initialize() in onCreate.
            bp.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The up arrow enabled in onCreate acts exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * push() gives each purchase its own generated child key, so a later purchase adds a record
     * instead of overwriting the earlier one; the uid and email come from the user loaded in
     * onStart.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        //Verifica si la compra tuvo detalles
        if(details != null){
            //Obtiene el ID de transaccion de la compra
            String idTransaccion = details.purchaseInfo.purchaseData.orderId;
            //Sube los datos a la base de datos
            databaseReference.child(currentUser.getUid()).child("PREMIUM_ACCOUNT").push().setValue(new PremiumAccountDetails(currentUser.getUid(), currentUser.getEmail(), idTransaccion));
            //Indica con un mensaje al usuario
            Toast.makeText(this, getResources().getString(R.string.transaccion_exito), Toast.LENGTH_SHORT).show();
            //Cierra y retorna la actividad una vez superadas las condiciones
            this.finish();
            onBackPressed();
        } else{
            Toast.makeText(this, getResources().getString(R.string.transaccion_error_detalles), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every billing error gets the same short message, whatever errorCode and error hold.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, getResources().getString(R.string.transaccion_fallida), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor takes the result of its own purchase flow and turns it into the callbacks
        // above; only results it does not claim reach the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    //Listener
    @Override
    public void onClick(View v) {
        // Checks run outermost first: network, signed-in user, which button, billing service,
        // one-time purchase support; only the first two show their own message.
        if(NetworkUtils.isNetworkConnected(this)){
            if(currentUser != null){
                if(v.getId() == R.id.btnSubscripcionUA){
                    if (BillingProcessor.isIabServiceAvailable(this)) {
                        if(bp.isOneTimePurchaseSupported()){
                            // Consuming "version.pro" first lets a copy the user already owns be
                            // bought again, since Google Play does not sell a one-time product
                            // while it is still owned.
                            bp.consumePurchase("version.pro");
                            bp.purchase(this, "version.pro");
                        }
                    }
                }
            } else{
                Toast.makeText(this, getResources().getString(R.string.error_cuenta_desconectada), Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
        }
    }
}
