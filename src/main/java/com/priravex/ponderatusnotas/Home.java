/*
 * Hosts the navigation drawer, swaps the grade-tool fragments, signs users in with Google through
 * Firebase Auth and shows or hides a banner ad depending on a premium record. onStart and onResume
 * read the Firebase current user and pass it to updateUI, which refreshes the drawer header and
 * menu. For a signed-in user it also asks the Realtime Database once for
 * USERS/<uid>/PREMIUM_ACCOUNT, and onDataChange stores the answer as the "galleta" preference and
 * sets the ad container's visibility. Sign-in runs signIn → onActivityResult → handleSignInResult
 * → firebaseAuthWithGoogle → updateUI, while signOut ends both sessions and resets the flag.
 */
package com.priravex.ponderatusnotas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.priravex.ponderatusnotas.dialogs.DialogAjustes;
import com.squareup.picasso.Picasso;

/**
 * The activity is both the drawer's item listener and the ValueEventListener, so every premium
 * lookup started in updateUI reports back to this same onDataChange.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ValueEventListener {

    private AdView mAdView;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private SharedPreferences sp;
    /**
     * Created once in onCreate and reused for every write; each batch of changes is committed with
     * apply(), which writes in the background.
     */
    private SharedPreferences.Editor editor;
    /**
     * Container around the banner; ads are hidden by setting this layout's visibility, not the
     * AdView's.
     */
    private LinearLayout espacioAnuncio;

    //FireBase AUTH
    private FirebaseAuth mAuth;

    //GoogleSignIn
    private GoogleSignInClient mGoogleSignInClient;
    private static final String TAG = "AUTH";
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
     * recognise the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 1911;

    /**
     * Cached Firebase user, refreshed in onStart, onResume and after a successful credential
     * sign-in, and set to null by signOut; the subscription menu item checks it.
     */
    private FirebaseUser currentUser;

    //FireBaseDatabase
    private FirebaseDatabase firebaseDatabase;
    /**
     * Points at the "USERS" node; updateUI reads a child keyed by the user's Firebase uid beneath
     * it.
     */
    private DatabaseReference databaseReference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        //Manejo del teclado Virtual
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // The Mobile Ads SDK is initialised here, before the banner request further down.
        MobileAds.initialize(this, getResources().getString(R.string.admob));

        // PuntajeFragment opens the same preference file, so both read the same "galleta" key.
        sp = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sp.edit();

        // ToolBar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Google SignIn
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // The options request an ID token because firebaseAuthWithGoogle turns the account's ID
        // token into a Firebase credential.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        //Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        //NavigationView
        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the DrawerLayout; syncState makes the icon
        // match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);

        // Only on first creation; after recreation the fragment manager restores the fragment that
        // was showing, and replacing it here would throw it away.
        if (savedInstanceState == null) {
            //PromediosFragment
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PromediosFragment()).commit();
            navigationView.setCheckedItem(R.id.nav_promedio);

        }

        //ADMOB
        mAdView = findViewById(R.id.adView1);
        // The banner is requested whether or not the user is premium; only the container's
        // visibility decides if it is seen.
        espacioAnuncio = findViewById(R.id.layout_adView1);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);

        // Uses the flag stored from the last lookup until onDataChange refreshes it for the
        // current user.
        if (sp.getBoolean("galleta", false)) {
            espacioAnuncio.setVisibility(View.GONE);
        } else {
            espacioAnuncio.setVisibility(View.VISIBLE);
        }
        // FirebaseReal
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference("USERS");

        //Selection Listener
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Rebuilds the drawer header (index 0) and the login/logout items for the given user. A
     * non-null user shows the account photo, name and email; null shows the app name and a
     * signed-out status, and clears the "galleta" flag.
     */
    private void updateUI(FirebaseUser user) {
        View header = navigationView.getHeaderView(0);
        ImageView navHeaderImagen = header.findViewById(R.id.navHeaderImagen);
        ImageView navHeaderImagenAccount = header.findViewById(R.id.navHeaderImagenAccount);
        TextView navHeaderNombre = header.findViewById(R.id.navHeaderNombre);
        TextView navHeaderCorreo = header.findViewById(R.id.navHeaderCorreo);

        if (user != null) {
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_login).setVisible(false);
            nav_Menu.findItem(R.id.nav_logout).setVisible(true);


            // One-shot read whose answer arrives asynchronously in onDataChange; because onStart
            // and onResume both call updateUI, the premium state is re-read each time the activity
            // comes back to the foreground.
            databaseReference
                    .child(currentUser.getUid())
                    .child("PREMIUM_ACCOUNT")
                    .addListenerForSingleValueEvent(this);

            navHeaderImagen.setVisibility(View.GONE);
            navHeaderImagenAccount.setVisibility(View.VISIBLE);

            Uri fotoPerfil = user.getPhotoUrl();
            //Set name
            navHeaderNombre.setText(user.getDisplayName());
            //Set email
            navHeaderCorreo.setText(user.getEmail());
            //Setear imagen de perfil
            Picasso.with(this).load(fotoPerfil).transform(new CircleTransform()).into(navHeaderImagenAccount);

        } else {
            navHeaderImagen.setVisibility(View.VISIBLE);
            navHeaderImagenAccount.setVisibility(View.GONE);

            // A signed-out user is never treated as premium, so the stored flag is reset to false.
            editor.putBoolean("galleta", false);
            editor.apply();

            navHeaderNombre.setText(getResources().getString(R.string.app_name));
            navHeaderCorreo.setText(getResources().getString(R.string.estado_sesion_cerrada));

            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_login).setVisible(true);
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);
        }


    }

    /**
     * Opens the Google account picker; the choice comes back through onActivityResult with
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Firebase sign-out runs inside the completion callback of the Google sign-out, so the Google
     * session ends first. The flag is then reset and the ad container shown at once, without
     * waiting for a database read.
     */
    private void signOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        FirebaseAuth.getInstance().signOut();
                        currentUser = null;
                        editor.putBoolean("galleta", false);
                        espacioAnuncio.setVisibility(View.VISIBLE);
                        editor.apply();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sesion_finalizada), Toast.LENGTH_LONG).show();
                        updateUI(null);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult(ApiException.class) throws when the user cancels or sign-in fails; that path shows
     * the signed-out UI, and success continues to the Firebase exchange.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            firebaseAuthWithGoogle(account);

            // Signed in successfully, show authenticated UI.
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            //No hay sesion iniciada
            updateUI(null);
        }
    }

    //Firebase Auth
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // The second argument is the access token, not needed when an ID token is supplied.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // The listener is tied to this activity, so its callback is dropped if the activity has
        // stopped before the task finishes.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            // The user is read again from FirebaseAuth rather than from the task,
                            // so later lifecycle calls and this path see the same object.
                            currentUser = mAuth.getCurrentUser();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.exito_inicio_sesion), Toast.LENGTH_SHORT).show();
                            updateUI(currentUser);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_inicio_sesion), Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }

                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Picks up a session that survived from an earlier run, so the header and premium lookup
        // are correct before the user does anything.
        currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdView != null) {
            // The banner is paused in onPause and resumed here to follow the activity lifecycle.
            mAdView.resume();
        }

        currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // No action-bar items are handled here; fragments add their own menus and handle their own
        // items.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Fragment items put a new fragment instance into the container, Ajustes opens a dialog and
     * login/logout start the auth flows. The drawer is closed after every item, and true marks the
     * item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_promedio) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PromediosFragment()).commit();
        } else if (id == R.id.nav_puntaje) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PuntajeFragment()).commit();
        } else if (id == R.id.nav_asignaturas) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new AsignaturasFragment()).commit();

        } else if (id == R.id.nav_ajustes) {
            new DialogAjustes(this).dialogAjustesGeneral();

        } else if (id == R.id.nav_login) {
            signIn();

        } else if (id == R.id.nav_logout) {
            signOut();
        } else if (id == R.id.nav_subscripcion) {
            // Subscription needs both a network connection and a signed-in user; the flag then
            // chooses between the Subscripcion and Subscrito screens.
            if (NetworkUtils.isNetworkConnected(this)) {
                if (currentUser != null) {

                    if (!sp.getBoolean("galleta", false)) {
                        Intent intent = new Intent(this, Subscripcion.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, Subscrito.class);
                        startActivity(intent);
                    }

                } else {
                    Toast.makeText(this, getResources().getString(R.string.error_cuenta_desconectada), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    protected void lockDrawerNav() {
        // LOCKED_CLOSED keeps the drawer shut and ignores swipe gestures until unlockDrawerNav
        // restores normal behaviour.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected void unlockDrawerNav() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    //FireBase
    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // Any value that deserialises to a PremiumAccountDetails counts as premium; a missing node
        // gives null and is treated as not premium.
        PremiumAccountDetails premiumAccountDetails = dataSnapshot.getValue(PremiumAccountDetails.class);
        if (premiumAccountDetails != null) {
            editor.putBoolean("galleta", true);
            espacioAnuncio.setVisibility(View.GONE);
        } else {
            editor.putBoolean("galleta", false);
            espacioAnuncio.setVisibility(View.VISIBLE);
        }


        // One apply after either branch saves the flag that PuntajeFragment and the subscription
        // item read later.
        editor.apply();
    }

    /**
     * On a failed read nothing changes, so the flag and ad visibility keep their previous values.
     */
    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }
}
