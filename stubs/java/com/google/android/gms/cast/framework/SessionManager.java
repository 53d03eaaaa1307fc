/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot be had here.
 * There is no real cast device: this only keeps what the app hands it and reports it back.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current stand-in session and the registered listeners. Sessions are started and
 * ended by the stand-in cast button (see CastButtonFactory); listeners are called on the thread
 * that does so.
 */
public class SessionManager {
    private static final class Registration {
        final SessionManagerListener<?> listener;
        final Class<?> sessionClass;

        Registration(SessionManagerListener<?> listener, Class<?> sessionClass) {
            this.listener = listener;
            this.sessionClass = sessionClass;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount;

    SessionManager() {
    }

    public synchronized <T extends Session> void addSessionManagerListener(
            SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener == null || sessionClass == null) {
            return;
        }
        for (Registration r : registrations) {
            if (r.listener == listener && r.sessionClass == sessionClass) {
                return;
            }
        }
        registrations.add(new Registration(listener, sessionClass));
    }

    public synchronized <T extends Session> void removeSessionManagerListener(
            SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.sessionClass == sessionClass) {
                registrations.remove(i);
            }
        }
    }

    public synchronized CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Ends the current session, if any: onSessionEnding, then onSessionEnded(session, 0). */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session;
        synchronized (this) {
            session = currentSession;
        }
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> l : listenersFor(session)) {
            l.onSessionEnding(session);
        }
        synchronized (this) {
            session.setState(false, false);
            if (currentSession == session) {
                currentSession = null;
            }
        }
        for (SessionManagerListener<Session> l : listenersFor(session)) {
            l.onSessionEnded(session, 0);
        }
    }

    /** Starts a new stand-in session: onSessionStarting, then onSessionStarted(session, id). */
    void startStandInSession() {
        CastSession session = new CastSession();
        String sessionId;
        synchronized (this) {
            if (currentSession != null) {
                return;
            }
            sessionCount++;
            sessionId = "stand-in-session-" + sessionCount;
            session.setState(true, false);
            currentSession = session;
        }
        for (SessionManagerListener<Session> l : listenersFor(session)) {
            l.onSessionStarting(session);
        }
        synchronized (this) {
            session.setState(false, true);
        }
        for (SessionManagerListener<Session> l : listenersFor(session)) {
            l.onSessionStarted(session, sessionId);
        }
    }

    /** A copy of the listeners registered for the given session's class. */
    @SuppressWarnings("unchecked")
    private synchronized List<SessionManagerListener<Session>> listenersFor(Session session) {
        List<SessionManagerListener<Session>> out = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.sessionClass.isInstance(session)) {
                out.add((SessionManagerListener<Session>) r.listener);
            }
        }
        return out;
    }
}
