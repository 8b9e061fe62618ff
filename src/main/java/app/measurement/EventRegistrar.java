package app.measurement;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.internal.measurement.h2_2;
import com.google.android.gms.internal.measurement.u1_2;
import com.google.android.gms.internal.measurement.y1_2;

import events.EventListener;

/**
 * Registers each listener once, trying a direct registration first and falling back to a queued
 * one.
 */
public final class EventRegistrar {
    public final h2_2 dispatcher;

    public interface MeasurementListener extends EventListener {}

    public EventRegistrar(h2_2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final void registerListener(MeasurementListener measurementListener) {
        h2_2 dispatcher = this.dispatcher;
        y1_2 listenerWrapper;
        // The duplicate check and the add share one lock, so two threads cannot both register the
        // same listener.
        synchronized (dispatcher.e) {
            // A listener is registered only once.
            for (int i = 0; i < dispatcher.e.size(); i++) {
                if (measurementListener.equals(((Pair) dispatcher.e.get(i)).first)) {
                    Log.w(dispatcher.a, "OnEventListener already registered.");
                    return;
                }
            }
            // The pair is recorded before any registration attempt, so it stays listed even if an
            // uncaught exception escapes below.
            listenerWrapper = new y1_2(measurementListener);
            dispatcher.e.add(new Pair(measurementListener, listenerWrapper));
        }
        // Registration runs outside the lock, so a slow remote call does not block other threads
        // using the list.
        if (dispatcher.i != null) {
            try {
                // Only success returns here; each caught exception just logs and falls through.
                dispatcher.i.registerOnMeasurementEventListener(listenerWrapper);
                return;
            } catch (RemoteException remoteException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            } catch (BadParcelableException badParcelableException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            } catch (IllegalArgumentException illegalArgumentException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            } catch (IllegalStateException illegalStateException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            } catch (NetworkOnMainThreadException networkOnMainThreadException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            } catch (NullPointerException nullPointerException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            } catch (SecurityException securityException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            } catch (UnsupportedOperationException unsupportedOperationException) {
                Log.w(dispatcher.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            }
        }
        // Fall back to registering on the dynamite thread.
        dispatcher.b(new u1_2(dispatcher, listenerWrapper));
    }
}
