// Stand-in for Firebase Performance Monitoring, which no registry here serves: it measures nothing and hands
// the connection back unchanged, as the real one does when monitoring is off.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) throws java.io.IOException {
        return connection;
    }
}
