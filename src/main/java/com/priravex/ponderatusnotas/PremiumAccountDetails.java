package com.priravex.ponderatusnotas;

/**
 * Purchase record kept under USERS/<uid>/PREMIUM_ACCOUNT. Subscripcion writes it after a
 * purchase; Home and VistaAsignatura read it back through DataSnapshot.getValue, which needs the
 * empty constructor and public fields, as Firebase's object mapping does.
 */
public class PremiumAccountDetails {

    public String uid;
    public String email;
    public String idTransaccion;

    public PremiumAccountDetails() {
    }

    public PremiumAccountDetails(String uid, String email, String idTransaccion) {
        this.uid = uid;
        this.email = email;
        this.idTransaccion = idTransaccion;
    }
}
