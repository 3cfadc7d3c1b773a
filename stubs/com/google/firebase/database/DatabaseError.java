// Stand-in for Firebase Realtime Database's DatabaseError: the type of a failed read, which the
// in-memory store never produces.
package com.google.firebase.database;

public class DatabaseError {
}
